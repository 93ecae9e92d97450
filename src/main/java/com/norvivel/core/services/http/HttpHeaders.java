/*
 * Builds the identity data the API client sends: a slash-separated agent string, a signature over
 * an action name, and a set of uni-* request headers. ApiClient.setClient runs addHeaders to fill
 * a client with default headers from app preferences and device details. setTicketHeader and
 * setDeviceTokenHeader later replace single headers on that same client by removing and then
 * re-adding them.
 */
package com.norvivel.core.services.http;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.norvivel.core.BaseAppContext;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;

/**
 * HTTP请求头部
 *
 **/
public class HttpHeaders {

	public static String getUserAgent(BaseAppContext appContext) {
		// Fallback kept only when the manifest lookup throws; otherwise the UMENG_CHANNEL
		// meta-data value replaces it.
		String channel = "vendor.example";// 其他
		try {
			channel = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		PackageInfo packageInfo = appContext.getPackageInfoSafe();
		// Fields are joined by '/' in fixed order: channel, package, versionName_versionCode,
		// Android, OS release, model, device id, signature and user id. A null signature or user
		// id appears as the text null.
		StringBuilder ua = new StringBuilder(channel);
		ua.append("/" + packageInfo.packageName);
		ua.append("/" + packageInfo.versionName + "_" + packageInfo.versionCode);// App版本
		ua.append("/Android");// 手机系统平台
		ua.append("/" + android.os.Build.VERSION.RELEASE);// 手机系统版本
		ua.append("/" + android.os.Build.MODEL); // 手机型号

		ua.append("/" + NetworkUtils.getDeviceId());// 客户端唯一标识

		ua.append("/" + sign("disIndex"));// string型签名：sign（action）

		ua.append("/" + appContext.getProperty("user.uid"));// 用户id
		ServiceConfig.log("Kyh-Agent:" + ua.toString());
		return ua.toString();
	}

	public static String sign(String action) {
		String salt = "SIGN_SALT";
		// The salt sits between two copies of the action, so sign("disIndex") digests
		// disIndex|SIGN_SALT|disIndex.
		String src = action + "|" + salt + "|" + action;
		String result = null;
		try {
			result = StringUtils.digest(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the digest throws.
		return result;
	}

	public static void addHeaders(BaseAppContext appContext, AsyncHttpClient httpClient) {
		PackageInfo packageInfo = appContext.getPackageInfoSafe();
		// Missing preferences fall back to the literal "unkown", the same fixed value uni-udid
		// always gets below.
		String deviceToken = BaseAppContext.getPreference("uni-device-token", "unkown");
		httpClient.addHeader("uni-ticket", BaseAppContext.getPreference("user.serviceTicket", "unkown"));
		httpClient.addHeader("uni-device-id", NetworkUtils.getDeviceId());
		httpClient.addHeader("uni-device-token", deviceToken);
		httpClient.addHeader("uni-udid", "unkown");
		httpClient.addHeader("uni-os", "android");
		httpClient.addHeader("uni-os-ver", android.os.Build.VERSION.RELEASE);
		httpClient.addHeader("uni-model", android.os.Build.MODEL); // 手机型号
		// versionCode is sent as a decimal string.
		httpClient.addHeader("uni-app-ver", "" + packageInfo.versionCode);
	}

	public static void setTicketHeader(String ticket, AsyncHttpClient client) {
		client.removeHeader("uni-ticket");
		client.addHeader("uni-ticket", ticket);
	}

	public static void setDeviceTokenHeader(String deviceToken, AsyncHttpClient client) {
		client.removeHeader("uni-device-token");
		client.addHeader("uni-device-token", deviceToken);
	}
}
