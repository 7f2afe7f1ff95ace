/*
 * Carries everything sendApplicationMessage needs to raise one event: company and sender identity,
 * recipients, options, presentation and panel ids, an optional device filter, conference bridge,
 * callback URLs, attachments, site names and teams. It is a plain mutable bean with no checks of
 * its own; the delivery service decides which fields must be set.
 */
package com.quabelor.reb.services.deploy;

import com.quabelor.reb.client.deploy.ConferenceBridge;
import com.quabelor.reb.client.deploy.DeviceFilter;
import com.quabelor.reb.client.deploy.DocumentUpload;
import com.quabelor.reb.client.deploy.OptionHandling;
import com.quabelor.reb.client.deploy.Recipients;

import java.util.List;

public class ApplicationMessageHeader {
	
	/**
	 * Passed unchanged to EventService.addEvent along with the company name.
	 */
	private long companyId;
	/**
	 * Company name, sender target name and domain name must be non-null or sendApplicationMessage
	 * fails its first assertions.
	 */
	private String companyName;
	private String senderTargetName;
	private String domainName;
	/**
	 * Must be non-null, and its target names must be non-empty, or the send is rejected.
	 */
	private Recipients recipients;
	/**
	 * May be null to mean no filter; if set, at least one device must be selected.
	 */
	private DeviceFilter deviceFilter;
	/**
	 * Must be non-null with a priority; its map supplies the event options, including the required
	 * "duration" in seconds.
	 */
	private OptionHandling optionHandling;
	/**
	 * Only its presence marks the event as a conference bridge; its id is parsed as a long when
	 * possible.
	 */
	private ConferenceBridge conferenceBridge;
	/**
	 * Used both to create the event and to look up the presentation whose response choices are
	 * audited.
	 */
	private long presentationId;
	private long messagePanelId;
	private String applicationName;
	private String messagePanelName;
	/**
	 * Each callback URL is sent as an event token only when non-empty.
	 */
	private String eventStatusCallback;
	private String deliveryStatusCallback;
	private String responseStatusCallback;
	/**
	 * Yields attachment tokens only when it has a path and at least one file name.
	 */
	private DocumentUpload documentUpload;
	/**
	 * Defaults to false, and its value is always sent as an event token.
	 */
	private boolean webServiceInitiated = false;
	/**
	 * Joined with "," into a token for non-preview sends when non-empty.
	 */
	private List<String> siteNames;
	/**
	 * Sent as a token only when non-empty.
	 */
	private String eventTeams;
	
	public long getMessagePanelId() {
		return messagePanelId;
	}
	public void setMessagePanelId(long messagePanelId) {
		this.messagePanelId = messagePanelId;
	}
	public long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getMessagePanelName() {
		return messagePanelName;
	}
	public void setMessagePanelName(String messagePanelName) {
		this.messagePanelName = messagePanelName;
	}	
	public String getSenderTargetName() {
		return senderTargetName;
	}
	public void setSenderTargetName(String senderTargetName) {
		this.senderTargetName = senderTargetName;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public Recipients getRecipients() {
		return recipients;
	}
	public void setRecipients(Recipients recipients) {
		this.recipients = recipients;
	}
	public DeviceFilter getDeviceFilter() {
		return deviceFilter;
	}
	public void setDeviceFilter(DeviceFilter deviceFilter) {
		this.deviceFilter = deviceFilter;
	}
	public OptionHandling getOptionHandling() {
		return optionHandling;
	}
	public void setOptionHandling(OptionHandling optionHandling) {
		this.optionHandling = optionHandling;
	}
	public ConferenceBridge getConferenceBridge() {
		return conferenceBridge;
	}
	public void setConferenceBridge(ConferenceBridge conferenceBridge) {
		this.conferenceBridge = conferenceBridge;
	}
	public long getPresentationId() {
		return presentationId;
	}
	public void setPresentationId(long presentationId) {
		this.presentationId = presentationId;
	}
	public String getEventStatusCallback() {
		return eventStatusCallback;
	}
	public void setEventStatusCallback(String eventStatusCallback) {
		this.eventStatusCallback = eventStatusCallback;
	}

	public String getDeliveryStatusCallback() {
		return deliveryStatusCallback;
	}
	public void setDeliveryStatusCallback(String deliveryStatusCallback) {
		this.deliveryStatusCallback = deliveryStatusCallback;
	}
	public String getResponseStatusCallback() {
		return responseStatusCallback;
	}

	public void setResponseStatusCallback(String responseStatusCallback) {
		this.responseStatusCallback = responseStatusCallback;
	}

	public DocumentUpload getDocumentUpload() {
		return documentUpload;
	}

	public void setDocumentUpload(DocumentUpload documentUpload) {
		this.documentUpload = documentUpload;
		
	}

	public void setWebServiceInitiated(boolean wsInitiated) {
		this.webServiceInitiated = wsInitiated;
	}

	public boolean isWebServiceInitiated() {
		return this.webServiceInitiated;
	}
	
	public List<String> getSiteNames() {
		return siteNames;
	}
	
	public void setSiteNames(List<String> siteName) {
		this.siteNames = siteName;
	}	
	
	public String getEventTeams() {
		return eventTeams;
	}
	
	public void setEventTeams(String eventTeams) {
		this.eventTeams = eventTeams;
	}
}
