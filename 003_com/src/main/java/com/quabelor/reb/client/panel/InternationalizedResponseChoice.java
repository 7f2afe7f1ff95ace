/*
 * Holds one language's version of a response choice: the organisation language id, the language
 * code, the text response, the voice prompt and a description. JAXB can bind it to an XML root
 * element, and its identity comes from AbstractModelWithUuid.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access, JAXB binds the private fields directly instead of the getters, so renaming a
 * field changes its XML element name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class InternationalizedResponseChoice extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -2411980524934679383L;

    /**
     * This is a primitive long, so an unset value is 0 rather than null.
     */
    private long orgLanguageId;

    private String languageCode;

    private String textResponse;

    private String voicePrompt;

    private String description;

    /**
     * JAXB needs a no-argument constructor to create the object when it unmarshals.
     */
    public InternationalizedResponseChoice()
    {
    }

    /**
     * Starts with a newline and puts each field on its own line; the id comes from getId() in the
     * superclass.
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder("\nInternationalizedResponseChoice: \n");
        result.append("id: ").append(getId()).append("\n");
        result.append("orgLanguageId: ").append(orgLanguageId).append("\n");
        result.append("languageCode: ").append(languageCode).append("\n");
        result.append("textResponse: ").append(textResponse).append("\n");
        result.append("voicePrompt: ").append(voicePrompt).append("\n");
        result.append("description: ").append(description).append("\n");
        return result.toString();
    }

    public long getOrgLanguageId()
    {
        return orgLanguageId;
    }

    public void setOrgLanguageId(long orgLanguageId)
    {
        this.orgLanguageId = orgLanguageId;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public String getTextResponse()
    {
        return textResponse;
    }

    public void setTextResponse(String textResponse)
    {
        this.textResponse = textResponse;
    }

    public String getVoicePrompt()
    {
        return voicePrompt;
    }

    public void setVoicePrompt(String voicePrompt)
    {
        this.voicePrompt = voicePrompt;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
