/*
 * Keeps a lock-guarded list of bound SMPP connections that transports add to, borrow from and
 * remove from, and prunes invalid entries each time one is added. Lookups and list changes run
 * under the manager's own monitor. The checkOut and close calls, which may block, run only after
 * that lock is released.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pool of the bound SMPP connections of a device engine, shared by its transports: transports
 * add the connections they bind, check one out to send over it, and remove the ones they close.
 */
public class SmppConnectionManager extends TelviRoObject {

	/**
	 * Guarded by this object's monitor: every access below happens inside a synchronized method or
	 * block.
	 */
	private final List<SmppConnection> connections = new ArrayList<SmppConnection>();

	/**
	 * @return the number of connections in the pool
	 */
	public synchronized int getNumberConnection() {
		return connections.size();
	}

	/**
	 * Checks out a valid connection to the server, preferring one no transport uses; checking out
	 * a used one waits until it is checked in (see SmppConnection.checkOut).
	 *
	 * @return the connection, or null if the pool holds no valid connection to the server
	 */
	public SmppConnection checkOutConnection(String serverAddress, int serverPort) {
		SmppConnection found = null;
		synchronized (this) {
			// A free matching connection ends the search at once. Otherwise the first in-use match
			// is kept as a fallback, so with two busy matches the earlier one in the list is
			// returned.
			for (SmppConnection connection : connections) {
				// A null serverAddress never matches, so the method then returns null without
				// checking anything out.
				if (connection.isConnectionValid() && serverPort == connection.getServerPort()
						&& serverAddress != null && serverAddress.equals(connection.getServerAddress())) {
					if (!connection.isInUsed()) {
						found = connection;
						break;
					}
					if (found == null) {
						found = connection;
					}
				}
			}
		}
		if (found != null) {
			// Called after leaving the lock, so waiting on a busy connection does not stop other
			// threads from using the pool.
			found.checkOut();
		}
		return found;
	}

	/**
	 * Drops the connections that are no longer valid, then adds the given one.
	 */
	public synchronized void addAndRemoveInvalidConnection(SmppConnection connection) {
		for (Iterator<SmppConnection> it = connections.iterator(); it.hasNext();) {
			if (!it.next().isConnectionValid()) {
				it.remove();
			}
		}
		// Duplicates are judged by equals, so re-adding a pooled connection leaves a single entry.
		// A null argument only triggers the pruning.
		if (connection != null && !connections.contains(connection)) {
			connections.add(connection);
		}
	}

	/**
	 * Takes the connection out of the pool (the caller closes it).
	 */
	public synchronized void removeConnection(SmppConnection connection) {
		connections.remove(connection);
	}

	/**
	 * Closes every connection of the pool and empties it.
	 */
	public void removeAllConnections() {
		List<SmppConnection> all;
		synchronized (this) {
			all = new ArrayList<SmppConnection>(connections);
			connections.clear();
		}
		for (SmppConnection connection : all) {
			if (connection.isConnectionValid()) {
				connection.close();
			}
		}
	}
}
