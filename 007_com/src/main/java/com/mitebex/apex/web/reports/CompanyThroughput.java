/*
 * A plain bean filled by setters and read by getters, holding three totals and three breakdown
 * arrays. No value is derived or checked, so the totals agree with the per-sender and per-protocol
 * arrays only if whoever fills them keeps the two in step.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;

/**
 * The throughput of a company over a period: how many events were raised, notifications sent
 * and replies received, with the event counts per sender and the send and reply counts per
 * protocol.
 */
public class CompanyThroughput {
	/**
	 * The totals start at 0 and the arrays at null until they are set.
	 */
	private int eventCount;
	private int sendCount;
	private int replyCount;
	/**
	 * The arrays are stored and returned by reference, not copied, so changing an element from
	 * either side changes this object.
	 */
	private EventCountBySender[] eventCountBySender;
	private SendCountByProtocol[] sendCountByProtocol;
	private ReplyCountByProtocol[] replyCountByProtocol;

	/**
	 * Leaves every field at its default; all values come in through the setters.
	 */
	public CompanyThroughput() {
	}

	public int getEventCount() {
		return eventCount;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public EventCountBySender[] getEventCountBySender() {
		return eventCountBySender;
	}

	public void setEventCountBySender(EventCountBySender[] eventCountBySender) {
		this.eventCountBySender = eventCountBySender;
	}

	public SendCountByProtocol[] getSendCountByProtocol() {
		return sendCountByProtocol;
	}

	public void setSendCountByProtocol(SendCountByProtocol[] sendCountByProtocol) {
		this.sendCountByProtocol = sendCountByProtocol;
	}

	public ReplyCountByProtocol[] getReplyCountByProtocol() {
		return replyCountByProtocol;
	}

	public void setReplyCountByProtocol(ReplyCountByProtocol[] replyCountByProtocol) {
		this.replyCountByProtocol = replyCountByProtocol;
	}
}
