/*
 * Supplies the parser that turns response objects into text and back, and a demo main that
 * round-trips one response through it. getAgreementParser builds a new AgreementJsonParser on each
 * call, so callers share no parser state. main fills a ResponseObject with a message, a success
 * byte, a string, a list of two maps and one map. It serializes that object with responseToString,
 * prints the text, then reads the same text back with stringToResponse and prints the result.
 */
package com.bribetor.nma.cs.agreement.parser;

import com.bribetor.nma.cs.agreement.Agreement;
import com.bribetor.nma.cs.agreement.parser.impl.AgreementJsonParser;
import com.bribetor.nma.cs.agreement.pojo.IResponseObject;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgreementParserFactory implements Agreement {

	private static final long serialVersionUID = -5714072806789450754L;

	public static AgreementParser getAgreementParser() {
		return new AgreementJsonParser();
	}
	
	public static void main(String[] args) throws Exception {
		
		ResponseObject ro = new ResponseObject();
		ro.setMsg("消息");
		// The success flag is stored as the enum's byte, so SUCCESS_OK goes in as 0.
		ro.setSuccess(IResponseObject.SUCCESS_ENUM.SUCCESS_OK.getValue());
		ro.setParameter("str", "张三");
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> test = new HashMap<String, String>();
		test.put("test_id", "1");
		test.put("test_name", "2");
		list.add(test);
		
		Map<String, String> test1 = new HashMap<String, String>();
		test1.put("test1_id", "1");
		test1.put("test1_name", "2");
		list.add(test1);
		
		ro.setParameter("list", list);
		
		Map<String, String> test3 = new HashMap<String, String>();
		test3.put("PASSWORD", "1");
		test3.put("test3_name", "2");

		
		ro.setParameter("map", test3);
		
		String json = AgreementParserFactory.getAgreementParser().responseToString(ro);
		System.out.println(json);
		System.out.println("-----------------------------------------------------------------------------");
		ro = AgreementParserFactory.getAgreementParser().stringToResponse(json);
		
		System.out.println(ro);
		
	}
	

}
