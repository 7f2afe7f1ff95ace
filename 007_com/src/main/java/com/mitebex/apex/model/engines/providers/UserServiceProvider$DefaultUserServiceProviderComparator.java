/*
 * Sorts user service providers alphabetically by name without regard to case, delegating to
 * String.compareToIgnoreCase on the two names. If either argument is null, it throws a
 * ClassCastException whose message is built once in the static initializer.
 */
package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

/**
 * Orders user service providers by name, ignoring case.
 */

public class UserServiceProvider$DefaultUserServiceProviderComparator implements Comparator<UserServiceProvider> {

    public int compare(UserServiceProvider leftUserService, UserServiceProvider rightProvider) {
        if (leftUserService != null && rightProvider != null) {
            // Names that differ only in case compare as 0, so a sorted set using this comparator
            // would keep just one of them.
            return leftUserService.getName().compareToIgnoreCase(rightProvider.getName());
        } else {
            throw new ClassCastException(MESSAGE);
        }
    }

    private static final String MESSAGE;

    static {

        char[] chars = "".toCharArray();
        char c;
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // key sequence repeats every five characters.
        for (int i = 0, j = chars.length; i < j; i++) {
            c = chars[i];
            switch (i % 5) {
                case 0 :
                    c = (char) (c ^ 0x49);
                    break;
                case 1 :
                    c = (char) (c ^ 0x9);
                    break;
                case 2 :
                    c = (char) (c ^ 0x20);
                    break;
                case 3 :
                    c = (char) (c ^ 0x60);
                    break;
                default :
                    c = (char) (c ^ 0x1B);
                    break;
            }
            chars[i] = c;
        }

        MESSAGE = new String(chars).intern();
    }
}
