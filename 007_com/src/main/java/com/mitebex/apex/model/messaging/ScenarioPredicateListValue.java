/*
 * A selected list value, with setters linking it to its ScenarioPredicate and to a Predicate.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Predicate;

public interface ScenarioPredicateListValue {
    String getValue();
    void setScenarioPredicate(ScenarioPredicate SP);
    void setPredicate(Predicate aPredicate);
}
