package com.mitebex.foundation.component.communication;

import java.util.Comparator;

/**
 * <aside> A comparator for the ordering of the message subscribers whom are to consume the MessageBusMessage. </aside>
 */
public class ConsumerComparator implements Comparator<MessageBusComponentDescriptor> {
	private MessageBusMessage message;
	private int numberConsumer = 0;

	public ConsumerComparator(MessageBusMessage message, int numberConsumer) {

		setMessage(message);

		setNumberConsumer(numberConsumer);
	}

	protected MessageBusMessage getMessage() {
		return message;
	}

	private void setMessage(MessageBusMessage message) {
		this.message = message;
	}

	/**
	 * Compares the 'score's of two MessageBusComponentDescriptors according to the message to be consumed.
	 * 
	 * @return int returns -1 if first should come in order before second, or 1 if second should come before first, or 0
	 *         if they're tied.
	 */
	public int compare(MessageBusComponentDescriptor component1, MessageBusComponentDescriptor component2) {

		int score1 = getMessage().scoreSubscriber(component1.getRoutingCriteria());

		int score2 = getMessage().scoreSubscriber(component2.getRoutingCriteria());

		if (score1 > score2) {
			return -1;
		} else if (score1 < score2) {
			return 1;
		} else {
			return 0;
		}
	}

	public RoutingHelper getRoutingHelper() {
		return null;
	}

	protected int getNumberConsumer() {
		return numberConsumer;
	}

	private void setNumberConsumer(int numberConsumer) {
		this.numberConsumer = numberConsumer;
	}
}
