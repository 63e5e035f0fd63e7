/*
 * Holds process-wide state in static fields: session ids, server addresses, device details, unread
 * counters, selected contacts, user account fields and an image cache. The single shared instance
 * is Parcelable. writeToParcel writes a fixed subset of the static strings and then the menu list.
 * CREATOR reads them back in the same order into the same statics and hands back the shared
 * instance. Fields outside that subset, such as the counters, device ids, user fields and maps,
 * are not parcelled. They keep whatever values the receiving process already has.
 */
package com.bribetor.util;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.bribetor.ydjw.domain.Contact;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance carries no state of its own; parcelling it moves only the static values listed in
 * writeToParcel.
 */
public class Cache implements Parcelable{
	//join	
	public static Map mapCollborate;
	//全局变量
	//SessionId
	public static String SID;
	/**
	 * A list of string maps, and the only collection that is parcelled.
	 */
	public static List<Map<String,String>> menusMap; 
	public static String SESSION_ID; 
	public static String UPLOAD_FILE_LIMIT_SIZE;
	public static String NMAVERSION;//版本信息
	public static String OA_URL;//基础服务地址
	public static String IMG_URL;//头像基础地址
	public static String ORG_LOGO_URL;//应用图片基础地址
	
	public static String HANDMODEL;//设备模型
	public static String IMEI;//设备唯一标识
	public static String IMSI;//手机sim卡串号
	public static String RESOLUTION;//分辨率
	
	public static String ORG_ID;
	public static String ORG_DISPLAY_NAME;
	public static String ORG_DEFAULT_LOGO;
	
	public static String HANDSYS;//操作系统
	public static String LOCAL_FOLDER; //本地
	public static String ATTACHMENT_DOWNLOAD_ADDRESS;	//下载公告附件地址
	public static String ATTACHMENT_UPLOAD_ADDRESS;		//上传公告附件地址
	public static String DOCUMENT_DOWNLOAD_ADDRESS;

	public static String DOCUMENT_UPLOAD_ADDRESS;		//上传文件
	public static String OFFICE_DOWNLOAD_URL;							//Office下载
	public static String FILE_DELETE_URL;							//删除file地址
	public static String PHOTO_DOWNLOAD_ADDRESS;						//下载个人头像地址
	public static String PHOTO_UPLOAD_ADDRESS;							//上传个人头像地址
	//获取未读消息总数接口
	public static String UNREAD_URL;																		
	// 邮件未读总数
	public static int mailCount = 0;
	// 会议未读总数
	public static int meetingCount = 0;
	// 新闻未读总数
	public static int infoCount = 0;
	// 日程未读总数
	public static int calendarCount = 0;
	// 待发未读总数
	public static int docOutCount = 0;
	// 待收未读总数
	public static int docInCount = 0;
	// 代办未读总数
	public static int colUndoCount = 0;
	
	//通讯录选中联系单位
	public static Map<String,Contact> conUnitSel = new HashMap<String,Contact>();
	//联系讯选中联系人spid
	public static Map<String,Contact> conPersonSel = new HashMap<String,Contact>();
	
	public static String userPwd;							//用户密码
	public static String userAccount;						//用户账户
	public static String userName;							//用户名称
	public static String userPhone;							//用户手机号码
	public static String userProvince;							//省份简称
	/**
	 * Soft references let the collector reclaim drawables under memory pressure, so an entry may
	 * still be present while its get() returns null.
	 */
	public static Map<String,SoftReference<Drawable>> imageCache=new HashMap<String, SoftReference<Drawable>>();
	//缓存初始化实例
	static Cache cache = new Cache();

	/**
	 * Every call returns the same instance created in the static initializer.
	 */
	public static Cache getInstance(){
		return cache;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nineteen strings are written, then the list, and createFromParcel reads in exactly this
		// order. Adding or moving a field means changing both places at the same position, or
		// every later value lands in the wrong field.
		dest.writeString(SID);
		dest.writeString(SESSION_ID);
		dest.writeString(UPLOAD_FILE_LIMIT_SIZE);
		dest.writeString(OA_URL);
		dest.writeString(HANDMODEL);
		dest.writeString(IMG_URL);
		dest.writeString(UNREAD_URL);
		dest.writeString(ATTACHMENT_DOWNLOAD_ADDRESS);
		dest.writeString(ATTACHMENT_UPLOAD_ADDRESS);
		dest.writeString(DOCUMENT_DOWNLOAD_ADDRESS);
		dest.writeString(DOCUMENT_UPLOAD_ADDRESS);
		dest.writeString(OFFICE_DOWNLOAD_URL);
		dest.writeString(FILE_DELETE_URL);
		dest.writeString(PHOTO_DOWNLOAD_ADDRESS);
		dest.writeString(PHOTO_UPLOAD_ADDRESS);
		dest.writeString(ORG_ID);
		dest.writeString(ORG_DISPLAY_NAME);
		dest.writeString(ORG_DEFAULT_LOGO);
		dest.writeString(ORG_LOGO_URL);
		dest.writeList(menusMap);
	}

	public static final Parcelable.Creator<Cache> CREATOR = new Parcelable.Creator<Cache>() {
		public Cache createFromParcel(Parcel p) {  
			// Reading overwrites the static fields as a side effect, and the shared instance is
			// returned rather than a new object.
			SID = p.readString();
			SESSION_ID = p.readString();
			UPLOAD_FILE_LIMIT_SIZE = p.readString();
			OA_URL = p.readString();
			HANDMODEL = p.readString();
			IMG_URL = p.readString();
			UNREAD_URL = p.readString();
			ATTACHMENT_DOWNLOAD_ADDRESS = p.readString();
			ATTACHMENT_UPLOAD_ADDRESS = p.readString();
			DOCUMENT_DOWNLOAD_ADDRESS = p.readString();
			DOCUMENT_UPLOAD_ADDRESS = p.readString();
			OFFICE_DOWNLOAD_URL = p.readString();
			FILE_DELETE_URL = p.readString();
			PHOTO_DOWNLOAD_ADDRESS = p.readString();
			PHOTO_UPLOAD_ADDRESS = p.readString();
			ORG_ID = p.readString();
			ORG_DISPLAY_NAME = p.readString();
			ORG_DEFAULT_LOGO = p.readString();
			ORG_LOGO_URL = p.readString();
			// Reads back the list written by writeList, so menusMap is replaced with a new
			// ArrayList whose elements are the parcelled maps.
			menusMap = p.readArrayList(ArrayList.class.getClassLoader());
			return cache;
		}
		public Cache[] newArray(int size) {
			return null;
		}
	};
}
