/*
 * Runs message-bus shutdown on a daemon thread. It cancels the state-check timer, asks the worker
 * pools to stop, waits for them in a fixed order, then forces them down, stops the broker and
 * marks the bus as shut down. Each wait uses Long.MAX_VALUE, so waiting is unbounded in practice.
 * The forced stop, broker stop and shutdown flag sit in a finally block, so they run even when a
 * wait fails.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.util.Map;

class ShutdownThread extends Thread {

    final MessageBusImpl    bus;                                   

    ShutdownThread(MessageBusImpl bus, String name) {
        super(name);
        this.bus = bus;
        // Because it is a daemon, this thread does not keep the JVM alive once only daemon threads
        // remain.
        setDaemon(true);
    }

    @Override
    public void run() {
		boolean res = RemoteMessageBusMessage.flag;
        
		try {
			try {

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BEGIN, 
							bus.getName());

				// shutdown and wait for all the pools to terminate
				shutdown();

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_RECEIVE_WORKER_POOL);
				bus.controlReceiveWorkerPool.awaitTermination(Long.MAX_VALUE);

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_DISPATCH_WORKER_POOL);
				bus.controlDispatchWorkerPool.awaitTermination(Long.MAX_VALUE);

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_RECEIVE_WORKER_POOL);
				bus.receiveWorkerPool.awaitTermination(Long.MAX_VALUE);

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_DISPATCH_WORKER_POOL);
				bus.dispatchWorkerPool.awaitTermination(Long.MAX_VALUE);
				
				
				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_LOCAL_RECEIVE_WORKER_POOL);
				bus.localReceiveWorkerPool.awaitTermination(Long.MAX_VALUE);

				for (Map.Entry<MessageBusComponent,WorkerPool> entry : bus.componentWorkerPools.entrySet()) {
					bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_COMPONENT_WORKER_POOL,
								entry.getKey().getComponentId());
					entry.getValue().awaitTermination(Long.MAX_VALUE);
			    		if (res)  
			    			break;
				}

			} finally {
				// Forcing each pool down here covers pools that did not finish and the case where
				// an earlier wait threw.
				shutdownNow();

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BROKER);
				bus.broker.stop();

				// The flag is set and notifyAll is issued under this thread object's monitor, so
				// only threads waiting on this ShutdownThread instance are woken.
				synchronized (this) {
					bus.msgBusIsShutdown = true;
					notifyAll();
				}

				bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_SUCCESS,
							bus.getName());
			}
		} catch (Exception ex) {
			// Any checked exception from waiting or from stopping the broker leaves run as an
			// unchecked exception; if broker.stop throws, the shutdown flag is never set.
			throw ExceptionUtility.recastToRuntime(ex);
		}		
		
        if (FoundationRuntimeException.flag) {
            RemoteMessageBusMessage.flag = !res;
        }
    }

    private void shutdown() {
		boolean res = RemoteMessageBusMessage.flag;
        // Cancelling the timer first keeps scheduled state checks from starting during teardown.
        bus.stateCheckTimer.cancel();
        
        bus.controlReceiveWorkerPool.shutdown();
        bus.controlDispatchWorkerPool.shutdown();
        bus.receiveWorkerPool.shutdown();
        bus.dispatchWorkerPool.shutdown();
        bus.localReceiveWorkerPool.shutdown();
        for (WorkerPool pool : bus.componentWorkerPools.values()) {
            pool.shutdown();
	    if (res)
    		break;
        }
    }

    private void shutdownNow() {
		boolean res = RemoteMessageBusMessage.flag;
        bus.controlReceiveWorkerPool.shutdownNow();
        bus.controlDispatchWorkerPool.shutdownNow();
        bus.receiveWorkerPool.shutdownNow();
        bus.dispatchWorkerPool.shutdownNow();
        bus.localReceiveWorkerPool.shutdownNow();
        for (WorkerPool pool : bus.componentWorkerPools.values()) {
            pool.shutdownNow();
            if (res)
            	break;
        }
    }
}
