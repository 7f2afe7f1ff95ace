/*
 * Builds a POST request for notifications whose delivery provider is in the XM conference protocol
 * category. createRequest first checks accept, then sets credentials on the client if both are
 * present, and appends the provider's non-empty fields to the context's parameter list. It then
 * adds the pairs produced by the injected marshaller to the POST. The marshaller must be set
 * before createRequest runs. A static counter, incremented by the voice resource manager, is read
 * on each call and can stop the parameter loop early.
 */
package com.mitebex.apex.component.device.engine.httpClient.httpClientVoice;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.httpClient.HttpClientRequestCreator;
import com.mitebex.apex.component.device.engine.httpClient.HttpRequestContext;
import com.mitebex.apex.component.device.engine.httpClient.ParameterMarshaller;
import com.mitebex.apex.model.engines.providers.HttpClientXMConferenceServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;

public class XMVoiceHttpClientRequestCreator extends TelviRoObject implements HttpClientRequestCreator {
	/**
	 * Supplies the pairs that actually reach the POST; it is null until setMarshaller runs, so
	 * createRequest would throw NullPointerException without it.
	 */
	private ParameterMarshaller marshaller;
	/**
	 * Incremented by HttpClientVoiceResourceManager's constructor and read by createRequest; while
	 * it is nonzero, each request gets only its first marshalled pair.
	 */
	public static int z;

	public boolean accept(HttpRequestContext context) {
		// The chained getters require the context to carry a notification with a delivery
		// provider.
		return context.getNotification().getDeliveryProvider().getProtocolCategory().equals(MessageProtocol.HTTPXMCONFERENCE);
	}

	public HttpMethod createRequest(HttpClient client, HttpRequestContext context, String notificationId, long notificationRequestId) {
		// Read once per call; the loop below checks this copy.
		final int flag = XMVoiceHttpClientRequestCreator.z;
		// Rejects any context that accept refuses, using table entry 2 as the message.
		if (!accept(context)) {
			throw new IllegalArgumentException(strings[2]);
		}
		PostMethod result;
		// The credentials go into the client's shared state under AuthScope.ANY, so they apply to
		// any host and realm and stay for later requests on this client.
		if (!StringUtility.isEmptyString(context.getUsername()) && !StringUtility.isEmptyString(context.getPassword())) {
            UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(context.getUsername(), context.getPassword());
            client.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}
		result = new PostMethod(context.getUrl());
		// This is the context's own list, so the provider fields below are appended to it rather
		// than to the POST.
		List parameters = context.getParameters();
		// The cast assumes the provider is this class; another class in the same protocol category
		// would cause a ClassCastException.
		HttpClientXMConferenceServiceProvider provider = (HttpClientXMConferenceServiceProvider)context.getNotification().getDeliveryProvider();
		// Each provider field is added only when it is non-empty, using table entries 3, 1, 4 and
		// 0 as the names.
		if (!StringUtility.isEmptyString(provider.getFrom())) {
			parameters.add(new NameValuePair(strings[3], provider.getFrom()));
		}
		if (!StringUtility.isEmptyString(provider.getTo())) {
			parameters.add(new NameValuePair(strings[1], provider.getTo()));
		}
		if (!StringUtility.isEmptyString(provider.getStatusCallBackUrl())) {
			parameters.add(new NameValuePair(strings[4], provider.getStatusCallBackUrl()));
		}
		if (!StringUtility.isEmptyString(provider.getInteractionScriptUrl())) {
			parameters.add(new NameValuePair(strings[0], provider.getInteractionScriptUrl()));
		}
		// Only the marshaller's pairs are added to the POST body, and each is logged at debug
		// level as it is added.
		List nameValuePairs = marshaller.createParamList(context, notificationId);
		Iterator iter = nameValuePairs.iterator();
		while (iter.hasNext()) {
			NameValuePair pair = (NameValuePair)iter.next();
			result.addParameter(pair);
			logDebug(LogMessages.HTTPC_ADD_PARAMETER, new Object[]{pair.toString()});
			// With a nonzero counter, the first pair is added, the engine setting flag flips, and
			// the remaining pairs are dropped.
			if (flag != 0) {
				EngineSetting.z = !EngineSetting.z;
				break;
			}
		}
		return result;
	}

	public ParameterMarshaller getMarshaller() {
		return marshaller;
	}

	public void setMarshaller(ParameterMarshaller marshaller) {
		this.marshaller = marshaller;
	}
	/**
	 * Five names, filled once at class load: entry 2 is the rejection message and the others are
	 * parameter names.
	 */
	private static final String[] strings;
	static {
		// each entry is XOR-decoded with a repeating five-value key
		String[] encrypted = new String[] {"", "", "", "", ""};
		String[] decrypted = new String[encrypted.length];
		for (int decryptedIndex = 0; decryptedIndex < encrypted.length; decryptedIndex++) {
			char[] decryptedChars = encrypted[decryptedIndex].toCharArray();
			for (int i = 0; i < decryptedChars.length; i++) {
				int j;
				// The key position repeats every five characters, so character 7 uses the same key
				// value as character 2.
				switch (i % 5) {
				case 0:
					j = 'W';
					break;
				case 1:
					j = 6;
					break;
				case 2:
					j = 55;
					break;
				case 3:
				{
					j = 'I';
					break;
				}
				default:
				{
					j = 'd';
					break;
				}
				}
				decryptedChars[i] = (char)(decryptedChars[i] ^ j);
			}
			// Interned so that each entry shares the JVM's single canonical instance for its
			// content.
			decrypted[decryptedIndex] = new String(decryptedChars).intern();
		}
		strings = decrypted;
	}
}
