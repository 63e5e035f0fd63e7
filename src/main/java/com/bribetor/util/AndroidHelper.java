/*
 * Static Android helpers. File types are mapped to icons and MIME types through one shared
 * extension parser. Package and service presence are queried from the system, and an EditText can
 * be made read-only. Icon lookup accepts a bare extension, while MIME lookup needs a dot in the
 * name.
 */
package com.bribetor.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.bribetor.ydjw.activity.R;

/**
 * Android相关工具类
 * 
 */
public class AndroidHelper {

	/** 扩展名与MIME类型对照表 */
	private static final String[][] MIME_TABLE = {
			{ "apk", "application/vnd.android.package-archive" },
			{ "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "pdf", "application/pdf" },
			{ "txt", "text/plain" },
			{ "htm", "text/html" },
			{ "html", "text/html" },
			{ "jpg", "image/jpeg" },
			{ "jpeg", "image/jpeg" },
			{ "png", "image/png" },
			{ "gif", "image/gif" },
			{ "bmp", "image/bmp" },
			{ "zip", "application/zip" },
			{ "rar", "application/x-rar-compressed" },
			{ "mp3", "audio/mpeg" },
			{ "mp4", "video/mp4" } };

	/**
	 * 取扩展名：去掉前导点并转小写，如 ".DOC" 为 "doc"
	 */
	private static String getExtension(String type) {
		// Null gives an empty string, which matches no branch in getTypePic and so ends at
		// icon_file.
		if (type == null) {
			return "";
		}
		// Trimming and lowercasing first means " Report.DOCX" yields "docx"; a value without a dot
		// is returned whole, so "PDF" gives "pdf".
		type = type.trim().toLowerCase();
		int dot = type.lastIndexOf(".");
		return dot > -1 ? type.substring(dot + 1) : type;
	}

	/**
	 * 根据文件扩展名（如 ".doc"、"PDF"）或 "folder" 取图标
	 * @return R.drawable 中的图标id，未知类型为 icon_file
	 */
	public static int getTypePic(String type) {
		String ext = getExtension(type);
		// "folder" has no dot, so it matches as a whole value, as does any name ending in
		// ".folder".
		if (ext.equals("folder")) {
			return R.drawable.icon_folder;
		} else if (ext.equals("doc") || ext.equals("docx")) {
			return R.drawable.icon_word;
		} else if (ext.equals("wps") || ext.equals("rtf") || ext.equals("odt")) {
			return R.drawable.icon_doc;
		} else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("et") || ext.equals("csv")) {
			return R.drawable.icon_excel;
		} else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps") || ext.equals("dps")) {
			return R.drawable.icon_ppt;
		} else if (ext.equals("pdf")) {
			return R.drawable.icon_pdf;
		} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
				|| ext.equals("bmp")) {
			return R.drawable.icon_pic;
		} else if (ext.equals("txt") || ext.equals("log")) {
			return R.drawable.icon_txt;
		} else if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("gz")
				|| ext.equals("tar")) {
			return R.drawable.icon_zip;
		}
		return R.drawable.icon_file;
	}

	/**
	 * 根据文件名取MIME类型，未知类型返回通配类型
	 */
	public static String getMIMEType(String fileName) {
		String ext = fileName.lastIndexOf(".") > -1 ? getExtension(fileName) : "";
		// An extension missing from the table, such as "wps", falls through to the wildcard.
		for (String[] mime : MIME_TABLE) {
			if (mime[0].equals(ext)) {
				return mime[1];
			}
		}
		return "*/*";
	}

	/**
	 * 是否已安装指定包名的应用
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks only for basic package info; success of the lookup alone is the answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 指定类名的服务是否在运行
	 * @param className 服务类全名
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the count limit means every running service the system reports is
		// checked.
		for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			// Compares the full class name of each service's component, so className must be fully
			// qualified.
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 输入框设为只读：不可输入、不弹键盘，仍可点击
	 */
	public static void setEditTextReadOnly(EditText editText) {
		editText.setFocusable(false);
		// Clearing both focus flags stops a touch from focusing the field and raising the soft
		// keyboard; staying clickable lets a click listener still get taps.
		editText.setFocusableInTouchMode(false);
		editText.setCursorVisible(false);
		editText.setClickable(true);
	}
}
