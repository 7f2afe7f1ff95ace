/*
 * Orders notifications by creation date ascending and uses the ID comparison only to break date
 * ties.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.notifications.Notification;

import java.util.Comparator;

public class NotificationTimeComparator implements Comparator<Notification> {
    @Override
    public int compare(Notification n1, Notification n2) {
        // A null argument is rejected with a ClassCastException carrying message, instead of
        // failing later on getCreationDate.
        if (n1 == null || n2 == null) {
            throw new ClassCastException(message);
        }

        int dateCompare = n1.getCreationDate().compareTo(n2.getCreationDate());
        // On equal dates with different IDs, the result is -1 or 1 and never 0, so distinct
        // notifications never compare as equal. Equal dates with equal IDs return 0.
        if (dateCompare == 0 && n1.getId() != n2.getId()) {
            dateCompare = n1.getId() < n2.getId() && NotificationReportRow.z == 0 ? -1 : 1;
        }
        return dateCompare;
    }

    private static final String message;

    /**
     * Applies the same position-cycled XOR as in NotificationReport, but with its own five key
     * values, and interns the result.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {

        // Set once when the class loads, and used only as the exception text in compare.
        message = unmask("");

    }

}
