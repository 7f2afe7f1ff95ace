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

public class CommunicatorImpl extends Observable implements Observer, Communicator,
        APXMLConstantsInterface, OutboundMessageHandler
{
	private static final int SOCKET_TIMEOUT = 10000;

	private static final int DEFAULT_SECONDS_PER_EVENT = 3;

	/**
	 * Encoded string table.
	 */
	private static final String[] STRINGS =
	{
		decode(""), decode(""), decode("")
	};

	private InboundMessageHandler inboundMessageHandler;

	private RegistrationHandler registrationHandler = null;

	private List<APAddress> socketListeners;

	private List<AgentListener> communicatorClientListeners =
		Collections.synchronizedList(new LinkedList<AgentListener>());

	private List<CommunicatorClient> communicatorClients =
		Collections.synchronizedList(new LinkedList<CommunicatorClient>());

	private Map<ID, List<CommunicatorClient>> registeredCommunicatorClients =
		Collections.synchronizedMap(new HashMap<ID, List<CommunicatorClient>>(10));

	private boolean active;

	private boolean exit;

	private NamedThreadPool handlerThreadPool;

	protected LogProxy logger;

	private LicenseService licenseService;

	private int messageInterval = 0;
	
	// Socket Options
	private boolean enableSocketOptions;
	
	private boolean enableKeepAlive;
	
	private boolean enableTcpNoDelay;
	
	private int soLinger = -1;
	
	private int soTimeout = -1;
	
	private int receiveBufferSize = -1;
	
	private int sendBufferSize = -1;

	/**
	 * Constructor for Communicator.
	 */
	public CommunicatorImpl()
	{
		super();
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2.
	 * apjc.Communicator#start()
	 */
	public synchronized void start()
	{
		for (Iterator socketServers = getSocketServers();
			!isExit() && socketServers.hasNext();)
		{
			// Listens for connections from client agents on this socket server.
			AgentListener agentListener =
				new AgentListener((APAddress) socketServers.next());
			add(agentListener);
			Thread thread = new Thread(agentListener, STRINGS[2] + agentListener.getAddress() + "");
			thread.start();
		}

		Integer interval = getLicenseService().getNumberOfSecondsPerEvent();
		if (interval == null)
		{
			interval = DEFAULT_SECONDS_PER_EVENT;
		}
		setMessageInterval(interval);
		
		if (!isExit())
		{
			setActive(true);
		}
	}

	/**
	 * @return Iterator
	 */
	private Iterator<APAddress> getSocketServers()
	{
		return getSocketListeners().iterator();
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2.
	 * apjc.Communicator#addSocketListener(APAddress)
	 */
	public void addSocketListener(APAddress address)
	{
		getSocketListeners().add(address);
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2.
	 * apjc.Communicator#removeAllSocketListeners()
	 */
	public void removeAllSocketListeners()
	{
		getSocketListeners().clear();
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2.
	 * apjc.Communicator#stop()
	 */
	public synchronized void stop()
	{
		setExit(true);
		setActive(false);
		deleteObservers();

		for (Iterator agentListeners = getCommunicatorClientListeners().iterator();
			agentListeners.hasNext();)
		{
			AgentListener agentListener = (AgentListener) agentListeners.next();
			agentListener.shutdown();
		}
		clearAgentListeners();

		for (Iterator communicatorClients = getCommunicatorClients().iterator();
			communicatorClients.hasNext();)
		{
			CommunicatorClient communicatorClient = (CommunicatorClient) communicatorClients.next();
			communicatorClient.exit();
		}
		clearCommunicatorClients();

		setExit(false);
	}

	/**
	 * Returns the active.
	 * @return boolean
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Sets the active.
	 * @param active The active to set
	 */
	private void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Returns the exit.
	 * @return boolean
	 */
	private boolean isExit()
	{
		return exit;
	}

	/**
	 * Sets the exit.
	 * @param exit The exit to set
	 */
	private void setExit(boolean exit)
	{
		this.exit = exit;
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2.
	 * apjc.OutboundMessageHandler#send(APMessage)
	 */
	public void send(APMessage message) throws NoRouteException
	{
		String agentID = message.getDataTag(STRINGS[1]);
		String clientID = message.getDataTag(STRINGS[0]);
		send(agentID, clientID, message);
	}

	public void send(String agentID, String clientID, APMessage message) throws NoRouteException
	{
		List<CommunicatorClient> communicatorClients =
			getAvailableCommunicatorClients(agentID, clientID);

		if (communicatorClients != null)
		{
			for (Iterator agentClientWrappers = communicatorClients.iterator();
				agentClientWrappers.hasNext();)
			{
				CommunicatorClient communicatorClient =
					(CommunicatorClient) agentClientWrappers.next();

				try
				{
					communicatorClient.send(message);
					return;
				}
				catch (Exception e)
				{
					// Attempt another agent proxy...
				}
				catch (Error e)
				{
					// Attempt another agent proxy...
				}
			}
		}
		throw new NoRouteException();
	}

	/**
	 * @param client
	 */
	private void register(CommunicatorClient client)
	{
		ID agentID = new ID(client.getAgentID());

		if (isNewAgent(agentID) && !canRegisterNewAgent())
		{
			getLogger().logWarn(LogMessages.LICENSE_ERROR, new Object[]
				{
					getMaxAgents(), client.getAgentID()
				});
			getRegisteredCommunicatorClients().remove(new ID( client.getAgentID()));
			unregisterClient(client);
			client.shutdown();
			return;
		}
		
		client.setTimeInterval(getMessageInterval());

		if (isNewAgent(agentID))
		{
			getLogger().logDebug(LogMessages.ADD_ROUTE, new Object[]
				{
					agentID
				});
			getRegisteredCommunicatorClients().put(
				agentID, Collections.synchronizedList(new LinkedList<CommunicatorClient>()));
		}

		getRegisteredCommunicatorClients().get(agentID).add(client);

		// We do allow having no known web clients, but must still register
		// this Java agent, regardless..
		if (client.getClientIDs().isEmpty())
		{
			getRegistrationHandler().register(client.getAgentID());
			return;
		}
		getRegistrationHandler().register(client.getAgentID(), client.getClientIDs());
	}


	private boolean isNewAgent(ID agentID)
	{
		return !(getRegisteredCommunicatorClients().containsKey(agentID));
	}

	/**
	 * @param agentID
	 * @param clientID
	 * @return List
	 */
	public List<CommunicatorClient> getAvailableCommunicatorClients(String agentID, String clientID)
	{
		List<CommunicatorClient> clients = new ArrayList<CommunicatorClient>();

		for (Iterator agentIDs = getRegisteredCommunicatorClients().keySet().iterator();
			agentIDs.hasNext();)
		{
			ID currentAgentID = (ID) agentIDs.next();
			List agentClients = (List)getRegisteredCommunicatorClients().get(currentAgentID);

			if (agentClients == null)
			{
				continue;
			}

			synchronized (agentClients)
			{
				for (Iterator communicatorClients = agentClients.iterator();
					communicatorClients.hasNext();)
				{
					CommunicatorClient communicatorClient =
						(CommunicatorClient) communicatorClients.next();

					if (communicatorClient.getClientIDs().contains(clientID.toLowerCase()) &&
						!clients.contains(communicatorClient))
					{
						// Place at top.
						if (currentAgentID.equals(new ID(agentID)))
						{
							clients.add(0, communicatorClient);
						}
						else // Normal round-robin.
						{
							clients.add(communicatorClient);
						}
					}
				}
			}
		}

		if (clients.isEmpty())
		{
			getLogger().logError(LogMessages.NO_AVAILIABLE_CLIENT, new Object[]
				{
					agentID
				});
		}

		return clients;
	}
	
	
	private void registerClient(CommunicatorClient client)
	{
		add(client);

		// Observe this communicator client to ensure that registrations
		// and unregistrations with the cloud remains in sync...
		client.addObserver(this);
	}
	
	private void unregisterClient(CommunicatorClient client)
	{
		client.deleteObserver(this);
		remove(client);
		
		setChanged();
		notifyObservers(client);
	}
	
	/**
	 * @param client
	 */
	public void unregister(CommunicatorClient client)
	{
		boolean debug = getLogger().isDebugEnabled();
		if (debug)
		{
			getLogger().logDebug(LogMessages.COMMUNICATOR_CLIENT_UNREGISTERING_AGENT, new Object[]
				{
					client.toString()
				});
		}
		unregisterClient(client);

	
		if(client.toString() != null)
		{	
			getRegistrationHandler().unregister(client.toString());
		}
	}

	/* Observer Callback */
	public void update(Observable o, Object arg)
	{
		int type = ((Integer)arg).intValue();

		// 1 requests a registration, 0 an unregistration.
		if (type == 1)
		{
			CommunicatorClient communicatorClient = (CommunicatorClient) o;

			register(communicatorClient);
			return;
		}

		if (type == 0)
		{
			CommunicatorClient communicatorClient = (CommunicatorClient) o;

			unregister(communicatorClient);
			return;
		}

	}

	/**
	 * @param client <code>CommunicatorClient</code>
	 */
	private void add(CommunicatorClient client)
	{
		getCommunicatorClients().add(client);
	}

	private void remove(CommunicatorClient client)
	{
		getCommunicatorClients().remove(client);

		if(client.getAgentID() == null)
		{
			return;
		}

		ID agentID = new ID(client.toString());

		if (!getRegisteredCommunicatorClients().containsKey(agentID))
		{
			return;
		}
		getLogger().logDebug(LogMessages.REMOVE_ROUTE, new Object[]
			{
				agentID
			});

		getRegisteredCommunicatorClients().remove(agentID);
	}

	/**
	 * Returns the registeredCommunicatorClients.
	 * @return Map
	 */
	private Map<ID, List<CommunicatorClient>> getRegisteredCommunicatorClients()
	{
		return registeredCommunicatorClients;
	}


	/**
	 * @return List
	 */
	private List<CommunicatorClient> getCommunicatorClients()
	{
		return communicatorClients;
	}

	private void clearCommunicatorClients()
	{
		getCommunicatorClients().clear();
		getLogger().logDebug(LogMessages.CLEAN_ALL_ROUTES, new Object[] {});
		getRegisteredCommunicatorClients().clear();
	}

	private void add(AgentListener agentListener)
	{
		getCommunicatorClientListeners().add(agentListener);
	}

	private void clearAgentListeners()
	{
		getCommunicatorClientListeners().clear();
	}

	/**
	 * @return List
	 */
	private List<AgentListener> getCommunicatorClientListeners()
	{
		return communicatorClientListeners;
	}

	/**
	 * @see com.mitebex.apex.component.hub.ape2
	 * .apjc.Communicator#shutdownClient(String)
	 */
	public void shutdownClient(String agentID)
	{
		List<CommunicatorClient> clients =
			getRegisteredCommunicatorClients().get(new ID(agentID));

		synchronized (clients)
		{
			for (Iterator agentClientWrappers = clients.iterator(); agentClientWrappers.hasNext();)
			{
				CommunicatorClient agentClientWrapper =
					(CommunicatorClient) agentClientWrappers.next();

				// Remove registered agent proxy
				agentClientWrappers.remove();

				// Remove generic agent proxy.
				getCommunicatorClients().remove(agentClientWrapper);
				agentClientWrapper.deleteObserver(this);
				agentClientWrapper.shutdown();
			}
		}
	}

	private synchronized boolean canRegisterNewAgent()
	{
		int maxAgents = getMaxAgents();
		
		if (maxAgents < 0)
		{
			return true;
		}
		
		if (getRegisteredCommunicatorClients().keySet().size() < maxAgents)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the socketListeners.
	 * @return List
	 */
	private synchronized List<APAddress> getSocketListeners()
	{
		if (socketListeners == null)
		{
			socketListeners = new ArrayList<APAddress>();
		}

		return socketListeners;
	}

	/**
	 * Returns the registrationHandler.
	 * @return RegistrationHandler
	 */
	public RegistrationHandler getRegistrationHandler()
	{
		return registrationHandler;
	}

	/**
	 * Sets the registrationHandler.
	 * @param registrationHandler The registrationHandler to set
	 */
	public void setRegistrationHandler(RegistrationHandler registrationHandler)
	{
		this.registrationHandler = registrationHandler;
	}

	/**
	 * Returns the inboundMessageHandler.
	 * @return InboundMessageHandler
	 */
	public InboundMessageHandler getInboundMessageHandler()
	{
		return inboundMessageHandler;
	}

	/**
	 * Sets the inboundMessageHandler.
	 * @param inboundMessageHandler The inboundMessageHandler to set
	 */
	public void setInboundMessageHandler(InboundMessageHandler inboundMessageHandler)
	{
		this.inboundMessageHandler = inboundMessageHandler;
	}

	private int getMaxAgents()
	{
		Integer maxJavaClients = getLicenseService().getMaxNumberOfJavaClients();
		if (maxJavaClients == null)
		{
			// Default
			return 0;
		}

		return maxJavaClients;
	}

	protected LogProxy getLogger()
	{
		if (logger == null)
		{
			logger = new LogProxy(getClass());
		}
		return logger;
	}

	public NamedThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(NamedThreadPool handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public LicenseService getLicenseService()
	{
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService)
	{
		this.licenseService = licenseService;
	}

	public int getMessageInterval()
	{
		return messageInterval;
	}

	public void setMessageInterval(int messageInterval)
	{
		this.messageInterval = messageInterval;
	}
	
	private void setSocketOptions(Socket socket) throws SocketException
	{
		if (!isEnableSocketOptions())
		{
			return;
		}
		
		try
		{
			socket.setKeepAlive(isEnableKeepAlive());
			
			socket.setTcpNoDelay(isEnableTcpNoDelay());
			
			if (getSoLinger() > -1)
			{
				socket.setSoLinger(true, getSoLinger());
			}
			
			if (getSoTimeout() > -1)
			{
				socket.setSoTimeout(getSoTimeout());
			}
			
			if (getReceiveBufferSize() > -1)
			{
				socket.setReceiveBufferSize(getReceiveBufferSize());
			}
			
			if (getSendBufferSize() > -1)
			{
				socket.setSendBufferSize(getSendBufferSize());
			}
		}
		catch (SocketException se)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().logDebug(LogMessages.COMMUNICATOR_SOCKET_OPTIONS_FAILED, new Object[]
					{
						se.getMessage()
					});
			}
		}
	}
	
	/**
	 * @return Returns the enableSocketOptions.
	 */
	public boolean isEnableSocketOptions()
	{
		return enableSocketOptions;
	}
	/**
	 * @param enableSocketOptions The enableSocketOptions to set.
	 */
	public void setEnableSocketOptions(boolean enableSocketOptions)
	{
		this.enableSocketOptions = enableSocketOptions;
	}
	/**
	 * @return Returns the enableKeepAlive.
	 */
	public boolean isEnableKeepAlive()
	{
		return enableKeepAlive;
	}
	/**
	 * @param enableKeepAlive The enableKeepAlive to set.
	 */
	public void setEnableKeepAlive(boolean enableKeepAlive)
	{
		this.enableKeepAlive = enableKeepAlive;
	}
	/**
	 * @return Returns the enableTcpNoDelay.
	 */
	public boolean isEnableTcpNoDelay()
	{
		return enableTcpNoDelay;
	}
	/**
	 * @param enableTcpNoDelay The enableTcpNoDelay to set.
	 */
	public void setEnableTcpNoDelay(boolean enableTcpNoDelay)
	{
		this.enableTcpNoDelay = enableTcpNoDelay;
	}
	/**
	 * @return Returns the soLinger.
	 */
	public int getSoLinger()
	{
		return soLinger;
	}
	/**
	 * @param soLinger The soLinger to set.
	 */
	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}
	/**
	 * @return Returns the soTimeout.
	 */
	public int getSoTimeout()
	{
		return soTimeout;
	}
	/**
	 * @param soTimeout The soTimeout to set.
	 */
	public void setSoTimeout(int soTimeout)
	{
		this.soTimeout = soTimeout;
	}
	/**
	 * @return Returns the receiveBufferSize.
	 */
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	/**
	 * @param receiveBufferSize The receiveBufferSize to set.
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	/**
	 * @return Returns the sendBufferSize.
	 */
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	/**
	 * @param sendBufferSize The sendBufferSize to set.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * Decodes an entry of the string table.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 5;
		}
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 33;
					break;
				default:
					mask = 5;
					break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

	class AgentListener implements Runnable
	{
		private static final int MAX_BIND_ATTEMPTS = 10;

		private APAddress apAddress;

		private ServerSocket serverSocket;

		private boolean running;

		/**
		 * Create a new instance of this agent listener.
		 *
		 * @param apAddress
		 */
		protected AgentListener(APAddress apAddress)
		{
			setAPAddress(apAddress);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@SuppressExceptionLogging
		public void run()
		{
			do
			{
				try
				{
					ServerSocket server = getServerSocket();
					if (server == null)
					{
						Thread.sleep(1000);
						continue;
					}
					Socket socket = server.accept();

					// We didn't mean to accept this socket since we're already
					// shutting down, so lets be a good citizen and close it as
					// opposed to leaking it out there.
					if (!isRunning())
					{
						socket.close();
						break;
					}
					
					setSocketOptions(socket);

					// Connection made. The client is executed on the handler thread
					// pool so we don't get stuck in here having to wait for the socket
					// interactions to happen before letting more connections occur.
					boolean debugging = getLogger().isDebugEnabled();
					if (debugging)
					{
						getLogger().logDebug(LogMessages.COMMUNICATOR_CREATING_NEW_CONNECTION,
							new Object[]
							{
								getCommunicatorClients().size()
							});
					}

					final CommunicatorClient commClient =
						new CommunicatorClient(socket, getInboundMessageHandler(), getEOM());

					commClient.setHandlerThreadPool(getHandlerThreadPool());
					
					// Run this client on the communicator thread pool
					getHandlerThreadPool().execute(commClient);
					
					// Register this client with the communicator
					registerClient(commClient);

				}
				catch (SocketTimeoutException ste)
				{
					// Thrown whenever the accept times out without a connection.
				}
				catch (RejectedExecutionException e)
				{
					// This should only happen when the server is shutting down.
				}
				catch (InterruptedIOException iioe)
				{
					getLogger().logError(LogMessages.ERROR_RAISED, new Object[]
						{
							iioe.getMessage()
						});
				}
				catch (Exception e)
				{
					getLogger().logError(LogMessages.ERROR_RAISED, new Object[]
						{
							e.getMessage()
						});

					closeServerSocket();
					break;

				}
			}
			while (isRunning());
		}

		protected void shutdown()
		{
			setRunning(false);
			closeServerSocket();
		}

		/**
		 * Sets the running.
		 * @param running The running to set
		 */
		private void setRunning(boolean running)
		{
			this.running = running;
		}

		/**
		 * Returns the running.
		 * @return boolean
		 */
		private boolean isRunning()
		{
			return running;
		}

		/**
		 * Returns the address.
		 * @return InetAddress
		 */
		private InetAddress getAddress()
		{
			return getAPAddress().getInetAddress();
		}
		
		/**
		 * Returns the EOM.
		 * @return String
		 */
		private String getEOM()
		{
			return getAPAddress().getEOM();
		}

		/**
		 * Returns the port.
		 * @return int
		 */

		private int getPort()
		{
			return getAPAddress().getPort();
		}

		/**
		 * Returns the apAddress.
		 * @return APAddress
		 */
		private APAddress getAPAddress()
		{
			return apAddress;
		}

		/**
		 * Sets the apAddress.
		 * @param apAddress The apAddress to set
		 */
		private void setAPAddress(APAddress apAddress)
		{
			this.apAddress = apAddress;
		}

		/**
		 * Sets the serverSocket.
		 * @param serverSocket The serverSocket to set
		 */
		private void setServerSocket(ServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
		}

		private ServerSocket getServerSocket()
		{
			if (serverSocket == null)
			{
				serverSocket = createServerSocket();
			}
			return serverSocket;
		}

		private ServerSocket createServerSocket()
		{
			ServerSocket serverSocket = null;
			int bindAttempts = 0;
			while (!isExit() && !isRunning() && bindAttempts++ < getMaxBindAttempts())
			{
				try
				{
					serverSocket = new ServerSocket(getPort(), 0, getAddress());
					serverSocket.setSoTimeout(SOCKET_TIMEOUT);
					setRunning(true);
				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(getBindDelay());
					}
					catch (InterruptedException e1)
					{
						// Retry the bind straight away.
					}
			
				}
			}
			return serverSocket;
		}

		private void closeServerSocket()
		{
			try
			{
				if (getServerSocket() != null)
				{
					getServerSocket().close();
				}
			}
			catch (Exception e)
			{
				getLogger().logError(LogMessages.SERVER_CLOSE_EXCEPTION, new Object[]
					{
						e.getMessage()
					});
			}
			setServerSocket(null);
		}

		private int getBindDelay()
		{
			return 2000;
		}
		
		private int getMaxBindAttempts()
		{
			return MAX_BIND_ATTEMPTS;
		}
	}
}
