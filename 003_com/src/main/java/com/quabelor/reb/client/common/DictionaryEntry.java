/*
 * A bean for one dictionary word. It ties the word to an organization and to a language, by both
 * the organization-language id and the language code, and stores its pronunciation and position.
 * The numeric fields start at 0 and the strings at null; nothing here keeps them consistent.
 */
package com.quabelor.reb.client.common;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * A word of an organization's pronunciation dictionary for one language: how the word is to be
 * spoken, and its 0-based position in the dictionary of that organization and language.
 */
public class DictionaryEntry extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -3187650917546442338L;

    private long orgId;
    private long orgLanguageId;
    /**
     * Held alongside orgLanguageId; the setters do not check that the two agree.
     */
    private String languageCode;
    private String word;
    private String pronunciation;
    /**
     * An int here, unlike the short order of Application and SectionItem.
     */
    private int order;

    public DictionaryEntry()
    {
        // GWT Serialization
    }

    public long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(long orgId)
    {
        this.orgId = orgId;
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

    public String getWord()
    {
        return word;
    }

    public void setWord(String word)
    {
        this.word = word;
    }

    public String getPronunciation()
    {
        return pronunciation;
    }

    public void setPronunciation(String pronunciation)
    {
        this.pronunciation = pronunciation;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }
}
