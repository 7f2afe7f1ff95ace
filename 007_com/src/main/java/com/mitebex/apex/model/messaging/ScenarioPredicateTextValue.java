/*
 * A free-text value selected for a scenario predicate, with a setter linking it back to that
 * predicate.
 */
package com.mitebex.apex.model.messaging;

public interface ScenarioPredicateTextValue {
    String getTextValue();
    void setScenarioPredicate(ScenarioPredicate scenarioPredicate);
}
