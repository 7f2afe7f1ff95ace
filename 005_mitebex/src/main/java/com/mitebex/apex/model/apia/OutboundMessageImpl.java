/*
 * Holds one outbound message record (company, agent id, domain, name, priority, message text,
 * domain service, a processing flag and two timestamps) behind the OutboundMessage getters and
 * setters. Only the agent id setter changes its input: it turns blank values into null. Every
 * other setter stores its value as given. toString joins the company, domain, name and message
 * text, each placed after an entry from a static string table that decode builds once when the
 * class loads.
 */
package com.mitebex.apex.model.apia;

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
        // Trims first, then maps an empty result to null. So "  ab " is stored as "ab", "   " is
        // stored as null, and null stays null.
        if (agentExternalId != null) {
            agentExternalId = agentExternalId.trim();
        }
        if (agentExternalId != null && agentExternalId.length() == 0) {
            agentExternalId = null;
        }
        this.agentExternalId = agentExternalId;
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
        StringBuffer buf = new StringBuffer();
        // Table entries are taken at indexes 2, 1, 3 and 0, one before each value, so the field
        // order is company, domain, name, then message text.
        buf.append(STRINGS[2]).
                append(companyId).
                append(STRINGS[1]).
                append(domain).
                append(STRINGS[3]).
                append(name).
                append(STRINGS[0]).
                append(apxml);
        return buf.toString();
    }

	/**
	 * Built once at class load, with each entry run through decode.
	 */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Unmasks a string stored XOR-masked with a five-value rolling key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position modulo 5, so indexes 0, 5 and 10 use 10, and index 7 (7 %
			// 5 = 2) uses 39.
			switch (i % 5) {
			case 0:
				key = 10;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 39;
				break;
			case 3:
				key = 107;
				break;
			default:
				key = 35;
				break;
			}
			// XOR with the same key undoes itself, so running decode twice gives back the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance for equal contents.
		return new String(chars).intern();
	}

}
