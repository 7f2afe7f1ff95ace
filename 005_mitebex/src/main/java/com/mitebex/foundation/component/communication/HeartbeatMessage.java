/*
 * Implements the MessageBusMessage contract so that every method, from accessors and mutators to
 * cloning, delivery failure and subscriber scoring, throws a FoundationRuntimeException carrying
 * one shared text. The class keeps no message state. Its only field is that text, built once at
 * class initialization by passing a string literal through decode.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.Date;

public class HeartbeatMessage implements MessageBusMessage
{
	@Override
	public MessageBusMessage clone()
	{
		// This and every override below never return normally, so no caller can read or change
		// message data through an instance.
		throw new FoundationRuntimeException(message);
	}

	@Override
	public MessageBusMessage deliveryFailed()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public Date getAttemptTime()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public String getCompanyName()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public int getConsumerDeliveryLimit()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public long getId()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public RoutingCriteria getMessageProperties()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public MessageBusComponentDescriptor getPoster()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public Long getTimeToLive()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public boolean isExternalServiceRequest()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public boolean isImmediatePost()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public boolean isTransient()
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public int scoreSubscriber(RoutingCriteria subscriber)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public int scoreSubscriber(RoutingCriteria subscriberCriteria, RoutingHelper helper)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public void setAttemptTime(Date attemptTime)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public void setCompanyName(String company)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public void setId(long id)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public void setPoster(MessageBusComponentDescriptor poster)
	{
		throw new FoundationRuntimeException(message);
	}

	@Override
	public void setTimeToLive(Long timeToLive)
	{
		throw new FoundationRuntimeException(message);
	}

	// Reverses the XOR encoding of the stored text
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// The key depends only on the position modulo 5, so the five keys repeat in a cycle;
			// index 7, for example, takes the same key as index 2.
			int key;
			switch (i % 5)
			{
				case 0:
					key = 78;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 87;
					break;
			}
			// XOR with a fixed key is its own inverse, so running the routine twice over a string
			// gives back the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled canonical instance, so equal results share one String
		// object.
		return new String(chars).intern();
	}

	/**
	 * Computed once when the class is initialized; every throwing method above reads this same
	 * value.
	 */
	private static final String message = decode("");
}
