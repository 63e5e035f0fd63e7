/*
 * Declares read access to keyed values: a lookup with a fallback default plus getters that return
 * the value as an integer, long, float, double, byte or string. Also fixes the keys for page
 * number and page size, with defaults 1 and 10.
 */
package com.bribetor.nma.cs.agreement.pojo;

import com.bribetor.nma.cs.agreement.Agreement;

import java.io.Serializable;

/**
 * 交互协议信息接口，约定有序并且高效的信息交互格式.
 *
 * <p/>
 *
 */
public interface IMutual extends Agreement {

	/**
	 *  分页默认值定义.
	 */
	public enum PAGE_ENUM implements Serializable {
		// 页码
		DEFAULT_PAGE_NO(1),
		
		// 页面大小
		DEFAULT_PAGE_SIZE(10);
		
		/**
		 * Fixed once by the constructor; DEFAULT_PAGE_NO holds 1 and DEFAULT_PAGE_SIZE holds 10.
		 */
		int value = 0;
		
		PAGE_ENUM(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * 页码的键值.
	 */
	public static final String PAGE_NO = "PAGE_NO";
	
	
	/**
	 * 页大小的键值.
	 */
	public static final String PAGE_SIZE = "PAGE_SIZE";

	Object getParameter(String key, Object defaultValue);

	Integer getInteger(String key);

	Long getLong(String key);

	Float getFloat(String key);

	Double getDouble(String key);

	Byte getByte(String key);

	String getString(String key);
}
