/*
 * Login screen that checks the form, signs the user in with a two-step ticket exchange and then
 * opens the next page. login first calls the SSO endpoint. On success it installs the service
 * ticket on ApiClient, stores both tickets as preferences, and makes a second logon request with
 * that ticket. Only when both responses report OK is the user saved, with the typed password
 * attached, and the main or school-binding page opened. Every failure hides the loading dialog and
 * shows a message, and a refused response also clears the stored login info. onResume pre-fills
 * the user name once from the "user.tmp.logo" property.
 */
package com.alnora.training.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.services.http.ApiClient;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespLogon;
import com.alnora.training.bean.RespSSOLogin;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseActivity;

public class LoginActivity extends BaseActivity {

    @Bind(R.id.et_username)
    EditText mEtUserName;
    @Bind(R.id.et_password)
    EditText mEtPassword;
    @Bind(R.id.pwd_switch)
    Button switchButton;
    /**
     * Decides what the next toggle does: true switches the field to plain text, false switches it
     * back to masked text.
     */
    private boolean passwordVisible = true;
    /**
     * Filled from the form at each login attempt; password is later copied into the user returned
     * by the logon call.
     */
    private String username = "", password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so the title is hidden here,
        // ahead of super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getSupportActionBar().hide();
        else this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onPrepare() {

    }

    @Override
    protected boolean hasBackButton() {
        return false;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.login;
    }

    @OnClick({R.id.btn_login, R.id.tv_register, R.id.tv_findPwd, R.id.pwd_switch})
    @Override
    public void onClick(View v) {
        // Ids outside these four cases fall through and do nothing.
        switch (v.getId()) {
            case R.id.pwd_switch:
                this.togglePasswordVisibility();
                break;
            case R.id.btn_login:
                this.login();
                break;
            case R.id.tv_register:
                PageNavigator.openRegister(this);
                break;
            case R.id.tv_findPwd:
                PageNavigator.openFindUser(this);
                break;
        }
    }

    /**
     * Example: passwordVisible is true, so the switch is selected, the text shows unmasked and the
     * flag becomes false; the next call reverses each step.
     */
    private void togglePasswordVisibility() {

        if (passwordVisible) {
            switchButton.setSelected(true);
            mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            switchButton.setSelected(false);
            mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordVisible = !passwordVisible;

        // Changing the transformation method can move the caret, so the selection is set back to
        // the end. For a 6-character password the caret lands at 6.
        mEtPassword.postInvalidate();
        CharSequence s = mEtPassword.getText();
        if (s instanceof Spannable) {
            Spannable spanText = (Spannable) s;
            Selection.setSelection(spanText, s.length());
        }
    }

    private void login() {
        // validateInput returns true when something is missing, so a true result stops the login
        // here.
        if (this.validateInput()) return;
        username = mEtUserName.getText().toString();
        password = mEtPassword.getText().toString();
        // Every path below must dismiss this dialog, which is why each callback calls
        // dismissLoadingDialog.
        this.showLoadingDialog(R.string.progress_login);
        ApiService.ssoLogin(this.username, this.password, new JsonResponseHandler<RespSSOLogin>(RespSSOLogin.class) {
            @Override
            public void onSuccessObject(int statusCode, RespSSOLogin response) {
                handleSsoLogin(statusCode, response);
            }

            public void handleSsoLogin(int statusCode, RespSSOLogin ssoResponse) {
                if (ssoResponse.OK()) {
                    // The ticket is installed on ApiClient before the follow-up logon request is
                    // made.
                    ApiClient.setTicket(ssoResponse.getRs().getServiceTicket());
                    AppContext.setPreference("user.grantingTicket", ssoResponse.getRs().getGrantingTicket());
                    AppContext.setPreference("user.serviceTicket", ssoResponse.getRs().getServiceTicket());
                    ApiService.loginWithServiceTicket(ssoResponse.getRs().getServiceTicket(), new JsonResponseHandler<RespLogon>(RespLogon.class) {
                        @Override
                        public void onSuccessObject(int statusCode, RespLogon response) {
                            handleLogonResponse(statusCode, response);
                        }

                        public void handleLogonResponse(int statusCode, RespLogon logonResponse) {
                            if (logonResponse.OK()) {
                                // The typed password is attached only when the response carries a
                                // user object.
                                if (logonResponse.getRs().getUser() != null)
                                    logonResponse.getRs().getUser().setPwd(password);
                                saveLogonAndEnter(logonResponse);
                            } else {
                                // The tickets were already stored above, so a refused logon calls
                                // cleanLoginInfo, the same as a refused SSO response.
                                dismissLoadingDialog();
                                AppContext.getInstance().cleanLoginInfo();
                                AppContext.showToast(logonResponse.getMsg());
                            }
                        }

                        @Override
                        public void onError(String message) {
                            dismissLoadingDialog();
                            AppContext.showToast("服务请求失败，请稍后重试.");
                        }

                        // onFinish dismisses the dialog too, so it closes even when neither the
                        // success path nor onError does so.
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dismissLoadingDialog();
                        }
                    });
                } else {
                    dismissLoadingDialog();
                    AppContext.getInstance().cleanLoginInfo();
                    AppContext.showToast(ssoResponse.getMsg());
                }
            }

            // A failed SSO request only hides the dialog and shows a generic message; unlike a
            // refused response, it does not call cleanLoginInfo.
            @Override
            public void onError(String message) {
                dismissLoadingDialog();
                AppContext.showToast("服务请求失败，请稍后重试.");
            }
        });
    }

