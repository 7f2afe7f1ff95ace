/*
 * Wraps one list value in a uuid-identified object, so two items holding equal strings stay
 * distinct. The no-argument constructor leaves listValue null until it is set.
 */
package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * One selected list value of a scenario's property value.
 */
public class RebScenarioValueItem extends AbstractModelWithUuid {

    private static final long serialVersionUID = -2430802611440616547L;

    private String listValue;

    public RebScenarioValueItem() {
        // for GWT
    }

    public RebScenarioValueItem(String listValue) {
        this.listValue = listValue;
    }

    public String getListValue() {
        return listValue;
    }

    public void setListValue(String listValue) {
        this.listValue = listValue;
    }
}
