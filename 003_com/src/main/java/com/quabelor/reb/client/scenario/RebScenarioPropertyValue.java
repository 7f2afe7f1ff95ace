/*
 * Mutable bean for one value of a property, identified by propertyId, with a separate field for
 * each kind of value: boolean, number, hierarchy string, set of items, recording phrase and set of
 * translations. Its identity comes from AbstractModelWithUuid.
 */
package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.Set;

/**
 * A RebProperty's value
 */
public class RebScenarioPropertyValue extends AbstractModelWithUuid {

    /**
     * Primitive, so it is 0 rather than null when the no-argument constructor is used.
     */
    private long propertyId;
    /**
     * Boxed types keep null distinct from false or 0.
     */
    private Boolean valueBoolean;
    private Long valueNumber;
    private String hierarchyValue;
    private Set<RebScenarioValueItem> listValues;
    private String recordingPhrase;
    private Set<RebScenarioTranslation> listTranslations;

    /**
     * Leaves propertyId at 0 and every other field null.
     */
    public RebScenarioPropertyValue() {
    }

    /**
     * Takes neither set, so listValues and listTranslations stay null until their setters are
     * called.
     */
    public RebScenarioPropertyValue(long propertyId, Boolean valueBoolean, Long valueNumber, String hierarchyValue, String recordingPhrase) {
        this.propertyId = propertyId;
        this.valueBoolean = valueBoolean;
        this.valueNumber = valueNumber;
        this.hierarchyValue = hierarchyValue;
        this.recordingPhrase = recordingPhrase;
    }

    public Boolean getValueBoolean() {

        return valueBoolean;
    }

    public void setValueBoolean(Boolean valueBoolean) {

        this.valueBoolean = valueBoolean;
    }

    public Long getValueNumber() {

        return valueNumber;
    }

    public void setValueNumber(Long valueNumber) {

        this.valueNumber = valueNumber;
    }

    public String getHierarchyValue() {

        return hierarchyValue;
    }

    public void setHierarchyValue(String hierarchyValue) {

        this.hierarchyValue = hierarchyValue;
    }

    /**
     * Returns the stored set itself, so changes made through it change this object.
     */
    public Set<RebScenarioValueItem> getListValues() {

        return listValues;
    }

    public void setListValues(Set<RebScenarioValueItem> listValues) {

        this.listValues = listValues;
    }

    public long getPropertyId() {

        return propertyId;
    }

    public void setPropertyId(long propertyId) {

        this.propertyId = propertyId;
    }

    public String getRecordingPhrase() {

        return recordingPhrase;
    }

    public void setRecordingPhrase(String recordingPhrase) {

        this.recordingPhrase = recordingPhrase;
    }

    public Set<RebScenarioTranslation> getListTranslations() {

        return listTranslations;
    }

    public void setListTranslations(Set<RebScenarioTranslation> listTranslations) {

        this.listTranslations = listTranslations;
    }

}
