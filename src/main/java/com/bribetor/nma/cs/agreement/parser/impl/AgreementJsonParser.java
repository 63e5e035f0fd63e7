/*
 * Converts between JSON text and ResponseObject through one shared Jackson ObjectMapper, which may
 * be used across threads once configured. Any read or write failure is rethrown as an unchecked
 * IllegalArgumentException that carries the IOException.
 */
package com.bribetor.nma.cs.agreement.parser.impl;

import com.bribetor.nma.cs.agreement.parser.AgreementParser;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON转换器：{"success":0,"msg":"","data":{...}} 与 ResponseObject 互转.
 */
public class AgreementJsonParser implements AgreementParser {

	private static final long serialVersionUID = 3270416518512741296L;

	private static final ObjectMapper mapper = new ObjectMapper();

	public ResponseObject stringToResponse(String message) {
		try {
			return mapper.readValue(message, ResponseObject.class);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String responseToString(ResponseObject resp) {
		try {
			return mapper.writeValueAsString(resp);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
