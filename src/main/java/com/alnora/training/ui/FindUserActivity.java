/*
 * Resets a password by phone. The user first requests an SMS code, then submits the phone number,
 * code and new password to ApiService. onPrepare wires the two action buttons to onClick and
 * creates the one-minute resend timer, so it must run before any click or finish. The code request
 * starts that timer, and finish cancels it. The password switch reaches the same onClick through
 * its binding. finish also saves the typed phone number to preferences, and onResume and onPause
 * report the page to Umeng analytics.
 */
package com.alnora.training.ui;

import android.os.CountDownTimer;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.bean.Result;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.ServiceConfig;
import com.umeng.analytics.MobclickAgent;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespLogon;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseActivity;

public class FindUserActivity extends BaseActivity {
	
    @Bind(R.id.et_username)
    EditText mEtUsername;
    @Bind(R.id.et_validCode)
    EditText mEtValidCode;
    @Bind(R.id.et_password)
    EditText mEtPassword;
    @Bind(R.id.btn_get_vcode)
    Button getValidBtn;
    @Bind(R.id.btn_uptUserPwd)
    Button uptUserPwdBtn;
    @Bind(R.id.pwd_switch)
    Button switchButton;
    
	/**
	 * Created in onPrepare. Both requestValidCode and finish dereference this timer.
	 */
	private ValidCodeTimer validCodeTimer;
	
	/**
	 * True while the password is masked. togglePasswordVisibility flips it after switching the
	 * transformation.
	 */
	private boolean passwordHidden=true;	
	@Override
	protected boolean hasBackButton() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_finduser;
	}
 
	@Override
	public void onPrepare() {
		//初始化数据
		uptUserPwdBtn.setOnClickListener(this);
		getValidBtn.setOnClickListener(this);
		
		// The timer runs 60,000 ms with a 1,000 ms tick, so the button counts down from about 59 s
		// and is re-enabled after one minute.
		validCodeTimer=new ValidCodeTimer(1 * 60 * 1000, 1000);
		
		
	}

	private void requestValidCode() {
		// Only emptiness is checked here; the number's format is left to the server.
		if(mEtUsername.length()==0){  
			mEtUsername.requestFocus();
			AppContext.showToast("请输入手机号");
		}else{
			// The countdown starts before the request returns, so the button stays locked even
			// when the call fails, and unlocks only when the timer ends.
			validCodeTimer.start();
			// 进行异步请求
			ApiService.sendPhoneCode(mEtUsername.getText().toString(),2,
					new JsonResponseHandler<Result>(Result.class) {
				@Override
				public void onSuccessObject(int statusCode,Result respMessage) {
					if(respMessage.OK()){
						// Disables the button at once; the running timer's onFinish turns it back
						// on after the minute.
						getValidBtn.setEnabled(false);
						AppContext.showToast("获取成功，请留意短信息.");
					}else{
						AppContext.showToast(respMessage.getReason());
					}
					
				}

				@Override
				public void onError(String error) {
					AppContext.showToast("服务请求失败，请稍后重试.");
				}
			});
		}
	}
	
	private void updatePassword() {
		// Checks the fields in screen order and stops at the first empty one, focusing it and
		// showing a matching toast.
		if(mEtUsername.length()==0){  
			mEtUsername.requestFocus();
			AppContext.showToast("请输入手机号");
		}else if(mEtValidCode.length()==0){
			mEtValidCode.requestFocus();
			AppContext.showToast("请输验证码");
		}else if(mEtPassword.length()==0){
			mEtPassword.requestFocus();
			AppContext.showToast("请输入密码");
		}else{
			String username = mEtUsername.getText().toString();
			String password = mEtPassword.getText().toString();
			String validCode = mEtValidCode.getText().toString();
			// The dialog is dismissed in onFinish rather than in either outcome branch, so it
			// closes after success and error alike.
			showLoadingDialog(R.string.progress_uptpassword);
			// 进行异步请求
			ApiService.updatePasswordByPhone(username, validCode,password,
					new JsonResponseHandler<RespLogon>(RespLogon.class) {
				@Override
				public void onSuccessObject(int statusCode,RespLogon respMessage) {
					ServiceConfig.debug("statusCode-"+statusCode);
					if(respMessage.OK()){
						AppContext.showToast("密码更新成功");
						// Leaving through finish also cancels the timer and stores the phone
						// number under user.tmp.logo.
						FindUserActivity.this.finish();
					}else{
						//修改密码错误提示失败原因
						AppContext.showToast(respMessage.getMsg());
					}
				}

				@Override
				public void onError(String error) {
					ServiceConfig.debug(error);
					AppContext.showToast("服务请求失败，请稍后重试.");
				}
				@Override
				public void onFinish() {
					super.onFinish();
					FindUserActivity.this.dismissLoadingDialog();;
				}
			});
		}
	}
	@Override
	public void finish(){
		// Cancelling stops onTick and onFinish from changing the button after the activity closes.
		validCodeTimer.cancel();
		AppContext.setPreference("user.tmp.logo", mEtUsername.getText().toString());
		super.finish();
	}

	@Override
	public void onRelease() {
		
	}

	@OnClick(R.id.pwd_switch)
	@Override
	public void onClick(View v) {
		// Dispatches on view id; ids other than these three are ignored.
		if(v.getId() == R.id.btn_uptUserPwd){
			updatePassword();
		}else if (v.getId() == R.id.btn_get_vcode) {
			requestValidCode();
		}else if(v.getId()==R.id.pwd_switch){
			togglePasswordVisibility();
		}
	}

    private void togglePasswordVisibility() {
        if (passwordHidden) {
        	switchButton.setSelected(true);
            // Shows plain text while the flag says the password is hidden, and marks the switch
            // selected.
            mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
        	switchButton.setSelected(false);
            mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordHidden=!passwordHidden;
        mEtPassword.postInvalidate();
        //Change cursor to the end of text
        CharSequence text = mEtPassword.getText();
        // Selection only works on Spannable text, so this check guards the cast before the cursor
        // is placed after the last character.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

	class ValidCodeTimer extends CountDownTimer {
		public ValidCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getValidBtn.setText("重新获取");
			getValidBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction of a second: 59,400 ms shows as (59s).
			getValidBtn.setEnabled(false);
			getValidBtn.setText("(" + millisUntilFinished
					/ 1000 + "s)后再获取");
		}
	}

	// 友盟统计
	@Override
	public void onResume() {
		super.onResume();
		// The page name passed here must match the one passed to onPageEnd in onPause, so the
		// start and end of the visit pair up.
		MobclickAgent.onPageStart("找回密码");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("找回密码");
		MobclickAgent.onPause(this);
	}
}
