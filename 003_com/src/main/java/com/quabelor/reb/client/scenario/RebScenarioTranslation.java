/*
 * Pairs a language code with its text. Identity and equality come from the uuid base, so two
 * translations with the same code and text differ unless their uuids match.
 */
package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * The text of a scenario's text property value in one language.
 */
public class RebScenarioTranslation extends AbstractModelWithUuid {

    private static final long serialVersionUID = 5562812924474045217L;

    private String languageCode;
    private String textValue;

    public RebScenarioTranslation() {
        // for GWT
    }

    /**
     * Sets both values at once without checking them, so a null code or text is kept as given.
     */
    public RebScenarioTranslation(String languageCode, String textValue) {
        this.languageCode = languageCode;
        this.textValue = textValue;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
