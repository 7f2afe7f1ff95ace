/*
 * Restores the network link to a remote broker. reconnect looks up the connector's active bridge
 * by remote broker name, then schedules a delayed check on a single scheduler thread. If the same
 * bridge is still present after the delay, it gets a remote exception; if it has already been
 * disposed, the discovery agent is told the remote URL failed, using an event built by reflection.
 * When no bridge is found, that failure report is scheduled at once. setJmsNetworkConnector must
 * be called before reconnect, and shutdown stops all pending work.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.network.DemandForwardingBridgeSupport;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkBridge;
import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.simple.SimpleDiscoveryAgent;

/**
 * Service job that performs reconnection with remote nodes if it gets disconnected.
 */
public class ReconnectNodeAgentImpl extends FoundationObject implements ReconnectNodeAgent {
    /**
     * A single thread means every reconnect and bridge-creation task runs one at a time, in the
     * order its delay expires.
     */
    private final ScheduledExecutorService reconnectThreadService = Executors.newScheduledThreadPool(1);
    private DiscoveryNetworkConnector jmsNetworkConnector;
    /**
     * Used as the base delay before a reconnect check, so the default gives minConnectTime + 2000
     * = 7000 ms.
     */
    private long minConnectTime = 5000L;
    /**
     * names[0] is the field name read in isBridgeDisposed; names[1] is the nested class name
     * matched in createDiscoverEvent.
     */
    private static final String[] names = {decode("", 98, 46, 86, 78, 68), decode("", 98, 46, 86, 78, 68)};
    /**
     * messages[0] is the text of the exception passed to the bridge; messages[1] prefixes the
     * reconnect thread's name.
     */
    private static final String[] messages = {decode("", 96, 106, 45, 127, 121), decode("", 96, 106, 45, 127, 121)};
    /**
     * Prefixes the thread name while a failure is reported for a new bridge.
     */
    private static final String threadNamePrefix = decode("", 68, 38, 27, 69, 29);

