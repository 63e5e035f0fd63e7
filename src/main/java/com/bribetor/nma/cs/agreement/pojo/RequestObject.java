/*
 * Wraps a client request's string parameters in one map. A MapConverter reads the same map to
 * serve the typed getters, and getParameters splits one value into an array.
 */
package com.bribetor.nma.cs.agreement.pojo;

import com.bribetor.nma.cs.agreement.util.MapConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户请求协议对象.
 * <p/>
 *
 */
public class RequestObject extends AgreementPojo implements IRequestObject {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = -8380861282728566263L;

	// 请求参数值分隔符号
	private static final String ARR_SPLIT = ",";

	private Map<String, String> parameters = null;
	
	private MapConverter<String> converter = null;

	public RequestObject(Map<String, String> parameters) {
		// A null or empty map is replaced by a fresh HashMap so lookups never hit null; a
		// non-empty map is used as given, and the converter reads that very map, so later changes
		// to it show through both.
		this.parameters = (parameters == null || parameters.size() <= 0) ? new HashMap<String, String>(1) : parameters;
		this.converter = new MapConverter<String>(this.parameters);
	}

	/**
	 * Reads the map directly, unlike the two-argument form, which goes through the converter and
	 * falls back to the default when the key is missing or its value is null.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}
	
	@Override
	public Object getParameter(String key, Object defaultValue) {
		return converter.getParameter(key, defaultValue);
	}

	@Override
	public Integer getInteger(String key) {
		 return converter.getInteger(key);
	}

	@Override
	public Long getLong(String key) {
		return converter.getLong(key);
	}

	@Override
	public Float getFloat(String key) {
		return converter.getFloat(key);
	}

	@Override
	public Double getDouble(String key) {
		return converter.getDouble(key);
	}
	
	@Override
	public Byte getByte(String key) {
		return converter.getByte(key);
	}

	@Override
	public String getString(String key) {
		return converter.getString(key);
	}

	/**
	 * 参数值数组获取方法，参数值是用ARR_SPLIT分割.
	 * @param key 键
	 * @return 参数值数组
	 */
	public String[] getParameters(String key) {
		String arr = getParameter(key);
		// A missing or whitespace-only value gives an empty array; "a,b" gives {"a","b"}, and
		// String.split drops trailing empties, so "a,,b," gives {"a","","b"}.
		if (arr == null || "".equals(arr.trim())) {
			return new String[]{};
		}
		return arr.split(ARR_SPLIT);
	}

}
