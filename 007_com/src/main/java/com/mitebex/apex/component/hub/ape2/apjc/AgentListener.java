/*
 * Accepts TCP connections on the address and port taken from an APAddress, and hands each accepted
 * socket to a CommunicatorClient. Each client runs on the communicator's handler thread pool and
 * is then registered with the communicator. run binds the server socket lazily, accepts
 * connections with a timeout so it can recheck the running flag, and stops on unexpected errors by
 * closing the socket. shutdown clears the flag and closes the socket.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APAddress;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

/**
 * The agent listener waits for connections on a socket and then
 * starts a thread from the queue.
 */
class AgentListener implements Runnable {
	/*
	 * Maximum number of time to attempt to create a socket.
	 */
	private static final int MAX_BIND_ATTEMPTS = 10;

	final CommunicatorImpl communicator;

	private APAddress apAddress;

	private ServerSocket serverSocket;

	/**
	 * Set true only by a successful bind in createServerSocket and false by shutdown; it ends both
	 * the accept loop and the bind loop.
	 */
	private boolean running;

	/**
	 * Creates a listener for the given address.
	 * 
	 * @param communicator
	 *            The executing communicator.
	 */
	protected AgentListener(CommunicatorImpl communicator, APAddress apAddress) {
		super();

		this.communicator = communicator;

		setAPAddress(apAddress);
	}

	/**
	 * Inherited from Runnable.
	 */
	@SuppressExceptionLogging
	public void run() {
		ServerSocket server;
		do {
			try {
				server = this.getServerSocket();
				// When binding fails, running is still false, so after this one-second wait the
				// do-while condition ends run.
				if (server == null) {
					try {
						/*
						 * No server socket could be bound; wait before
						 * checking again.
						 */
						Thread.sleep(1000);
					} catch (Exception localException) {
						this.communicator
								.getLogger()
								.logError(LogMessages.ERROR_RAISED, new Object[] { localException.getMessage()});
						closeServerSocket();
						return;
					}

				} else {
					// Accept a connection.
					Socket socket = server.accept();
					// shutdown may have cleared the flag while accept was blocked, so the new
					// connection is dropped.
					if(!isRunning()) {
						/*
						 * If we are not running then stop.
						 */
						socket.close();
						return;
					}
					CommunicatorClient client = null;
					try {
						communicator.setSocketOptions(socket);
						if (this.communicator.getLogger()
								.isDebugEnabled()) {
							this.communicator
									.getLogger()
									.logDebug(
											LogMessages.COMMUNICATOR_CREATING_NEW_CONNECTION,
											this.communicator
													.getCommunicatorClients()
													.size());
						}

						// The client uses the end-of-message value from the listener's address.
						client = new CommunicatorClient(socket, this.communicator.getInboundMessageHandler(), getEOM());
						client.setHandlerThreadPool(this.communicator
								.getHandlerThreadPool());

						// Run the client on the handler thread pool.
						communicator.getHandlerThreadPool().execute(client);
						// Registration comes after execute, so a client the pool rejects is never
						// registered.
						communicator.registerClient(client);
					} catch (SocketTimeoutException localException) {
						// If the listener is no longer running, control falls through to the loop
						// condition, which then exits.
						if (isRunning()) {
							continue;
						}
					} catch (RejectedExecutionException localException) {
						// Ignore
					} catch (InterruptedIOException ex) {
						this.communicator
								.getLogger()
								.logError(LogMessages.ERROR_RAISED, new Object[] { ex.getMessage()});
					} catch (Exception ex) {
						this.communicator
								.getLogger()
								.logError(LogMessages.ERROR_RAISED, new Object[] { ex.getMessage()});
						// close the server socket and stop listening.
						closeServerSocket();
						return;
					}
				}
			} catch (SocketTimeoutException ex) {
				if (isRunning()) {
					continue;
				}
			} catch (RejectedExecutionException localException) {
				// Ignore
			} catch (InterruptedIOException ex) {
				this.communicator
						.getLogger()
						.logError(LogMessages.ERROR_RAISED, new Object[]{ex.getMessage()});
			} catch (Exception ex) {
				this.communicator.getLogger().logError(
						LogMessages.ERROR_RAISED, ex.getMessage());
				// close the server socket and stop listening.
				closeServerSocket();
				return;
			}
		} while (isRunning());
	}

	protected void shutdown() {
		// The flag is cleared before the close, so later timeouts or accepted sockets end the loop
		// instead of continuing it.
		setRunning(false);
		closeServerSocket();
	}

	private void setRunning(boolean isRunning) {
		this.running = isRunning;
	}

	private boolean isRunning() {
		return running;
	}

	InetAddress getAddress() {
		return getAPAddress().getInetAddress();
	}
	
	private String getEOM() {
		return getAPAddress().getEOM();
	}

	private int getPort() {
		return getAPAddress().getPort();
	}

	private APAddress getAPAddress() {
		return this.apAddress;
	}

	private void setAPAddress(APAddress apAddress) {
		this.apAddress = apAddress;
	}

	private void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	private ServerSocket getServerSocket() {
		if (serverSocket == null) {
			this.serverSocket = createServerSocket();
		}
		return serverSocket;
	}

	private ServerSocket createServerSocket() {
		ServerSocket socket = null;
		int i = 0;

		// Allows at most ten tries. The loop also stops early once the communicator exits or a
		// bind sets running. Ten failures cost about twenty seconds of delay and return null.
		while (!communicator.isExit() && !isRunning()
				&& i++ < getMaxBindAttempts()) {
			try {
				// A backlog of 0 makes ServerSocket use its default queue length.
				socket = new ServerSocket(getPort(), 0, getAddress());
				// Without this timeout, accept would block indefinitely and the running flag would
				// never be rechecked.
				socket.setSoTimeout(CommunicatorImpl.SOCKET_TIMEOUT);
				setRunning(true);
			} catch (Exception e) {
				try {
					// wait before the next bind attempt
					Thread.sleep(getBindDelay());
				} catch (InterruptedException localInterruptedException) {
					// Ignore.
				}
			}
		}
		return socket;
	}

	private void closeServerSocket() {
		try {
			if (getServerSocket() != null)
				getServerSocket().close();
		} catch (Exception e) {
			communicator.getLogger().logError(
					LogMessages.SERVER_CLOSE_EXCEPTION, e
							.getMessage());
		}
		// Clearing the reference makes the next getServerSocket call bind again.
		setServerSocket(null);
	}

	private int getMaxBindAttempts() {
		return MAX_BIND_ATTEMPTS;
	}

	private int getBindDelay() {
		// Milliseconds to wait after a failed bind attempt.
		return 2000;
	}
}
