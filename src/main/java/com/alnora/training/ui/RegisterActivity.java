/*
 * Registers a new account by phone in two user steps. requestValidCode asks ApiService to text a
 * code and starts ValidCodeTimer, which disables the code button and counts down on it for a
 * minute. register then checks the four fields in order and submits them through
 * ApiService.register, keeping a loading dialog up until the request ends. onPrepare binds the
 * views and the timer that onRelease and the click handlers rely on, onDestroy cancels that timer,
 * and onResume and onPause report the page to MobclickAgent.
 */
package com.alnora.training.ui;

import android.os.CountDownTimer;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.ServiceConfig;
import com.umeng.analytics.MobclickAgent;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.Result;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseActivity;

/**
 * Registers an account by phone: first request an SMS code, then submit the phone number, the
 * code, a name and a password. On success the phone number is left for the login screen to
 * prefill.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * linkType of the SMS code: the registration call sends 0, so the code is requested for 0
     * too (the password reset uses 2).
     */
    private static final int LINK_TYPE_REGISTER = 0;
    /**
     * Checked with a plain character count in register: a five-character password is rejected with
     * a toast, six or more are accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * These view fields are null until onPrepare assigns them; every handler below reads them
     * without a null check.
     */
    EditText mEtPhone;
    EditText mEtValidCode;
    EditText mEtName;
    EditText mEtPassword;
    Button getValidBtn;
    Button registerBtn;
    Button switchButton;

    /**
     * Created once in onPrepare and reused for every code request; start on a running
     * CountDownTimer restarts the countdown.
     */
    private ValidCodeTimer validCodeTimer;

    /**
     * Starts true to match the masked field set in onRelease; togglePasswordVisibility flips it
     * after each switch.
     */
    private boolean passwordHidden = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.register_title;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * The activity itself is registered as the click listener for all three buttons, so every
     * click arrives in onClick below.
     */
    @Override
    public void onPrepare() {
        mEtPhone = (EditText) findViewById(R.id.et_username);
        mEtValidCode = (EditText) findViewById(R.id.et_validCode);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        getValidBtn = (Button) findViewById(R.id.btn_get_vcode);
        registerBtn = (Button) findViewById(R.id.btn_submit);
        switchButton = (Button) findViewById(R.id.pwd_switch);

        getValidBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        // A 60,000 ms countdown that ticks every 1,000 ms. The code button stays disabled until it
        // finishes.
        validCodeTimer = new ValidCodeTimer(60 * 1000, 1000);
    }

    /**
     * Starts with the password masked and the cursor in the phone field.
     */
    @Override
    public void onRelease() {
        mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        switchButton.setSelected(false);
        mEtPhone.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from any other view fall through and do nothing.
        if (v.getId() == R.id.btn_submit) {
            register();
        } else if (v.getId() == R.id.btn_get_vcode) {
            requestValidCode();
        } else if (v.getId() == R.id.pwd_switch) {
            togglePasswordVisibility();
        }
    }

    private void requestValidCode() {
        // Only emptiness is checked here; any non-empty text, whatever its format, is sent as the
        // phone number.
        if (mEtPhone.length() == 0) {
            mEtPhone.requestFocus();
            AppContext.showToast("请输入手机号");
            return;
        }
        // As on the password reset screen, the button stays locked for the full minute even if
        // the request fails.
        validCodeTimer.start();
        // The code is requested with the same linkType the registration call expects, otherwise
        // the server would hold it for another purpose.
        ApiService.sendPhoneCode(mEtPhone.getText().toString(), LINK_TYPE_REGISTER,
                new JsonResponseHandler<com.norvivel.core.bean.Result>(com.norvivel.core.bean.Result.class) {
                    @Override
                    public void onSuccessObject(int statusCode, com.norvivel.core.bean.Result respMessage) {
                        // The reply's own OK flag decides the message; a failure reason from the
                        // server is shown as it comes.
                        if (respMessage.OK()) {
                            AppContext.showToast("获取成功，请留意短信息.");
                        } else {
                            AppContext.showToast(respMessage.getReason());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppContext.showToast("服务请求失败，请稍后重试.");
                    }
                });
    }

    private void register() {
        // The checks run top to bottom and stop at the first empty or short field, which gets
        // focus and a toast; nothing is sent. For example, with the code and the name both empty,
        // only the code message appears.
        if (mEtPhone.length() == 0) {
            mEtPhone.requestFocus();
            AppContext.showToast("请输入手机号");
        } else if (mEtValidCode.length() == 0) {
            mEtValidCode.requestFocus();
            AppContext.showToast("请输入验证码");
        } else if (mEtName.length() == 0) {
            mEtName.requestFocus();
            AppContext.showToast("请输入姓名");
        } else if (mEtPassword.length() < MIN_PASSWORD_LENGTH) {
            mEtPassword.requestFocus();
            AppContext.showToast("请输入密码,最少长度6位");
        } else {
            // Final because the success callback reads it after this method has returned.
            final String phone = mEtPhone.getText().toString();
            String name = mEtName.getText().toString();
            String password = mEtPassword.getText().toString();
            String validCode = mEtValidCode.getText().toString();
            // The wait dialog is hidden in onFinish, after success and error alike.
            showLoadingDialog(R.string.progress_register);
            ApiService.register(phone, name, password, validCode,
                    new JsonResponseHandler<Result>(Result.class) {
                        @Override
                        public void onSuccessObject(int statusCode, Result result) {
                            // A reply that arrives but is not OK keeps the screen open so the user
                            // can correct the fields; its message is shown.
                            if (result.OK()) {
                                AppContext.showToast("注册成功，请登录");
                                // The login screen prefills its user name from this key.
                                AppContext.setPreference("user.tmp.logo", phone);
                                // Closing the screen returns to the one that opened it, normally
                                // the login screen that reads the stored phone number.
                                RegisterActivity.this.finish();
                            } else {
                                AppContext.showToast(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // The error text is only logged; the user sees a generic failure
                            // toast.
                            ServiceConfig.debug(error);
                            AppContext.showToast("服务请求失败，请稍后重试.");
                        }

                        @Override
                        public void onFinish() {
                            // Called after either onSuccessObject or onError, so the dialog never
                            // stays up after a reply.
                            super.onFinish();
                            dismissLoadingDialog();
                        }
                    });
        }
    }

    private void togglePasswordVisibility() {
        // When the password is hidden, the switch becomes selected and the text is shown plainly;
        // otherwise the mask is restored and the switch cleared.
        if (passwordHidden) {
            switchButton.setSelected(true);
            mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            switchButton.setSelected(false);
            mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordHidden = !passwordHidden;
        mEtPassword.postInvalidate();
        // Keeps the cursor after the last character once the display mode changes.
        CharSequence text = mEtPassword.getText();
        if (text instanceof Spannable) {
            Selection.setSelection((Spannable) text, text.length());
        }
    }

    /**
     * Stops the countdown so it no longer updates the button after close.
     */
    @Override
    protected void onDestroy() {
        // Guards against a destroy that happens before onPrepare created the timer.
        if (validCodeTimer != null) {
            validCodeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * An inner class, not static, so its callbacks can reach getValidBtn of the enclosing
     * activity.
     */
    class ValidCodeTimer extends CountDownTimer {
        public ValidCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs when the countdown ends and re-enables the button so a new code can be
            // requested.
            getValidBtn.setText("重新获取");
            getValidBtn.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabling on every tick keeps the button locked for the whole countdown. Integer
            // division gives whole seconds: 45,300 ms left shows as 45.
            getValidBtn.setEnabled(false);
            getValidBtn.setText("(" + millisUntilFinished / 1000 + "s)后再获取");
        }
    }

    // 友盟统计
    @Override
    public void onResume() {
        // The page name and the session are reported in pairs: onPageStart and onResume here,
        // onPageEnd and onPause in onPause.
        super.onResume();
        MobclickAgent.onPageStart("注册");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("注册");
        MobclickAgent.onPause(this);
    }
}
