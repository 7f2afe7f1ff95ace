package com.mitebex.apex.model.messaging;

public interface ScenarioPredicateListValue {
    String getValue();
    void setScenarioPredicate(ScenarioPredicate SP);
}
