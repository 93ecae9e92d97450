/*
 * Binds the user's account to a school. The user picks a school on a separate selector page, types
 * a user code and real name, and submit sends all three through ApiService.bindSso. The chosen
 * school id is stored as the tag of the school label: onActivityResult sets it and submit reads it
 * back, so a non-null tag also means a school has been chosen. A successful bind saves the
 * returned user, opens the main page and finishes the host activity. The options-menu hook instead
 * logs out and returns to the login page.
 */
package com.alnora.training.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespLogon;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseFragment;

public class SchoolBindFragment extends BaseFragment {

    @Bind(R.id.tv_school)
    TextView tvSchool;

    @Bind(R.id.et_userCode)
    EditText metUserCode;

    @Bind(R.id.et_realName)
    EditText metRealName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // ButterKnife.bind must run before onViewClick, because onViewClick uses tvSchool, which
        // is null until bound.
        View view = inflater.inflate(R.layout.fragment_bind_school, null);
        ButterKnife.bind(this, view);

        onViewClick(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewClick(View rootView) {
        // The school label gets its listener here, while btn_submit gets its listener from the
        // generated binder; both clicks end up in the same onClick switch.
        tvSchool.setOnClickListener(this);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    @OnClick(R.id.btn_submit)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_school:
                PageNavigator.openSchoolSelector(getActivity());
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the selector request updates the label, so a cancelled
        // selection keeps the earlier choice.
        if (resultCode == Activity.RESULT_OK && requestCode == PageNavigator.REQUEST_SCHOOL_SELECTOR) {
            tvSchool.setText(data.getStringExtra("schoolName"));
            // If the schoolId extra is absent the tag becomes 0, which is non-null and therefore
            // passes the check in submit.
            tvSchool.setTag(data.getIntExtra("schoolId", 0));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submit() {
        // The checks run in order (school, then user code, then real name), and the first failure
        // shows its toast and returns, so each press shows at most one toast.
        if (tvSchool.getTag() == null) {
            AppContext.showToast("请选择学校！");
            return;
        }

        if (metUserCode.length() == 0) {
            AppContext.showToast("请输入学号/工号！");
            return;
        }

        if (metRealName.length() == 0) {
            AppContext.showToast("请输入姓名！");
            return;
        }

        // The tag holds the boxed int from onActivityResult, and toString plus valueOf turns it
        // back into an Integer, for example 42 becomes "42" and then 42.
        final Integer schoolId = Integer.valueOf(tvSchool.getTag().toString());
        final String userCode = metUserCode.getText().toString();
        final String realName = metRealName.getText().toString();

        // This popup is dismissed in the handler's onFinish.
        showLoadingPopup();

        ApiService.bindSso(schoolId, userCode, realName, new JsonResponseHandler<RespLogon>(RespLogon.class) {

            @Override
            public void onSuccessObject(int statusCode, RespLogon resp) {
                handleLogon(statusCode, resp);
            }

            public void handleLogon(int statusCode, RespLogon resp) {

                // The message toast below runs on both branches; on success it appears after the
                // main page has been opened and this activity finished.
                if (resp.OK()) {
                    //设置登录用户
                    AppContext.getInstance().saveUserInfo(resp.getRs().getUser());

                    PageNavigator.openMain(getActivity());
                    getActivity().finish();
                }

                AppContext.showToast(resp.getMsg());
            }

            @Override
            public void onError(String responseString) {
                AppContext.showToast("服务请求失败，请稍后重试.");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingPopup();
            }
        });
    }

    @Override
    public boolean hasOptionMenu() {
        // Each call opens the login page, clears the stored login info and finishes the host
        // activity before returning true.
        PageNavigator.openLogin(getActivity());
        AppContext.getInstance().cleanLoginInfo();
        getActivity().finish();
        return true;
    }
}
