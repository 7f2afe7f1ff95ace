/*
 * Accepts TCP connections on configured addresses, wraps each in a CommunicatorClient run on a
 * shared thread pool, and routes outbound messages to those clients. start() launches one
 * AgentListener thread per listen address. Each listener binds, accepts connections, builds a
 * client and registers as its observer. Client events then reach update(), which files the client
 * under its agent ID in a routing map, subject to a licensed agent limit. send() picks clients
 * from that map by client ID, and stop() shuts down listeners and clients and clears all shared
 * state so start() can run again.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APAddress;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLConstantsInterface;
import com.mitebex.apex.component.hub.ape2.foundation.NoRouteException;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadPool;
import com.mitebex.foundation.type.ID;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.RejectedExecutionException;

public class CommunicatorImpl extends Observable 
	implements Observer, Communicator, APXMLConstantsInterface, OutboundMessageHandler 
{
	/**
	 * Accept timeout in milliseconds for each listener's server socket, so accept() wakes at least
	 * every ten seconds and run() can recheck its running flag.
	 */
	private static final int SOCKET_TIMEOUT = 10000;
	
	/**
	 * Seconds per event used by start() when the license service returns null.
	 */
	private static final int DEFAULT_SECONDS_PER_EVENT = 3;

	// Encoded string table
	private static final String[] STRINGS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

	/**
	 * Handed to every CommunicatorClient the listeners create, so it must be set before start()
	 * accepts connections.
	 */
	private InboundMessageHandler inboundMessageHandler;

	/**
	 * Told of each agent registration in register() and each unregistration in unregister(); null
	 * until setRegistrationHandler is called.
	 */
	private RegistrationHandler registrationHandler = null;
	
	/**
	 * Addresses to listen on; start() spawns one listener per entry present at that moment, so
	 * addresses added later take effect only on the next start().
	 */
	private List<APAddress> socketListeners;

    /**
     * Running listeners, added by start() and shut down and cleared by stop().
     */
    private List<AgentListener> communicatorClientListeners = 
    	Collections.synchronizedList(new LinkedList<AgentListener>());

    /**
     * Every accepted client, whether or not it has yet registered under an agent.
     */
    private List<CommunicatorClient> communicatorClients = 
    	Collections.synchronizedList(new LinkedList<CommunicatorClient>());

    /**
     * Routing table from agent ID to that agent's clients; its key count is the agent count that
     * canRegisterNewAgent compares with the licensed maximum.
     */
    private Map<ID, List<CommunicatorClient>> registeredCommunicatorClients = 
    	Collections.synchronizedMap(new HashMap<ID, List<CommunicatorClient>>(10));
    
    private boolean active;
	/**
	 * True only while stop() runs; start() and createServerSocket check it so no new listener is
	 * launched and no bind is retried during teardown.
	 */
	private boolean exit;
	private NamedThreadPool handlerThreadPool;
	
	/**
	 * Seconds per event, passed to each client as it registers.
	 */
	private int messageInterval = 0;
	
	protected LogProxy logger;

	private LicenseService licenseService;
	
	public CommunicatorImpl() {
		super();
	}
	
	/**
	 * Start socket listeners and threads
	 */
	@Override
	public synchronized void start() {
	
		// The exit check stops further listener threads from being launched once stop() has begun.
		for (Iterator<APAddress> iter = getSocketServers(); 
			!isExit() && iter.hasNext(); ) {

			final AgentListener l = new AgentListener(iter.next());
			add(l);
			// Thread name is the first string-table entry followed by the listen address.
			final Thread serverThread = new Thread(l, STRINGS[0] + l.getAddress() + "");
			serverThread.start();
			
		}
		
		// The license service must be set before start(), since it is dereferenced here without a
		// null check.
		Integer seconds = getLicenseService().getNumberOfSecondsPerEvent();
		
		if (seconds == null) {
			seconds = DEFAULT_SECONDS_PER_EVENT;
		}
		
		//Set the message interval (number of seconds per event)
		setMessageInterval(seconds);
		
		if (!isExit()) {

			setActive(true);
		}
		
	}
	
	private Iterator<APAddress> getSocketServers() {
		return getSocketListeners().iterator();
	}

	/**
	 * Add a socket listener
	 */
	@Override
	public void addSocketListener(APAddress address) {
		getSocketListeners().add(address);
	}

	/**
	 * Remove all socket listeners that have been added.  This will
	 * not actually stop the listeners; call <code>stop()</code> to
	 * shut down the listeners immediately.
	 */
	@Override
	public void removeAllSocketListeners() {
		getSocketListeners().clear();
	}

	/**
	 * Shuts down all running threads
	 */
	@Override
	public synchronized void stop() {

		// Setting exit first halts launching in start() and bind retries in createServerSocket; it
		// is reset at the end so the object can be started again.
		setExit(true);
		setActive(false);
		
		// Drops this object's own observers, so unregisterClient calls made during teardown notify
		// nobody.
		deleteObservers();
		
		for (Iterator<AgentListener> listenersItr = getCommunicatorClientListeners().iterator(); 
				listenersItr.hasNext(); ) {

            final AgentListener l = listenersItr.next();
            // Clears the listener's running flag and closes its server socket, which ends its
            // accept loop.
            l.shutdown();
        }

		clearAgentListeners();

		for (Iterator<CommunicatorClient> clientsIter = getCommunicatorClients().iterator();
				clientsIter.hasNext(); ) {

			final CommunicatorClient cl = clientsIter.next();
			cl.exit();
		}

		// Empties both the client list and the routing table.
		clearCommunicatorClients();
		
		setExit(false);
		
	}

	@Override
	public boolean isActive() {
		return active;
	}

	private void setActive(boolean active) {
		this.active = active;
	}

	private boolean isExit() {
		return exit;
	}

	private void setExit(boolean exit) {
		this.exit = exit;
	}
	
	/**
	 * Sends a message based on the sender's ID.
	 */
	@Override
	public void send(APMessage msg) 
	throws NoRouteException {
		// The two data tags, keyed by string-table entries, supply the agent ID and client ID for
		// the three-argument send.
		send(
			msg.getDataTag(STRINGS[1]),
			msg.getDataTag(STRINGS[2]),
			msg);
	}

	/**
	 * Sends a message based on an agent ID and a client ID;
	 * the message goes to the first client registered for the
	 * client ID that accepts it, trying clients of the given
	 * agent first.
	 */
	@Override
	public void send(String agentID, String clientID, APMessage msg) 
	throws NoRouteException {

		// Never null: an empty list comes back, with an error logged, when no client matches.
		List<CommunicatorClient> available = getAvailableCommunicatorClients(agentID, clientID);

		if (available != null) {

			for (Iterator<CommunicatorClient> iter = available.iterator(); iter.hasNext(); ) {

				final CommunicatorClient next = iter.next();

				// Any Exception or Error from one client is swallowed so the next candidate is
				// tried. Example: candidates [c1, c2], c1 throws, c2 succeeds, so the message goes
				// through c2 and the method returns.
				try {
					next.send(msg);
					return;
				} catch (Exception exception) {
					// Try the next client
				} catch (Error exception) {
					// Try the next client
				}

			}

		}

		// Reached when there is no candidate or every candidate failed.
		throw new NoRouteException();

	}

	/**
	 * Clients report events as an Integer: 1 registers, 0 unregisters, any other value is ignored;
	 * a non-Integer argument fails the cast.
	 */
	@Override
	public void update(Observable client, Object eventData) {
		
		int intEvent = ((Integer)eventData).intValue();

		if (intEvent == 1) {

			register((CommunicatorClient)client);

		} else if (intEvent == 0) {
			unregister((CommunicatorClient)client);
		}
		
	}
	
	/**
	 * Only the first client of an agent is checked against the license; later clients of an agent
	 * already mapped skip the limit. Example: limit 2 with agents A and B mapped, a client of C is
	 * unregistered and shut down, while another client of A is added.
	 */
	private void register(CommunicatorClient client) {
		
		ID currentID = new ID(client.getAgentID());
		
		if (isNewAgent(currentID) && !canRegisterNewAgent()) {

			getLogger().logWarn(LogMessages.LICENSE_ERROR, new Object[] {getMaxAgents(), client.getAgentID()});
			
			//Remove the invalid client
			getRegisteredCommunicatorClients().remove(new ID(client.getAgentID()));
			unregisterClient(client);
			
			client.shutdown();
			
			return;
		}
		
		// Each registered client gets the interval that start() read from the license.
		client.setTimeInterval(getMessageInterval());
		
		if (isNewAgent(currentID)) {
			
			getLogger().logDebug(LogMessages.ADD_ROUTE, new Object[] {currentID});

			getRegisteredCommunicatorClients().put(currentID, 
					Collections.synchronizedList(new LinkedList<CommunicatorClient>()));

		}

		//Add the CommunicatorClient to its agent wrapper
		List<CommunicatorClient> clients = getRegisteredCommunicatorClients().get(currentID);
		clients.add(client);
		
		//Register
		if (client.getClientIDs().isEmpty()) {
			// A client with no client IDs is registered by agent ID alone; otherwise its client
			// IDs are passed along.
			getRegistrationHandler().register(client.getAgentID());
		} else {
			getRegistrationHandler().register(client.getAgentID(), client.getClientIDs());
		}
		
	}

	private boolean isNewAgent(ID key) {
		return !getRegisteredCommunicatorClients().containsKey(key);
	}
	
	/**
	 * Collects each client whose client IDs contain the lowercased clientID, once; clients of
	 * agentID are inserted at the front, the rest appended. Example: agent A has c1 with ["x"],
	 * agent B has c2 with ["x"]; asking for (B, "X") yields [c2, c1] in either map order. With
	 * several matching clients of the requested agent, the last one found ends up first.
	 */
	public List<CommunicatorClient> getAvailableCommunicatorClients(String agentID, String clientID) {
		
		List<CommunicatorClient> possibleClients = new ArrayList<CommunicatorClient>();
		
		for (Iterator<ID> it = getRegisteredCommunicatorClients().keySet().iterator();
				it.hasNext(); ) {

			ID next = it.next();

			List<CommunicatorClient> clients = getRegisteredCommunicatorClients().get(next);
			
			if (clients == null) {
				continue;
			}
			
			// Locks the agent's list while iterating, because the synchronized wrapper does not
			// guard iteration.
			synchronized (clients) {
				
				for (Iterator<CommunicatorClient> clientItr = clients.iterator(); clientItr.hasNext(); ) {

					CommunicatorClient client = clientItr.next();
					
					if (client.getClientIDs().contains(clientID.toLowerCase()) && !possibleClients.contains(client)) {
						
						// Clients of the requested agent go first
						if (next.equals(new ID(agentID))) {
							possibleClients.add(0, client);						
						} else {
							possibleClients.add(client);
						}
					}

				}

			}

		}
		
		if (possibleClients.isEmpty()) {
			getLogger().logError(LogMessages.NO_AVAILIABLE_CLIENT, new Object[] {agentID});
		}
		
		return possibleClients;
		
	}

	/**
	 * Observing the client is what brings its later 1 and 0 events into update().
	 */
	private void registerClient(CommunicatorClient client) {

		add(client);
			
		//Add to the observer list
		client.addObserver(this);
		
	}

	/**
	 * Detaches first so the client's later events no longer reach update(); setChanged is required
	 * or notifyObservers does nothing, and observers receive the client itself.
	 */
	private void unregisterClient(CommunicatorClient client) {
		
		client.deleteObserver(this);
		
		remove(client);

		setChanged();
		notifyObservers(client);
		
	}
	
	/**
	 * Also reached from update() on event 0; the client's toString() is the agent ID passed to the
	 * registration handler.
	 */
	public void unregister(CommunicatorClient client) {
		
		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_UNREGISTERING_AGENT, new Object[] {client.toString()});
		}
		
		unregisterClient(client);
		
		if (client.toString() != null) {
			getRegistrationHandler().unregister(client.toString());
		}
		
	}

	private void add(CommunicatorClient client) {
		getCommunicatorClients().add(client);
	}

	/**
	 * Drops the client from the list and, when it has an agent ID, removes the whole routing entry
	 * keyed by its toString() value, along with any other clients in that entry.
	 */
	private void remove(CommunicatorClient client) {
		
		getCommunicatorClients().remove(client);
		
		if (client.getAgentID() == null) {
			return;
		}
		
		ID id = new ID(client.toString());
		
		//Clean up from the Routing map
		if (!getRegisteredCommunicatorClients().containsKey(id)) {
			return;
		}

		getLogger().logDebug(LogMessages.REMOVE_ROUTE, new Object[] {id});

		getRegisteredCommunicatorClients().remove(id);
		
	}

	private Map<ID, List<CommunicatorClient>> getRegisteredCommunicatorClients() {
		return registeredCommunicatorClients;
	}
	
	private List<CommunicatorClient> getCommunicatorClients() {
		return communicatorClients;
	}
	
	private void clearCommunicatorClients() {
		getCommunicatorClients().clear();

		getLogger().logDebug(LogMessages.CLEAN_ALL_ROUTES, new Object[] {});

		getRegisteredCommunicatorClients().clear();
	}

	private void add(AgentListener agentServer) {
		getCommunicatorClientListeners().add(agentServer);
	}

	private void clearAgentListeners() {
		getCommunicatorClientListeners().clear();
	}

	private List<AgentListener> getCommunicatorClientListeners() {
		return communicatorClientListeners;
	}

	/**
	 * The agent must have an entry: a missing one gives null, and synchronizing on it throws a
	 * NullPointerException. Each client is taken out of both collections, detached and shut down,
	 * but the agent's key stays mapped to an empty list, so it still counts toward the agent
	 * limit.
	 */
	@Override
	public void shutdownClient(String agentID) {
		
		List<CommunicatorClient> clients = getRegisteredCommunicatorClients().get(new ID(agentID));

		synchronized (clients) {
			
			for (Iterator<CommunicatorClient> ite = clients.iterator(); ite.hasNext(); ) {
				
				CommunicatorClient client = ite.next();
				ite.remove();
				getCommunicatorClients().remove(client);
				client.deleteObserver(this);
				client.shutdown();

			}

		}

	}
	
	/**
	 * A negative limit means unlimited; otherwise true only while fewer agents are mapped than
	 * allowed. Example: limit 2 with one agent mapped gives true, with two gives false; limit 0
	 * refuses every new agent.
	 */
	private synchronized boolean canRegisterNewAgent() {

		int maxAgents = getMaxAgents();

		if (maxAgents < 0) {

			return true;

		} else if (getRegisteredCommunicatorClients().keySet().size() < maxAgents) {

			return true;

		} else {

			return false;

		}
		
	}

	/**
	 * Created lazily under the object's lock.
	 */
	private synchronized List<APAddress> getSocketListeners() {
		
		if (socketListeners == null) {
			socketListeners = new ArrayList<APAddress>();
		}
		
		return socketListeners;
	}

	/**
	 * Listens on a socket address and creates a client for each
	 * accepted connection.
	 */
	class AgentListener implements Runnable {

		private APAddress apAddress;
		private ServerSocket serverSocket;

		private static final int MAX_BIND_ATTEMPTS = 10;
		
		/**
		 * Set only by a successful bind in createServerSocket and cleared by shutdown().
		 */
		private boolean running;

        protected AgentListener(APAddress apAddress) {
            super();
			setAPAddress(apAddress);
        }

		/**
		 * Loops on accept() while running, turning each accepted socket into a client that is run
		 * on the handler pool and then observed.
		 */
		@Override
		@SuppressExceptionLogging
		public void run() {
			
			Socket socket = null;
			do {
				
				try {
					// A null socket means binding failed; continue jumps to the while test, and
					// since running is still false after failed binds, the loop ends there.
					if ((this.serverSocket = getServerSocket()) == null) {
						Thread.sleep(1000);
						continue;
					}
			
					socket = this.serverSocket.accept();
					
					// A connection accepted after shutdown() is closed at once and the thread
					// ends.
					if (!isRunning()) {
						
						socket.close();
						
						return;
					}
                    
                    setSocketOptions(socket);

                    if (getLogger().isDebugEnabled()) {
						getLogger().logDebug(LogMessages.COMMUNICATOR_CREATING_NEW_CONNECTION, new Object[] {
							getCommunicatorClients().size(),

						});

                    }
					
					// The client uses this address's end-of-message marker and is started on the
					// pool before it is registered for observation.
					CommunicatorClient client = 
						new CommunicatorClient(socket, getInboundMessageHandler(), getEOM());
					client.setHandlerThreadPool(getHandlerThreadPool());
					
					getHandlerThreadPool().execute(client);
					
					registerClient(client);						
					
				} catch (SocketTimeoutException ex) {
					// This exception is expected.  It just means that
					// this thread moves around the loop checking
					// the running state.
				} catch (RejectedExecutionException rex) {
					// The thread pool did not accept the client.
				} catch (InterruptedIOException ex) {
					// SocketTimeoutException extends InterruptedIOException, so its catch must
					// come first; other interrupted I/O is logged and the loop continues.
					getLogger().logError(LogMessages.ERROR_RAISED, new Object[] {ex.getMessage()});
				} catch (OutOfMemoryError oom) {
					getLogger().logError(LogMessages.ERROR_RAISED, new Object[] {oom.getMessage()});
					// After an OutOfMemoryError the server socket is closed and the field cleared,
					// and the loop goes on.
					closeServerSocket();
				} catch (Exception e) {
					getLogger().logError(LogMessages.ERROR_RAISED, new Object[] {e.getMessage()});
					closeServerSocket();
					// Any other exception ends this listener thread after its socket is closed.
					return;
				}
				
			} while (isRunning());
			
		}

		protected void shutdown() {
			
			setRunning(false);
			
			closeServerSocket();
			
		}

		private void setRunning(boolean running) {
			this.running = running;
		}

		private boolean isRunning() {
			return running;
		}
		
		private InetAddress getAddress() {
			return getAPAddress().getInetAddress();
		}
		
		private String getEOM() {
			return getAPAddress().getEOM();
		}

		private int getPort() {
			return getAPAddress().getPort();
		}

		private APAddress getAPAddress() {
			return apAddress;
		}

		private void setAPAddress(APAddress apAddress) {
			this.apAddress = apAddress;
		}

		private void setServerSocket(ServerSocket serverSocket) {
			this.serverSocket = serverSocket;
		}

		private ServerSocket getServerSocket() {
			
			if (this.serverSocket == null) {
				this.serverSocket = createServerSocket();
			} 

			return this.serverSocket;

		}

		/**
		 * Makes up to ten bind attempts two seconds apart, tried only while not running and
		 * stopping early once stop() sets exit. It returns null if none succeeds, after roughly
		 * twenty seconds. A backlog of 0 lets ServerSocket use its default queue length.
		 */
		private ServerSocket createServerSocket() {
			
			ServerSocket server = null;
			
			int bindAttempts = 0;
			
			while (!isExit() && !isRunning() && bindAttempts++ < getMaxBindAttempts()) {
				try {
					
					server = new ServerSocket(getPort(), 0, getAddress());
					server.setSoTimeout(SOCKET_TIMEOUT);

					// Marking running here is what keeps run()'s loop going.
					setRunning(true);
					break;
					
				} catch (Exception ex) {

					try {
						Thread.sleep(getBindDelay());
					} catch (InterruptedException e) {
						// Retry binding
					}
					
				}

			}

			return server;
			
		}

		/**
		 * Closing errors are only logged; the field is then set to null, so a later
		 * getServerSocket call goes through createServerSocket.
		 */
		private void closeServerSocket() {
			
			try {
				
				
				if (getServerSocket() != null) {
					getServerSocket().close();
				}
				
			} catch (Exception ex) {
				getLogger().logError(LogMessages.SERVER_CLOSE_EXCEPTION, new Object[] {ex.getMessage()});
			}

			setServerSocket(null);
			
		}

		private int getMaxBindAttempts() {
			return MAX_BIND_ATTEMPTS;
		}

		private int getBindDelay() {
			return 2000;
		}

    }
	
	public RegistrationHandler getRegistrationHandler() {
		return registrationHandler;
	}

	public void setRegistrationHandler(RegistrationHandler registrationHandler) {
		this.registrationHandler = registrationHandler;
	}

	public InboundMessageHandler getInboundMessageHandler() {
		return inboundMessageHandler;
	}

	public void setInboundMessageHandler(InboundMessageHandler inboundMessageHandler) {
		this.inboundMessageHandler = inboundMessageHandler;
	}
	
	/**
	 * A null license value becomes 0, which makes canRegisterNewAgent refuse every new agent.
	 */
	private int getMaxAgents() {
		
		//Get from license
		Integer maxAgentCount = getLicenseService().getMaxNumberOfJavaClients();
		
		if (maxAgentCount == null) {
			return 0;
		}
		
		return maxAgentCount;
	}
	
	/**
	 * Created lazily on first use.
	 */
	protected LogProxy getLogger() {

		if (logger == null) {
			logger = new LogProxy(getClass());
		}

		return logger;
	}

	public NamedThreadPool getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(NamedThreadPool handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}
	
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public int getMessageInterval() {
		return messageInterval;
	}

	public void setMessageInterval(int messageInterval) {
		this.messageInterval = messageInterval;
	}

    /**
     * For these four values, -1 means leave the socket's default as it is.
     */
    private int soLinger = -1;
    private int soTimeout = -1;
    private int receiveBufferSize = -1;
    private int sendBufferSize = -1;
    private boolean enableKeepAlive;
    private boolean enableTcpNoDelay;
	
    /**
     * Does nothing unless socket options are enabled. Keep-alive and TCP_NODELAY are then set from
     * their flags, while linger, read timeout and buffer sizes are set only above -1; for example,
     * soLinger 0 gives setSoLinger(true, 0). A SocketException skips the remaining options and is
     * logged only at debug level.
     */
    private void setSocketOptions(Socket socket) throws SocketException {

        if (isEnableSocketOptions()) {
			try {
				socket.setKeepAlive(isEnableKeepAlive());
				socket.setTcpNoDelay(isEnableTcpNoDelay());
				if (getSoLinger() > -1) {
					socket.setSoLinger(true, getSoLinger());
				}
				if (getSoTimeout() > -1) {
					socket.setSoTimeout(getSoTimeout());
				}
				if (getReceiveBufferSize() > -1) {
					socket.setReceiveBufferSize(getReceiveBufferSize());
				}
				if (getSendBufferSize() > -1) {
					socket.setSendBufferSize(getSendBufferSize());
				}
			} catch (SocketException e) {
				// Failing to apply socket options is only logged at debug level
				if (getLogger().isDebugEnabled()) {
					getLogger().logDebug(LogMessages.COMMUNICATOR_SOCKET_OPTIONS_FAILED, new Object[]{e.getMessage()});
				}
			}
		}

    }

    public boolean isEnableSocketOptions() {
        return enableSocketOptions;
    }

    public void setEnableSocketOptions(boolean enableSocketOptions) {
        this.enableSocketOptions = enableSocketOptions;
    }

    /**
     * False unless setEnableSocketOptions is called, so socket options are skipped by default.
     */
    private boolean enableSocketOptions;

	public boolean isEnableKeepAlive() {
        return enableKeepAlive;
    }

    public void setEnableKeepAlive(boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public boolean isEnableTcpNoDelay() {
        return enableTcpNoDelay;
    }

    public void setEnableTcpNoDelay(boolean enableTcpNoDelay) {
        this.enableTcpNoDelay = enableTcpNoDelay;
    }

    /**
	 * Setting SO_LINGER with a non-zero timeout
	 * makes close() a blocking call. It does not
	 * ensure and guarantee delivery.
	 * @see Socket#setSoLinger(boolean, int)
	 */
	public int getSoLinger() {
        return soLinger;
    }

	/**
	 * Setting SO_LINGER with a non-zero timeout
	 * makes close() a blocking call. It does not
	 * ensure and guarantee delivery.
	 * @param soLinger the linger time, or -1
	 * to ignore this property.
	 * @see Socket#setSoLinger(boolean, int)
	 */
	public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

	/**
	 * @param soTimeout the read timeout, or -1
	 * to ignore this property.
	 * @see Socket#setSoTimeout(int)
	 */
	public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

	/**
	 * A one-character input gets an extra XOR before decode; other inputs pass through unchanged.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x68;
		}
		return chars;
	}

	/**
	 * XORs each char with one of five keys chosen by position mod 5, so positions 2 and 7 share a
	 * key, then interns the result. It runs once per entry at class load to build the string
	 * table.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
