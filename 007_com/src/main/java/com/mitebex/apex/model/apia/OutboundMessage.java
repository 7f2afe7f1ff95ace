/*
 * Contract of an outbound message: company, agent external id, domain and domain service, name,
 * priority and AP XML body, plus a processing flag, access time and save time.
 */
package com.mitebex.apex.model.apia;

public interface OutboundMessage {
    long getCompanyId();
    void setCompanyId(long companyId);
    String getAgentExternalId();
    void setAgentExternalId(String agentExternalId);
    String getDomain();
    void setDomain(String domain);
    String getName();
    void setName(String name);
    String getPriority();
    void setPriority(String priority);
    String getAPXML();
    void setAPXML(String apxml);
    String getDomainService();
    void setDomainService(String domainService);
    boolean isProcessing();
    void setProcessing(boolean processing);
    void setAccesstime(long accesstime);
    long getSaveTime();
    void setSaveTime(long saveTime);
}
