package com.alnora.training.bean;

/**
 * 分享平台
 * 
 */
public class SharePlatform {
    //新浪微博
	public final static String WEIBO = "weibo";
	//微信
	public final static String WECHAT = "wechat";
	//QQ
	public final static String QQ = "qq";
}
