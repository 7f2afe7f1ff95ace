/*
 * A predicate as chosen for a scenario, linked to its Scenario and to the MessageDomainPredicate
 * behind it, with selected list and text values.
 */
package com.mitebex.apex.model.messaging;

import java.util.Set;

public interface ScenarioPredicate {
    boolean isImportant();
    int getRankingNumber();
    String getName();
    Set<ScenarioPredicateListValue> getSelectedListValues();
    Set<ScenarioPredicateTextValue> getSelectedTextValues();
    Scenario getScenario();
    MessageDomainPredicate getMessageDomainPredicate();
    void addSelectedListValue(ScenarioPredicateListValue value);
}
