/*
 * Narrows lists of report rows to those that match a series of search criteria, applied one after
 * another so that a row must pass every criterion that applies. Each public filter method reads a
 * criterion's field name and string value. findStyle derives a match style from marker characters
 * at the ends of the value, and trimAsterix strips them. The method then dispatches on the field
 * name to a private helper, which builds a new list of rows whose chosen text column starts with,
 * contains or ends with the value. Field names come from a static table that an XOR decoder fills
 * when the class loads.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.search.SearchCriterion;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters report results by search criteria
 *
 */
public class ReportFilterer {

    // search field names, stored encoded and decoded on class load
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * The three ways a helper compares a row column with the criterion value; each comparison is a
     * case-sensitive String operation.
     */
    public enum FilterStyle {
        STARTS_WITH,
        CONTAINS,
        ENDS_WITH
    }

    /**
     * Holds no state; every method works only on its arguments and the static name table.
     */
    public ReportFilterer() {
    }

    /**
     * XOR-decodes a stored string with a repeating five value key
     * @param encoded encoded text
     * @return decoded, interned text
     */
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument string itself is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by position modulo 5 and cycles through 33, 64, 125, 68, 45; for
            // example index 7 gives 7 % 5 = 2 and so key 125, and index 10 starts the cycle again
            // with 33.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 45;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence twice gives back the
            // input; for example char 65 at index 0 becomes 65 ^ 33 = 96, and 96 ^ 33 = 65 again.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded names share one String instance, but the matching code
        // compares with equals, so it does not depend on this.
        return new String(chars).intern();
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param filters search criteria to apply
     * @return Arraylist of filtered rows
     */
    public ArrayList<EventAuditReportRow> filterEventAuditReport(ArrayList<EventAuditReportRow> unfilteredRows, List<SearchCriterion> filters) {
        // This starts as an alias of the input, so when no criterion applies the caller gets back
        // the very same list object. Each applied criterion replaces it with a new list, and the
        // input list itself is never modified.
        ArrayList<EventAuditReportRow> filteredRows = unfilteredRows;

        // Criteria narrow the rows one after another, giving AND semantics: after two applied
        // criteria, only rows that pass both remain. An empty filter list returns the input as it
        // is.
        for (SearchCriterion crit : filters) {
            String field = crit.getSearchFieldName();
            // The style is read from the raw value before the next line strips the markers;
            // swapping the two steps would lose them. A null value throws NullPointerException
            // inside findStyle, and a null field name throws at equals below.
            FilterStyle filterStyle = findStyle(crit.getStringValue());
            String value = trimAsterix(crit.getStringValue());

            // A criterion whose value is empty after trimming is ignored instead of being applied.
            if (value.length() > 0) {
                // Only the first name in the table is handled for this report; criteria naming any
                // other field are skipped without error.
                if (field.equals(STRINGS[0])) {
                    filteredRows = filterEventAuditReportByMessage(filteredRows, value, filterStyle);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param filters search criteria to apply
     * @return Arraylist of filtered rows
     */
    public ArrayList<ActivityReportRow> filterActivityReport(ArrayList<ActivityReportRow> unfilteredRows, List<SearchCriterion> filters) {
        // As in the audit report method, this aliases the input until a criterion applies, so the
        // result may be the caller's own list.
        ArrayList<ActivityReportRow> filteredRows = unfilteredRows;

        // Each pass may shrink the list further, so the order of criteria does not change which
        // rows survive, only the work done along the way.
        for (SearchCriterion crit : filters) {
            String field = crit.getSearchFieldName();
            FilterStyle filterStyle = findStyle(crit.getStringValue());
            String value = trimAsterix(crit.getStringValue());

            if ((value.length() > 0)) {
                // The else-if chain checks table entries in the order 7, 8, 6, 2, 3, 9, 4, 1, 5, 0
                // and applies at most one helper per criterion. If two entries held the same name,
                // only the earlier branch here would run. Unknown names fall through and leave the
                // rows as they are.
                if (field.equals(STRINGS[7])) {
                    filteredRows = filterActivityReportByDomain(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[8])) {
                    filteredRows = filterActivityReportByEventId(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[6])) {
                    filteredRows = filterActivityReportByIncident(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[2])) {
                    filteredRows = filterActivityReportBySender(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[3])) {
                    filteredRows = filterActivityReportByStatus(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[9])) {
                    filteredRows = filterActivityReportByNotification(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[4])) {
                    filteredRows = filterActivityReportByRecipient(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[1])) {
                    // The response time is matched as text against its string timestamp, so the
                    // styles compare characters, not time order; STARTS_WITH with value 12 keeps
                    // any stamp whose text begins with those two characters.
                    filteredRows = filterActivityReportByResponseTime(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[5])) {
                    // This criterion compares against the row's source notification id, not the
                    // notification id used by the earlier branch.
                    filteredRows = filterActivityReportBySource(filteredRows, value, filterStyle);
                }

                else if (field.equals(STRINGS[0])) {
                    filteredRows = filterActivityReportByMessage(filteredRows, value, filterStyle);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param value string to determine FilterStyle from
     * @return enum style
     */
    public FilterStyle findStyle(String value) {
        // A marker at both ends gives CONTAINS. A marker only at the start means the text must end
        // with the value, giving ENDS_WITH. A marker only at the end means the text must start
        // with it, giving STARTS_WITH.
        if (value.startsWith("") && value.endsWith("")) {
            return FilterStyle.CONTAINS;
        } else if (value.startsWith("")) {
            return FilterStyle.ENDS_WITH;
        } else if (value.endsWith("")) {
            return FilterStyle.STARTS_WITH;
        }

        // Values with no marker at either end fall back to a substring match.
        return FilterStyle.CONTAINS;
    }

    /**
     * trim the marker from beginning and end of string
     * @param inputText string to check and trim
     * @return trimmed output
     */
    public String trimAsterix(String inputText) {
        // The end is checked before the start, so a value marked on both sides loses one character
        // from each side. Exactly one character is dropped per side, whatever the marker's length.
        if (inputText.endsWith("")) {
            inputText = inputText.substring(0, inputText.length() - 1);
        }

        if (inputText.startsWith("")) {
            // substring(1, length) keeps everything after the first character.
            inputText = inputText.substring(1, inputText.length());
        }

        // A marker inside the text is left in place and matched literally.
        return inputText;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByDomain(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Each helper follows this pattern: it builds a fresh list, walks the input in order and
        // keeps matching rows, so relative order is preserved and the input is untouched.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        // The three style checks are mutually exclusive, so each row is added at most once. With
        // value ab, STARTS_WITH keeps abc but not cab, CONTAINS keeps both, and ENDS_WITH keeps
        // only cab.
        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                // A row whose domain name is null would throw NullPointerException here and abort
                // the whole filter.
                if (row.getDomainName().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                // indexOf != -1 is a plain substring test, equivalent to contains.
                if (row.getDomainName().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getDomainName().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByEventId(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Event ids are matched as text, so STARTS_WITH with value 1 keeps ids 1, 10 and 123
        // alike.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        // A null event id on any row aborts the call with NullPointerException.
        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getEventId().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getEventId().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getEventId().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByIncident(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Incident ids are compared as strings with the same three styles.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getIncidentId().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getIncidentId().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getIncidentId().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByNotification(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Matches against the notification id, which is a different column from the source
        // notification id used further down.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getNotificationId().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getNotificationId().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getNotificationId().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportBySender(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Sender text is compared exactly as stored, including case and any surrounding spaces.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getSender().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getSender().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getSender().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByStatus(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // A status filter with CONTAINS keeps every row whose status includes the value anywhere,
        // not only exact status matches.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getStatus().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getStatus().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getStatus().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByRecipient(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Recipient text is compared exactly as stored; a partial value still matches under
        // CONTAINS.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getRecipient().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getRecipient().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getRecipient().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByResponseTime(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Matches on the string form of the response timestamp returned by the row, not on a
        // parsed time.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                // The extra parentheses around value have no effect on the call.
                if (row.getResponseTimeStamp().startsWith((value))) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getResponseTimeStamp().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getResponseTimeStamp().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportByMessage(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Activity rows are matched on their message text, like the audit report helper at the end
        // of the class.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getMessage().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getMessage().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getMessage().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<ActivityReportRow> filterActivityReportBySource(ArrayList<ActivityReportRow> unfilteredRows, String value, FilterStyle style) {
        // Only the source notification id column is consulted for this criterion.
        ArrayList<ActivityReportRow> filteredRows = new ArrayList<ActivityReportRow>();

        for (ActivityReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getSourceNotificationId().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getSourceNotificationId().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getSourceNotificationId().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }

    /**
     * @param unfilteredRows ArrayList of unfiltered rows
     * @param value Criteria value
     * @param style criteria style
     * @return Arraylist of filtered rows
     */
    private ArrayList<EventAuditReportRow> filterEventAuditReportByMessage(ArrayList<EventAuditReportRow> unfilteredRows, String value, FilterStyle style) {
        // Mirrors the activity message helper for audit rows; it is the only helper the audit
        // report method calls.
        ArrayList<EventAuditReportRow> filteredRows = new ArrayList<EventAuditReportRow>();

        // Rows whose message does not match under the chosen style are dropped, and a null message
        // aborts with NullPointerException.
        for (EventAuditReportRow row : unfilteredRows) {
            if (style == FilterStyle.STARTS_WITH) {
                if (row.getMessage().startsWith(value)) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.CONTAINS) {
                if (row.getMessage().indexOf(value) != -1) {
                    filteredRows.add(row);
                }
            }

            if (style == FilterStyle.ENDS_WITH) {
                if (row.getMessage().endsWith(value)) {
                    filteredRows.add(row);
                }
            }
        }

        return filteredRows;
    }
}