    /**
     * Returns true when login must not go ahead. It checks the network, then the user name, then
     * the password, and stops at the first failure. For an empty field it moves focus there and
     * shows a prompt.
     */
    private boolean validateInput() {
        if (!NetworkUtils.isNetworkConnected()) {
            AppContext.showToastRes(R.string.tip_no_internet);
            return true;
        }
        // length() counts characters, so input made only of spaces passes this check.
        if (mEtUserName.length() == 0) {
            mEtUserName.requestFocus();
            AppContext.showToast("请输入用户名.");
            return true;
        }
        if (mEtPassword.length() == 0) {
            mEtPassword.requestFocus();
            AppContext.showToast("请输入密码.");
            return true;
        }
        return false;
    }

    @Override
    public void onRelease() {

    }

    /**
     * Saves the user and cookie, then picks the next page. A user with a school id goes to the
     * main page; a null user or a missing school id goes to school binding. finish removes the
     * login screen in both cases. If the response is not OK, nothing here runs.
     */
    private void saveLogonAndEnter(RespLogon logonResponse) {
        if (logonResponse.OK()) {
            AppContext.getInstance().saveUserInfo(logonResponse.getRs().getUser());
            AppContext.getInstance().saveCookie();
            dismissLoadingDialog();
            if (logonResponse.getRs().getUser() != null && logonResponse.getRs().getUser().getSchoolId() != null) {
                PageNavigator.openMain(this);
            } else {
                PageNavigator.openBindSchool(this);
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("登录页");
        MobclickAgent.onResume(this);

        // The stored name is used once and then reset to empty, so a later resume does not
        // overwrite what the user typed.
        String savedUsername = AppContext.getProperty("user.tmp.logo", "");
        if (StringUtils.isNotEmpty(savedUsername)) {
            this.mEtUserName.setText(savedUsername);
            AppContext.setPreference("user.tmp.logo", "");
        }

        // Focus is cleared from both fields so neither starts focused when the screen returns.
        if (mEtUserName != null) {
            mEtUserName.clearFocus();
        }

        if (mEtPassword != null) {
            mEtPassword.clearFocus();
        }
    }

    /**
     * Closes the analytics page session that onResume opened.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录页");
        MobclickAgent.onPause(this);
    }
}
