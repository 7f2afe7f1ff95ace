package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A comparator between <code>Scenario</code> objects, based on their
 * message domains.
 */
public class ScenarioImpl$ScenarioMessageDomainComparator 
        implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getMessageDomain().compareTo(s2.getMessageDomain());
    }
    
    static LogProxy proxy = new LogProxy(ScenarioImpl$DefaultScenarioComparator.class);
}
