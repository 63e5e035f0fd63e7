package com.bribetor.nma.cs.agreement;

import java.io.Serializable;

/**
 * 通讯协议约定接口，如通用的键值等.
 * <p/>
 *
 */
public interface Agreement extends Serializable {
	/**
	 * 空字符常量.
	 */
	String EMPTY_STR = "";
	
	/**
	 * 空格字符常量.
	 */
	String BLANK_STR = " ";

	/**
	 * 空json字符常量.
	 */
	String EMPTY_JSON = "{}";
}
