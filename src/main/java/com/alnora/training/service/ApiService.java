/*
 * Wraps every network call the training app makes as a static method that fills in request fields
 * and hands them to ApiClient with the caller's response handler. Calls to the single sign-on
 * server build an absolute URL from ServerConfig.ssoHost plus a versioned path and send a JSON
 * body through postJson. All other calls pass a short endpoint name and RequestParams to
 * ApiClient's get or post helpers. The class holds no state, and every result arrives only through
 * the handler. The sign-on sequence is ssoLogin, then loginWithServiceTicket, with later calls
 * reading the granting ticket saved in the "user.grantingTicket" preference.
 */
package com.alnora.training.service;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.norvivel.core.services.http.ApiClient;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.ServerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiService {

	/**
	 * The URL is built by appending "/sso/%s" to ssoHost and formatting in the versioned path, so
	 * the request goes to ssoHost + "/sso/1.0/sso/login"; the response handler receives whatever
	 * the sign-on server returns for these credentials.
	 */
	public static void ssoLogin(String email, String pass, AsyncHttpResponseHandler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("username", email);
		map.put("password", pass);
		map.put("service", "https://sslapi.service.example");
		ApiClient.postJson(String.format(ServerConfig.ssoHost + "/sso/%s", "1.0/sso/login"), map, handler);
	}

	public static void logout(AsyncHttpResponseHandler handler) {
		// The granting ticket comes from the stored preference and falls back to an empty string
		// when no login has stored one yet, so the request is still sent.
		RequestParams params = new RequestParams(
				"ticketGrantingTicketId",
				AppContext.getPreference("user.grantingTicket", ""));
		ApiClient.postWithParams("logout", params, handler);

	}

	/**
	 * 获取服务票据
	 * 
	 * @param grantingTicket
	 * @param username
	 * @param password
	 */
	public static void grantServiceTicket(String grantingTicket,
			String username, String password, AsyncHttpResponseHandler handler) {
		// Sends the same fixed "service" value as ssoLogin, together with the existing granting
		// ticket, so the sign-on server issues a service ticket for this app.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("username", username);
		map.put("password", password);
		map.put("grantingTicket", grantingTicket);
		map.put("service", "https://sslapi.service.example");
		ApiClient.postJson(String.format(ServerConfig.ssoHost + "/sso/%s", "1.0/sso/grantServiceTicket"), map, handler);
	}

	public static void loginWithServiceTicket(String serviceTicket,
			AsyncHttpResponseHandler handler) {
		// The service ticket from ssoLogin is exchanged with the app server here, and the body is
		// sent explicitly as form-urlencoded rather than as JSON.
		RequestParams params = new RequestParams();
		params.put("serviceTicket", serviceTicket);
		ApiClient.postWithContentType("login", params,
				"application/x-www-form-urlencoded", handler);
	}
	
	/** 电话找密码 */
	public static void updatePasswordByPhone(String phone, String code, String newPwd,
			AsyncHttpResponseHandler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", phone);
		map.put("code", code);
		map.put("newPassword", newPwd);
		// linkType is put as the string "2" here, while sendPhoneCode takes it from the caller as
		// an int.
		map.put("linkType", "2");
		ApiClient.postJson(String.format(ServerConfig.ssoHost + "/sso/%s", "1.0/sso/update_password_phone_code"), map, handler);
	}
	
	public static void sendPhoneCode(String phone, int linkType, AsyncHttpResponseHandler handler){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", phone);
		map.put("linkType", linkType);
		ApiClient.postJson(String.format(ServerConfig.ssoHost + "/sso/%s", "1.0/sso/put_phone_code"), map, handler);
	}
	
	/** 注冊賬號, 2.0接口 */
	public static void register(String phone, String name, String pwd, String code, AsyncHttpResponseHandler handler){
		Map<String, Object> map = new HashMap<String, Object>();
		// The phone number is sent both as "username" and as "phone", the path uses the "2.0"
		// prefix, and linkType is fixed at 0.
		map.put("username", phone);
		map.put("password", pwd);
		map.put("nickname", name);
		map.put("phone", phone);
		map.put("code", code);
		map.put("linkType", 0);
		map.put("source", "https://sslapi.service.example");
		ApiClient.postJson(String.format(ServerConfig.ssoHost + "/sso/%s", "2.0/sso/register"), map, handler);
	}

	public static void uploadLog(String logJson, AsyncHttpResponseHandler handler) {
		// Delegates with "1" as the reporter argument.
		uploadLogReport(logJson, "1", handler);
	}

	public static void submitFeedback(Activity context, String feedback,
			String contact, int type, File snapshotOne, File snapshotTwo,
			File snapshotThree, AsyncHttpResponseHandler handler)
			throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("feedback", feedback);
		params.put("type", type);
		// The one contact string is sent under both "mobile" and "qq". Each snapshot is attached
		// only when non-null, and RequestParams.put throws FileNotFoundException when a given file
		// cannot be opened.
		params.put("mobile", contact);
		params.put("qq", contact);
		if (snapshotOne != null) {
			params.put("snapshotOne", snapshotOne);
		}
		if (snapshotTwo != null) {
			params.put("snapshotTwo", snapshotTwo);
		}
		if (snapshotThree != null) {
			params.put("snapshotThree", snapshotThree);
		}
		ApiClient.postWithParams("feedback", params, handler);
	}

	private static void uploadLogReport(String logJson, String reporter,
			AsyncHttpResponseHandler handler) {
		// Every upload is tagged with the fixed report value "android" and carries the log JSON as
		// "content".
		RequestParams params = new RequestParams();
		params.put("report", "android");
		params.put("content", logJson);
		ApiClient.postWithParams("uploadLog", params, handler);

	}

	public static void checkUpdate(AsyncHttpResponseHandler handler) {
		ApiClient.post("check-update", handler);
	}

	public static void favorite(Long oid, String type, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("mId", oid);
		params.put("type", type);
		// Unlike most calls here, this one is sent as a GET, with the id under the key "mId".
		ApiClient.getWithParams("favorite", params, handler);
	}

	public static void publishComment(String type, Long oid, String msg,
			File[] imgFiles, int catalog, int isToMyZone, AsyncHttpResponseHandler handler)
			throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("oid", oid);
		params.put("replyFlag", catalog);
		// The "images" field is added only when an array is given, so text-only comments pass
		// null.
		if (imgFiles != null) {
			params.put("images", imgFiles);
		}
		params.put("content", msg);
		params.put("isPostToMyZone", isToMyZone);
		ApiClient.postWithParams("publishComment", params, handler);
	}

	public static void publishCommentSimple(String type, Long oid, String msg,
			File[] imgFiles, int isToMyZone, AsyncHttpResponseHandler handler)
			throws FileNotFoundException {
		// Passes 0 as the catalog, which becomes the "replyFlag" field.
		publishComment(type, oid, msg, imgFiles, 0, isToMyZone, handler);
	}

	/**
	 * 获取首页信息
	 * 
	 * @param handler
	 */
	public static void fetchIndex(AsyncHttpResponseHandler handler) {
		ApiClient.post("index", handler);
	}

	public static void fetchClasses(JsonResponseHandler handler) {
		ApiClient.postWithParams("classes",
				new RequestParams(), handler);
	}

	public static void fetchSchools(JsonResponseHandler handler) {
		ApiClient.get("schools", handler);
	}

	public static void bindSso(int schoolId, String userCode, String realName,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("schoolId", schoolId);
		params.put("userCode", userCode);
		params.put("realName", realName);
		ApiClient.postWithParams("bind-sso", params, handler);
	}

	public static void fetchTutorials(Long clsId, JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		String apiPath = "";
		// The null check comes first, so the Long is unboxed for the == 0 test only when non-null.
		// A null or 0 id requests "tutorials" with no classId, and an id such as 12 requests
		// "tutorials-class" with classId=12.
		if (clsId == null || clsId == 0) {
			apiPath = "tutorials";
		} else {
			apiPath = "tutorials-class";
			params.put("classId", clsId);
		}

		ApiClient.postWithParams(apiPath, params, handler);
	}

	public static void fetchUnits(Long tutorialId, JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		ApiClient.postWithParams("units", params, handler);
	}

	public static void submitAnswer(String partId, Long tutorialId,
			Long clsId, Long paperId, String sectionId, String answerJson,
			TextHttpResponseHandler handler) {
		// This call takes a TextHttpResponseHandler rather than a JsonResponseHandler, so the
		// caller receives the raw response text.
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		params.put("clsId", clsId);
		params.put("paperId", paperId);
		params.put("partId", partId);
		params.put("sectionId", sectionId);
		params.put("answerJson", answerJson);
		ApiClient.postWithParams("submit-answer", params, handler);
	}

	/** 获取单元详细信息 */
	public static void fetchUnitDetail(Long paperId, JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("paperId", paperId);
		ApiClient.getWithParams("unit-detail", params, handler);
	}

	public static void fetchUserInfo(JsonResponseHandler handler){
		ApiClient.postWithParams("user-info", new RequestParams(), handler);
	}
	
	public static void editUserInfo(int sex, String email,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("gender", sex);
		ApiClient.postWithParams("edit-user-info", params, handler);
	}

	public static void editAvatar(File file, final AsyncHttpResponseHandler handler) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("file", file);
		ApiClient.postWithParams("edit-avatar", params,  handler);
	}

	/** 更改用户密码 */
	public static void updatePassword(String oldPwd, String newPwd,
			String repeatPwd, AsyncHttpResponseHandler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("password", oldPwd);
		map.put("newpassword", newPwd);
		map.put("newtwopassword", repeatPwd);
		// The change is sent to the sign-on server rather than the app server, and it carries the
		// stored granting ticket, which is empty when none was saved.
		map.put("ticketGrantingTicketId", AppContext.getPreference("user.grantingTicket", ""));
		ApiClient.postJson(
				String.format(ServerConfig.ssoHost + "/sso/%s", "1.0/sso/update_password"), 
				map, handler);
	}

	/** 激活课程 */
	public static void activateTutorial(Long tutorialId, String code,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		params.put("code", code);
		ApiClient.postWithParams("active-tutorial", params, handler);
	}

	/** 获取通知列表 */
	public static void fetchNotifications(int type, Long cursor,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("cursor", cursor);
		ApiClient.postWithParams("notifications", params, handler);
	}

	public static void fetchNotificationDetail(Long id,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		ApiClient.postWithParams("notification-detail", params, handler);
	}
	
	public static void createNotification(String title, String content, List<Integer> clsIds, 
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("content", content);
		// The id list goes through StringUtils.join with a comma separator, so the server receives
		// it as a single "classIds" field.
		params.put("classIds", StringUtils.join(clsIds, ","));
		ApiClient.postWithParams("new-notification", params, handler);
	}

	public static void fetchPersonalStatistics(Long tutorialId,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		// The four statistics calls are all GET requests. The class variants add "clsId" to the
		// tutorial id.
		ApiClient.getWithParams("statistics/personal", params, handler);
	}
	
	public static void fetchPersonalStatisticsDetail(Long tutorialId,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		ApiClient.getWithParams("statistics/personal-detail", params, handler);
	}

	public static void fetchClassStatistics(Long tutorialId, Long clsId,
			JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		params.put("clsId", clsId);
		ApiClient.getWithParams("statistics/cls", params, handler);
	}
	
	public static void fetchClassStatisticsDetail(Long tutorialId, Long clsId, 
			JsonResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("tutorialId", tutorialId);
		params.put("clsId", clsId);
		ApiClient.getWithParams("statistics/cls-detail", params, handler);
	}
}
