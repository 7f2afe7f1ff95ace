/*
 * Immutable row of a notification report describing one recipient's delivery state and response.
 * Dates are kept both as Date and as a preformatted string, so callers can sort on one and show
 * the other. getNotificationDescription joins the owner and recipient descriptions, and equality
 * and hashing use only the notification id.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.notifications.DeliveryStatus;

import java.util.Date;

public class NotificationReportRow {
    /**
     * Flow flag of the obfuscated build, read by NotificationReport; it stays 0.
     */
    public static int z;
	private final Long notificationId;
	private final Date lastTransitionDate;
	private final String lastTransitionDateAsString;
	private final String recipientType;
	private final Long recipientId;
	private final String recipientDescription;
	private final DeliveryStatus status;
	private final String response;
	private final Date responseDate;
	private final String responseDateAsString;
	/**
	 * Owner fields may be null; getNotificationDescription then falls back to the recipient
	 * description alone.
	 */
	private final Long recipientOwnerId;
	private final String recipientOwnerDescription;
	private final boolean initiation;
	private final boolean conclusion;
	private final boolean subscription;

    /**
     * The parameter order differs from the field order: recipientOwnerId and its description come
     * before status, and isSubscription comes before initiation and conclusion.
     */
    public NotificationReportRow(Long notificationId,
								 Date lastTransitionDate,
								 String lastTransitionDateAsString,
								 String recipientType,
								 Long recipientId,
								 String recipientDescription,
								 Long recipientOwnerId,
								 String recipientOwnerDescription,
								 DeliveryStatus status,
								 String response,
								 Date responseDate,
								 String responseDateAsString,
								 boolean isSubscription,
								 boolean initiation,
								 boolean conclusion) {
        this.notificationId = notificationId;
        this.lastTransitionDate = lastTransitionDate;
        this.lastTransitionDateAsString = lastTransitionDateAsString;
        this.recipientType = recipientType;
        this.recipientId = recipientId;
        this.recipientDescription = recipientDescription;
		this.recipientOwnerId = recipientOwnerId;
		this.status = status;
        this.response = response;
        this.responseDate = responseDate;
		this.recipientOwnerDescription = recipientOwnerDescription;
		this.responseDateAsString = responseDateAsString;
		// The parameter isSubscription becomes the field subscription, which isSubscription()
		// reads.
		this.subscription = isSubscription;
		this.initiation = initiation;
		this.conclusion = conclusion;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public Date getLastTransitionDate() {
        return lastTransitionDate;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public String getRecipientDescription() {
        return recipientDescription;
    }

	public String getRecipientOwnerDescription() {
		return recipientOwnerDescription;
	}

	public DeliveryStatus getStatus() {
        return status;
    }

    /**
     * @return the response or null if none or not responded to
     */
    public String getResponse() {
        return response;
    }

    /**
     * @return the response date or null if none or not responded to
     */
    public Date getResponseDate() {
        return responseDate;
    }

	public String getLastTransitionDateAsString() {
		return lastTransitionDateAsString;
	}

	public String getResponseDateAsString() {
		return responseDateAsString;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public Long getRecipientOwnerId() {
		return recipientOwnerId;
	}

	public boolean isInitiation() {
		return initiation;
	}

	public boolean isConclusion() {
		return conclusion;
	}

	/**
	 * Example: owner "Ops" and recipient "Pager" give "Ops - Pager"; with a null owner the result
	 * is just "Pager".
	 */
	public String getNotificationDescription() {
		if (recipientOwnerDescription == null) {
			return recipientDescription;
		} else {
			return recipientOwnerDescription + " - " + recipientDescription;
		}
	}

	public boolean isSubscription() {
		return subscription;
	}

	@Override
	public boolean equals(Object o) {
		// Expects the other object to be a NotificationReportRow with a non-null notification id.
		NotificationReportRow other = (NotificationReportRow) o;
		// Two rows with the same notification id are equal even when their recipients or statuses
		// differ, so a HashSet keeps only one of them.
		return other.getNotificationId().equals(getNotificationId());
	}

	@Override
	public int hashCode() {
		// Matches equals by using only the notification id, which therefore must not be null.
		return getNotificationId().hashCode();
	}
}
