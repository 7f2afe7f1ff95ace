package com.mitebex.foundation.component.communication.jms.source;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;

/**
 * Message source that produces its messages from an in-memory queue. The
 * message doesn't have to be a JMS message but instead anything.
 */
public class MemoryMessageSource<T> implements MessageSource<T> {
	public MemoryMessageSource(BlockingQueue<T> queue) {
		if (queue == null) {
			throw new FoundationNullArgumentException(MESSAGES[3]);
		}

		setQueue(queue);
	}

	@Override
	public T getMessage(final long timeout) throws TimeoutException, InterruptedException {
		if (timeout < 0) {
			throw new FoundationInvalidArgumentException(MESSAGES[4]);
		}

		// keep returning the previous message until it is committed
		if (getPreviousMessage() != null) {
			return getPreviousMessage();
		}

		final T message = getQueue().poll(timeout, TimeUnit.MILLISECONDS);

		if (message == null) {
			throw new TimeoutException();
		}

		setPreviousMessage(message);

		return message;
	}

	@Override
	public void commitMessage(final T message) {
		if (message == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		// only the current message may be committed
		if (message != getPreviousMessage()) {
			throw new FoundationInvalidArgumentException(MESSAGES[2]);
		}

		setPreviousMessage(null);
	}

	@Override
	public void rollbackMessage(final T message) throws JMSException {
		if (message == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		// it's incorrect to rollback a message that isn't current
		// but, we're not going to set the previous message to null yet, since
		// we're not changing whether or not the message will be returned to
		// getMessage again
		if (message != getPreviousMessage()) {
			throw new FoundationInvalidArgumentException(MESSAGES[0]);
		}
	}

	@Override
	public void cleanup() {
	}

	private void setQueue(BlockingQueue<T> queue) {
		assert queue != null;
		this.queue = queue;
	}

	private BlockingQueue<T> getQueue() {
		assert queue != null;
		return this.queue;
	}

	private T getPreviousMessage() {
		return this.previousMessage;
	}

	private void setPreviousMessage(T previousMessage) {
		this.previousMessage = previousMessage;
	}

	// messages are stored XOR-encoded and decoded once when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 114;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 80;
					break;
				default:
					mask = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	private T previousMessage;

	private BlockingQueue<T> queue;
}
