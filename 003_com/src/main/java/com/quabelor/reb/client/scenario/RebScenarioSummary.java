/*
 * Carries one scenario summary row, filled through the no-argument constructor and the setters,
 * because there is no constructor that takes the values. The two Object-typed ids hold whatever
 * type is assigned to them, so readers must check or convert them. The engine and form ids are
 * Long and may be null. The class is plain Serializable with no uuid base and no equals override,
 * so two summaries are equal only if they are the same object.
 */
package com.quabelor.reb.client.scenario;

import java.io.Serializable;

/**
 * A short description of a scenario that uses an external conference: the scenario, its form
 * (message panel) and engine (application). Filled by alias from a native query, so the two ids
 * keep the type the database driver gives them.
 */
public class RebScenarioSummary implements Serializable {

    private static final long serialVersionUID = 2649010740167066733L;

    /**
     * Typed Object so any id value can be stored unchanged; a caller must check its runtime type
     * before using it as a number.
     */
    private Object rebScenarioId;
    private String rebScenarioName;
    private Long engineId;
    private String engineName;
    private Long formId;
    private String formName;
    /**
     * Also typed Object, so its runtime type depends on whatever set it and need not match
     * rebScenarioId's.
     */
    private Object externalConferenceId;

    public RebScenarioSummary() {
        // for GWT and alias-to-bean
    }

    public Object getRebScenarioId() {
        return rebScenarioId;
    }

    public void setRebScenarioId(Object rebScenarioId) {
        this.rebScenarioId = rebScenarioId;
    }

    public String getRebScenarioName() {
        return rebScenarioName;
    }

    public void setRebScenarioName(String rebScenarioName) {
        this.rebScenarioName = rebScenarioName;
    }

    public Long getEngineId() {
        return engineId;
    }

    public void setEngineId(Long engineId) {
        this.engineId = engineId;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Object getExternalConferenceId() {
        return externalConferenceId;
    }

    public void setExternalConferenceId(Object externalConferenceId) {
        this.externalConferenceId = externalConferenceId;
    }
}
