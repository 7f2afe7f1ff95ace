/*
 * Runs each intercepted call inside a thread-bound queue of messages that is posted to the message
 * bus only after the call returns normally. Only the outermost call binds a new queue, flushes it
 * and unbinds it, so nested intercepted calls share the outer queue. If the call throws, the
 * queued messages are dropped unposted.
 */
package com.mitebex.foundation.aspect;

import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.LinkedList;
import java.util.Queue;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MessageQueueingInterceptor implements MethodInterceptor {

	/**
	 * Computed once at class load from a masked character array; xorDecode interns the result.
	 */
	private static final String	QUEUE_KEY	= xorDecode(toKeyChars(""));

	private MessageBus	messageBus;

	@Override
	public Object invoke(final MethodInvocation methodInvocation) throws Throwable {
		// Records whether an enclosing call already owns the queue; each helper acts only when
		// this is false.
		boolean bound = TransactionSynchronizationManager.hasResource(QUEUE_KEY);
		try {
			bindIfNecessary(bound);
			Object result = methodInvocation.proceed();
			flushIfNecessary(bound);
			return result;
		} finally {
			// Runs even when proceed throws, so an outermost call never leaves its queue bound to
			// the thread.
			unbindIfNecessary(bound);
		}
	}

	@SuppressExceptionLogging
	private void unbindIfNecessary(final boolean bound) {
		// unbindResource throws IllegalStateException when nothing is bound, which happens after
		// flushIfNecessary has already unbound the key.
		try {
			if (!bound) {
				TransactionSynchronizationManager.unbindResource(QUEUE_KEY);
			}
		} catch (IllegalStateException e) {
			// nothing bound for this thread any more
		}
	}

	private void bindIfNecessary(final boolean bound) {
		if (!bound) {
			Queue<MessageBusMessage> messageQueue = new LinkedList<MessageBusMessage>();
			TransactionSynchronizationManager.bindResource(QUEUE_KEY, messageQueue);
		}
	}

	@SuppressWarnings("unchecked")
	private void flushIfNecessary(final boolean bound) {
		if (!bound) {
			Queue<MessageBusMessage> messageQueue =
					(Queue<MessageBusMessage>) TransactionSynchronizationManager.getResource(QUEUE_KEY);
			if (messageQueue == null) {
				return;
			}
			// Unbinds before posting, so the queue is detached from the thread while its messages
			// go out.
			unbindIfNecessary(bound);
			while (!messageQueue.isEmpty()) {
				getMessageBus().post(messageQueue.poll());
			}
		}
	}

	public MessageBus getMessageBus() {
		return this.messageBus;
	}

	public void setMessageBus(final MessageBus messageBus) {
		this.messageBus = messageBus;
	}

	// single-character strings get an extra mask on their only character
	private static char[] toKeyChars(final String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xb;
		}
		return chars;
	}

	// xor every character with a five-value rolling key
	private static String xorDecode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by index; for example index 7 gives 7 % 5 = 2, so key 100.
			switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 11;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
