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

/*
 * Handles communications from a client socket on into the hub.
 */
public class CommunicatorClient extends Observable implements Runnable {
	/*
	 * The read buffer size for data read from the socket buffered reader
	 */
	private static final int BUFFER_SIZE = 1024 * 4;
	
	/*
	 * Value sent as the status creator in alive responses.
	 */
	private static final String CREATOR_ID = decode("");

	/*
	 * Encoded string table.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	/*
	 * The update observable objects can receive to decide what action to take.
	 */
	public static final int UPDATE_SHUTDOWN = 0;
	public static final int UPDATE_REGISTRATION = 1;

	/*
	 * The socket associated to this client.
	 */
	private Socket socket;

	/*
	 * The buffered reader associated to the client socket.
	 */
	private BufferedReader reader;

	/*
	 * The buffered writer associated to the client socket.
	 */
	private BufferedWriter writer;

	/*
	 * The string buffer that is used for reading in the xml.
	 */
	private StringBuffer xmlBuffer;

	/*
	 * The character array that is used as a buffer for reading data off of the socket.
	 */
	private char[] xmlDataBuffer;

	/*
	 * Will hold the EOM value for the xml message.
	 */
	private String eom;

	/*
	 * Agent ID for the communicator.
	 */
	private String agentID;

	/*
	 * List of subscribed client IDs.
	 */
	private Set<String> clientIDs = Collections.synchronizedSet(new HashSet<String>());

	/*
	 * The istance of the InboundMessageHandler used for routing messages.
	 */
	private InboundMessageHandler inboundMessageHandler;

	/*
	 * This property indicates if this client is running or not.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	/*
	 * Time in seconds to sleep after a method 2 message.
	 */
	private int timeInterval;

	protected transient LogProxy logger;
	
	protected LogProxy getLogger() {
		if(logger == null){
			logger = new LogProxy(getClass());
		}
		return logger;
	}
	
	/*
	 * Constructor
	 */

	/**
	 * Used to instantiate this class.
	 * 
	 * @param client
	 *            The socket that connects to our client.
	 */
	public CommunicatorClient(Socket client, InboundMessageHandler inboundMessageHandler, String eom) {
		setSocket(client);
		setInboundMessageHandler(inboundMessageHandler);
		setEOM(eom);
	}

	/*
	 * COMMUNICATIONS
	 */

