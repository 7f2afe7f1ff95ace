/*
 * Builds the HTTP POST for one message part to an SMS gateway whose URL contains the first entry
 * of a static name table. It appends credentials and default parameters to the context's parameter
 * list, skipping names already present. It then adds a client message id made from the
 * notification id and the part index, and attaches the parameters the marshaller produces. A URL
 * that does not match is rejected with an exception.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.services.clickatell.ClickatellClientMessageHandler;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class ClickatellHttpClientRequestCreator implements HttpClientRequestCreator {

	/**
	 * Must be set through setMarshaller before createRequest runs, since that method calls it
	 * without a null check.
	 */
	private ParameterMarshaller marshaller;
	private final ClickatellClientMessageHandler messageHandler = new ClickatellClientMessageHandler();

	@Override
	public boolean accept(HttpRequestContext httpRequestContext) {
		return (httpRequestContext.getUrl().contains(strings[0]));
	}
	
	
	@Override
	public HttpMethod createRequest(HttpClient client,HttpRequestContext httpRequestContext, String message, long messageIndex) {
		PostMethod request = null;
		
		if (accept(httpRequestContext)) {

			request = new PostMethod(httpRequestContext.getUrl());
			
			//more parameters for clickatell
			List<NameValuePair> nameValueList = httpRequestContext.getParameters(); 

			// Both username and password must be non-empty; if either is missing, neither is
			// added.
			if (!StringUtility.isEmptyString(httpRequestContext.getUsername()) && !StringUtility.isEmptyString(httpRequestContext.getPassword())) {
				nameValueList.add(new NameValuePair(strings[10], httpRequestContext.getUsername()));
				nameValueList.add(new NameValuePair(strings[5], httpRequestContext.getPassword()));
			}

			// A default goes in only when no entry with that name exists, so values the caller
			// already supplied win.
			if (doesNotContainName(strings[2], nameValueList)) {
				nameValueList.add(new NameValuePair(strings[2], strings[7]));
			}

			if (doesNotContainName(strings[1], nameValueList)) {
				nameValueList.add(new NameValuePair(strings[1], strings[4]));
			}
			
			if (doesNotContainName(strings[6], nameValueList)) {
				nameValueList.add(new NameValuePair(strings[6],""));
			}

			if (doesNotContainName(strings[8], nameValueList)) {
				nameValueList.add(new NameValuePair(strings[8], ""));
			}
			
			// Added with no presence check. For notification id 42 and message index 1, the
			// handler receives the strings "42" and "1".
			nameValueList.add(new NameValuePair(strings[3], messageHandler.createCliMsgId(String.valueOf(httpRequestContext.getNotification().getId()), String.valueOf(messageIndex))));
			List<NameValuePair> paramList = marshaller.createParamList(httpRequestContext, message);
			
			for (NameValuePair nvp : paramList) {
				request.addParameter(nvp);
				if (HttpRequestContext.z) {
					EngineSetting.z = !EngineSetting.z;
					break;
				}
			}
		} else {
			// Because a mismatch throws here, the method never returns null.
			throw new IllegalArgumentException(strings[9] + httpRequestContext.getUrl());
		}
		
		return request;
	}

	/**
	 * Compares names exactly and case-sensitively; an empty list yields true.
	 */
	private boolean doesNotContainName(String name, List<NameValuePair> nameValueList) {
		for (NameValuePair nvp : nameValueList) {
			if (nvp.getName().equals(name)) return false;
			if (HttpRequestContext.z) break;
		}
		return true;
	}
	
	
	public ParameterMarshaller getMarshaller() {
		return marshaller;
	}

	public void setMarshaller(ParameterMarshaller marshaller) {
		this.marshaller = marshaller;
	}
	
	private static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		int[] key = { 122, 90, 40, 13, 31 };
		char[] c = encoded.toCharArray();
		for (int m = 0; m < c.length; m++) {
			c[m] ^= key[m % 5];
		}
		// Interning returns the pooled instance for equal strings.
		return (new String(c)).intern();
	}

}
