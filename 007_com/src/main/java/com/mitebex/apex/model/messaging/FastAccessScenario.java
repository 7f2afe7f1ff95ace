/*
 * Binds a Scenario and an owner Person to an int fast access number, with a completeness check.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Person;

public interface FastAccessScenario {
    int getFastAccessNumber();
    Person getOwner();
    boolean isComplete();
    void setFastAccessNumber(int fastAccessNumber);
    void setOwner(Person owner);
    void setScenario(Scenario scenario);
    Scenario getScenario();
}
