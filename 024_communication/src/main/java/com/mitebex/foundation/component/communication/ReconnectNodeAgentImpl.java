/*
 * Forces an ActiveMQ discovery network connector to rebuild its bridge to one remote broker.
 * reconnect looks up the active bridge by remote broker name. If it finds one, it waits
 * minConnectTime plus two seconds on a one-thread scheduler, then acts only if that same bridge
 * object is still active: it reports a remote exception to the bridge, or, if the bridge is
 * already disposed, reports the URL as failed to the discovery agent. With no bridge, the
 * discovery-agent step is scheduled at once. setJmsNetworkConnector must be called before
 * reconnect; it also copies the agent's minimum connect time, and shutdown stops the scheduler.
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

public class ReconnectNodeAgentImpl extends FoundationObject implements ReconnectNodeAgent
{
    /**
     * A single thread runs every delayed check and every discovery-agent task one at a time, in
     * the order they become due.
     */
    private final ScheduledExecutorService reconnectThreadService = Executors.newScheduledThreadPool(1);
    private DiscoveryNetworkConnector jmsNetworkConnector;
    /**
     * Used as-is when the agent is not a SimpleDiscoveryAgent. With this default, the delayed
     * check in reconnect runs 7000 ms after the call.
     */
    private long minConnectTime = 5000L;
    
    @Override
    public void reconnect(final String remoteUrl, final String remoteBrokerName)
    {
        logInfo(LogMessages.RECONNECT_REMOTE_NODE_CALLED, remoteUrl);
        // This reference is kept so the delayed task can check that the bridge it acts on is the
        // very same object.
        final NetworkBridge foundBefore = findBridge(remoteBrokerName);
        if (null != foundBefore)
        {
            reconnectThreadService.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    NetworkBridge foundNow = findBridge(remoteBrokerName);
                    // Compares by identity, not by broker name. If ActiveMQ has already replaced
                    // the bridge with a new one for the same broker, the task aborts instead of
                    // failing the new bridge.
                    if ((null != foundNow) && (foundBefore == foundNow)) {
                        String originalName = Thread.currentThread().getName();
                        // Pool threads are reused, so the original name is saved and put back in
                        // the finally block.
                        Thread.currentThread().setName("reconnectWithNode removeUrl = " + remoteUrl);
                        try {
                            logInfo(LogMessages.RECONNECT_REMOTE_NODE, remoteUrl);
                            
                            if (!isBridgeDisposed(foundBefore)) {
                                // A bridge that is still live is failed from inside with an
                                // IllegalStateException.
                                foundBefore.serviceRemoteException(new IllegalStateException("Asymmetric communication"));
                            } else {
                                logInfo(LogMessages.BRIDGE_DISPOSED, remoteUrl);
                                // A disposed bridge cannot be failed again, so the task falls back
                                // to the discovery agent, which schedules another task on the same
                                // thread.
                                createNewBridge(remoteBrokerName, remoteUrl);
                            }
                        } catch (Throwable e) {
                            // Catches Throwable because the Future returned by schedule is
                            // discarded, so an escaped error would otherwise go unseen; it is
                            // logged only at debug level.
                            logDebug(LogMessages.RECONNECT_UNEXPECTED_EXCEPTION, e);
                        } finally {
                            Thread.currentThread().setName(originalName);
                        }   
                    } else {
                        logInfo(LogMessages.ABORT_RECONNECT, remoteUrl);
                    }
                }
            }, minConnectTime + 2000L, TimeUnit.MILLISECONDS);
            // Stops here so that the existing-bridge path never also starts the immediate
            // discovery-agent step below.
            return;
        }
        createNewBridge(remoteBrokerName, remoteUrl);
    }

    /**
     * Walks up from the bridge's superclass to DemandForwardingBridgeSupport and reads its private
     * AtomicBoolean field "disposed" by reflection. Any case where the flag cannot be read,
     * including a missing field, access failure or wrong field type, ends in a warning and returns
     * true, so unknown bridges take the discovery-agent route.
     */
    private boolean isBridgeDisposed(NetworkBridge bridge) {
        try {
            Class parent = bridge.getClass().getSuperclass();
            while ((parent != null) && !parent.equals(DemandForwardingBridgeSupport.class)) {
                parent = parent.getSuperclass();
            }
            
            if (parent != null) {
                Field disposed = parent.getDeclaredField("disposed");
                if (null != disposed) {
                    disposed.setAccessible(true);
                    return ((AtomicBoolean)disposed.get(bridge)).get();
                } else {
                    logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
                }
            } else {
                logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
            }
        } catch (Exception e) {
            logWarn(LogMessages.UNEXPECTED_BRIDGE_TYPE, bridge.getClass().getSimpleName());
        }
        return true;
    }

    private void createNewBridge(final String remoteBrokerName, final String remoteUrl) {
        logInfo(LogMessages.CREATE_NEW_BRIDGE, remoteBrokerName);
        reconnectThreadService.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                String originalName = Thread.currentThread().getName();
                Thread.currentThread().setName("create new bridge with node removeUrl = " + remoteUrl);
                try {
                    // Builds a discovery event for the URL and hands it to the agent's
                    // serviceFailed. If createDiscoverEvent finds no matching nested class, it
                    // passes null.
                    getJmsNetworkConnector().getDiscoveryAgent().serviceFailed(createDiscoverEvent(remoteUrl));
                } catch (Throwable e) {
                    logDebug(LogMessages.RECONNECT_UNEXPECTED_EXCEPTION, e);
                } finally {
                    Thread.currentThread().setName(originalName);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void shutdown()
    {
        if (!reconnectThreadService.isTerminated()) {
            reconnectThreadService.shutdownNow();
        }
    }

    private NetworkBridge findBridge(String remoteBrokerName)
    {
        // Copies activeBridges into a new list first, so the loop runs over a snapshot while
        // bridges may change.
        Collection<NetworkBridge> bridges = new ArrayList<NetworkBridge>(getJmsNetworkConnector().activeBridges());
        logDebug(LogMessages.LOCATING_REMOTE_BRIDGE, remoteBrokerName);
        for (NetworkBridge curr : bridges)
        {
            logDebug(LogMessages.FOUND_A_BRIDGE, curr.getRemoteBrokerName());
            
            String brokerName = curr.getRemoteBrokerName();
            // Bridges with a null broker name are skipped; the first exact match wins.
            if ((brokerName != null) && brokerName.equals(remoteBrokerName))
            {
                logInfo(LogMessages.FOUND_EXISTING_BRIDGE, remoteBrokerName);
                return curr;
            }
        }

        return null;
    }

    private DiscoveryNetworkConnector getJmsNetworkConnector()
    {
        // The assert is checked only when assertions are enabled. Otherwise a missing connector
        // shows up as a NullPointerException at the caller.
        assert(jmsNetworkConnector != null);
        return jmsNetworkConnector;
    }

    private DiscoveryEvent createDiscoverEvent(String service) throws Exception {
        DiscoveryEvent discoverEvent = null;

        // Get ActiveMQ SimpleDiscoveryEvent object using constructor
        DiscoveryAgent parent = getJmsNetworkConnector().getDiscoveryAgent();
        // Searches the agent's declared nested classes for one named SimpleDiscoveryEvent. The
        // constructor is looked up with the agent class as its first parameter, so the agent is
        // passed as the enclosing instance.
        Class[] classes = parent.getClass().getDeclaredClasses();
        for (Class cls : classes) {
            if (cls.getSimpleName().equals("SimpleDiscoveryEvent")) {
                Constructor constructor = cls.getDeclaredConstructor(parent.getClass(), String.class);
                constructor.setAccessible(true);
                discoverEvent = (DiscoveryEvent) constructor.newInstance(parent, service);
                break;
            }
        }
        return discoverEvent;
    }

    public void setJmsNetworkConnector(DiscoveryNetworkConnector jmsNetworkConnector)
    {
        this.jmsNetworkConnector = jmsNetworkConnector;
        DiscoveryAgent discoveryAgent = getJmsNetworkConnector().getDiscoveryAgent();
        if (discoveryAgent instanceof SimpleDiscoveryAgent) {
            // The delay follows the agent's setting; for example, a minConnectTime of 1000 ms
            // gives a reconnect check after 3000 ms.
            minConnectTime = ((SimpleDiscoveryAgent)discoveryAgent).getMinConnectTime();
        } else {
            logWarn(LogMessages.UNEXPECTED_DISCOVER_AGENT, discoveryAgent.getClass().getSimpleName(),
                SimpleDiscoveryAgent.class.getSimpleName());
        }
    }
    
}
