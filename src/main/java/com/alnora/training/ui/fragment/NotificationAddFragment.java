/*
 * Lets a user write a notification and send it to chosen classes. After the views are bound,
 * initViews installs a ClassesAdapter that receives this fragment, so it can record ticks through
 * setSelected and read them back through isSelected. initData requests the class list, and the
 * answer either fills the adapter or shows a network error. Tapping submit checks the title, the
 * selected class ids and the content in that order, then posts them. On success it broadcasts two
 * refresh actions and closes the activity.
 */
package com.alnora.training.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CollectionUtils;
import com.norvivel.core.utils.ListUtils;
import com.norvivel.core.utils.MapUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespClasses;
import com.alnora.training.bean.Result;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.adapter.ClassesAdapter;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.EmptyLayout;

import java.util.List;
import java.util.Map;

/**
 * 发布消息
 */
public class NotificationAddFragment extends BaseFragment {
    @Bind(R.id.et_title)
    EditText mTitle;
    @Bind(R.id.et_content)
    EditText mContent;
    @Bind(R.id.error_layout)
    EmptyLayout mErrorLayout;
    @Bind(R.id.lv_classes)
    ListView mListView;
    private RespClasses respClasses;
    private ClassesAdapter classesAdapter;

    /**
     * Maps a class id to the last tick state passed to setSelected; an entry can hold false, so a
     * key being present does not mean the class is selected.
     */
    private Map<Integer, Boolean> selectedMap = MapUtils.newMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding comes before super.onViewCreated, so the bound fields are already set when the
        // base class does its own view setup.
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void initViews(View view) {
        classesAdapter = new ClassesAdapter(this);
        mListView.setAdapter(classesAdapter);
    }

    @Override
    public void initData() {
        ApiService.fetchClasses(classesCallback);
    }

    public void setSelected(Integer id, Boolean isSelected) {
        selectedMap.put(id, isSelected);
    }

    public boolean isSelected(Integer id) {
        // An id that was never set yields null, which Boolean.TRUE.equals turns into false instead
        // of failing on unboxing.
        return Boolean.TRUE.equals(selectedMap.get(id));
    }

    /**
     * Keeps only the ids whose stored value is true, in the map's iteration order; for example
     * {3=true, 5=false, 8=true} gives [3, 8].
     */
    private List<Integer> getSelectedIds() {
        List<Integer> ids = ListUtils.newList();
        for (Integer id : selectedMap.keySet()) {
            if (selectedMap.get(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private JsonResponseHandler classesCallback = new JsonResponseHandler<RespClasses>(RespClasses.class) {
        @Override
        public void onSuccessObject(int statusCode, RespClasses data) {
            handleClasses(statusCode, data);
        }

        public void handleClasses(int statusCode, RespClasses response) {
            // The base handler's success work runs first, before the list is updated.
            super.onSuccessObject(statusCode, response);
            if (response.OK()) {
                // Keeps the last good class list; a refused answer leaves both this field and the
                // adapter's data as they were.
                respClasses = response;
                //刷新列表
                classesAdapter.setData(respClasses.getRs().getClasses());
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            } else {
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }
        }

        @Override
        public void onError(String error) {
            super.onError(error);
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
        }
    };

    @Override
    @OnClick({R.id.btn_submit})
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first failing check shows a toast; for example, an empty title with no class ticked
     * reports only the missing title.
     */
    private void submit() {
        List<Integer> ids = getSelectedIds();
        if (mTitle.length() == 0) {
            AppContext.showToast("请输入标题.");
        } else if (CollectionUtils.isEmpty(ids)) {
            AppContext.showToast("请选择对象.");
        } else if (mContent.length() == 0) {
            AppContext.showToast("请输入正文.");
        } else {
            showLoadingPopup();
            // The activity is captured at submit time, so the callback can broadcast through it
            // and finish it when the answer arrives.
            final Activity activity = getActivity();
            ApiService.createNotification(mTitle.getText().toString(), mContent.getText().toString(), ids, new JsonResponseHandler<Result>(Result.class) {
                @Override
                public void onSuccessObject(int statusCode, Result data) {
                    handleResult(statusCode, data);
                }

                public void handleResult(int statusCode, Result response) {
                    super.onSuccessObject(statusCode, response);
                    if (response.OK()) {
                        AppContext.showToast("发布成功.");
                        // The first action is the one NotificationFragment's receiver listens for,
                        // and it makes that list reload; the second is a separate action for its
                        // own receivers.
                        activity.sendBroadcast(new Intent("com.alnora.training.notify.view.page_change_fragment"));
                        activity.sendBroadcast(new Intent("com.alnora.training.notify.view.page_change"));
                        activity.finish();
                    } else {
                        // A refused request shows the server's message and leaves the screen open,
                        // so the user can edit and submit again.
                        AppContext.showToast(response.getMsg());
                    }
                }

                @Override
                public void onError(String error) {
                    super.onError(error);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Closes the popup that showLoadingPopup opened before the request was sent.
                    dismissLoadingPopup();
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
