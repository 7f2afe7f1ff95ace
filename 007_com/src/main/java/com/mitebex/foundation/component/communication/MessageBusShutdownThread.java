/*
 * Stops a message bus in two phases on its own daemon thread. First it cancels the timer and asks
 * every worker pool to stop taking work, then it waits for each pool in turn: control, then
 * pending dissemination, then local and per-component pools. A finally block then forces all pools
 * down, stops the broker and sets the bus's shutdown flag, so these steps run even if a wait
 * throws.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.util.Map;

/**
 * The thread that waits for the busy MessageBus thread pools to complete,
 * terminating the MessageBus when the pools are finished.
 */
class MessageBusShutdownThread extends Thread {
	final MessageBusImpl messageBus;
	
	MessageBusShutdownThread(MessageBusImpl messageBus, String groupName) {
		super(groupName);
		this.messageBus = messageBus;
		// As a daemon, a wait that never returns does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			try {
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BEGIN, messageBus.getName());
				shutdown();
				// wait for the control pools, receive before dispatch
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_RECEIVE_WORKER_POOL);
				// Passing the largest long as the limit makes each wait last until its pool has
				// terminated.
				messageBus.getControlReceiveWorkerPool().awaitTermination(Long.MAX_VALUE);
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_DISPATCH_WORKER_POOL);
				messageBus.getControlDispatchWorkerPool().awaitTermination(Long.MAX_VALUE);
				// wait for the pending-dissemination pools, receive before dispatch
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_RECEIVE_WORKER_POOL);
				messageBus.getReceivePendingDisseminationWorkerPool().awaitTermination(Long.MAX_VALUE);
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_DISPATCH_WORKER_POOL);
				messageBus.getDispatchPendingDisseminationWorkerPool().awaitTermination(Long.MAX_VALUE);
				// then lastly we wait for the local and component thread pools
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_LOCAL_RECEIVE_WORKER_POOL);
				messageBus.getLocalReceiveWorkerPool().awaitTermination(Long.MAX_VALUE);
				for ( Map.Entry<MessageBusComponent, WorkerPool> entry : messageBus.getComponentReceiverQueueWorkerPoolMap().entrySet()) {
					messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_COMPONENT_WORKER_POOL, entry.getKey().getComponentId());
					WorkerPool componentWorkerPool = entry.getValue();
					componentWorkerPool.awaitTermination(Long.MAX_VALUE);
				}
			} finally {
				// This runs after the waits finish or after one of them fails, so the broker is
				// stopped only once every pool has been forced down.
				shutdownNow();
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BROKER);
				messageBus.getBroker().stop();
				// The flag is set and notifyAll is called under this thread's monitor, so a caller
				// that waits on this object and checks the flag cannot miss the wake-up.
				synchronized (this) {
					messageBus.setShutdown(true);
					notifyAll();
				}
				messageBus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_SUCCESS, messageBus.getName());
			}
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked and end this thread.
			throw ExceptionUtility.recastToRuntime(e);
		}
	}
	
	/**
	 * This only tells the pools to stop accepting work; the blocking happens in run.
	 */
	private void shutdown() {
		// stop the timer
		messageBus.getTimer().cancel();
		// stop accepting requests
		messageBus.getControlReceiveWorkerPool().shutdown();
		messageBus.getControlDispatchWorkerPool().shutdown();
        messageBus.getReceivePendingDisseminationWorkerPool().shutdown();
        messageBus.getDispatchPendingDisseminationWorkerPool().shutdown();
		messageBus.getLocalReceiveWorkerPool().shutdown();
		for ( Map.Entry<MessageBusComponent, WorkerPool> entry : messageBus.getComponentReceiverQueueWorkerPoolMap().entrySet()) {
			WorkerPool componentWorkerPool = entry.getValue();
			componentWorkerPool.shutdown();
		}
	}
	
	/**
	 * This is the forced counterpart of shutdown, applied to the same pools in the same order.
	 */
	private void shutdownNow() {
		messageBus.getControlReceiveWorkerPool().shutdownNow();
		messageBus.getControlDispatchWorkerPool().shutdownNow();
        messageBus.getReceivePendingDisseminationWorkerPool().shutdownNow();
        messageBus.getDispatchPendingDisseminationWorkerPool().shutdownNow();
		messageBus.getLocalReceiveWorkerPool().shutdownNow();
		for ( Map.Entry<MessageBusComponent, WorkerPool> entry : messageBus.getComponentReceiverQueueWorkerPoolMap().entrySet()) {
			WorkerPool componentWorkerPool = entry.getValue();
			componentWorkerPool.shutdownNow();
		}		
	}
}
