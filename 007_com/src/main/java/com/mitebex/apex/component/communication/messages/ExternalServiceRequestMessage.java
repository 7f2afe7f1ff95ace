/*
 * Requests an external service for a commodity. The message is routed to subscribers by the
 * providers they advertise and is converted to an APMessage. Unlike ExternalServiceMessage, it
 * carries a request id, which ties a failure reply back to this request. The name and provider
 * setters update both the fields and the routing properties that scoreSubscriber reads, so routing
 * only sees values set through them. Its time to live is 10 * 1000 = 10000.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.hub.ExternalServiceProviderList;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.ID;

public class ExternalServiceRequestMessage extends MessageBusMessageImpl {
	private Commodity commodity;
	
	private String serviceName;
	private String serviceProvider;
	
	private ID requestId;
	
	private String incidentId;

	/**
	 * Method and tag names used by toAPMessage, decoded once at class load.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	public ExternalServiceRequestMessage() {
		setTimeToLive(10 * 1000L);
	}
	
	public int scoreSubscriber(RoutingCriteria requestedService) {
		// Parses the subscriber's advertised providers. Provider plus name scores 2, name alone
		// scores 1, and anything else scores 0; service holds the provider and protocol holds the
		// service name.
		ExternalServiceProviderList builder = ExternalServiceProviderList.fromRoutingString(requestedService.get(RoutingProperty.EXTERNAL_SERVICE_PROVIDERS));
		
		String service = getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_PROVIDER);
		String protocol = getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_NAME);
		
		if (builder.containsService(service,protocol)) {
			// highest score if the provider and the service are available
			return 2;
		}
		
		if (builder.containsService(protocol)) {
			// good score if the service is available
			return 1;
		}
		
		// no score
		return 0;
	}

	public Commodity getCommodity() {
		return commodity;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String service) {
		this.getMessageProperties().put(RoutingProperty.EXTERNAL_SERVICE_NAME, service);

		this.serviceName = service;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(String serviceProvider) {
		this.getMessageProperties().put(RoutingProperty.EXTERNAL_SERVICE_PROVIDER, serviceProvider);

		this.serviceProvider = serviceProvider;
	}
	
	public ID getRequestId() {
		return requestId;
	}

	public void setRequestId(ID requestId) {
		this.requestId = requestId;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public void setCommodity(Commodity commodity) {
		this.commodity = commodity;
	}
	
	public boolean isImmediatePost() {
		return true;
	}

	public boolean isExternalServiceRequest() {
		return true;
	}
	
	@Override
	public MessageBusMessage deliveryFailed() {
		ExternalServiceResponseMessage responseMessage = new ExternalServiceResponseMessage();
		responseMessage.setWasSuccessful(false);
		responseMessage.setRequestID(this.getRequestId());
		
		return responseMessage;
	}

	public APMessage toAPMessage() {
		APMessage request = new APMessage();
		Commodity commodity = this.getCommodity();
		
		request.setMethod(STRINGS[4]);
		
		// Copies each existing commodity field with a non-null string value as a data tag;
		// commodity must be set before this call.
		for (String tag : commodity.getData().keySet()) {
			if (!commodity.fieldExists(tag)) {
				continue;
			}
			
			String value = commodity.getStringValue(tag);
			if (value == null) {
				continue;
			}
			
			request.setDataTag(tag, value);
		}
		
		request.setDataTag(STRINGS[0], this.getServiceProvider());
		request.setDataTag(STRINGS[3], this.getServiceName());
		request.setDataTag(STRINGS[2], this.getIncidentId());
		
		// requestId must be set before toAPMessage, since its string form becomes a data tag.
		request.setDataTag(STRINGS[1], this.getRequestId().toString());
		
		return request;
	}	

	// reverses the XOR scrambling of the stored string literals
	private static String decode(String s) {
		// XORs each char with keyFor(i), then interns the result.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ keyFor(i));
		}
		return new String(chars).intern();
	}

	private static int keyFor(int index) {
		// Keys repeat every five chars: index 6 gives 6 % 5 = 1, so case 1 applies.
		switch (index % 5) {
			case 0:
				return 99;
			case 1:
				return 14;
			case 2:
				return 49;
			case 3:
				return 87;
			default:
				return 27;
		}
	}
}
