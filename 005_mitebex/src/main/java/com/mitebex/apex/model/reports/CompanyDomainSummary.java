/*
 * Carries per-domain event, send and reply totals, together with arrays that break those totals
 * down. The static sort method orders an array of summaries in place, using a private comparator
 * chosen by sort field and direction. A null field or direction falls back to Domain and
 * Ascending.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

public class CompanyDomainSummary {
	/**
	 * Domain compares names ignoring case, and the three counts compare numerically.
	 */
	public enum SortType {
		Domain,
		EventCount,
		SendCount,
		ReplyCount
	}
	
	public enum SortOrder {
		Ascending,
		Descending
	}
	
	private String domain;
	private long eventCount;
	private long sendCount;
	private long replyCount;
	/**
	 * The breakdown arrays are held by reference: setters and getters do not copy them, so writes
	 * through a returned array show up here.
	 */
	private SendCountByProtocol[] sendCountByProtocol;
	private SendCountBySubscription[] sendCountBySubscription;
	private ReplyCountByProtocol[] replyCountByProtocol;


	/**
	 * Counts start at 0 and the breakdown arrays start as null until their setters run.
	 */
	public CompanyDomainSummary(String domain) {
		this.domain = domain; 
	}
	
	public String getDomain() {
		// Mapping null to "" lets the domain comparator call compareToIgnoreCase without a null
		// check on either side.
		if(null == domain) return "";
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public long getEventCount() {
		return eventCount;
	}
	public void setEventCount(long eventCount) {
		this.eventCount = eventCount;
	}
	public long getSendCount() {
		return sendCount;
	}
	public void setSendCount(long sendCount) {
		this.sendCount = sendCount;
	}
	public long getReplyCount() {
		return replyCount;
	}
	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}
	public SendCountByProtocol[] getSendCountByProtocol() {
		return sendCountByProtocol;
	}
	public void setSendCountByProtocol(SendCountByProtocol[] sendCountByProtocol) {
		this.sendCountByProtocol = sendCountByProtocol;
	}
	public SendCountBySubscription[] getSendCountBySubscription() {
		return sendCountBySubscription;
	}

	public void setSendCountBySubscription(SendCountBySubscription[] sendCountBySubscription) {
		this.sendCountBySubscription = sendCountBySubscription;
	}

	public ReplyCountByProtocol[] getReplyCountByProtocol() {
		return replyCountByProtocol;
	}
	public void setReplyCountByProtocol(ReplyCountByProtocol[] replyCountByProtocol) {
		this.replyCountByProtocol = replyCountByProtocol;
	}

	
	/**
	 * Each branch multiplies the natural result by -1 for descending order; for example, "alpha"
	 * against "Beta" is negative ascending, so alpha comes first, and positive descending.
	 */
	private static class SortComparator implements Comparator<CompanyDomainSummary> {
		private SortType sortType = SortType.Domain;
		private SortOrder sortOrder = SortOrder.Ascending;
		
		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}
		
		@Override
		public int compare(CompanyDomainSummary n1, CompanyDomainSummary n2) {
			// getDomain never returns null, so this test passes on every Domain sort, and a
			// summary with a null domain sorts as the empty string, before any named domain.
			if(sortType == SortType.Domain && n1.getDomain() != null) {					
				return n1.getDomain().compareToIgnoreCase(n2.getDomain())
				* (sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if(sortType == SortType.EventCount) {
				return Long.compare(n1.getEventCount(), n2.getEventCount())
				* (sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if(sortType == SortType.SendCount) {
				return Long.compare(n1.getSendCount(), n2.getSendCount())
				* (sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if(sortType == SortType.ReplyCount) {
				return Long.compare(n1.getReplyCount(), n2.getReplyCount())
				* (sortOrder == SortOrder.Ascending ? 1 : -1);
			}
			
			return 0;
		}
	}
	
	/**
	 * Sorts the given array in place and returns that same array; a null array returns null.
	 * Arrays.sort on objects is stable, so summaries that tie keep their input order.
	 */
	public static CompanyDomainSummary[] sort(CompanyDomainSummary[] items, SortType sortType, SortOrder sortOrder) {
		if(items == null) return null;
		Arrays.sort(items, new SortComparator(sortType == null ? SortType.Domain : sortType
				, sortOrder == null ? SortOrder.Ascending : sortOrder));
		return items;
	}
	
}
