/*
 * Holds app-wide constants: preference keys, menu identifiers, operation and document codes,
 * broadcast action names and database settings. Everything is static and read straight from the
 * class, so there is no instance and no call order. Some fields, such as CHAR_SET and the contact
 * operation codes, are not final, so any caller can reassign them at runtime for every later
 * reader.
 */
package com.bribetor.util;

/**
 * 所有的静态成员在在此定义
 * 
 * @ClassName: Constants
 * 
 */
public class Constants {

	/**
	 * Not final, so a change made anywhere is seen by all later readers of this charset.
	 */
	public static String CHAR_SET = "UTF-8";
	
	/**
	 * The two contact screen modes are told apart by 0 and 1.
	 */
	public static final int CONTACT_LIST = 0;
	public static final int CONTACT_VIEW = 1;
	
	//移动办公操作类型
	public static String CONTACT_OPT_TYPE = "CHOST_TYPE";
	/**
	 * -1 is kept apart from the positive codes 1 to 6, which each stand for one action.
	 */
	public static int CONTACT_OPT_OTHER = -1;
	public static int CONTACT_OPT_EXPORT = 1;
	public static int CONTACT_OPT_MSG = 2;
	public static int CONTACT_OPT_NOTICE = 3;
	public static int CONTACT_OPT_MEETING = 4;
	public static int CONTACT_OPT_EMAIL = 5;
	public static int CONTACT_OPT_DELETE = 6;
	
	/**
	 * 移动办公，公文类型
	 * */
	public static String DOC_KIND_IN = "00I";//收文
	/**
	 * Inbound and outbound kinds and the pending and done states are four distinct three-character
	 * codes.
	 */
	public static String DOC_KIND_OUT = "00U";//发文
	public static String DOC_TYPE_PADDING = "00D";//待办
	public static String DOC_TYPE_SENDED = "00Y";//已办
	
	
	// sharedPreference
	/** 保存信息名称 */
	public static final String SAVE_SETTING_INFO = "NMA_SETTING";
	/** 用户ID */
	public static final String USER_ID = "userId";
	/** sessionId */
	public static final String SESSION_ID = "sessionId";
	/** 登录号码 */
	public static final String SID = "sid";
	/** 用户所属省份 */
	public static final String USER_PROVINCE = "userProvince";
	/** 登录用户名称 */
	public static final String LOGIN_NAME = "login_name";
	/** 登录用户密码 */
	public static final String LOGIN_PWD = "login_pwd";
	/** 系统皮肤 */
	public static final String SYS_SKIN = "skin";
	/**
	 * LogUtils.makeLogTag joins this prefix to a class's simple name to build log tags.
	 */
	public static final String SYS_TAG = "NMA";
	public static final String PAGE_NUM = "page_num";
	public static final String PAGE_NEXT_NUM = "page_next_num";
	public static final String PAGE_GO_NEXT = "page_go_next";
	public static final String PAGE_GO_FRONT = "page_go_front";

	/**
	 * Has the same text as SYS_TAG but is a separate constant, so changing one leaves the other as
	 * it is.
	 */
	public static final String SYS_VERSION = "NMA";

	// 默认错误信息
	public static final String ERR_MSG = "亲，您的网络不给力哦！";

	/**
	 * Byte status codes: 0 means success and 1 means failure.
	 */
	public static final byte RESPONSE_SUCCESS = 0;// 相应成功
	public static final byte RESPONSE_ERROR = 1;// 相应失败

	/**
	 * Content type codes are strings, "0" for String and "1" for Text.
	 */
	public static final String CONTENT_TYPE_STRING = "0";// 消息返回类型-String
	public static final String CONTENT_TYPE_TEXT = "1";// 消息返回类型-Text

	/** 头像 */
	public static String HEAD_SCULPTURE = "headSculpture.jpg";

	/**
	 * The unread and error action names differ only in their final segment.
	 */
	public static final String NMA_ACTION_UNREAD = "com.bribetor.nma.action.NOTIFY_UNREAD";

	public static final String NMA_ACTION_ERROR = "com.bribetor.nma.action.NOTIFY_ERROR";

	/** 数据库名称 */
	public static final String DATABASE_NAME = "nma.db";

	/** 数据库版本号 */
	public static final int DATABASE_VERSION = 4;

	/** 信息群组 */
	public static final String MENU_GROUP_INFO = "menu_personal";
	/** 办公群组 */
	public static final String MENU_GROUP_OFFICE = "menu_office";
	/** 设置群组 */
	public static final String MENU_GROUP_SETTING = "menu_settings";

	/**
	 * Each menu key starts with its group's key: for example, menu_personal_message belongs under
	 * menu_personal.
	 */
	public static final String MENU_INFO_MESSAGE = "menu_personal_message";
	public static final String MENU_INFO_INFOS = "menu_personal_infos";
	public static final String MENU_INFO_SCHEDULE = "menu_personal_schedule";
	public static final String MENU_INFO_DOCUMENT = "menu_personal_document";
	public static final String MENU_INFO_CONTACTS = "menu_personal_contacts";
	public static final String MENU_INFO_NET_MAIL = "menu_personal_netmail";

	public static final String MENU_OFFICE_AUDIT = "menu_office_approval";
	public static final String MENU_OFFICE_DOC_IN = "menu_office_docin";
	public static final String MENU_OFFICE_DOC_OUT = "menu_office_docout";
	public static final String MENU_OFFICE_MAIL = "menu_office_mail";
	public static final String MENU_OFFICE_MEETING = "menu_office_meeting";
	public static final String MENU_OFFICE_TASK = "menu_office_task";

	public static final String MENU_SETTING_PWD = "menu_settings_password";
	public static final String MENU_SETTING_HELP = "menu_settings_help";
	public static final String MENU_SETTING_FEEDBACK = "menu_settings_feedback";
	public static final String MENU_SETTING_ABOUT = "menu_settings_about";
	public static final String MENU_SETTING_SWITCH_SKIN = "menu_settings_skin";
	public static final String MENU_SETTING_SWITCH_USER = "menu_settings_cguser";
	public static final String MENU_SETTING_SERVICE = "menu_settings_service";
	public static final String MENU_SETTING_400_SERVICE = "menu_settings_400service";
	public static final String MENU_SETTING_QQ_SERVICE = "menu_settings_qqservice";

}
