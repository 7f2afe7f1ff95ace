package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A comparator between <code>Scenario</code> objects, based on the event
 * domain of their message domains.
 */
public class ScenarioImpl$ScenarioEventDomainComparator 
        implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getMessageDomain().getEventDomain().compareTo(
                s2.getMessageDomain().getEventDomain());
    }
    
    static LogProxy proxy = new LogProxy(ScenarioImpl$DefaultScenarioComparator.class);
}
