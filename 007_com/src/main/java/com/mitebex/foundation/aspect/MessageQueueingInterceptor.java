package com.mitebex.foundation.aspect;

import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.LinkedList;
import java.util.Queue;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * This class is intended to delay the publication of messages onto the bus 
 * until the intercepted call has returned.  Messages are held in a queue
 * bound as a transaction resource that will be flushed onto the bus
 * just past the point where the interceptor chain is unwound.
 */
public class MessageQueueingInterceptor implements MethodInterceptor
{
	// resource key under which the message queue is bound
	private final static String MESSAGE_QUEUE = decode("");
	
	private MessageBus messageBus;
	
	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		boolean alreadyBound = TransactionSynchronizationManager.hasResource(MESSAGE_QUEUE);
		try
		{
			bindIfNecessary(alreadyBound);
			Object retValue = invocation.proceed();
			flushIfNecessary(alreadyBound);
			return retValue;
		} finally
		{
			unbindIfNecessary(alreadyBound);
		}		
	}

	@SuppressExceptionLogging
	private void unbindIfNecessary(boolean alreadyBound)
	{
		if(alreadyBound)
			return;
		try
		{
			TransactionSynchronizationManager.unbindResource(MESSAGE_QUEUE);
		} catch(IllegalStateException ise)
		{
			// being here is good.  It means that the queue flush was successful.
		}
	}

	private void bindIfNecessary(boolean alreadyBound)
	{
		if(alreadyBound)
			return;
		TransactionSynchronizationManager.bindResource(MESSAGE_QUEUE, new LinkedList());
	}

	private void flushIfNecessary(boolean alreadyBound)
	{
		if(alreadyBound)
			return;
		
		Queue messageQueue = (Queue)TransactionSynchronizationManager.getResource(MESSAGE_QUEUE);
		if(messageQueue == null)
			return;

		unbindIfNecessary(alreadyBound);
		
		while(!messageQueue.isEmpty())
		{
			MessageBusMessage mbm = (MessageBusMessage)messageQueue.poll();
			getMessageBus().post(mbm);
		}
	}

	public MessageBus getMessageBus()
	{
		return messageBus;
	}

	public void setMessageBus(MessageBus messageBus)
	{
		this.messageBus = messageBus;
	}

	/**
	 * Reverses the XOR encoding of a string constant.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if(chars.length == 1)
			chars[0] ^= 0x66;
		for(int i = 0; i < chars.length; i++)
		{
			int mask;
			switch(i % 5)
			{
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 23;
					break;
				case 3:
					mask = 17;
					break;
				default:
					mask = 102;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
