package com.bribetor.nma.cs.agreement.pojo;

import com.bribetor.nma.cs.agreement.util.MapConverter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 客户响应协议对象.
 * <p/>
 * 
 */
public class ResponseObject extends AgreementPojo implements IResponseObject {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = -2408588712560584163L;

	/**
	 * 默认处理结果：成功.
	 */
	private byte success = IResponseObject.SUCCESS_ENUM.SUCCESS_OK.getValue();

	/**
	 * 默认错误信息.
	 */
	private String msg = BLANK_STR; // 默认非null

	/**
	 * 默认数据对象.
	 */
	private Map<String, Object> data = new LinkedHashMap<String, Object>(); // 默认非null
	
	/**
	 * 数据对象类型转换器.
	 */
	private MapConverter<Object> converter = new MapConverter<Object>(data);

	/**
	 * 默认构造函数.
	 */
	public ResponseObject() {
	}

	/**
	 * 指定成功与错误信息的构造函数.
	 * @param success 处理结果
	 * @param msg 消息
	 */
	public ResponseObject(byte success, String msg) {
		// This constructor leaves data as the default empty map, so callers may add parameters at
		// once.
		this.success = success;
		// A null msg is stored as given; the non-null default applies only to the no-argument
		// constructor.
		this.msg = msg;
	}

	/**
	 * 指定成功与错误信息，并附加具体的数据的构造函数.
	 * @param success 处理结果
	 * @param msg 消息
	 * @param data 具体的业务数据
	 */
	public ResponseObject(byte success, String msg, Map<String, Object> data) {
		this(success, msg);
		// A null data map keeps the default empty map, so the converter never wraps null through
		// this constructor.
		if (data != null) {
			this.data = data;
			// The converter must be pointed at the new map too, or reads and writes would still go
			// to the old default map.
			this.converter.setData(data);
		}
	}

	public byte getSuccess() {
		return success;
	}

	public void setSuccess(byte success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		// Field and converter must change together; a null map here makes later parameter calls
		// throw NullPointerException.
		this.converter.setData(data);
		this.data = data;
	}

	/**
	 * 指定信息键值.
	 * @param key 键
	 * @param value 值
	 */
	public void setParameter(String key, Object value) {
		// Writes go into the map returned by getData, since the converter shares that map.
		this.converter.setParameter(key, value);
	}

	/**
	 * 指定多个信息键值.
	 * @param parameters 信息键值对
	 */
	public void setParameters(Map<String, Object> parameters) {
		// A null argument throws NullPointerException from putAll.
		this.converter.setParameters(parameters);
	}

	/**
	 * 获取信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Object getParameter(String key) {
		return converter.getParameter(key);
	}
	
	/**
	 * 获取指定默认值的信息的方法.
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 值
	 */
	public Object getParameter(String key, Object defaultValue) {
		return converter.getParameter(key, defaultValue);
	}
	
	/**
	 * 获取整型信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Integer getInteger(String key) {
		return converter.getInteger(key);
	}
	
	/**
	 * 获取长整型信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Long getLong(String key) {
		return converter.getLong(key);
	}
	
	/**
	 * 获取浮点信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Float getFloat(String key) {
		return converter.getFloat(key);
	}
	
	/**
	 * 获取双精浮点信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Double getDouble(String key) {
		return converter.getDouble(key);
	}
	
	/**
	 * 获取字节信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Byte getByte(String key) {
		return converter.getByte(key);
	}

	/**
	 * 获取字符串信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public String getString(String key) {
		return converter.getString(key);
	}
	
	/**
	 * 获取字符串Map信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public Map<String,String> getMap(String key){
		// The value is cast, not converted; a value of another type throws ClassCastException.
		return converter.getMap(key);
	}
	
	/**
	 * 获取List信息的方法.
	 * @param key 键
	 * @return 值
	 */
	public List<Map<String,String>> getList(String key){
		return converter.getList(key);
	}

	/**
	 * 格式化响应信息.
	 * @return 响应信息
	 */
	public String formatReponse() {
		// The timestamp shows when the text was formatted, not when the response was built.
		StringBuffer sb = new StringBuffer();
		sb.append("--ResponseObject ---------  ");
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		sb.append("  --------start \n");
		sb.append("(success) : [" + success + "]\n");
		sb.append("(msg) : [" + (msg == null ? "null" : msg) + "]\n");
		// A null or empty data map prints the same "[null]" line, so the two cannot be told apart
		// in the output.
		if (data != null && !data.isEmpty()) {
			sb.append("(data) : \n");
			Set<Map.Entry<String, Object>> set = data.entrySet();
			for (Map.Entry<String, Object> entry: set) {
				String key = entry.getKey();
				Object value = entry.getValue();
				sb.append("\t");
				sb.append(key == null ? "null" : key);
				sb.append("=");
				sb.append(value == null ? "null" : value);
				sb.append("\n");
			}
		} else {
			sb.append("(data) : [null]\n");
		}
		sb.append("============================================= end\n");
		return sb.toString();
	}

	/**
	 * 输出响应信息.
	 * @param os 输出流
	 */
	public void print(OutputStream os) {
		String info = formatReponse();
		// The wrapper is not closed or flushed, so the caller keeps ownership of the stream.
		DataOutputStream dos = new DataOutputStream(os);
		try {
			// Text is written as UTF-8 whatever the platform default; write errors are only
			// printed, never thrown.
			dos.write(info.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
