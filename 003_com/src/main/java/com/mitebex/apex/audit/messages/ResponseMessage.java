/*
 * Holds an audit record of a response, adding a response text, an optional device id and two long
 * source values to what PersonRelatedMessage keeps. An instance is built either from values or by
 * parsing an audit string. The string constructor lets the superclass parse first, then parses the
 * same string again against the static validTokens list to fill this class's fields. getTokens
 * goes the other way, placing this class's four keys after the inherited tokens in insertion
 * order.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseMessage extends PersonRelatedMessage {
	// must be defined in static init block
	private static List<String> validTokens;

	public static final String SOURCE_RECIPIENT_NOTIFICATION = "source";
	public static final String SOURCE_RECIPIENT_ID = "sourceRID";
	public static final String RESPONSE = "response";
	public static final String DEVICE_ID = "deviceId";

	private String response;

	private long sourceRecipientNotification;

	private Long deviceId;

	private long sourceRecipientId;
	
	static {
		// The list holds five entries, one decoded constant and the four keys; Arrays.asList makes
		// it fixed-size.
		validTokens =
			Arrays.asList(decode(""), DEVICE_ID, RESPONSE, SOURCE_RECIPIENT_NOTIFICATION, SOURCE_RECIPIENT_ID);
	}	
	
	public ResponseMessage(long logTime, Long deviceId, String response, long sourceRecipientNotification, long sourceRecipientId) {
		super(logTime);
		
		this.setDeviceId(deviceId);
		this.setResponse(response);
		
		this.setSourceRecipientNotification(sourceRecipientNotification);
		this.setSourceRecipientId(sourceRecipientId);
	}		
	
	public ResponseMessage(String auditMessage) throws TelviRoInvalidDataException {
		super(auditMessage);

		Map<String, String> values = parseMessage(auditMessage, validTokens);	
		
		// deviceId could end up being null
		String str = values.get(DEVICE_ID);
		// An empty value gives a null deviceId, which matches getTokens writing "" for null; "42"
		// gives 42L, while a non-numeric value makes Long.parseLong throw NumberFormatException
		// rather than the declared exception.
		this.setDeviceId((StringUtility.isEmptyString(str)) ? null : Long.parseLong(str));				
		
		this.setResponse(values.get(RESPONSE));
		
		
		str = values.get(SOURCE_RECIPIENT_NOTIFICATION);
		
		// When the value is empty the field keeps its default of 0.
		if (!StringUtility.isEmptyString(str)) {
			this.setSourceRecipientNotification(Long.parseLong(str));
		}
		
		str = values.get(SOURCE_RECIPIENT_ID);
		
		if (!StringUtility.isEmptyString(str)) {
			this.setSourceRecipientId(Long.parseLong(str));
		}		
	}

	@Override
	protected Map<String, String> getTokens() {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		tokens.putAll(super.getTokens());
		
		// Writing "" for a null id lets the string constructor restore null on the way back.
		tokens.put(DEVICE_ID, getDeviceId() == null ? "" : Long.toString(getDeviceId()));
		tokens.put(RESPONSE, getResponse());
		
		// The primitive longs are always written, so an unset 0 is written as "0" and reads back
		// as 0.
		tokens.put(SOURCE_RECIPIENT_NOTIFICATION, Long.toString(getSourceRecipientNotification()));
		tokens.put(SOURCE_RECIPIENT_ID, Long.toString(getSourceRecipientId()));
		
		return tokens;
	}	

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public long getSourceRecipientNotification() {
		return sourceRecipientNotification;
	}

	public void setSourceRecipientNotification(long sourceRecipientNotification) {
		this.sourceRecipientNotification = sourceRecipientNotification;
	}

	public long getSourceRecipientId() {
		return sourceRecipientId;
	}

	public void setSourceRecipientId(long sourceRecipientId) {
		this.sourceRecipientId = sourceRecipientId;
	}

	// decodes an obfuscated string constant
	private static String decode(String src) {
		char[] chars = src.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			// Each char is XORed with a key picked by i % 5 from 23, 91, 28, 74, 68, so index 5
			// reuses 23.
			chars[i] = (char)((chars[i] ^ ((i % 5 == 0) ? 23 : (i % 5 == 1) ? 91 : (i % 5 == 2) ? 28 : (i % 5 == 3) ? 74 : 68)));
		}
		return new String(chars).intern();
	}
	
}
