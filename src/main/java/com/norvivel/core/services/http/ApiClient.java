/*
 * Wraps one shared AsyncHttpClient in static helpers that send GET, POST, PUT and DELETE requests
 * and log each call through ServiceConfig. Relative paths are expanded by buildUrl against a
 * format-string base URL, while the absolute variants send the given URL untouched. setClient must
 * run before any request or header method, since they all dereference the static client. It also
 * installs the default headers from HttpHeaders, and later calls such as setTicket,
 * setDeviceToken, setCookie and clearCookie change headers on that same client, so they affect
 * every request sent afterwards.
 */
package com.norvivel.core.services.http;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.norvivel.core.BaseAppContext;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Locale;
import java.util.Map;

/**
 * API客户端接口
 * 
 * 
 */
public class ApiClient {

	public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String HOST = "api.example";
    
	/**
	 * Format string with one %s slot that buildUrl fills with the relative path. A URL passed to
	 * setBaseUrl needs the same slot, because String.format ignores surplus arguments and would
	 * return the base alone.
	 */
	private static String baseUrl = "https://api.example/ssl-api/api/v1/%s";
	/**
	 * Session cookie cached by getCookie. clearCookie resets it to the empty string so the next
	 * getCookie reloads it from the stored properties.
	 */
	private static String cookie;
	/**
	 * Starts null and is shared by every request method once setClient assigns it.
	 */
	public static AsyncHttpClient client;

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * Cancels every request the client has tied to this context, interrupting ones already running
	 * because of the true flag.
	 */
	public static void init(Context context){
		client.cancelRequests(context, true);
	};
	
	public static void prepare(Context context) {
	}

	/**
	 * DELETE
	 * 
	 * @param relativePath
	 *            资源url
	 * @param responseHandler
	 */
	public static void delete(String relativePath, ResponseHandlerInterface responseHandler) {
		client.delete(buildUrl(relativePath), responseHandler);
		// The log line carries the relative path, not the URL buildUrl produced.
		ServiceConfig.log(METHOD_DELETE + " " + relativePath);
	}

	/**
	 * GET
	 * 
	 * @param relativePath
	 *            资源url
	 * @param responseHandler
	 */
	public static void get(String relativePath, ResponseHandlerInterface responseHandler) {
		client.get(buildUrl(relativePath), responseHandler);
		ServiceConfig.log(METHOD_GET + " " + relativePath);
	}
	
	public static void getWithJson(String relativePath, Map<String, Object> param, ResponseHandlerInterface responseHandler) {
		// The map travels as a UTF-8 JSON body on a GET request, labelled application/json.
		StringEntity entity= new StringEntity(JSON.toJSONString(param), "UTF-8");
		client.get(null, buildUrl(relativePath), entity, "application/json", responseHandler);
		// The '&' and JSON text only shape the log line; the request carries the map in its body,
		// not in the query string.
		ServiceConfig.log(METHOD_GET + " " + relativePath + "&" + JSON.toJSONString(param));
	}

	/**
	 * GET
	 * 
	 * @param relativePath
	 *            资源url
	 * @param params
	 *            请求参数
	 * @param responseHandler
	 */
	public static void getWithParams(String relativePath, RequestParams params, ResponseHandlerInterface responseHandler) {
		// AsyncHttpClient appends the params to the URL as a query string for GET.
		client.get(buildUrl(relativePath), params, responseHandler);
		ServiceConfig.log(METHOD_GET + " " + relativePath + "&" + params);
	}
	
	/**
	 * Build URL
	 * 
	 * @param relativePath
	 * @return
	 */
	public static String buildUrl(String relativePath) {
		if (!StringUtils.startsWith(relativePath, "https") && !StringUtils.startsWith(relativePath, "http")) {
			relativePath = String.format(baseUrl, relativePath);
			Log.d("BASE_CLIENT", "request:" + relativePath);
		} 
		
		return relativePath;
	}
	
	/**
	 * @return the baseUrl
	 */
	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * GET
	 * 
	 * @param absolutePath
	 *            绝对URL
	 * @param responseHandler
	 */
	public static void getAbsolute(String absolutePath, ResponseHandlerInterface responseHandler) {
		// Skips buildUrl, so absolutePath must already be a full URL.
		client.get(absolutePath, responseHandler);
		ServiceConfig.log(METHOD_GET + " " + absolutePath);
	}

