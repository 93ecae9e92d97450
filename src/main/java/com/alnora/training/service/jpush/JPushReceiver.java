/*
 * Handles push broadcasts from the JPush SDK, branching on the intent action. Every broadcast
 * first has its extras rendered to a log string by bundleToString, which also parses the JSON
 * extra payload and stores a value from it as extraId. The notification-opened branch then hands
 * that id to PageNavigator to show the matching detail. The registration branch stores the device
 * id in preferences and in ApiClient, and the notification-received branch rebroadcasts a red-dot
 * intent. The other actions are only logged.
 */
package com.alnora.training.service.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.norvivel.core.services.http.ApiClient;
import com.alnora.training.AppContext;
import com.alnora.training.ui.PageNavigator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver  {
    private static final String LOG_TAG = "JPush";
    /**
     * Written only inside bundleToString. It holds the numeric value of the last key read from the
     * JSON extra, and keeps its previous value when parsing fails.
     */
    private Long extraId;
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // This call must run before the branches below, because building this log string is what
        // fills extraId for the notification-opened case.
        Log.d(LOG_TAG, "[JPushReceiver] onReceive - " + intent.getAction() +
                ", extras: " + bundleToString(bundle));
  
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(LOG_TAG, "[JPushReceiver] 接收Registration Id : " + regId);

            // The registration id goes both to app preferences and to ApiClient, so later requests
            // can send it as the device token.
            AppContext.setPreference("uni-device-token",regId);
            ApiClient.setDeviceToken(regId);
                        
       		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	String message=bundle.getString(JPushInterface.EXTRA_MESSAGE);
            Log.d(LOG_TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + message);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        		Log.d(LOG_TAG, "[JPushReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(LOG_TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notificationId);
            // Sends a custom action with no extras, so any receiver registered for it can show an
            // unread marker.
            Intent broadcast= new Intent("com.alnora.training.notify.view.show.reddot");
        	context.sendBroadcast(broadcast);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	// extraId here comes from this same broadcast's extras, which were parsed during the
        	// logging call at the top. If the extra held no parsable number, extraId is whatever
        	// was stored before.
        	Log.d(LOG_TAG, "[JPushReceiver] 用户点击打开了通知");
        	
        	// 打开通知对应的详情
            PageNavigator.openNotificationDetail(context,extraId);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(LOG_TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        	
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // The connection flag is read from the intent directly with a false default, so a
            // missing extra is logged as disconnected.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w(LOG_TAG, "[JPushReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
        	Log.d(LOG_TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
        }
    }
    
    // 打印所有的 intent extra 数据
    private String bundleToString(Bundle bundle) {
    	
    	StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
        	// Known keys use typed getters: the notification id is read as an int and the
        	// connection flag as a boolean. Every other key is read as a string.
        	if(key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
        		sb.append("\n EXTRA_NOTIFICATION_ID key:" + key +", value:"+ bundle.getInt(key));
        	} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
        		sb.append("\nEXTRA_CONNECTION_CHANGE key:" + key +", value:"+ bundle.getBoolean(key));
        	} else if(key.equals(JPushInterface.EXTRA_EXTRA)) {
        		// An empty extra is skipped without appending a line or touching extraId.
        		if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
        			Log.i(LOG_TAG, "This message has no Extra data");
        			continue;
        		}
        		
        		try {
        			JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
        			Iterator<String> it =  json.keys();
        			while (it.hasNext()) {
        				String myKey = it.next().toString();
        				sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey)+"]");
        				// Each key overwrites extraId, so with two keys holding 5 and 9 the stored
        				// value is whichever the iterator visits last.
        				extraId=Long.valueOf(json.optString(myKey));
        			}
        		} catch (JSONException | NumberFormatException e) {
        			Log.e(LOG_TAG, "Get message extra JSON error!");
        		}
        		
        	} else {
        		sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
        	}
        }
        return sb.toString();
    }
}
