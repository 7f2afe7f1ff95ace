package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Default Comparator for sorting.
 *
 */
public class RecipientImpl$DefaultRecipientComparator implements Comparator<Recipient> {
    public int compare(Recipient r1, Recipient r2) {
        if (r1 == null || r2 == null) {
            throw new ClassCastException(new LogProxy(PersonImpl$DefaultPersonComparator.class).logString(
                    LogMessages.INVALID_PER_NULL_COMPARE));
        }

        return r1.getDisplayName().compareToIgnoreCase(r2.getDisplayName());
    }
}
