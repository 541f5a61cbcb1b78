package com.selnotro.util;

/*
 * 定义消息中心各种广播action
 */
public class BroadCastConstants {
	/** Xmpp连接状态变化通知action */
	public static final String XMPPMANAGER_CONNECTION_ACTION = "amp_xmpp.connection";
	/** 有即时消息，主面板该变化action */
	public static final String PUSH_USER_CHAT_ACTION = "amp_push.user.chat";
	/** 广播通知，主面板该变化action */
	public static final String PUSH_MAIN_ANNOUNCEMENT_ACTION = "amp_push.main.announcement";
	/** 广播通知，公告模块该变化action */
	public static final String ANNOUNCEMENT_MODULE_ACTION = "amp_com.foss.announcement";
	/** 模块列表推送，模块列表该变化action */
	public static final String PUSH_MAIN_CONTENT_MODULE_CHANGE_ACTION = "amp_push.main.modulecontent";
	/** 模块数据推送，模块数据该变化action */
	public static final String MODULE_CONTENT_CHANGE_ACTION = "amp_com.foss.modulecontent";
	/** 模块数据推送，globalModule模块数据该变化action */
	public static final String MODULE_CONTENT_CHANGE_ACTION_FORMODULE= "amp_com.foss.modulecontent_forModule";
	/** 模块类型变化action */
	public static final String PUSH_MODEL_CHANGE_ACTION = "amp_push.model.change";
	/** 删除消息模块记录action */
	public static final String MESSAGE_DELETE_ACTION = "amp_messageModule.delete";
	/** 立方模块推送，立方模块类型变化action */
	public static final String CUBE_MODULE_CHANGE_ACTION = "amp_com.zaldara.cubeModelChange"; 
    /** 向群组邀请新的联系人action */
	public static final String PUSH_MODEL_ADDFRIENDS_ACTION = "amp_push.model.addFriends";
	/** 搜索范围变化action */
	public static final String PUSH_SEARCH_CHANGE_ACTION = "amp_push.search.change";
	/** 公告推送通知 */
	public static final String ANN_INTENT = "amp_push.type.announcement";
	/** 即时消息推送通知 */
	public static final String CHAT_MESSAGE_INTENT = "amp_push.type.chat";
	/** 模块内容推送通知 */
	public static final String MODULE_CONTENT_INTENT = "amp_push.type.modulecontent";
	/** 系统内容推送通知 */
	public static final String SYSTEM_CONTENT_INTENT = "amp_push.type.systemcontent";
	/** 命令推送通知 */
	public static final String COMMAND_INTENT = "amp_push.type.command";
	/** mdm内容推送通知 */
	public static final String MDM_CONTENT_INTENT = "amp_push.type.mdmcontent";
	/** 多账号登录 */
	public static final String XMPP_DISCONNECT_ACTION = "amp_com.xmpp.mutipleAccount";
	

}
