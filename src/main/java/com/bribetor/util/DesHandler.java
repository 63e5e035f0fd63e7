/*
 * Encrypts and decrypts strings with Triple DES (DESede) and carries the ciphertext as Base64
 * text. One instance is created eagerly and returned by getInstance. Its constructor fixes the
 * default key once, replacing any key that is not 24 characters with one from generateKey. The
 * one-argument methods pass that key to the two-argument ones, which rebuild a SecretKey from the
 * key string on every call.
 */
package com.bribetor.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import android.util.Base64;

/**
 * 基于Base64的DES加解密算法
 * @ClassName: DesHandler 
 *
 */
@SuppressWarnings("restriction")
public class DesHandler
{
	/** 加解密算法 */
	private static final String ALGORITHM = "DESede";
	/**
	 * Created when the class loads, so the constructor runs once before getInstance can return the
	 * instance.
	 */
	private static final DesHandler desHandler = new DesHandler();

	/** 默认密码，长度不为24时会被随机生成的密码替换 */
	private String defaultKey = "<DEFAULT_KEY>";

	private DesHandler()
	{
		if (defaultKey == null || "".equals(defaultKey) || defaultKey.length() != 24)
		{
			try
			{
				// If generation throws, the stack trace is printed and the existing key stays.
				defaultKey = generateKey();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static DesHandler getInstance()
	{
		return desHandler;
	}

	/**
	 * 获取默认密码
	 * @return
	 */
	public String getDefaultKey()
	{
		return defaultKey;
	}

	/**
	 * 补全密码
	 * @return
	 * @throws Exception
	 */
	public String generateKey() throws Exception
	{
		SecureRandom sr = new SecureRandom();
		KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM);
		kg.init(sr);
		SecretKey key = kg.generateKey();
		byte[] keys = key.getEncoded();
		StringBuffer sb = new StringBuffer(24);
		// Each signed byte is appended as decimal text, so bytes -3 and 17 give "-317", and the
		// length depends on the byte values.
		for (byte b : keys)
		{
			sb.append(b);
		}
		return sb.toString();
	}

	/**
	 * 得到加解密密钥
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public SecretKey getSecretKey(String str) throws Exception
	{
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		// DESedeKeySpec uses the first 24 bytes and throws if there are fewer.
		return secretKeyFactory.generateSecret(new DESedeKeySpec(str.getBytes()));
	}

	/**
	 * 加密功能
	 * @param source
	 * @param keyStr
	 * @return
	 */
	public String encrypt(String source, String keyStr)
	{
		try
		{
			// 获取秘钥
			SecretKey key = getSecretKey(keyStr);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// 加密并使用Base64编码
			byte[] b = source.getBytes();
			byte[] b1 = cipher.doFinal(b);
			source = Base64.encodeToString(b1, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			// Failures surface as an unchecked exception that carries the cause.
			throw new IllegalStateException("encrypt failed", e);
		}
		return source;
	}

	/**
	 * 解密功能
	 * @param cryptograph
	 * @param keyStr
	 * @return
	 */
	public String decrypt(String cryptograph, String keyStr)
	{
		try
		{
			// 获取秘钥
			SecretKey key = getSecretKey(keyStr);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);

			// Base64解码之后解密
			byte[] b1 = Base64.decode(cryptograph, Base64.DEFAULT);
			byte[] b = cipher.doFinal(b1);
			cryptograph = new String(b);
		}
		catch (Exception e)
		{
			// Errors here are only printed, and the method returns the input unchanged.
			e.printStackTrace();
		}
		return cryptograph;
	}

	/**
	 * 加密
	 * @param source
	 * @return
	 */
	public String encrypt(String source)
	{
		return this.encrypt(source, this.defaultKey);
	}

	/**
	 * 解密
	 * @param cryptograph
	 * @return
	 */
	public String decrypt(String cryptograph)
	{
		return this.decrypt(cryptograph, this.defaultKey);
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("defaultKey:" + DesHandler.getInstance().getDefaultKey());
		String str = DesHandler.getInstance().encrypt("我是神!!!");
		System.out.println(str);
		System.out.println(DesHandler.getInstance().decrypt(str));
	}
}
