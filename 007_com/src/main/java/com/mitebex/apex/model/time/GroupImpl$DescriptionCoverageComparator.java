package com.mitebex.apex.model.time;

import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

public class GroupImpl$DescriptionCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(GroupImpl$DescriptionCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else if (StringUtility.isEmptyString(one.getDescription()) &&
                StringUtility.isEmptyString(two.getDescription())) {
            return 0;
        } else if (StringUtility.isEmptyString(one.getDescription())) {
            return -1;
        } else if (StringUtility.isEmptyString(two.getDescription())) {
            return 1;
        } else {
            return one.getDescription().compareToIgnoreCase(two.getDescription());
        }
    }
}
