package com.mitebex.foundation.component.communication;

/**
 * Re-establishes the network bridge of the message bus to a remote node when the connection to it
 * was lost.
 */
public interface ReconnectNodeAgent {

    /**
     * Restarts the bridge to the remote broker, or asks the discovery agent for a new bridge when
     * there is none.
     * 
     * @param remoteUrl the URL of the remote broker
     * @param remoteBrokerName the name of the remote broker
     */
    void reconnect(String remoteUrl, String remoteBrokerName);

    /**
     * Stops the reconnection thread.
     */
    void shutdown();
}
