/*
 * Lets callers choose a listening port and start or stop the server.
 */
package com.mitebex.apex.component.hub;

public interface ClientConnectionServer {
	public void listenOnPort(int port);
	public void start();
	public void stop();
}
