/*
 * A response option of a scenario, ordered against other responses through Comparable, with a sync
 * method that takes another response.
 */
package com.mitebex.apex.model.messaging;

public interface ScenarioResponse extends Comparable<ScenarioResponse> {
    boolean isAffectsFill();
    String getDescription();
    String getName();
    int getPhoneMenuChoice();
    void sync(ScenarioResponse objectWithValues);
}
