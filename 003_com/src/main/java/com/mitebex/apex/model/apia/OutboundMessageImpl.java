/*
 * Holds the data of one outbound message: company and agent identifiers, domain, name, priority,
 * an XML payload, a domain service, a processing flag, and access and save times. Most accessors
 * store and return values unchanged. setAgentExternalId normalizes its input. toString builds a
 * labelled summary of the company id, domain, name and payload.
 */
package com.mitebex.apex.model.apia;

import com.mitebex.apex.TelviRoObject;

public class OutboundMessageImpl implements OutboundMessage {

	private long id;
	private long companyId;
	private String agentExternalId;
	private String domain;
	private String name;
	private String priority;
	private String apxml;
	private String domainService;
	private boolean processing;
	private long accesstime;
	private long saveTime;
	public static int z;
	/**
	 * Filled once in the static block; toString uses all four entries as the labels before its
	 * fields.
	 */
	private static final String[] LABELS;
	static {
		String[] labels = new String[4];
		labels[0] = decode("");
		labels[1] = decode("");
		labels[2] = decode("");
		labels[3] = decode("");
		LABELS = labels;
	}

	/**
	 * Reverses the XOR masking applied to the stored strings.
	 */
	private static String decode(String masked) {
		// The same position-modulo-5 XOR scheme as elsewhere, but with its own set of five masks.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 39;
				break;
			case 1:
				mask = 84;
				break;
			case 2:
				mask = 126;
				break;
			case 3:
				mask = 76;
				break;
			default:
				mask = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getAgentExternalId() {
		return agentExternalId;
	}

	@Override
	public void setAgentExternalId(String agentExternalId) {
		// Trims the value, and an empty result becomes null: " a1 " is stored as "a1", "   " as
		// null, and null stays null.
		if (agentExternalId != null) {
			agentExternalId = agentExternalId.trim();
		}
		if ((agentExternalId != null) && (agentExternalId.length() == 0)) {
			agentExternalId = null;
		}

		this.agentExternalId = agentExternalId;
		if (TelviRoObject.z)
			z++;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPriority() {
		return priority;
	}

	@Override
	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Override
	public String getAPXML() {
		return apxml;
	}

	@Override
	public void setAPXML(String apxml) {
		this.apxml = apxml;
	}

	@Override
	public String getDomainService() {
		return domainService;
	}

	@Override
	public void setDomainService(String domainService) {
		this.domainService = domainService;
	}

	@Override
	public boolean isProcessing() {
		return processing;
	}

	@Override
	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public long getAccesstime() {
		return accesstime;
	}

	@Override
	public void setAccesstime(long accesstime) {
		this.accesstime = accesstime;
	}

	@Override
	public long getSaveTime() {
		return saveTime;
	}

	@Override
	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	@Override
	public String toString() {
		// Labels appear in the order 0, 2, 3, 1. A null domain, name or payload is written as the
		// text null by StringBuffer.append.
		int count = z;
		StringBuffer sb = new StringBuffer();
		sb.append(LABELS[0]);
		sb.append(companyId);
		sb.append(LABELS[2]);
		sb.append(domain);
		sb.append(LABELS[3]);
		sb.append(name);
		sb.append(LABELS[1]);
		sb.append(apxml);
		String toString = sb.toString();
		if (count != 0) {
			TelviRoObject.z = !TelviRoObject.z;
		}
		return toString;
	}
}
