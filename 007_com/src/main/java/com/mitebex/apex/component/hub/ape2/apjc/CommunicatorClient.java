package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadPool;
import com.mitebex.foundation.thread.TimeControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Communicator for Agent connections
 */
public class CommunicatorClient
	extends Observable
	implements Runnable {

	private static final int BUFFER_SIZE = 4096;

	private Socket socket;

	private BufferedReader reader;

	private BufferedWriter writer;

	private StringBuffer xmlBuffer;

	private char[] xmlDataBuffer;

	private String eom;

	private String agentID;

	private Set<String> clientIDs = Collections.synchronizedSet(new HashSet<String>());

	private InboundMessageHandler inboundMessageHandler;

	private ECSProcessor processor;

	public static final int UPDATE_SHUTDOWN = 0;

	public static final int UPDATE_REGISTRATION = 1;

	private NamedThreadPool handlerThreadPool;

	private AtomicBoolean running = new AtomicBoolean(false);

	private int timeInterval;

	private static final String CREATOR_ID = decode(prepare(""));

	/**
	 * Encoded string constants, decoded once when the class is loaded.
	 */
	private static final String[] strings = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

	protected transient LogProxy logger;

	protected LogProxy getLogger(){
		if (logger == null){
			logger = new LogProxy(getClass());
		}
		return logger;
	}
	
	/**
	 * Constructor
	 * 
	 * @param socket
	 *            <code>Socket</code>
	 * @param incomingMonitor
	 *            <code>InboundMessageHandler</code>
	 * @param eom
	 *            end of message marker
	 */
	public CommunicatorClient(Socket socket, InboundMessageHandler incomingMonitor, String eom) {
		setSocket(socket);
		setInboundMessageHandler(incomingMonitor);
		setEOM(eom);
	}

	/**
	 * 
	 * The run method reads messages from the input stream and hands them to
	 * the processor. Any remaining buffered messages are handed over once the
	 * client is no longer running. Observers are notified of the shutdown when
	 * the method ends.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	@SuppressExceptionLogging
	public void run() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_STARTING);
		}
		TimeControl tc = new TimeControl();
		APMessage enterpriseMessage = null;
		try {
			startECSProcessor();
			setRunning(true);
			sendPrompt();

			while (isRunning()) {
				tc.tick();
				enterpriseMessage = readMessage(enterpriseMessage == null);
				if (enterpriseMessage != null) {
					getProcessor().addMsg(enterpriseMessage);

					// add time interval to processing
					if (enterpriseMessage.getMethod() == 2) {
						getLogger().logInfo(LogMessages.PROCESS_INBOUND_MESSAGE);
						this.addSleepTime(this.isRunning());
					}
				}
			}

			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_PROCESS_REMAINING_MSG);
			}

			enterpriseMessage = readMessage(false);
			while (enterpriseMessage != null) {
				tc.tick();

				getProcessor().addMsg(enterpriseMessage);

				// add time interval to processing
				if (enterpriseMessage.getMethod() == 2) {
					getLogger().logInfo(LogMessages.PROCESS_INBOUND_MESSAGE);
					this.addSleepTime(this.isRunning());
				}
				enterpriseMessage = readMessage(false);
			}
		}
		catch (RejectedExecutionException egr) {
			getLogger().logWarn(LogMessages.EXCEPTION_RAISED, egr.getMessage());
		}
		catch (Exception e) {
			getLogger().logInfo(LogMessages.EXCEPTION_RAISED, e.getMessage());
		}
		finally {
			shutdown();
			setChanged();
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_NOTIFYING_UPDATE_SHUTDOWN);
			}
			notifyObservers(Integer.valueOf(UPDATE_SHUTDOWN));
		}
	}

	public void shutdown() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SHUTDOWN);
		}
		setRunning(false);

		if (processor != null) {
			getProcessor().setIncoming(false);
		}
		closeSocket();
	}

	/**
	 * Close the connection to the Agent and delete all observers.
	 */
	public void exit() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_EXIT);
		}
		deleteObservers();
		shutdown();
	}

	/**
	 * 
	 * @param message
	 * @throws IOException
	 */
	protected void send(APMessage message) throws IOException {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_SEND_MSG, message.getMethodString());
		}
		send(message.toString());
	}

	/**
	 * 
	 * @param id
	 * @return <code>true</code> if the id matches the agent ID, ignoring case
	 */
	protected boolean isAgentID(String id) {
		String agID = getAgentID();
		if (id == null || agID == null) {
			return false;
		} else {
			return agID.equalsIgnoreCase(id);
		}
	}

	/**
	 * add sleep time interval to processing by pausing the reading thread
	 * between reading messages
	 * 
	 * @param sleep,
	 *            true - perform operation, otherwise not
	 */
	private void addSleepTime(boolean sleep) {
		int interval = this.getTimeInterval();

		// add time interval to processing
		if (sleep && interval > 0 && interval != -1) {
			try {
				Thread.sleep(interval * 1000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads from the socket if requested, then returns the next complete
	 * message in the read buffer, or null if there is none or it cannot be
	 * parsed.
	 * 
	 * @param read
	 *            true - read from the socket first
	 * @throws Exception 
	 */
	private APMessage readMessage(boolean read) throws Exception {
		// create enterprise message
		BufferedReader reader = getReader();
		StringBuffer buf = getReadBuffer();
		char[] data = getDataBuffer();
		int charsRead = -1;
		int end = -1;
		APMessage em = null;
		String eom = null;
		String bufferedText = null;
		
		if(read){
			charsRead = reader.read(data, 0, BUFFER_SIZE);
			if (charsRead == -1) {
				setRunning(false);
			} else {
				buf.append(data, 0, charsRead);
			}
		}
		 
			bufferedText = buf.toString();
			end = bufferedText.indexOf(this.getEOM());
			if (end != -1) {
				eom = bufferedText.substring(0, end);

				// remove message
				buf.setLength(0);
				buf.append(bufferedText.substring(end + this.getEOM().length()));
				try {
					em = new APMessage();
					em.init(eom);
				} catch (Exception e) {
					return null;
				}
			}
			return em;
	}

	/**
	 * Send a prompt to the connecting client.
	 * 
	 * @throws IOException
	 */
	private void sendPrompt() throws IOException {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_PROMPT);
		}
		send(strings[10]);
	}

	/**
	 * Respond to a keep alive message. The connection is shut down if the
	 * response cannot be sent.
	 * @param message
	 */
	private void sendAliveResponse(APMessage message) {
		message.setDataTag(strings[2],
				getInboundMessageHandler().isActive()
					? strings[1]
					: strings[0]);
		message.setDataTag(strings[4], CREATOR_ID);
		message.setDataTag(strings[6], message.getDataTag(strings[5]));
		message.setMethod(strings[3]);
		message.setMethodSubclass("");
		message.rebuild();

		// Respond the original alive request.
		try {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP);
			}
			send(message.toString());
		} catch (IOException ioe) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP_FAILED, ioe.getMessage());
			}
			shutdown();
		}
	}

	/**
	 * Register the agent machine name or ID.
	 * 
	 * @param message
	 */
	private void registerAgent(APMessage message) {

		/*
		 * The from ID identifies the agent and is kept to route messages that
		 * pertain to it.
		 */
		String agentID = message.getDataTag(strings[11]);
		setAgentID(agentID);
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_REGISTER_AGENT, agentID);
		}
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_REGISTRATION));
	}

	private void registerClient(APMessage message) {

		/*
		 * Only registrations coming from the registered agent are accepted.
		 */
		if (!message.getDataTag(strings[11]).equalsIgnoreCase(getAgentID())) {
			return;
		}
		String clientID = message.getDataTag(strings[5]);
		if (clientID == null) {
			return;
		}
		getClientIDs().add(clientID.toLowerCase());
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_REGISTRATION));
	}

	/**
	 * Synchronized method for writing to the socket
	 * 
	 * @param msg
	 * @throws IOException
	 */
	private synchronized void send(String msg) throws IOException {
		getWriter().write(msg, 0, msg.length());
		getWriter().write(getEOM(), 0, getEOM().length());
		getWriter().flush();
	}

	/**
	 * Create and start outgoing message handler
	 */
	private void startECSProcessor() {
		if (processor == null) {
			getProcessor();
		}
	}

	/**
	 * Return the EnterpriseMessage handler for this data agent.
	 */
	private ECSProcessor getProcessor() {
		if (processor == null) {
			processor = new ECSProcessor(this);
			getHandlerThreadPool().execute(processor);
		}
		return processor;
	}

	/**
	 * @return <code>String</code>
	 */
	public String getAgentID() {
		return agentID;
	}


	/**
	 * @param agentId
	 */
	private void setAgentID(String agentId) {
		agentID = agentId;
	}

	/**
	 * @return <code>Set</code>
	 */
	public Set<String> getClientIDs() {
		return clientIDs;
	}

	private char[] getDataBuffer() {
		if (xmlDataBuffer == null) {
			xmlDataBuffer = new char[BUFFER_SIZE];
		}
		return xmlDataBuffer;
	}

	/**
	 * @return <code>StringBuffer</code>
	 */
	private StringBuffer getReadBuffer() {
		if (xmlBuffer == null) {
			xmlBuffer = new StringBuffer(BUFFER_SIZE);
		}
		return xmlBuffer;
	}

	/**
	 * @param e
	 * @return <code>boolean</code>
	 */
	private boolean isRegisterAgent(APMessage e) {
		return (e.isMethod(strings[8]) && e.isSubclass(strings[12]));
	}

	/**
	 * @param e
	 * @return <code>boolean</code>
	 */
	private boolean isRegisterClient(APMessage e) {
		return (e.isMethod(strings[8]) && e.isSubclass(strings[7]));
	}

	/**
	 * @param e
	 * @return <code>boolean</code>
	 */
	private boolean isResponse(APMessage e) {
		return e.isMethod(strings[9]);
	}

	/**
	 * @return <code>BufferedReader</code>
	 */
	private BufferedReader getReader() throws IOException {
		if (this.reader == null) {
			this.reader = new BufferedReader(new InputStreamReader(this.getSocket().getInputStream()));
		}
		return reader;
	}

	/**
	 * @return <code>BufferedWriter</code>
	 */
	private BufferedWriter getWriter() throws IOException {
		if (writer == null) {
			writer =
				new BufferedWriter(
					new OutputStreamWriter(this.getSocket().getOutputStream()));
		}
		return writer;
	}

	/**
	 * @param state
	 */
	private void setRunning(boolean state) {
		running.set(state);
	}

	/**
	 * @return <code>boolean</code>
	 */
	private boolean isRunning() {
		return running.get();
	}

	/**
	 * @param eom
	 */
	private void setEOM(String eom) {
		this.eom = eom;
	}
	
	/**
	 * @return <code>String</code>
	 */
	private String getEOM() {
		return eom;
	}

	/**
	 * @return <code>Socket</code>
	 */
	private Socket getSocket() {
		return this.socket;
	}

	/**
	 * @param socket
	 *            The socket to set.
	 */
	private void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * @return <code>InboundMessageHandler</code>
	 */
	private InboundMessageHandler getInboundMessageHandler() {
		return inboundMessageHandler;
	}

	/**
	 * @param handler
	 */
	private void setInboundMessageHandler(InboundMessageHandler handler) {
		inboundMessageHandler = handler;
	}

	/**
	 * Close the reader, the writer and the socket.
	 */
	private void closeSocket() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SHUTDOWN_CLOSE_SOCKETS);
		}
		/* Input/Output Streams. */
		try {
			if (reader != null) {
				getReader().close();
			}
			if (writer != null) {
				getWriter().close();
			}
			getSocket().close();
		} catch (Exception e) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.EXCEPTION_RAISED, e.getMessage());
			}
		}
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getAgentID();
	}

	/**
	 * @return the thread pool running the processor
	 */
	private NamedThreadPool getHandlerThreadPool() {
		return handlerThreadPool;
	}

	/**
	 * @param handlerThreadPool
	 */
	public void setHandlerThreadPool(NamedThreadPool handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}


	/**
	 * @return the time interval
	 */
	private int getTimeInterval() {
		return this.timeInterval;
	}

	/**
	 * @param timeInterval
	 *            the time interval to set
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x6a;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 106;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * Processes the inbound messages of a client on a pooled thread.
	 */

	static class ECSProcessor
		implements Runnable {

		private static final int DEFAULT_WAIT_TIMEOUT = 15000;

		/**
		 * Encoded string constants, decoded once when the class is loaded.
		 */
		private static final String[] strings = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
		};

		final CommunicatorClient client;

		/**
		 * Messages waiting to be processed
		 */
		private BlockingQueue<APMessage> inboundMessages;

		/**
		 * Whether the processor keeps taking messages.
		 */

		private AtomicBoolean incoming;

		/**
		 * Constructor
		 */
		protected ECSProcessor(CommunicatorClient communicatorClient) {
			client = communicatorClient;
			inboundMessages = new LinkedBlockingQueue<APMessage>();
			incoming = new AtomicBoolean(false);
		}

		protected boolean addMsg(APMessage eMsg) {
			return inboundMessages.add(eMsg);
		}

		private APMessage getNextInboundMessage() throws InterruptedException {
			return inboundMessages.poll(DEFAULT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
		}

		/**
		 * Takes messages from the queue and processes them until the
		 * processor is stopped.
		 *  
		 */
		public void run() {
			TimeControl tc = new TimeControl();
			APMessage enterpriseMessage;
			setIncoming(true);
			while (true) {
				try{
					if(!hasIncoming()){
						if (client.getLogger().isDebugEnabled()) {
							client.getLogger().logDebug(LogMessages.ECS_SHUT_DOWN);
						}
						break;
					}
				
					enterpriseMessage = getNextInboundMessage();
					if (enterpriseMessage != null) {
						process(enterpriseMessage);
						tc.tick();
					}
				}catch (Exception e){
					if(client.getLogger().isDebugEnabled()){
						client.getLogger().logDebug(LogMessages.EXCEPTION_RAISED, e.getMessage());
					}
				}
			}
		}

		/**
		 * Answers keep alive requests, handles registrations, routes responses
		 * and posts every other message to the inbound message handler.
		 */
		private void process(APMessage enterpriseMessage) {
			if (client.getLogger().isDebugEnabled()) {
				client.getLogger().logDebug(LogMessages.ECS_PROCESS_MSG, enterpriseMessage.getMethodString());
			}
			/* process keep alive requests */
			if (enterpriseMessage.isMethod(strings[0])) {
				client.sendAliveResponse(enterpriseMessage);
				return;
			}
			if (!enterpriseMessage.isMessage(9, 0)
				&& enterpriseMessage.hasDataTag(strings[1])) {
				enterpriseMessage.removeDataTag(strings[1]);
				enterpriseMessage.rebuild();
			}
			if (client.isRegisterAgent(enterpriseMessage)) {
				client.registerAgent(enterpriseMessage);
				return;
			}
			if (client.isRegisterClient(enterpriseMessage)) {
				client.registerClient(enterpriseMessage);
				return;
			}
			if (client.isResponse(enterpriseMessage)) {
				client.getInboundMessageHandler().routeResponse(enterpriseMessage);
				return;
			}
			client.getInboundMessageHandler().post(enterpriseMessage);
		}

		/**
		 * @return <code>boolean</code>
		 */
		private boolean hasIncoming() {
			return incoming.get();
		}

		/**
		 * @param state
		 */
		private void setIncoming(boolean state) {
			incoming.set(state);
		}

		private static char[] prepare(String encoded) {
			char[] chars = encoded.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 0xc;
			}
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 88;
						break;
					case 1:
						key = 31;
						break;
					case 2:
						key = 53;
						break;
					case 3:
						key = 55;
						break;
					default:
						key = 12;
						break;
				}
				chars[i] ^= key;
			}
			return new String(chars).intern();
		}

	}

}