	/**
	 * Process data from the socket one load at a time.
	 */
	@Override
	@SuppressExceptionLogging
	public void run() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_STARTING);
		}
		
		TimeControl timeControl = new TimeControl();
		APMessage msg = null;
		try {
			// Start up the client processor.
			startECSProcessor();

			// Flag the loops to run.
			setRunning(true);

			// Prompt the agent.
			sendPrompt();

			// Read messages until the client stops running.
			while (isRunning()) {
				timeControl.tick();
				msg = readMessage(msg == null);
				
				if(msg != null) {
					getProcessor().addMsg(msg); // put the messages on the queue 
					if(msg.getMethod() == 2) { 
						getLogger().logInfo(LogMessages.PROCESS_INBOUND_MESSAGE);
						addSleepTime(isRunning());
					}
				}
			}
			
			// processes the remaining  messages
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_PROCESS_REMAINING_MSG);
			}
			
			while ((msg = readMessage(false)) != null) {
				timeControl.tick();
				getProcessor().addMsg(msg);
				if(msg.getMethod() == 2) { 
					getLogger().logInfo(LogMessages.PROCESS_INBOUND_MESSAGE);
					addSleepTime(isRunning());
				}
			}
			
		} catch (RejectedExecutionException e) {
			getLogger().logWarn(LogMessages.EXCEPTION_RAISED, e.getMessage());			
		} catch (Exception e) {
			getLogger().logInfo(LogMessages.EXCEPTION_RAISED, e.getMessage());
		} finally {
			shutdown();
			setChanged();
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_NOTIFYING_UPDATE_SHUTDOWN);
			}
			notifyObservers(Integer.valueOf(UPDATE_SHUTDOWN));
		}
	}

	/**
	 * Called from observable to shutdown this observer
	 */
	public void shutdown() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SHUTDOWN);
		}
		// Flag the loop to end.
		setRunning(false);
		
		if(processor != null){
			// flag the processor to shutdown.
			getProcessor().setIncoming(false);
		}
		// Kill the client if not alreay done so.
		closeSocket();
	}

	/**
	 * Cleanly exits the client.
	 */
	public void exit() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_EXIT);
		}
		deleteObservers();
		shutdown();
	}

	/**
	 * Writes data to the socket connection.
	 * 
	 * @param msg
	 *            The msg to send.
	 * @throws IOException
	 *             The specific exception.
	 */
	protected void send(APMessage msg) throws IOException {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_SEND_MSG, msg.getMethodString());
		}

		// Write out the msg.
		send(msg.toString());
	}

	/**
	 * isAgentID - used to match agent id's.
	 * 
	 * @param agentID
	 * @return true if the id's match.
	 */
	protected boolean isAgentID(String agentID) {
		String clientID = getAgentID();

		// verify the client ID is not null and strings match.
		return (agentID != null) && (clientID != null) ? clientID.equalsIgnoreCase(agentID) : false;
	}
	
	/**
	 * Sleeps for the configured time interval.
	 * 
	 * @param isKeepAlive
	 *            Whether the client is still running.
	 */
	private void addSleepTime(boolean isKeepAlive){
			int sleepTime = getTimeInterval();
			if (isKeepAlive && sleepTime > 0 && sleepTime != -1) {
				try {
					Thread.sleep(sleepTime * 1000);	
				} catch (Exception e) {
					// logged by the exception logging aspect
				}
			}	
	}
	
	/**
	 * Read and parse the next msg off the socket
	 * 
	 * @param loadFromSocket
	 *            Whether to read more data from the socket first.
	 * @return The next complete msg, or null if there is none.
	 */
	private APMessage readMessage(boolean loadFromSocket) throws Exception {
		int pos;
		BufferedReader in = getReader();
		StringBuffer buffer = getReadBuffer();
		char[] charBuffer = getDataBuffer();
		int charsRead;
		APMessage msg = null;

		// Try to read one msg off the client.
		if (loadFromSocket) {
			if ((charsRead = in.read(charBuffer, 0, BUFFER_SIZE)) == -1) {
				setRunning(false);
			} else {
				buffer.append(charBuffer, 0, charsRead);
			}
		}
		
		String bufferString = buffer.toString();
		if ((pos = bufferString.indexOf(getEOM())) != -1) {
			String currentMessage = bufferString.substring(0, pos);
			try {
				msg = new APMessage();
				// init the internal msg state.
				msg.init(currentMessage);
			} catch (Exception e) {
				msg = null;
			}
			// Toss the current msg that was worked on from th buffer.
			buffer.setLength(0);
			buffer.append(bufferString.substring(pos + getEOM().length()));

		}
		return msg;
	}

	/**
	 * Send a prompt msg to the agent .
	 * 
	 * @throws IOException
	 *             The exception message.
	 */
	private void sendPrompt() throws IOException {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_PROMPT);
		}
		// Write out our prompt.
		send(STRINGS[4]);
	}

	/**
	 * Sends an alive response message to the agent.
	 * 
	 * @param statusMsg
	 *            The status msg receved.
	 */
	private void sendAliveResponse(APMessage statusMsg) {
		statusMsg.setDataTag(STRINGS[6], getInboundMessageHandler().isActive() ? STRINGS[10] : STRINGS[8]); 
		statusMsg.setDataTag(STRINGS[9], CREATOR_ID); 
		statusMsg.setDataTag(STRINGS[11], statusMsg.getDataTag(STRINGS[3]));
		statusMsg.setMethod(STRINGS[7]);
		statusMsg.setMethodSubclass("");
		statusMsg.rebuild();
		try {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP);
			}
			send(statusMsg.toString());
		} catch (IOException e) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP_FAILED, e.getMessage());
			}
			shutdown();
		}
	}

	/**
	 * Registers the agent ID from the msg and notifies the observers.
	 */
	private void registerAgent(APMessage msg) {
		String agentID = msg.getDataTag(STRINGS[0]);
		setAgentID(agentID);
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_REGISTER_AGENT, agentID);
		}
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_REGISTRATION));
	}

	/**
	 * Registers a client ID for this agent and notifies the observers.
	 * 
	 * @param msg
	 */
	private void registerClient(APMessage msg) {
		if (!msg.getDataTag(STRINGS[0]).equalsIgnoreCase(getAgentID())) {
			return;
		}

		String clientID = msg.getDataTag(STRINGS[3]);
		if (clientID == null) { // validate that we have clientID
			return;
		}
		getClientIDs().add(clientID.toLowerCase());

		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_REGISTRATION));
	}

	/**
	 * The low level callback for sending all msgs off the the socket.
	 * 
	 * @param msg
	 * @throws IOException
	 */
	private synchronized void send(String msg) throws IOException {
		getWriter().write(msg, 0, msg.length());
		getWriter().write(getEOM(), 0, getEOM().length());
		getWriter().flush();
	}

	/*
	 * INBOUND MSG PROCESSOR.
	 */

	/*
	 * The inbound msg processor responsible for passing msgs into the hub.
	 */
	private ECSProcessor processor;

	/**
	 * It will start up the client processor and any threads it uses.
	 */
	private void startECSProcessor() {
		if (processor == null) {
			processor = getProcessor();
		}
	}

	/*
	 * Creates and starts the processor on first use.
	 */
	private ECSProcessor getProcessor() {
		if (processor == null) {
			processor = new ECSProcessor(this);
			getHandlerThreadPool().execute(processor);
		}
		return processor;
	}

	/*
	 * ACCESSORS AND MUUTATORS
	 */
	public String getAgentID() {
		return agentID;
	}

	private void setAgentID(String agentID) {
		this.agentID = agentID;
	}

	public Set<String> getClientIDs() {
		return clientIDs;
	}

	/*
	 * PRIVATE HELPERS
	 */

	/**
	 * @return
	 */
	private char[] getDataBuffer() {
		if (xmlDataBuffer == null) {
			xmlDataBuffer = new char[BUFFER_SIZE];
		}
		return xmlDataBuffer;
	}

	private StringBuffer getReadBuffer() {
		if (xmlBuffer == null) {
			xmlBuffer = new StringBuffer(BUFFER_SIZE);
		}
		return xmlBuffer;
	}

	/**
	 * @param msg
	 * @return
	 */
	private boolean isRegisterAgent(APMessage msg) {
		if (msg.isMethod(STRINGS[2]) && msg.isSubclass(STRINGS[1])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param msg
	 * @return
	 */
	private boolean isRegisterClient(APMessage msg) {
		if (msg.isMethod(STRINGS[2]) && msg.isSubclass(STRINGS[5])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param msg
	 * @return
	 */
	private boolean isResponse(APMessage msg) {
		if (msg.isMethod(STRINGS[12])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return
	 * @throws IOException
	 */
	private BufferedReader getReader() throws IOException {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
		}
		return reader;
	}

	/**
	 * @return
	 * @throws IOException
	 */
	private BufferedWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new BufferedWriter(new OutputStreamWriter(getSocket().getOutputStream()));
		}
		return writer;
	}

	/**
	 * @param running
	 *            The running flag for this client.
	 */
	private void setRunning(boolean running) {
		this.running.set(running);
	}

	/**
	 * @return The current status of running.
	 */
	private boolean isRunning() {
		return running.get();
	}

	/**
	 * @param eom
	 *            The eom to use for this message op.
	 */
	private void setEOM(String eom) {
		this.eom = eom;
	}

	/**
	 * @return
	 */
	private String getEOM() {
		return eom;
	}

	/**
	 * @return The client socket.
	 */
	private Socket getSocket() {
		return socket;
	}

	/**
	 * @param socket
	 *            The client socket.
	 */
	private void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * @return
	 */
	private InboundMessageHandler getInboundMessageHandler() {
		return inboundMessageHandler;
	}

	/**
	 * @param inboundMessageHandler
	 */
	private void setInboundMessageHandler(InboundMessageHandler inboundMessageHandler) {
		this.inboundMessageHandler = inboundMessageHandler;
	}

	/** This will free up the socket but leave the client waiting. */
	private void closeSocket() {
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_SHUTDOWN_CLOSE_SOCKETS);
		}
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

	@Override
	public String toString() {
		return getAgentID();
	}

	/**
	 * @return the handlerThreadPool
	 */
	private NamedThreadPool getHandlerThreadPool() {
		return handlerThreadPool;
	}

	/**
	 * @param handlerThreadPool
	 *            the handlerThreadPool to set
	 */
	public void setHandlerThreadPool(NamedThreadPool handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	/**
	 * Holds thread pool to perform the work.
	 */
	private NamedThreadPool handlerThreadPool;

	/**
	 * @return
	 */
	private int getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @param timeInterval
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	/**
	 * Decodes an entry of the string table.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x57;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 76;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 87;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/* 
	 * This class will process messages from the agent communicator.
	 */
	static class ECSProcessor
		implements Runnable
	{
		/** 15 second time out (in number of milliseconds). */
		private static final int DEFAULT_WAIT_TIMEOUT = 1000 * 15;

		/*
		 * Encoded string table.
		 */
		private static final String[] STRINGS = { decode(""), decode("") };

		private BlockingQueue<APMessage> inboundMessages;

		private AtomicBoolean incoming;

		final CommunicatorClient communicator;

		
		/*
		 * CONSTRUCTION
		 */

		/**
		 * Creates a new instance of ECSProcessor.
		 * 
		 * @param communicator
		 *            The communicator that generated this processor.
		 */
		protected ECSProcessor(CommunicatorClient communicator)
		{
			// Set the base datum.
			this.communicator = communicator;
			inboundMessages = new LinkedBlockingQueue<APMessage>();

			// Set the default running state.
			incoming = new AtomicBoolean(false);
		}

		/*
		 * PROCESS IMPLEMENTATION
		 */

		/**
		 * Adds a msg.
		 * 
		 * @param msg
		 *            The msg to add.
		 * @return True if add was successful.
		 */
		protected boolean addMsg(APMessage msg)
		{
			return inboundMessages.add(msg);
		}

		/**
		 * Waits for another msg to be added to the queue.
		 * 
		 * @return The next message or null if nothing placed in queue
		 * in time <code>DEFAULT_WAIT_TIMEOUT</code> milliseconds.
		 * @throws InterruptedException
		 *             The reader failed.
		 */
		private APMessage getNextInboundMessage() throws InterruptedException
		{
			return inboundMessages.poll(DEFAULT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
		}

		/*
		 * MAIN IMPLEMENTATION
		 */

		/**
		 * Processes inbound messages until incoming is turned off.
		 */
		@Override
		public void run()
		{
			TimeControl timeControl = new TimeControl();
			APMessage msg = null;

			// Setup to process messages for all of the inbound messages.
			setIncoming(true);

			// Wait for messages to process.
			while (true)
			{
				try
				{
					// Stop once incoming is turned off.
					if (!hasIncoming()) {
						if (communicator.getLogger().isDebugEnabled()) {
							communicator.getLogger().logDebug(LogMessages.ECS_SHUT_DOWN );
						}
						return;
					}
					if ((msg = getNextInboundMessage()) != null){
						// Process this message.
						process(msg);
						timeControl.tick();
					}

				}
				catch (Exception e)
				{
					if (communicator.getLogger().isDebugEnabled()) {
						communicator.getLogger().logDebug(LogMessages.EXCEPTION_RAISED, e.getMessage());
					}
				}
			}
		}

		/**
		 * The processer can handle a number of messages.
		 * 
		 * @param msg
		 *            The msg to process.
		 */
		private void process(APMessage msg)
		{
			if (communicator.getLogger().isDebugEnabled()) {
				communicator.getLogger().logDebug(LogMessages.ECS_PROCESS_MSG, msg.getMethodString() );
			}
			if (msg.isMethod(STRINGS[1]))
			{
				communicator.sendAliveResponse(msg);
				return;
			}

			if (!msg.isMessage(9, 0))
			{
				if (msg.hasDataTag(STRINGS[0]))
				{
					msg.removeDataTag(STRINGS[0]);
					msg.rebuild();
				}
			}

			if (communicator.isRegisterAgent(msg))
			{
				// Register the agent.
				communicator.registerAgent(msg);
				return;
			}

			if (communicator.isRegisterClient(msg))
			{
				// Register the client.
				communicator.registerClient(msg);
				return;
			}

			if (communicator.isResponse(msg))
			{
				// Route the response.
				communicator.getInboundMessageHandler().routeResponse(msg);
				return;
			}
			
			// Pass this up the chain to the communicator queue.
			communicator.getInboundMessageHandler().post(msg);
		}

		/*
		 * Accessors and mutators
		 */

		private boolean hasIncoming()
		{
			return incoming.get();
		}

		private void setIncoming(boolean incoming)
		{
			this.incoming.set(incoming);
		}

		/**
		 * Decodes an entry of the string table.
		 */
		private static String decode(String encoded)
		{
			char[] chars = encoded.toCharArray();
			if (chars.length == 1) {
				chars[0] ^= 0x51;
			}
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 81;
					break;
				}
				chars[i] ^= key;
			}
			return new String(chars).intern();
		}

	}

}
