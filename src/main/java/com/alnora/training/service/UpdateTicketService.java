/*
 * Keeps the user's sign-on session alive by logging in again on a fixed timer. Each start cancels
 * any running Timer and schedules a task that fires at once and then every
 * ServerConfig.ticketRefreshMinutes. The task only posts a message to refreshHandler. The handler
 * decrypts the stored password and calls ssoLogin. On success, it exchanges the new service ticket
 * through loginWithServiceTicket, and only after that succeeds are both tickets saved and the
 * cookie stored. Network errors at either step show a toast through the same handler.
 */
package com.alnora.training.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.norvivel.core.services.http.ApiClient;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CryptoUtils;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespLogon;
import com.alnora.training.bean.RespSSOLogin;
import com.alnora.training.ui.widget.ServiceDialog;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateTicketService extends Service {

	private String grantingTicket;

	private Timer timer;

	public static final int MSG_REFRESH_TICKET = 1001;

	/**
	 * Created as a field when the service is instantiated, so it is bound to the looper of the
	 * thread that builds the service. Only messages with what == 1, which is what
	 * TicketRefreshTask sends, trigger a refresh.
	 */
	Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				ServiceConfig.log("output====>" + System.currentTimeMillis());
				String username = AppContext.getInstance().getProperty(
						"user.username");
				String password = "";
				// If decryption throws, password stays empty and this tick does nothing; the next
				// tick retries.
				try {
					password = CryptoUtils.decrypt("YOUR_ENCRYPTION_KEY",
							AppContext.getInstance().getProperty("user.pwd"));
				} catch (Exception e) {
				}
				if (StringUtils.isNotEmpty(password)) {
					ServiceConfig.log("Refresh serviceTicket:" + username);
					ApiService.ssoLogin(username, password, loginCallback);
					return;
				}
			}
		}
	};
	
	private JsonResponseHandler<RespSSOLogin> loginCallback = new JsonResponseHandler<RespSSOLogin>() {

		@Override
		public void onSuccessObject(int statusCode, RespSSOLogin result) {
			onLoginSuccess(statusCode, result);
		}

		public void onLoginSuccess(int statusCode, final RespSSOLogin result) {
			super.onSuccessObject(statusCode, result);
			// The second request is made only when the sign-on reply is OK. The final callback
			// captures result, so it can still read both tickets once the app server accepts the
			// login.
			if (result.OK()) {
				// 用新的服务票据登录，成功后保存票据
				ApiService.loginWithServiceTicket(result.getRs().getServiceTicket(), new JsonResponseHandler<RespLogon>(){

					@Override
					public void onSuccessObject(int statusCode, RespLogon logon) {
						onTicketSuccess(statusCode, logon);
					}
					public void onTicketSuccess(int statusCode, RespLogon logon) {
						if (logon.OK()) {
							// Both tickets are saved, ApiClient is updated and the cookie is
							// stored only after the app server accepts the new service ticket. A
							// failed exchange leaves the previous tickets in place.
							AppContext.setPreference(
									"user.grantingTicket",
									result.getRs().getGrantingTicket());
							AppContext.setPreference(
									"user.serviceTicket",
									result.getRs().getServiceTicket());
							ApiClient.setTicket(result.getRs()
									.getServiceTicket());
							AppContext.getInstance().saveCookie();
						}
					}

					@Override
					public void onError(String msg) {
						super.onError(msg);
						showToast("网络不给力,更新失败,请退出重新登录");
					}
				});
			}
		}

		@Override
		public void onError(String msg) {
			super.onError(msg);
			showToast("网络不给力,更新失败,请退出重新登录");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		grantingTicket = AppContext.getPreference(
				"user.grantingTicket", "");
		// Cancelling the old Timer keeps repeated starts from stacking several refresh loops.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The period is in milliseconds, so a setting of 30 minutes gives 1000 * 60 * 30 =
		// 1,800,000. The initial delay of 0 runs a refresh immediately.
		timer.schedule(new TicketRefreshTask(), 0, 1000 * 60
				* ServerConfig.ticketRefreshMinutes);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// stopService (logout) must also stop the refresh timer
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/** 定时触发服务票据刷新 */
	private class TicketRefreshTask extends TimerTask {

		@Override
		public void run() {
			// run() executes on the Timer's background thread, so it hands the work to
			// refreshHandler instead of issuing the request itself.
			Message msg = new Message();
			msg.what = 1;
			refreshHandler.sendMessage(msg);
		}
	}

	public void showToast(final String msg) {
		new Handler(Looper.getMainLooper());
		// The Toast is posted through refreshHandler so it is shown on that handler's thread
		// rather than on a network callback thread.
		refreshHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showServiceDialog(String msg) {
		Intent intent = new Intent(this, ServiceDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
