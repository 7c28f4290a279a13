/*
 * Shared default values, true/false flags, date patterns, codes and fixed protocol strings, with
 * no logic of its own. Every field is public static and not final, so an assignment anywhere
 * changes the value all readers see.
 */
package com.pelbeza.ff.api.common;

public class Constants {

	public static int DEFAULT_VALUE = -1;
	/**
	 * Both default IDs copy DEFAULT_VALUE once, when the class initializes, so reassigning
	 * DEFAULT_VALUE later leaves them at -1.
	 */
	public static int DEFAULT_SERVICE_ID = DEFAULT_VALUE;
	public static int DEFAULT_CHANNEL_ID = DEFAULT_VALUE;
	
	public static int MSG_TYPE_ENGLISH = 1;
	public static int MSG_TYPE_MALAY = 2;
	
	public static String SYMBOL_ALL = "*";
	
	/**
	 * The same false/true pair exists as ints here and as strings below, for callers that store
	 * flags in either form.
	 */
	public static int INT_FALSE = 0;
	public static int INT_TRUE = 1;
	
	public static String STR_FALSE = "0";
	public static String STR_TRUE = "1";
	
	public static String SDF_IMAGE_DIR = "yyMMdd";
	public static String SDF_LOC_RESULT = "yyyy-MM-dd HH:mm:ss";
	
	public static int DATA_CODING_TEXT = 0;
	public static int DATA_CODING_UCS2 = 8;
	
	public static int NOTICE_UNREAD = 1;
	public static int NOTICE_READ = 2;	
	
	public static String DISPLAY_PIC_DEFAULT = "default.jpg";
	
	public static String LBS_MULTIPLE_PERMISSION_REQ_ERROR = "04112";
	
	public static String HTTP_CONTENT_TYPE_JSON = "application/json";
	
	public static int CHARGING_TYPE_EWIG = 1;
	
	public static int EWIG_FUNC_SEND_CTN_URL = 1;
	public static int EWIG_FUNC_CHARGING = 2;
	public static int EWIG_FUNC_REFUND = 3;
	
	public static String XMPP_ACC_PRESENCE_AVAILABLE = "available";
	
	public static String OPENFIRE_PLUGIN_USER_SVC_RESULT_SUCCESS = "<result>ok</result>";
	
	public static int LBS_CHANNEL_ID_SMS = 5;
	
	public static int STATUS_ACTIVE = 1;// Active
	public static int STATUS_PENDING = 2;// Pending

	public static String ENCODING_UTF8 = "UTF-8";
	
	public static String LOCALE_EN_DEFAULT = "en_default";
	public static String LOCALE_EN_DIGI = "en_digi";
}