	/**
	 * POST
	 * 
	 * @param relativePath
	 *            资源url
	 * @param responseHandler
	 */
	public static void post(String relativePath, ResponseHandlerInterface responseHandler) {
		client.post(buildUrl(relativePath), responseHandler);
		ServiceConfig.log(METHOD_POST + " " + relativePath);
	}

	/**
	 * POST
	 * 
	 * @param relativePath
	 *            资源url
	 * @param params
	 *            请求参数
	 * @param responseHandler
	 */
	public static void postWithParams(String relativePath, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(buildUrl(relativePath), params, responseHandler);
		ServiceConfig.log(METHOD_POST + " " + relativePath + "&" + params);
	}
	
	public static void postWithContentType(String relativePath, RequestParams params, String contentType, ResponseHandlerInterface responseHandler) {
		// Passes no context and no extra headers, and sends params with the caller's content type.
		client.post(null, buildUrl(relativePath), null, params, contentType, responseHandler);
		// Unlike the other params variants, this log line serializes the RequestParams with
		// fastjson instead of using its toString.
		ServiceConfig.log(METHOD_POST + " " + relativePath + "&" + JSON.toJSONString(params));
	}
	
	public static void postJson(String relativePath, Map<String, Object> param, ResponseHandlerInterface responseHandler) {
		StringEntity entity= new StringEntity(JSON.toJSONString(param), "UTF-8");
		client.post(null, buildUrl(relativePath), entity, "application/json", responseHandler);
		ServiceConfig.log(METHOD_POST + " " + relativePath + "&" + JSON.toJSONString(param));
	}

	/**
	 * POST
	 * 
	 * @param absolutePath
	 * 			绝对URL
	 * @param params
	 * 			请求参数
	 * @param responseHandler
	 */
	public static void postAbsoluteWithParams(String absolutePath, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(absolutePath, params, responseHandler);
		ServiceConfig.log(METHOD_POST + " " + absolutePath + "&" + params);
	}

	/**
	 * PUT
	 * 
	 * @param relativePath
	 *            资源url
	 * @param responseHandler
	 */
	public static void put(String relativePath, ResponseHandlerInterface responseHandler) {
		client.put(buildUrl(relativePath), responseHandler);
		ServiceConfig.log(METHOD_PUT + " " + relativePath);
	}

	/**
	 * PUT
	 * 
	 * @param relativePath
	 *            资源url
	 * @param params
	 *            请求参数
	 * @param responseHandler
	 */
	public static void putWithParams(String relativePath, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.put(buildUrl(relativePath), params, responseHandler);
		ServiceConfig.log(METHOD_PUT + " " + relativePath + "&" + params);
	}

	public static void setBaseUrl(String url) {
		// Because the field is static, this affects every later buildUrl call from any caller.
		baseUrl = url;
	}

	public static void setClient(AsyncHttpClient c) {
		client = c;
		// Locale.toString gives forms such as en_US, not a hyphenated language tag.
		client.addHeader("Accept-Language", Locale.getDefault().toString());
		// Adds the uni-* identity headers built from the preferences as they stand now. Values
		// saved later reach the client only through setTicket or setDeviceToken.
		HttpHeaders.addHeaders(BaseAppContext.getInstance(), client);
		// Lets a redirect chain revisit a URL instead of failing.
		client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
	}

	public static void setTicket(String ticket) {
		// Replaces the uni-ticket header that setClient added.
		HttpHeaders.setTicketHeader(ticket, client);
	}
	
	public static void setDeviceToken(String deviceToken) {
		HttpHeaders.setDeviceTokenHeader(deviceToken, client);
	}

	public static void setCookie(String cookie) {
		client.addHeader("Cookie", cookie);
	}

	/**
	 * Resets the cached field and takes the Cookie header and the stored cookies off the client, so
	 * later requests no longer carry the old session.
	 */
	public static void clearCookie() {
		cookie = "";
		client.removeHeader("Cookie");
		((CookieStore) client.getHttpContext().getAttribute(HttpClientContext.COOKIE_STORE)).clear();
	}

	public static String getCookie(BaseAppContext appContext) {
		// Falls back to the stored cookie property when nothing is cached or clearCookie has reset
		// the field. A non-empty cached value is returned without reading storage.
		if (cookie == null || cookie == "") {
			cookie = appContext.getProperty("cookie");
		}
		return cookie;
	}
}
