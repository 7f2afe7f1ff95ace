/*
 * Sorts user service providers by description, ignoring case, and places descriptions flagged
 * empty by StringUtility.isEmptyString ahead of all others. Both arguments must be non-null;
 * otherwise a ClassCastException is thrown with a message built in the static initializer. The
 * emptiness checks run first, so compareToIgnoreCase only ever sees descriptions that
 * isEmptyString did not flag.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

/**
 * Orders user service providers by description, ignoring case.
 */

public class UserServiceProvider$DescriptionUserServiceProviderComparator implements Comparator<UserServiceProvider> {

    public int compare(UserServiceProvider leftUserService, UserServiceProvider rightProvider) {
        if (leftUserService != null && rightProvider != null) {

            // Empty descriptions sort before non-empty ones.
            if (StringUtility.isEmptyString(leftUserService.getDescription()) && StringUtility
                    .isEmptyString(rightProvider.getDescription())) {
                // Two empty descriptions tie, so the sort alone decides their relative order.
                return 0;
            } else {
                if (StringUtility.isEmptyString(leftUserService.getDescription())) {
                    // Example: an empty left description against "Billing" returns -1, which puts
                    // the empty one first.
                    return -1;
                }
                if (StringUtility.isEmptyString(rightProvider.getDescription())) {
                    return 1;
                }

                // "Mail" and "MAIL" compare as 0 here, while "Alerts" against "billing" is
                // negative because case is ignored.
                return leftUserService.getDescription().compareToIgnoreCase(rightProvider.getDescription());
            }
        } else {
            throw new ClassCastException(MESSAGE);
        }
    }

    private static final String MESSAGE;

    static {

        char[] chars = "".toCharArray();
        char c;
        // Position i picks its XOR key by i % 5. For example, the sixth character (i = 5) reuses
        // the key of the first.
        for (int i = 0, j = chars.length; i < j; i++) {
            c = chars[i];
            switch (i % 5) {
                case 0 :
                    c = (char) (c ^ 0x27);
                    break;
                case 1 :
                    c = (char) (c ^ 0x31);
                    break;
                case 2 :
                    c = (char) (c ^ 0x6);
                    break;
                case 3 :
                    c = (char) (c ^ 0x7);
                    break;
                default :
                    c = (char) (c ^ 0x77);
                    break;
            }
            chars[i] = c;
        }

        MESSAGE = new String(chars).intern();
    }
}
