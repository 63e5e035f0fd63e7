package com.bribetor.nma.cs.agreement.util;

import com.bribetor.nma.cs.agreement.Agreement;

import java.util.List;
import java.util.Map;

/**
 * map不同类型转换器类.
 * <p/>
 *
 */
public class MapConverter<T> implements Agreement {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = -6866684251362146760L;
	
	/**
	 * The map is held by reference and shared with its owner; writes through this class change the
	 * owner's map.
	 */
	private Map<String, T> data = null;

	/**
	 * 构造函数.
	 */
	public MapConverter(Map<String, T> data) {
		this.data = data;
	}

	/**
	 * 指定信息键值.
	 * @param key 键
	 * @param value 值
	 */
	public void setParameter(String key, T value) {
		this.data.put(key, value);
	}

	/**
	 * 指定多个信息键值.
	 * @param parameters 信息键值对
	 */
	public void setParameters(Map<String, T> parameters) {
		this.data.putAll(parameters);
	}

	/**
	 * 获取信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Object getParameter(String key) {
		return data.get(key);
	}
	
	/**
	 * 获取指定默认值的信息的方法.
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 值
	 */
	public Object getParameter(String key, Object defaultValue) {
		// A key absent or mapped to null both give defaultValue.
		return (data.containsKey(key) && data.get(key) != null) ? data.get(key) : defaultValue;
	}
	
	/**
	 * 获取整型信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Integer getInteger(String key) {
		Object obj = getParameter(key);
		// Null only when the key is missing or null; a non-numeric or out-of-range value throws
		// NumberFormatException, for example "3.5" or "2147483648".
		return (obj == null) ? null : Integer.parseInt(obj.toString());
	}
	
	/**
	 * 获取长整型信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Long getLong(String key) {
		Object obj = getParameter(key);
		// Same rule as getInteger: text that is not a whole number in long range throws
		// NumberFormatException.
		return (obj == null) ? null : Long.parseLong(obj.toString());
	}
	
	/**
	 * 获取浮点信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Float getFloat(String key) {
		Object obj = getParameter(key);
		return (obj == null) ? null : Float.parseFloat(obj.toString());
	}
	
	/**
	 * 获取双精浮点信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Double getDouble(String key) {
		Object obj = getParameter(key);
		return (obj == null) ? null : Double.parseDouble(obj.toString());
	}
	
	/**
	 * 获取字节信息的方法.
	 * @param key 键
	 * @return 值
	 */
	
	public Byte getByte(String key) {
		Object obj = getParameter(key);
		
		// The range is -128 to 127, so "200" throws NumberFormatException.
		return (obj == null) ? null : Byte.parseByte(obj.toString());
	}


	/**
	 * 获取字符串信息的方法.
	 * @param key 键
	 * @return 值
	 */
	
	public String getString(String key) {
		Object obj = getParameter(key);
		
		return (obj == null) ? null : obj.toString();
	}
	
	public Map<String,String> getMap(String key){
		Object obj = getParameter(key);
		// The cast is unchecked and erased; a wrong element type only fails later, where an
		// element is read.
		obj = (obj == null)? null : (Map<String,String>)obj;
		return (Map<String,String>)obj;
	}
	
	public List<Map<String,String>> getList(String key){
		Object obj = getParameter(key);
		obj = (obj == null)? null : (List<Map<String,String>>)obj;
		return (List<Map<String,String>>)obj;
	}
	
	public Map<String,T> getData(){
		return data;
	}
	
	public void setData(Map<String,T> data){
		// Null is accepted, and every later get or set then throws NullPointerException.
		this.data = data;
	}
}
