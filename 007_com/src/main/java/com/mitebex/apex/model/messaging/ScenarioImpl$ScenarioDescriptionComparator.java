package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

/**
 * A comparator between <code>Scenario</code> objects, based on their
 * descriptions ignoring case. Empty descriptions sort first.
 */
public class ScenarioImpl$ScenarioDescriptionComparator implements Comparator<Scenario> {
    
    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        if (StringUtility.isEmptyString(s1.getDescription()) && StringUtility.isEmptyString(s2.getDescription())) {
            return 0;
        } else if (StringUtility.isEmptyString(s1.getDescription())) {
            return -1;
        } else if (StringUtility.isEmptyString(s2.getDescription())) {
            return 1;
        }
        return s1.getDescription().compareToIgnoreCase(s2.getDescription());
    }
    
    static LogProxy proxy = new LogProxy(ScenarioImpl$DefaultScenarioComparator.class);
}
