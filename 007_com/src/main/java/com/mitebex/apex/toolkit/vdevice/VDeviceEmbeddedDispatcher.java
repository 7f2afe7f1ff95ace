/*
 * Takes accepted client sockets from a queue and reads notifications from each until none is left,
 * acknowledging every one and queuing it for consumers. run() serves clients one after another on
 * a single thread, waiting at most two seconds for each socket. Other threads hand sockets in
 * through addClientSocket and take notifications out through processNotification. sendReply opens
 * a new connection to the address held in the reply.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.component.device.engine.vdevice.VDeviceNotificationMessage;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceProtocol;
import com.mitebex.apex.component.device.engine.vdevice.VDeviceReply;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Dispatch software that processes notifications from device firmware embedded
 * running.
 * </p>
 */
public class VDeviceEmbeddedDispatcher implements Runnable {

	/**
	 * Read timeout in milliseconds: 1000 * 10 = 10 seconds. A client that sends nothing for that
	 * long makes a read throw, and its socket is then closed.
	 */
	private static int CLIENT_SOCKET_TIMEOUT = 1000 * 10;

	private BlockingQueue<Socket> clientSockets = new LinkedBlockingQueue<>();

	private BlockingQueue<VDeviceNotificationMessage> notifications = new LinkedBlockingQueue<>();

	@Override
	public void run() {
		while (true) {

			Socket client = null;
			DataInputStream dis = null;
			try {
				// The two-second wait brings the loop back to the top even when no client is
				// queued; a null result goes straight to the finally block.
				client = clientSockets.poll(2, TimeUnit.SECONDS);
				if (client != null) {
					client.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
					dis = new DataInputStream(client.getInputStream());
					DataOutputStream dos = new DataOutputStream(
							client.getOutputStream());

					processOneClientRequest(dis, dos);
				}
			} catch (EOFException ex) {
				// The client closed the connection; go on with the next one.
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}
					if (client != null) {
						client.close();
					}
				} catch (IOException e) {
					// Closing failed; nothing more to do for this client.
				}
			}

		}
	}

	private void processOneClientRequest(DataInputStream dis,
			DataOutputStream dos) throws SocketException, IOException,
			Exception {
		int i = 0;
		// Stops when readNotification returns null. An exception ends the loop and the client is
		// closed in run().
		while (processOneJob(dis, dos)) {
			// Process until there is nothing left to read from this client
			// request.
			i++;
		}
	}

	private boolean processOneJob(DataInputStream dis, DataOutputStream dos)
			throws IOException, Exception {
		boolean processed = false;
		VDeviceProtocol protocol = VDeviceProtocol.getInstance();

		VDeviceNotificationMessage notification = protocol
				.readNotification(dis);
		if (notification != null) {
			// The ack is written before queuing, so if sendAck throws, this notification is not
			// queued.
			protocol.sendAck(dos);
			this.getNotifications().add(notification);
			processed = true;
		}
		return processed;
	}

	public void sendReply(VDeviceReply reply) throws Exception {
		try {
			VDeviceProtocol protocol = VDeviceProtocol.getInstance();
			// Uses a fresh connection to the receiver named in the reply, not one of the sockets
			// served by run().
			Socket socket = new Socket(reply.getReceiverIpAddress(),reply.getReceiverPort());
			protocol.sendReply(new DataOutputStream(socket.getOutputStream()), reply);
		} catch (Exception e) {
			throw e;
		}
	}

	public void addClientSocket(Socket client) {
		try {
			// The queue has no capacity limit, so put does not block here.
			clientSockets.put(client);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public VDeviceNotificationMessage processNotification(long timeoutSeconds) {
		VDeviceNotificationMessage message = null;
		try {
			// Returns null if nothing arrives within timeoutSeconds; with zero it only checks the
			// queue without waiting.
			message = getNotifications().poll(timeoutSeconds,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Interrupted while waiting: no notification is returned.
		}

		return message;
	}

	private BlockingQueue<VDeviceNotificationMessage> getNotifications() {
		return notifications;
	}

}