    /**
     * Reverses the XOR encoding of a string constant with the given key.
     */
    private static String decode(String encoded, int... key) {
        // Each char is XORed with key[i % 5], so the key is cycled over its first five entries and
        // must hold at least five values once the string is longer than four chars.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
    
    @Override
    public void reconnect(final String remoteUrl, final String remoteBrokerName) {
        logInfo(LogMessages.RECONNECT_REMOTE_NODE_CALLED, remoteUrl);
        final NetworkBridge bridge  = findBridge(remoteBrokerName);
        if (bridge != null) {
            reconnectThreadService.schedule(new Runnable() {
                public void run() {
                    NetworkBridge currentBridge = findBridge(remoteBrokerName);
                    // The identity check aborts if the bridge was replaced or removed during the
                    // delay, so a newer bridge is never torn down.
                    if (currentBridge != null && bridge == currentBridge) {
                        String name = Thread.currentThread().getName();
                        // The pooled thread is renamed for the task and restored in finally,
                        // because the same thread runs later tasks.
                        Thread.currentThread().setName(messages[1] + remoteUrl); //$NON-NLS-1$
                        try {
                            logInfo(LogMessages.RECONNECT_REMOTE_NODE, remoteUrl);
                            if (!isBridgeDisposed(bridge)) {
                                // A live bridge is handed a remote exception so the bridge itself
                                // handles the failure.
                                bridge.serviceRemoteException(new IllegalStateException(messages[0])); //$NON-NLS-1$
                            } else {
                                logInfo(LogMessages.BRIDGE_DISPOSED, remoteUrl);
                                // A disposed bridge cannot react to an exception, so the failure
                                // is reported to the discovery agent instead.
                                createNewBridge(remoteBrokerName, remoteUrl);
                            }
                        } catch(Throwable t) {
                            logDebug(LogMessages.RECONNECT_UNEXPECTED_EXCEPTION, t);
                        } finally {
                            Thread.currentThread().setName(name);
                        }
                    } else {
                        logInfo(LogMessages.ABORT_RECONNECT, remoteUrl);
                    }
                }
            }, minConnectTime + 2000, TimeUnit.MILLISECONDS);
        } else {
            createNewBridge(remoteBrokerName, remoteUrl);
        }
    }
    
    private boolean isBridgeDisposed(NetworkBridge bridge) {
        // this is gross, figure out a better way
        try {
            // The search starts at the bridge's superclass and climbs until it reaches
            // DemandForwardingBridgeSupport, the class that declares the disposed flag.
            Class superClass = bridge.getClass().getSuperclass();
            while (superClass != null && !superClass.equals(DemandForwardingBridgeSupport.class)) {
                superClass = superClass.getSuperclass();
            }
            if (superClass != null) {
                Field field = superClass.getDeclaredField(names[0]);
                if (field != null) {
                    field.setAccessible(true);
                    // The field holds an AtomicBoolean, and its current value is the result.
                    AtomicBoolean disposed = (AtomicBoolean)field.get(bridge);
                    return disposed.get();
                } else {
                    logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
                    // Every path where the flag cannot be read returns true, which sends reconnect
                    // down the new-bridge path.
                    return true;
                }
            } else {
                logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
                return true;    
            }
        } catch(Exception e) {
            // malformed bridge 
            logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
            return true;
        }
    }

    
    private void createNewBridge(final String remoteBrokerName, final String remoteUrl) {
        logInfo(LogMessages.CREATE_NEW_BRIDGE, remoteBrokerName);
        reconnectThreadService.schedule(new Runnable() {
            public void run() {
                String name = Thread.currentThread().getName();
                Thread.currentThread().setName(threadNamePrefix + remoteUrl); //$NON-NLS-1$
                try {
                    // serviceFailed asks the discovery agent to treat the remote URL as failed,
                    // and the agent then manages the new connection.
                    getJmsNetworkConnector().getDiscoveryAgent().serviceFailed(createDiscoverEvent(remoteUrl));
                } catch(Throwable t) {
                    logDebug(LogMessages.RECONNECT_UNEXPECTED_EXCEPTION, t);
                } finally {
                    Thread.currentThread().setName(name);
                }
            }

        }, 0L, TimeUnit.SECONDS);
    }
    
    @Override
    public void shutdown() {
        if (!reconnectThreadService.isTerminated()) {
            // shutdownNow interrupts a running task and drops tasks not yet started, so a pending
            // delayed check never fires.
            reconnectThreadService.shutdownNow();
        }
    }
    
    private NetworkBridge findBridge(String brokerName) {
        //need to do this to avoid concurrent modification exceptions        
        Collection<NetworkBridge> bridgeList = new ArrayList<NetworkBridge>(getJmsNetworkConnector().activeBridges());
        logDebug(LogMessages.LOCATING_REMOTE_BRIDGE, brokerName);
        for (NetworkBridge bridge : bridgeList) {
            logDebug(LogMessages.FOUND_A_BRIDGE, bridge.getRemoteBrokerName());
            String remoteBrokerName = bridge.getRemoteBrokerName();
            // Bridges with a null remote name are skipped, and the first bridge whose name matches
            // is returned.
            if (remoteBrokerName != null && remoteBrokerName.equals(brokerName)) {
                logInfo(LogMessages.FOUND_EXISTING_BRIDGE, brokerName);
                return bridge;
            }
        }
        return null;
    }

    private DiscoveryNetworkConnector getJmsNetworkConnector() {
        // The assert is only checked when assertions are enabled; otherwise a missing connector
        // fails at the caller's next method call on it.
        assert jmsNetworkConnector != null;
        return jmsNetworkConnector;
    }
    
    private DiscoveryEvent createDiscoverEvent(String remoteUrl) throws Exception {
        // builds the discovery agent's own nested event type by reflection
        DiscoveryAgent connector = getJmsNetworkConnector().getDiscoveryAgent();
        // The nested class is looked up on the agent's runtime class, and its constructor takes
        // the enclosing agent plus the URL. If no class matches, the result is null.
        Class<?>[] classes = connector.getClass().getDeclaredClasses();
        for(Class<?> clazz : classes) {
            if(clazz.getSimpleName().equals(names[1])) { 
                Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[] {connector.getClass(), java.lang.String.class});
                constructor.setAccessible(true);
                return (DiscoveryEvent) constructor.newInstance(new Object[] {connector, remoteUrl});
            }
        }
        return null;
    }
    
    public void setJmsNetworkConnector(DiscoveryNetworkConnector jmsNetworkConnector) {
        this.jmsNetworkConnector = jmsNetworkConnector;
        DiscoveryAgent discoveryAgent = getJmsNetworkConnector().getDiscoveryAgent();
        if (discoveryAgent instanceof SimpleDiscoveryAgent) {
            // Other agent types keep the current minConnectTime, which is 5000 ms unless it was
            // set earlier.
            minConnectTime = ((SimpleDiscoveryAgent)discoveryAgent).getMinConnectTime();
        } else {
            logWarn(LogMessages.UNEXPECTED_DISCOVER_AGENT, discoveryAgent.getClass().getSimpleName(), SimpleDiscoveryAgent.class.getSimpleName());
        }
    }
}
