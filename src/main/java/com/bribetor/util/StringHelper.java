/*
 * Blank checks that accept null, plus conversions for full-width characters and for placing plain
 * text into HTML.
 */
package com.bribetor.util;

/**
 * 字符串工具类
 * 
 */
public class StringHelper {

	/**
	 * 是否为空：null、空串或只含空白字符
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否不为空
	 * @param str
	 * @return
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 全角转半角（转换标点符号），全角空格转为半角空格
	 * @param input
	 * @return
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				// U+FF01..U+FF5E map onto ASCII 0x21..0x7E by subtracting 0xFEE0, e.g. U+FF21
				// becomes 'A'; all other characters stay as they are.
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}

	/**
	 * null转为空串
	 * @param str
	 * @return
	 */
	public static String convertToString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 转义：纯文本转为HTML（特殊字符转实体，换行转&lt;br/&gt;）
	 * @param str
	 * @return
	 */
	public static String dealSpecial(String str) {
		// & is replaced first so the entities added later are not escaped again, and \r\n becomes
		// \n before the break tags so a Windows line end yields one tag; null throws
		// NullPointerException.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;").replace("\r\n", "\n")
				.replace("\n", "<br/>");
	}
}
