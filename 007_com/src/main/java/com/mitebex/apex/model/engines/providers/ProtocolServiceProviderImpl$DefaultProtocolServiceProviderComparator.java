package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

public class ProtocolServiceProviderImpl$DefaultProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {
    private static final String message = "".intern();

    @Override
    public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
        int result = 0;

        //Checks for Null Values
        if(o1 != null && o2 != null) {
            result = o1.getName().compareToIgnoreCase(o2.getName());
        } else {
            throw new ClassCastException(message);
        }

        return result;
    }
}
