/*
 * Validates phone numbers and e-mail addresses with precompiled patterns that must match the whole
 * string; a null argument throws NullPointerException.
 */
package com.bribetor.util;

import java.util.regex.Pattern;

/**
 * 正则校验工具类
 * 
 */
public class RegexlUtils {

	/** 手机号码：1开头的11位数字，可带+86/86前缀 */
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");

	/** 固定电话：可带区号（0开头3-4位，可用-分隔），7-8位号码，可带分机号 */
	private static final Pattern TELEPHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

	/** 电子邮件 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 是否为手机号码
	 */
	public static boolean isMobile(String str) {
		return MOBILE.matcher(str).matches();
	}

	/**
	 * 是否为电话号码（固定电话或手机）
	 */
	public static boolean isPhone(String str) {
		// "010-12345678-123" passes as a landline; "+8613812345678" fails that test but passes as
		// a mobile.
		return TELEPHONE.matcher(str).matches() || isMobile(str);
	}

	/**
	 * 是否为电子邮件地址
	 */
	public static boolean isEmail(String str) {
		return EMAIL.matcher(str).matches();
	}
}
