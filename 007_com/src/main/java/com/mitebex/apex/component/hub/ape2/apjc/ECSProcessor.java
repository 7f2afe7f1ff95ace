package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.thread.TimeControl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * processes the inbound messages of a communicator client in its own thread
 */
class ECSProcessor implements Runnable {

	/** default msg retrieval wait timeout in milliseconds */
	private final static int DEFAULT_WAIT_TIMEOUT = 15000;

	/** collection of inbound messages */
	private BlockingQueue<APMessage> inboundMessages;

	/**
	 * indicates incoming messages should be processed
	 */
	private AtomicBoolean incoming;

	/** the associated client */
	final CommunicatorClient client;

	/** decoded string table */
	private static final String[] strings;

	/**
	 * constructor
	 * 
	 * @param client
	 *            the communicator client associated
	 *            with this ecs processor
	 */
	protected ECSProcessor(CommunicatorClient client) {
		this.client = client;
		this.inboundMessages = new LinkedBlockingQueue<APMessage>();
		this.incoming = new AtomicBoolean(true);
	}

	/**
	 * add a message to the queue
	 * 
	 * @param msg
	 *            the msg to add
	 * @return true if the message could be added to the queue
	 *         immediately or if there was space otherwise a call to the
	 *         queue's
	 *         <code>add</code> method would have thrown an IllegalStateException
	 */
	protected boolean addMsg(APMessage msg) {
		return inboundMessages.add(msg);
	}

	/**
	 * returns the next inbound message as it becomes available
	 * 
	 * @return the next inbound message or null on timeout
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	private APMessage getNextInboundMessage() throws InterruptedException {
		return inboundMessages.poll(DEFAULT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/** contains the processing of the inbound message collection */
	public void run() {
		APMessage msg;
		TimeControl tc = new TimeControl();
		for (;;) {
			try {
				if (!hasIncoming()) {
					break;
				}

				// null means the poll timed out, check for incoming again
				msg = getNextInboundMessage();
				if (msg != null) {
					process(msg);
					tc.tick();
				}
			} catch (Exception e) {
				if (client.getLogger().isDebugEnabled()) {
					client.getLogger().logDebug(
							LogMessages.EXCEPTION_RAISED, e.getMessage());
				}
			}
		}

		if (client.getLogger().isDebugEnabled()) {
			client.getLogger().logDebug(
					LogMessages.ECS_SHUT_DOWN);
		}
	}

	/**
	 * process a single message by first removing the ECS data tag if not handled
	 * then using the client InboundMessageHandler to post the message
	 * 
	 * @param msg
	 *            the message instance
	 */
	private void process(APMessage msg) {
		if (client.getLogger().isDebugEnabled()) {
			client.getLogger().logDebug(
					LogMessages.ECS_PROCESS_MSG, msg.getMethodString());
		}

		// handle Alive message
		if (msg.isMethod(strings[1])) {
			client.sendAliveResponse(msg);
		} else {

			// if the message has the ECS tag and is not handled remove it
			if (!msg.isMessage(9, 0)
					&& msg.hasDataTag(strings[0])) {
				msg.removeDataTag(strings[0]);
				msg.rebuild();
			}

			if (client.isRegisterAgent(msg)) {
				client.registerAgent(msg);
				return;
			} else if (client.isRegisterClient(msg)) {
				// only track registration for clients associated with this
				// agent
				client.registerClient(msg);
				return;
			}

			// route responses, post everything else
			if (client.isResponse(msg)) {
				client.getInboundMessageHandler().routeResponse(msg);
			} else {
				client.getInboundMessageHandler().post(msg);
			}
		}
	}

	/**
	 * returns true if the message consumer should process messages
	 */
	private boolean hasIncoming() {
		return incoming.get();
	}

	/**
	 * sets the state of the incoming flag indicating whether or not the thread
	 * should retrieve and process messages from the consumer
	 * 
	 * @param incoming
	 *            the incoming flag
	 */
	void setIncoming(boolean incoming) {
		this.incoming.set(incoming);
	}

	/**
	 * decodes an obfuscated string literal; the first character is always
	 * decoded
	 * 
	 * @param encoded
	 *            the encoded literal
	 * @return the decoded, interned string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 12;
				break;
			case 2:
				key = 108;
				break;
			case 3:
				key = 87;
				break;
			default:
				key = 127;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static {
		String[] decoded = new String[2];
		decoded[0] = decode("");
		decoded[1] = decode("");
		strings = decoded;
	}
}
