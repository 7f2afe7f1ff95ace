/*
 * Holds one outbound message record: company id, agent external id, domain, name, priority, the
 * apxml text, a domain service, a processing flag, and access and save times. Only
 * setAgentExternalId normalises its input. toString joins four of the fields with separator
 * strings that are decoded once when the class is loaded.
 */
package com.mitebex.apex.model.apia;

/**
 * Basic implementation of OutboundMessage.
 */
public class OutboundMessageImpl
    implements OutboundMessage {

    //**********************************************************************************************

    private long id;

    //**********************************************************************************************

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

    //**********************************************************************************************

    @Override
    public long getCompanyId() { return this.companyId; }

    @Override
    public void setCompanyId(long companyId) { this.companyId = companyId; }

    @Override
    public String getAgentExternalId() { return agentExternalId; }

    @Override
    public void setAgentExternalId(String agentExternalId) {

        // Trims surrounding whitespace, then turns an empty result into null, so " a1 " is stored
        // as "a1" and "   " or "" as null, and callers need only test for null.
        if (agentExternalId != null) {
            agentExternalId = agentExternalId.trim();
        }

        if ((agentExternalId != null) && (agentExternalId.length() == 0)) {
            agentExternalId = null;
        }

        this.agentExternalId = agentExternalId;
    }

    @Override
    public String getDomain() { return this.domain; }

    @Override
    public void setDomain(String domain) { this.domain = domain; }

    @Override
    public String getName() { return this.name; }

    @Override
    public void setName(String name) { this.name = name; }

    @Override
    public String getPriority() { return priority; }

    @Override
    public void setPriority(String priority) { this.priority = priority; }

    @Override
    public String getAPXML() { return apxml; }

    @Override
    public void setAPXML(String apxml) { this.apxml = apxml; }

    @Override
    public String getDomainService() { return domainService; }

    @Override
    public void setDomainService(String domainService) { this.domainService = domainService; }

    @Override
    public boolean isProcessing() { return processing; }

    @Override
    public void setProcessing(boolean processing) { this.processing = processing; }

    public long getAccesstime() { return accesstime; }

    @Override
    public void setAccesstime(long accesstime) { this.accesstime = accesstime; }

    @Override
    public long getSaveTime() { return saveTime; }

    @Override
    public void setSaveTime(long saveTime) { this.saveTime = saveTime; }

    //**********************************************************************************************

    public String toString() {

        StringBuffer buffer = new StringBuffer();

        // Fields appear in the order companyId, domain, name, apxml, each preceded by one STRINGS
        // entry, taken in the order 3, 0, 2, 1; a null domain, name or apxml is appended as
        // "null".
        buffer.append(STRINGS[3]);
        buffer.append(this.companyId);
        buffer.append(STRINGS[0]);
        buffer.append(this.domain);
        buffer.append(STRINGS[2]);
        buffer.append(this.name);
        buffer.append(STRINGS[1]);
        buffer.append(this.apxml);
        return (buffer.toString());
    }

    // XOR key for the encoded strings below; must be initialized before STRINGS
    static private final int[] KEY = { 123, 25, 6, 31, 95 };

    static private final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    static private String decode(String value) {
        // Each character is XORed with the KEY entry at its position modulo 5, cycling through the
        // five entries; applying the same XOR twice restores the input, and the result is interned
        // so that equal strings share one instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

}
