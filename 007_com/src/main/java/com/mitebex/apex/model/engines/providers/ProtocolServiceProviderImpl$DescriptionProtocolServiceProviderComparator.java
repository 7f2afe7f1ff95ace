package com.mitebex.apex.model.engines.providers;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

public class ProtocolServiceProviderImpl$DescriptionProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {
    private static final String message = "".intern();

    @Override
    public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
        int result = 0;

        //Checks for Null Values
        if(o1 != null && o2 != null) {
            result = StringUtility.isEmptyString(o1.getDescription()) && StringUtility.isEmptyString(o2.getDescription()) ?
                    0 : (StringUtility.isEmptyString(o1.getDescription()) ? -1 : (StringUtility.isEmptyString(o2.getDescription()) ?
                    1 : o1.getDescription().compareToIgnoreCase(o2.getDescription())));
        } else {
            throw new ClassCastException(message);
        }

        return result;
    }
}
