/*
 * A bean implementing VoiceMessage with three constructors. The no-argument one leaves every field
 * at its default. One takes phrase, domain and language. The fourth-argument form adds a company
 * id and first chains to the three-argument form.
 */
package com.mitebex.apex.model.messaging;

/**
 * A voice message: a recorded phrase of an event domain in a voice language. A message that
 * belongs to another object (e.g. a scenario) names the type and id of that object.
 */
public class VoiceMessageImpl implements VoiceMessage {

    private long id;
    private String phrase;
    private String domain;
    private String language;
    /**
     * dependecyType and dependecyId come through overridden accessors, so renaming them means
     * changing VoiceMessage too.
     */
    private String dependecyType;
    /**
     * Stays 0 until setDependecyId is called.
     */
    private long dependecyId;
    /**
     * Has a getter but no setter; only the four-argument constructor sets it, and otherwise it
     * stays 0.
     */
    private long companyId;

    public VoiceMessageImpl() {
    }

    public VoiceMessageImpl(String phrase, String domain, String language) {
        this.phrase = phrase;
        this.domain = domain;
        this.language = language;
    }

    /**
     * A message recorded for the given company.
     */
    public VoiceMessageImpl(String phrase, long companyId, String domain, String language) {
        // The constructor call must come first in Java, so the shared fields are set before the
        // company id is added.
        this(phrase, domain, language);
        this.companyId = companyId;
    }

    public long getCompanyId() {
        return companyId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getPhrase() {
        return phrase;
    }

    @Override
    public void setPhrase(String phrase) {
        this.phrase = phrase;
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
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getDependecyType() {
        return dependecyType;
    }

    @Override
    public void setDependecyType(String dependecyType) {
        this.dependecyType = dependecyType;
    }

    @Override
    public long getDependecyId() {
        return dependecyId;
    }

    @Override
    public void setDependecyId(long dependecyId) {
        this.dependecyId = dependecyId;
    }
}
