package com.mitebex.apex.model.time;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class GroupImpl$DefaultCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(GroupImpl$DefaultCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else {
            return one.getDisplayName().compareToIgnoreCase(two.getDisplayName());
        }
    }
}
