/*
 * Holds one language's version of a response choice: its text and voice prompt wording, a
 * description, and the org language it belongs to. It reads its id through getId() from its base
 * model and carries the organization and last-updater UUIDs that the audit change-capture
 * interface reads and writes. Instances are bound to XML by field.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObjectGWTSafe;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the private fields directly, so the unannotated getters
 * and setters play no part in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class InternationalizedResponseChoice extends AbstractModelWithUuid implements AuditServiceRevisionableChangeCaptureObjectGWTSafe {

	private static final long serialVersionUID = -2411980524934679383L;

	/**
	 * Holds the numeric org language id; languageCode is stored alongside it, and the class does
	 * not check that the two agree.
	 */
	private long orgLanguageId;
    private String languageCode;
    private String textResponse;
    private String voicePrompt;
    private String description;

    /**
     * Read and set only through the audit interface methods below.
     */
    private GwtFriendlyUuid orgUuid;

    private GwtFriendlyUuid updatedByUuid;
    
    /**
     * Starts with a newline and lists one field per line; the org and updater UUIDs are left out.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("\nInternationalizedResponseChoice: \n");
        result.append("id: " + this.getId() + "\n");
        result.append("orgLanguageId: " + this.orgLanguageId + "\n");
        result.append("languageCode: " + this.languageCode + "\n");
        result.append("textResponse: " + this.textResponse + "\n");
        result.append("voicePrompt: " + this.voicePrompt + "\n");
        result.append("description: " + this.description + "\n");

        return result.toString();
    }

    public long getOrgLanguageId() {
        return orgLanguageId;
    }

    public void setOrgLanguageId(long orgLanguageId) {
        this.orgLanguageId = orgLanguageId;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    public String getVoicePrompt() {
        return voicePrompt;
    }

    public void setVoicePrompt(String voicePrompt) {
        this.voicePrompt = voicePrompt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public GwtFriendlyUuid getOrgUuid() {
        return orgUuid;
    }

    @Override
    public void setOrgUuid(GwtFriendlyUuid organizationUuid) {
    	orgUuid = organizationUuid;
    }

    @Override
    public GwtFriendlyUuid getUpdatedByUuid() {
        return updatedByUuid;
    }

    @Override
    public void setUpdatedByUuid(GwtFriendlyUuid updatedByUuid) {
        this.updatedByUuid = updatedByUuid;
    }
}
