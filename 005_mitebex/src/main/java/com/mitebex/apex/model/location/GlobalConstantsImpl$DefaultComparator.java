/*
 * Orders GlobalConstants objects alphabetically by name, ignoring letter case.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.time.GroupImpl$DefaultCoverageComparator;
import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class GlobalConstantsImpl$DefaultComparator implements Comparator<GlobalConstants> {
    static LogProxy proxy = new LogProxy(GroupImpl$DefaultCoverageComparator.class);
    public int compare(GlobalConstants o1, GlobalConstants o2) {
        // A null argument on either side throws ClassCastException instead of sorting nulls first
        // or last.
        if (o1 == null || o2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP, new Object[0]));
        }
        // Names that differ only in case compare equal, so "Alpha" against "ALPHA" returns 0.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
