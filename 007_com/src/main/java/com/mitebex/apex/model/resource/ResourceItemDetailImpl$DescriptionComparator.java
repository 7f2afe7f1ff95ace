/*
 * Orders resource item details by description, treating empty descriptions as lowest and otherwise
 * comparing case-insensitively.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

public class ResourceItemDetailImpl$DescriptionComparator implements Comparator<ResourceItemDetailImpl> {

    @Override
    public int compare(ResourceItemDetailImpl cast1, ResourceItemDetailImpl cast2) {
        // Either argument null raises ClassCastException whose message comes from the logging
        // proxy, instead of returning an ordering.
        if (cast1 == null || cast2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_RESD_COMPARE));
        }
        if (StringUtility.isEmptyString(cast1.getDescription()) && StringUtility.isEmptyString(cast2.getDescription())) {
            return 0;
        }
        // An empty description sorts first: "" against "alarm" returns -1, while two empty ones
        // compare equal.
        if (StringUtility.isEmptyString(cast1.getDescription())) {
            return -1;
        }
        if (StringUtility.isEmptyString(cast2.getDescription())) {
            return 1;
        }
        return cast1.getDescription().compareToIgnoreCase(cast2.getDescription());
    }

    static LogProxy proxy = new LogProxy(ResourceItemDetailImpl$DescriptionComparator.class);
}
