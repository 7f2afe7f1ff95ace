/*
 * A daemon thread that shuts the message bus down in two phases. First it cancels scheduled work
 * and asks the five bus worker pools and every per-component pool to stop accepting work. Then it
 * waits, without a time limit, for each pool to finish in turn. Whatever happens while waiting, it
 * forces every pool down, stops the broker, sets a completion flag on the bus and wakes threads
 * waiting on this thread object.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.util.Map;

final class MessageBusImpl$1 extends Thread
{
	MessageBusImpl$1(final MessageBusImpl bus, final String name)
	{
		super(name);
		this.bus = bus;
		// As a daemon, this thread does not keep the JVM alive, so an exiting JVM can cut the
		// shutdown short.
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try
		{
			try
			{
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BEGIN, MessageBusImpl._access$2(this.bus));

				// Stop accepting new work in all worker pools
				this.shutdown();

				// Wait for remaining work to complete in all worker pools
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_RECEIVE_WORKER_POOL);
				// Every pool was told to stop before this first wait, so the pools drain in
				// parallel while these waits run one after another.
				MessageBusImpl._access$3(this.bus).awaitTermination(Long.MAX_VALUE);
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_CONTROL_DISPATCH_WORKER_POOL);
				MessageBusImpl._access$4(this.bus).awaitTermination(Long.MAX_VALUE);
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_RECEIVE_WORKER_POOL);
				MessageBusImpl._access$5(this.bus).awaitTermination(Long.MAX_VALUE);
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_PENDING_DISPATCH_WORKER_POOL);
				MessageBusImpl._access$6(this.bus).awaitTermination(Long.MAX_VALUE);
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_LOCAL_RECEIVE_WORKER_POOL);
				MessageBusImpl._access$7(this.bus).awaitTermination(Long.MAX_VALUE);

				// Wait for remaining work to complete in all component worker pools
				for (final Map.Entry<MessageBusComponent, WorkerPool> pool : MessageBusImpl._access$8(this.bus).entrySet())
				{
					this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_COMPONENT_WORKER_POOL, pool.getKey()
							.getComponentId());
					pool.getValue()
							.awaitTermination(Long.MAX_VALUE);
				}
			}
			finally
			{
				// Force the worker pools down and stop the broker
				this.shutdownNow();
				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_BROKER);
				// The broker stops only after the pools are forced down, and because this sits in
				// the finally block it stops even when a wait above throws.
				MessageBusImpl._access$0(this.bus)
						.stop();

				// The flag is set and waiters are notified under this thread object's monitor, so
				// any code waiting for completion must synchronize and wait on this same instance.
				synchronized (this)
				{
					MessageBusImpl._access$1(this.bus, true);
					this.notifyAll();
				}

				this.bus.logInfo(LogMessages.SHUTDOWN_MESSAGE_BUS_SUCCESS, MessageBusImpl._access$2(this.bus));
			}
		}
		catch (final Exception e)
		{
			// Checked exceptions from the waits reach here only after the finally block has run,
			// and leave as runtime exceptions.
			throw ExceptionUtility.recastToRuntime(e);
		}
	}

	private void shutdown()
	{
		// Cancel scheduled work
		MessageBusImpl._access$9(this.bus)
				.cancel();

		// Only stops new work from being accepted; queued and running work goes on until the waits
		// in run complete.
		MessageBusImpl._access$3(this.bus)
				.shutdown();
		MessageBusImpl._access$4(this.bus)
				.shutdown();
		MessageBusImpl._access$5(this.bus)
				.shutdown();
		MessageBusImpl._access$6(this.bus)
				.shutdown();
		MessageBusImpl._access$7(this.bus)
				.shutdown();

		for (final WorkerPool pool : MessageBusImpl._access$8(this.bus)
				.values())
		{
			pool.shutdown();
		}
	}

	private void shutdownNow()
	{
		// Called from the finally block, so it also runs after a clean drain, when it has nothing
		// left to interrupt.
		MessageBusImpl._access$3(this.bus)
				.shutdownNow();
		MessageBusImpl._access$4(this.bus)
				.shutdownNow();
		MessageBusImpl._access$5(this.bus)
				.shutdownNow();
		MessageBusImpl._access$6(this.bus)
				.shutdownNow();
		MessageBusImpl._access$7(this.bus)
				.shutdownNow();

		for (final WorkerPool pool : MessageBusImpl._access$8(this.bus)
				.values())
		{
			pool.shutdownNow();
		}
	}

	final MessageBusImpl bus;
}
