/*
 * Response-side constants: the NEXT_PAGE key name and two enums whose constants each carry one
 * fixed value, read through getValue.
 */
package com.bribetor.nma.cs.agreement.pojo;

import java.io.Serializable;

public interface IResponseObject extends IMutual {
	// 属性
	public static final String NEXT_PAGE = "NEXT_PAGE";

	// 枚举
	public enum SUCCESS_ENUM implements Serializable {
		/**
		 * Success codes are bytes, 0 for OK and 1 for NO, and setSuccess on a ResponseObject is
		 * handed this byte.
		 */
		SUCCESS_OK((byte) 0), SUCCESS_NO((byte) 1);
		SUCCESS_ENUM(byte value) {
			this.value = value;
		}

		byte value = 0;

		public byte getValue() {
			return value;
		}
	}

	public enum MSG_ENUM implements Serializable {
		MSG_001("服务端无任何响应"), 
		MSG_002("服务端繁忙，请稍后再尝试");

		MSG_ENUM(String value) {
			this.value = value;
		}

		String value = null;

		public String getValue() {
			return value;
		}
	}

}
