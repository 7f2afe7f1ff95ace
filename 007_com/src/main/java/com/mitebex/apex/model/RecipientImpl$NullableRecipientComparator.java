package com.mitebex.apex.model;

import java.util.Comparator;

/**
 * This Comparator will allow null objects - null objects, however, will be sorted at the
 * end of a sorted list.
 *
 */
public class RecipientImpl$NullableRecipientComparator implements Comparator<Recipient> {
    public int compare(Recipient r1, Recipient r2) {
        if (r1 == null && r2 == null) {
            return 0;
        }

        if (r1 == null) {
            return 1;
        }

        if (r2 == null) {
            return -1;
        }

        return r1.getDisplayName().compareToIgnoreCase(r2.getDisplayName());
    }
}
