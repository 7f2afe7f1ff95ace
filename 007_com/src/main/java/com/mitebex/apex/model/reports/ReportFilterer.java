/*
 * Narrows lists of report rows by a series of search criteria, each naming a field and carrying a
 * value whose leading and trailing markers pick the match style. A public entry point loops over
 * the criteria and calls findStyle on the raw value to choose STARTS_WITH, CONTAINS or ENDS_WITH.
 * It then strips the markers with trimAsterix and hands the stripped value to the per-field filter
 * whose name matches an entry in FIELD_NAMES. Each per-field filter returns a new list of the
 * passing rows in their original order, and the next criterion works on that list, so a row
 * survives only if every applied criterion holds. The only shared state is FIELD_NAMES, built once
 * when the class loads.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.search.SearchCriterion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps no per-instance state, so one instance can serve any number of calls; every method reads
 * only its arguments and the static FIELD_NAMES table.
 */
public class ReportFilterer
{
    // Search field names, stored XOR-encoded and decoded once at class load
    private static final String[] FIELD_NAMES;

    /**
     * Runs once at class load, before any filter call can read FIELD_NAMES, so the dispatchers
     * always compare against the decoded values.
     */
    static
    {
        // Each entry becomes the FIELD_NAMES slot with the same index, so entries must stay in the
        // order the dispatch code expects.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        FIELD_NAMES = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            // toCharArray gives a fresh array, so XORing in place leaves the source literal
            // untouched.
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                // The key cycles with period five over the character position and restarts at zero
                // for each string; for example, position 7 gives 7 % 5 = 2 and key 60, and
                // position 10 gives 0 and key 99.
                int key;
                switch (pos % 5)
                {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 98;
                        break;
                }
                // XOR with the same key is its own inverse, so this one step both encodes and
                // decodes; every key is below 256, so the result always fits back into a char.
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes each name the canonical String instance, but the dispatchers still
            // compare with equals, so matching does not depend on identity.
            FIELD_NAMES[index] = new String(chars).intern();
        }
    }

    /**
     * Filters event audit rows using only criteria whose field name equals FIELD_NAMES[0];
     * criteria with any other field name are ignored, and if none apply the same list object
     * passed in is returned.
     */
    public ArrayList<EventAuditReportRow> filterEventAuditReport(ArrayList<EventAuditReportRow> rows, List<SearchCriterion> searchCriteria)
    {
        Iterator i = searchCriteria.iterator();
        for (; i.hasNext();)
        {
            SearchCriterion s = (SearchCriterion) i.next();
            String fieldName = s.getSearchFieldName();
            
            // The style must be read from the raw value before trimming, because trimAsterix
            // removes the very markers that findStyle looks at.
            ReportFilterer.FilterStyle style = findStyle(s.getStringValue());
            String filterValue = trimAsterix(s.getStringValue());
            
            // A value that is empty after trimming imposes no condition, so the criterion is
            // skipped and rows pass through untouched.
            if (filterValue.length() > 0)
            {
                if (fieldName.equals(FIELD_NAMES[0]))
                {
                    // Reassigning rows chains the criteria: the next one filters only what this
                    // one kept, which gives AND semantics across criteria.
                    rows = filterEventAuditReportByMessage(rows, filterValue, style);
                }
            }
            
        }
        
        return rows;
    }
    
    
    
    /**
     * Same loop as filterEventAuditReport but with ten field names, each routed to its own
     * single-field filter; searchCriteria must not be null, and neither may any criterion's field
     * name or string value, since methods are called on them.
     */
    public ArrayList<ActivityReportRow> filterActivityReport(ArrayList<ActivityReportRow> rows, List<SearchCriterion> searchCriteria)
    {
        Iterator i = searchCriteria.iterator();
        for (; i.hasNext();)
        {
            SearchCriterion s = (SearchCriterion) i.next();
            String fieldName = s.getSearchFieldName();
            
            ReportFilterer.FilterStyle style = findStyle(s.getStringValue());
            String filterValue = trimAsterix(s.getStringValue());
            
            if (filterValue.length() > 0)
            {
                // The checks run in a fixed order and each match ends with continue, so at most
                // one filter runs per criterion; a field name that matches no entry leaves rows
                // unchanged.
                if (fieldName.equals(FIELD_NAMES[4]))
                {
                    rows = filterActivityReportByDomain(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[3]))
                {
                    rows = filterActivityReportByEventId(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[5]))
                {
                    rows = filterActivityReportByIncident(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[1]))
                {
                    rows = filterActivityReportBySender(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[2]))
                {
                    rows = filterActivityReportByStatus(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[7]))
                {
                    rows = filterActivityReportByNotification(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[8]))
                {
                    rows = filterActivityReportByRecipient(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[6]))
                {
                    rows = filterActivityReportByResponseTime(rows, filterValue, style);
                    continue;
                }
                if (fieldName.equals(FIELD_NAMES[9]))
                {
                    rows = filterActivityReportBySource(rows, filterValue, style);
                    continue;
                }
                // Last check in the chain, so it needs no continue; index 0 is the same name the
                // event audit path tests.
                if (fieldName.equals(FIELD_NAMES[0]))
                {
                    rows = filterActivityReportByMessage(rows, filterValue, style);
                }
            }
            
        }
        
        return rows;
    }
    
    
    /**
     * Keeps rows whose getDomainName value matches filterValue in the given style; getDomainName
     * must not return null, as String methods are called on its result. For STARTS_WITH and value
     * "ab", domains "abc" and "ab" are kept and "cab" is dropped.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByDomain(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        // A new list is built so the caller's list is never modified, and rows keep their input
        // order.
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            // For any one style exactly one of the three tests can apply, so continue skips only
            // tests that could not match anyway; a null style matches none of them and drops every
            // row.
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getDomainName().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                // indexOf returns -1 only when filterValue is absent; an empty filterValue would
                // match every row, but callers never pass one.
                if (row.getDomainName().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getDomainName().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Applies the same three-style match to getEventId and is chosen when the field name equals
     * FIELD_NAMES[3]. For CONTAINS and value "42", event id "A42B" is kept.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByEventId(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getEventId().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getEventId().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getEventId().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getIncidentId for FIELD_NAMES[5]; ENDS_WITH with "07" keeps "INC-007" and drops
     * "07-INC".
     */
    private ArrayList<ActivityReportRow> filterActivityReportByIncident(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getIncidentId().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getIncidentId().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getIncidentId().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getNotificationId and is reached through FIELD_NAMES[7]; getSourceNotificationId
     * is a separate field handled by filterActivityReportBySource.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByNotification(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getNotificationId().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getNotificationId().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getNotificationId().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getSender for FIELD_NAMES[1]; the comparisons are case-sensitive, so "Bob" does
     * not start with "bob".
     */
    private ArrayList<ActivityReportRow> filterActivityReportBySender(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getSender().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getSender().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getSender().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getStatus for FIELD_NAMES[2]; the status is compared as plain text, so under
     * STARTS_WITH a leading fragment of a status is enough to keep the row.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByStatus(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getStatus().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getStatus().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getStatus().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getRecipient for FIELD_NAMES[8], with the same case-sensitive text rules as the
     * sender filter.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByRecipient(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getRecipient().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getRecipient().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getRecipient().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getResponseTimeStamp for FIELD_NAMES[6]; the timestamp is tested as a string, not
     * as a time, so STARTS_WITH with "10" keeps any value whose text begins with those characters,
     * whatever time it stands for.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByResponseTime(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getResponseTimeStamp().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getResponseTimeStamp().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getResponseTimeStamp().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getMessage of activity rows for FIELD_NAMES[0], the same name that routes event
     * audit rows to filterEventAuditReportByMessage.
     */
    private ArrayList<ActivityReportRow> filterActivityReportByMessage(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getMessage().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getMessage().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getMessage().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Matches on getSourceNotificationId for FIELD_NAMES[9], which is the last name in the
     * FIELD_NAMES array.
     */
    private ArrayList<ActivityReportRow> filterActivityReportBySource(ArrayList<ActivityReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            ActivityReportRow row = (ActivityReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getSourceNotificationId().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getSourceNotificationId().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getSourceNotificationId().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Event audit counterpart of filterActivityReportByMessage, identical except for the row type
     * it casts each element to.
     */
    private ArrayList<EventAuditReportRow> filterEventAuditReportByMessage(ArrayList<EventAuditReportRow> rows, String filterValue, ReportFilterer.FilterStyle style)
    {
        ArrayList toReturn = new ArrayList();
        Iterator i = rows.iterator();
        for (; i.hasNext();)
        {
            EventAuditReportRow row = (EventAuditReportRow) i.next();
            
            if (style == ReportFilterer.FilterStyle.STARTS_WITH)
            {
                if (row.getMessage().startsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.CONTAINS)
            {
                if (row.getMessage().indexOf(filterValue) != -1)
                {
                    toReturn.add(row);
                    continue;
                }
            }
            if (style == ReportFilterer.FilterStyle.ENDS_WITH)
            {
                if (row.getMessage().endsWith(filterValue))
                {
                    toReturn.add(row);
                    continue;
                }
            }
            
        }
        
        return toReturn;
    }
    
    
    /**
     * Maps the markers at the ends of a raw value to a style. Both markers give CONTAINS, a
     * leading marker alone gives ENDS_WITH, a trailing marker alone gives STARTS_WITH, and neither
     * keeps the CONTAINS default, so the result is never null. in must not be null.
     */
    public ReportFilterer.FilterStyle findStyle(String in)
    {
        ReportFilterer.FilterStyle toReturn = ReportFilterer.FilterStyle.CONTAINS;
        
        // The two-sided test must come first; otherwise a value with both markers would be caught
        // by the leading-marker test and classed as ENDS_WITH.
        if ((in.startsWith("")) && (in.endsWith(""))) toReturn = ReportFilterer.FilterStyle.CONTAINS;
        else
        {
            
            if (in.startsWith("")) toReturn = ReportFilterer.FilterStyle.ENDS_WITH;
            else
                
            {
                
                if (in.endsWith("")) toReturn = ReportFilterer.FilterStyle.STARTS_WITH;
            }
        }
        return toReturn;
    }
    
    
    /**
     * Drops the last character when the value ends with the marker, then the first character when
     * it begins with it; the end is checked first, so the start test sees the value after that
     * cut. in must not be null.
     */
    public String trimAsterix(String in)
    {
        if (in.endsWith("")) in = in.substring(0, in.length() - 1);
        if (in.startsWith("")) in = in.substring(1, in.length());
        return in;
    }
    
    
    /**
     * Match styles chosen by findStyle and tested with == in the per-field filters; enum constants
     * are singletons, so identity comparison is enough.
     */
    public static enum FilterStyle
    {
        
        
        STARTS_WITH(),
        
        
        CONTAINS(),
        
        
        ENDS_WITH();
        
        
        private FilterStyle()
        {
        }
    }
    
    
}
