/*
 * Pairs a subscribed recipient with the recipient that subscribed it. Accessors over the
 * subscribed side are null-safe, and a comparator sorts pairs by display name without regard to
 * case. Equality and the required-field check both rest on the recipient and the subscriber
 * together.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

public class SubscriptionRecipientImpl extends TelviRoObject implements
	 SubscriptionRecipient
{

	private Recipient	recipient;
	private Recipient	subscriber;

	/**
	 * Orders pairs by recipient display name ignoring case, so "alice" and "Alice" compare equal.
	 * A null pair throws ClassCastException with a logged message.
	 */
	public static class DefaultSubscriptionRecipientComparator implements Comparator<SubscriptionRecipient>
	{

		public int compare(final SubscriptionRecipient recipient1
			, final SubscriptionRecipient recipient2)
		{
			if (recipient1 == null || recipient2 == null)
			{
				throw new ClassCastException(new LogProxy(DefaultSubscriptionRecipientComparator.class)
					.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
			}
			else
			{
				return recipient1.getRecipientName()
					 .compareToIgnoreCase((recipient2.getRecipientName()));
			}
		}
	}

	public SubscriptionRecipientImpl()
	{
		super();
	}

	/**
	 * The first argument becomes the recipient; the second is the subscriber that added it.
	 */
	public SubscriptionRecipientImpl(final Recipient subscribed, final Recipient subscriber)
	{
		super();
		this.recipient = subscribed;
		this.subscriber = subscriber;
	}

	public Recipient getRecipient()
	{
		return recipient;
	}

	/**
	 * With no recipient set, the id is 0, and the name and category below are "" and null.
	 */
	public long getRecipientId()
	{
		if (getRecipient() != null)
		{
			return getRecipient().getId();
		}
		else
		{
			return 0;
		}
	}

	public String getRecipientName()
	{
		if (getRecipient() != null)
		{
			return getRecipient().getDisplayName();
		}
		else
		{
			return "";
		}
	}

	public RecipientCategory getRecipientCategory()
	{
		if (getRecipient() != null)
		{
			return getRecipient().getCategory();
		}
		else
		{
			return null;
		}
	}

	public void setRecipient(final Recipient recipient)
	{
		this.recipient = recipient;
	}

	public Recipient getSubscriber()
	{
		return subscriber;
	}

	public void setSubscriber(final Recipient subscriber)
	{
		this.subscriber = subscriber;
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[] { getRecipient(), getSubscriber() });
	}

	public List<Object> registerRequired()
	{
		return createRequiredList(new Object[] { getRecipient(), getSubscriber() });
	}

	public static Comparator<SubscriptionRecipient> getDefaultComparator()
	{
		return new DefaultSubscriptionRecipientComparator();
	}
}
