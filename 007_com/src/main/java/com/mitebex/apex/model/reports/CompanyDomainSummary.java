/*
 * Carries per-domain totals of events, sends and replies together with per-protocol and
 * per-subscription breakdown arrays, and sorts arrays of these summaries in place. sort fills in
 * Domain and Ascending for missing sort settings and passes them to SortComparator, which picks
 * one field to compare and multiplies the result by -1 for any order other than Ascending.
 * getDomain returns an empty string instead of null, which the domain comparison relies on.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

/**
* Bean class to represent the Company's Domain Summary attributes.
*/
public class CompanyDomainSummary
{
    private String domain;
    private long eventCount;
    private long sendCount;
    private long replyCount;

    /**
     * Breakdown arrays are stored and returned as given, so the setter's caller and later getter
     * callers hold the same array instances.
     */
    private SendCountByProtocol[] sendCountByProtocol;
    private SendCountBySubscription[] sendCountBySubscription;
    private ReplyCountByProtocol[] replyCountByProtocol;

    public CompanyDomainSummary(String aDomain)
    {
        domain = aDomain;
    }

    /**
     * A null domain is reported as an empty string, so an unnamed domain sorts before any named
     * one in ascending order.
     */
    public String getDomain()
    {
        return domain == null ? "" : domain;
    }

    public void setDomain(String value)
    {
        domain = value;
    }

    public long getEventCount()
    {
        return eventCount;
    }

    public void setEventCount(long value)
    {
        eventCount = value;
    }

    public long getSendCount()
    {
        return sendCount;
    }

    public void setSendCount(long value)
    {
        sendCount = value;
    }

    public long getReplyCount()
    {
        return replyCount;
    }

    public void setReplyCount(long value)
    {
        replyCount = value;
    }

    public SendCountByProtocol[] getSendCountByProtocol()
    {
        return sendCountByProtocol;
    }

    public void setSendCountByProtocol(SendCountByProtocol[] value)
    {
        sendCountByProtocol = value;
    }

    public SendCountBySubscription[] getSendCountBySubscription()
    {
        return sendCountBySubscription;
    }

    public void setSendCountBySubscription(SendCountBySubscription[] value)
    {
        sendCountBySubscription = value;
    }
    
    public ReplyCountByProtocol[] getReplyCountByProtocol()
    {
        return replyCountByProtocol;
    }

    public void setReplyCountByProtocol(ReplyCountByProtocol[] value)
    {
        replyCountByProtocol = value;
    }
    
    /**
     * Sorts the given array itself and returns the same reference; a null array returns null.
     * Arrays.sort on objects is stable, so summaries that compare equal keep their input order.
     */
    public static CompanyDomainSummary[] sort(CompanyDomainSummary[] domainSummary, SortType sortType, SortOrder sortOrder)
    {
        if ( domainSummary == null )
            return null;

        Arrays.sort( domainSummary,
                     new SortComparator(sortType==null ? SortType.Domain : sortType, sortOrder==null? SortOrder.Ascending : sortOrder) );
        return domainSummary;
    }

    static class SortComparator implements Comparator<CompanyDomainSummary>
    {
        private SortType sortType = SortType.Domain;

        public SortComparator(SortType sortType, SortOrder sortOrder)
        {
            this.sortType = sortType;
            this.sortOrder = sortOrder;
        }

        public int compare(CompanyDomainSummary obj1, CompanyDomainSummary obj2)
        {
            // Because getDomain never returns null, the null check always passes and the
            // comparison never sees null; compareToIgnoreCase ranks values like abc and ABD by
            // their case-folded characters.
            if ( sortType == SortType.Domain && obj1.getDomain() != null )
            {
                // ignore case
                return obj1.getDomain().compareToIgnoreCase(obj2.getDomain()) * (sortOrder==SortOrder.Ascending ? 1 : -1);
            }
            else if ( sortType == SortType.EventCount )
            {
                // Long.compare avoids the overflow that subtracting two large counts could cause.
                return Long.compare(obj1.getEventCount(), obj2.getEventCount()) * (sortOrder==SortOrder.Ascending ? 1 : -1);
            }
            else if ( sortType == SortType.SendCount )
            {
                return Long.compare(obj1.getSendCount(), obj2.getSendCount()) * (sortOrder==SortOrder.Ascending ? 1 : -1);
            }
            else if ( sortType == SortType.ReplyCount )
            {
                return Long.compare(obj1.getReplyCount(), obj2.getReplyCount()) * (sortOrder==SortOrder.Ascending ? 1 : -1);
            }

            // A sort type not matched above treats every pair as equal, leaving the array in its
            // input order.
            return 0;
        }

        /**
         * The initializer is replaced by the constructor argument, since field initializers run
         * before the constructor body.
         */
        private SortOrder sortOrder = SortOrder.Ascending;
    }
}
