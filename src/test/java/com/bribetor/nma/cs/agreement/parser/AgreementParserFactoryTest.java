package com.bribetor.nma.cs.agreement.parser;

import static org.junit.Assert.assertEquals;

import com.bribetor.nma.cs.agreement.pojo.IResponseObject;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AgreementParserFactoryTest {

	/** The round trip of AgreementParserFactory.main: what is written is read back equal. */
	@Test
	public void responseWrittenAndReadBackEqual() {
		ResponseObject ro = new ResponseObject();
		ro.setMsg("消息");
		ro.setSuccess(IResponseObject.SUCCESS_ENUM.SUCCESS_OK.getValue());
		ro.setParameter("str", "张三");
		Map<String, String> row = new HashMap<String, String>();
		row.put("test_id", "1");
		row.put("test_name", "2");
		List<Map<String, String>> list = Arrays.asList(row, row);
		ro.setParameter("list", list);
		Map<String, String> map = new HashMap<String, String>();
		map.put("PASSWORD", "1");
		ro.setParameter("map", map);

		AgreementParser parser = AgreementParserFactory.getAgreementParser();
		ResponseObject back = parser.stringToResponse(parser.responseToString(ro));

		assertEquals(0, back.getSuccess());
		assertEquals("消息", back.getMsg());
		assertEquals("张三", back.getString("str"));
		assertEquals(list, back.getList("list"));
		assertEquals(map, back.getMap("map"));
	}

	/** A reply that is not the envelope fails, so that BaseClient.getResult reports it. */
	@Test(expected = RuntimeException.class)
	public void malformedReplyFails() {
		AgreementParserFactory.getAgreementParser().stringToResponse("<html>");
	}
}
