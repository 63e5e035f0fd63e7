package com.bribetor.nma.cs.agreement.parser;

import com.bribetor.nma.cs.agreement.Agreement;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

/**
 * 转换器接口，完成协议与字符串的转换
 * <p/>
 *
 */
public interface AgreementParser extends Agreement {

	/**
	 * String -> ResponseObject 转换.
	 * @param message 消息字符串
	 * @return 响应对象
	 */
	ResponseObject stringToResponse(String message);

	/**
	 * ResponseObject -> String 转换.
	 * @param resp 响应对象
	 * @return 响应字符串
	 */
	String responseToString(ResponseObject resp);

}
