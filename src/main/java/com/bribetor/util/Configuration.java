/*
 * Loads config.properties from the classpath root once, when the class is first used, and serves
 * every value from that Properties object.
 */
package com.bribetor.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置，读取类路径下的 config.properties（不依赖Context）
 * 
 */
public class Configuration {

	private static final String CONFIG_FILE = "/config.properties";

	private static Properties properties = new Properties();

	static {
		try {
			InputStream in = Configuration.class.getResourceAsStream(CONFIG_FILE);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取字符串配置项，不存在时为null
	 */
	public static String getPropertyByStr(String key) {
		return properties.getProperty(key);
	}

	/**
	 * 取整数配置项
	 */
	public static int getPropertyByInt(String key) {
		// A missing key throws NullPointerException; surrounding spaces are trimmed before
		// parsing.
		return Integer.parseInt(properties.getProperty(key).trim());
	}
}
