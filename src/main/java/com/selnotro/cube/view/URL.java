/*
 * Holds the endpoint addresses the client calls, each built by appending a path to BASE, which
 * comes from the amp.portal.base system property or a built-in default.
 */
package com.selnotro.cube.view;

/**
 * The fields are non-final statics computed once at class load, so reassigning BASE later leaves
 * the derived addresses unchanged; MODULES and UPDATE carry a %s for the app id.
 */
public class URL {
	// 访问URL
	public static String BASE = System.getProperty("amp.portal.base", "http://portal.example/");
	// 下载
	public static String DOWNLOAD = BASE + "storage/attachments/";
	// 上传
	public static String UPLOAD = BASE + "storage/attachments/upload";
	// 登录
	public static String LOGIN = BASE + "oa/login?resultType=json";
	// 快照
	public static String SNAPSHOT = BASE + "m/widget/";
	// 反馈
	public static String FEEDBACK = BASE + "feedbacks";
	// 感知
	public static String ANNOUNCE = BASE + "announce/service/announce/";
	// 聊天记录删除
	public static String CHATDELETE = BASE + "chat/delete";
	// 聊天记录保存
	public static String CHATSAVE = BASE + "chat/save";
	// 聊天记录查看
	public static String CHATSHOW = BASE + "chat/show";
	// 聊天记录更新
	public static String CHATUPDATE = BASE + "chat/update";
	// 模块目录 apps/{appId}/modules
	public static String MODULES = BASE + "apps/%s/modules";
	// 版本更新 apps/{appId}/update
	public static String UPDATE = BASE + "apps/%s/update";
}
