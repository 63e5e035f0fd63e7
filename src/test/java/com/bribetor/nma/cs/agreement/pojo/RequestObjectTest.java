package com.bribetor.nma.cs.agreement.pojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RequestObjectTest {

	/** Each parameter read as text, number or list; a missing one gives null, the default or an empty list. */
	@Test
	public void parametersAndTheirConversions() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("PAGE_NO", "12");
		params.put("SIZE", "3000000000");
		params.put("RATE", "1.5");
		params.put("LEVEL", "7");
		params.put("IDS", "u001,,u003,,");
		RequestObject request = new RequestObject(params);

		assertEquals("12", request.getParameter("PAGE_NO"));
		assertEquals(Integer.valueOf(12), request.getInteger("PAGE_NO"));
		assertEquals(Long.valueOf(3000000000L), request.getLong("SIZE"));
		assertEquals(Float.valueOf(1.5f), request.getFloat("RATE"));
		assertEquals(Double.valueOf(1.5), request.getDouble("RATE"));
		assertEquals(Byte.valueOf((byte) 7), request.getByte("LEVEL"));
		assertEquals("7", request.getString("LEVEL"));
		assertArrayEquals(new String[] { "u001", "", "u003" }, request.getParameters("IDS"));

		assertNull(request.getInteger("NONE"));
		assertEquals("无", request.getParameter("NONE", "无"));
		assertArrayEquals(new String[0], request.getParameters("NONE"));
		assertNull(new RequestObject(null).getString("PAGE_NO"));
	}
}
