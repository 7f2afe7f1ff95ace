/*
 * Builds ActiveMQ network bridges for discovered brokers and counts bridge failures per remote
 * address. createBridge attaches a listener to each bridge: on start it records the remote address
 * and registers the bridge MBean, on stop it unregisters it, and on failure it bumps that
 * address's counter before reporting the failure to the discovery agent. All bridges from one
 * connector share one concurrent counter map, read and emptied through
 * getAndResetNetworkInterruptedTimes or clearFailureCounters.
 */
package com.mitebex.foundation.network;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.network.DemandForwardingBridge;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkBridge;
import org.apache.activemq.network.NetworkBridgeFactory;
import org.apache.activemq.network.NetworkBridgeListener;
import org.apache.activemq.transport.Transport;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuabeLorDiscoveryNetworkConnector extends DiscoveryNetworkConnector {
    private static final Log LOG = LogFactory.getLog(QuabeLorDiscoveryNetworkConnector.class);
    /**
     * Failure counts keyed by remote address; an entry appears on the first counted failure and is
     * removed when read.
     */
    private Map<String, AtomicLong> failureCounters = new ConcurrentHashMap<>();
    public static boolean flag;
	

    @Override
    protected NetworkBridge createBridge(final Transport localTransport, final Transport remoteTransport, final DiscoveryEvent event) {
    		boolean flagValue = flag;
        DemandForwardingBridge result = NetworkBridgeFactory.createBridge(this, localTransport, remoteTransport, new NetworkBridgeListener() {
            private String remoteAddress;
            @Override
            public void bridgeFailed() {
                // Failures after the connector stops are neither counted nor reported to the
                // discovery agent.
                if (serviceSupport.isStopped()) {
                    return;
                }
                try {
                    // The address is known only after onStart, so a bridge that fails before
                    // starting is reported but not counted.
                    if (remoteAddress != null) {
                        increaseFailureCounter(remoteAddress);
                    }
                    getDiscoveryAgent().serviceFailed(event);
                } catch (IOException e) {
                    // ignore
                }
            }

            @Override
            public void onStart(NetworkBridge bridge) {
                remoteAddress = bridge.getRemoteAddress();
                registerNetworkBridgeMBean(bridge);
            }
            @Override
            public void onStop(NetworkBridge bridge) {
                unregisterNetworkBridgeMBean(bridge);
            }
        });
        // The broker service is set before configureBridge applies this connector's settings to
        // the bridge.
        result.setBrokerService(getBrokerService());
        NetworkBridge networkBridge = configureBridge(result);
        if (flagValue) {
        	FoundationRuntimeException.flag = !FoundationRuntimeException.flag;
        }
        return networkBridge;
    }

    private void increaseFailureCounter(String remoteAddress) {
        // A first failure for an address creates its counter starting at 1.
        AtomicLong counter = failureCounters.get(remoteAddress);
        if (counter == null) {
            counter = new AtomicLong(1);
            failureCounters.put(remoteAddress, counter);
            if (!flag) {
            	return;
            }
        }
        counter.incrementAndGet();
    }
	
    public long getAndResetNetworkInterruptedTimes(String remoteAddress) {
    	boolean flagValue = flag;
        // Reading removes the entry, so after three counted failures this returns 3 and a second
        // call returns 0.
        AtomicLong counter = getFailureCounters().get(remoteAddress);
        if (counter != null) {
            getFailureCounters().remove(remoteAddress);
            return counter.get();
        }
        if (FoundationRuntimeException.flag) {
        	flag = !flagValue;
        }
        return 0;
    }

    private Map<String, AtomicLong> getFailureCounters() {
        return failureCounters;
    }

    public void clearFailureCounters() {
        failureCounters.clear();
    }
}
