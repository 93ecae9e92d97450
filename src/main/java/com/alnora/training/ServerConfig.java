/*
 * Mutable static settings: server hosts, cache lifetimes in seconds (oneDay is 86400, threeDays is
 * 259200), the ticket refresh period and a cache key. Static initialisers run in the order they
 * appear, so oneDay must stay above threeDays. CACHE_TIME copies threeDays only once, at class
 * load. useServer rewrites the hosts at runtime and must run before the first request reads them.
 */
package com.alnora.training;

import com.norvivel.core.services.http.ApiClient;

/**
 * 服务端地址与缓存时长配置。
 * Cache lifetimes are in seconds (the third argument of the CacheManager put/save calls).
 */
public class ServerConfig {

    /** 单点登录服务地址 */
    public static String ssoHost = "https://sso.service.example";

    /** 网页服务地址(view-web、静态页) */
    public static String webHost = "https://learning.example";

    /** 一天(秒) */
    public static int oneDay = 24 * 60 * 60;

    /** 三天(秒) */
    public static int threeDays = 3 * oneDay;

    /** 五分钟(秒) */
    public static int fiveMinutes = 5 * 60;

    /** 试卷内容缓存时长(秒), the same lifetime UnitFragment gives the same paper JSON */
    public static int CACHE_TIME = threeDays;

    /**
     * Minutes between two service-ticket refreshes in UpdateTicketService (its Timer period is
     * 1000 * 60 * ticketRefreshMinutes ms), ahead of a usual 30-minute server session.
     */
    public static int ticketRefreshMinutes = 20;

    /** 忽略本次更新的缓存key，保存一天 */
    public static String ignoreUpdateKey = "alnora_ignore_update";

    /**
     * Points the REST (ApiClient's base URL), SSO and web hosts at one origin, e.g.
     * "http://127.0.0.1:8123".
     */
    public static void useServer(String origin) {
        ssoHost = origin;
        webHost = origin;
        ApiClient.setBaseUrl(origin + "/ssl-api/api/v1/%s");
    }
}
