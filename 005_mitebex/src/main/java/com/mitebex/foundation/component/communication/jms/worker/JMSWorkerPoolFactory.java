package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.MessageProducerFactory;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.sink.JMSMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MessageSinkFactory;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.MethodCallingSink;
import com.mitebex.foundation.component.communication.jms.sink.MethodMatcher;
import com.mitebex.foundation.component.communication.jms.source.BlockingQueueSource;
import com.mitebex.foundation.component.communication.jms.source.JMSMessageWrapperSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSourceFactory;
import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;

import javax.jms.Message;

/** Factory of common use. Get the required worker pool beans.
 *
 */
public class JMSWorkerPoolFactory
{
	/** Gets an async JMS listener pool.
	 *
	 * @param minWorkers  The minimum number of workers within the pool.
	 * @param maxWorkers  The maximum number of workers within the pool.
	 * @param maxIdleTime The time that an idle worker will wait before dying.
	 * @param tf ThreadFactory to create threads for the pool workers
	 *
	 * @param retryWaitTime The time to wait when failure occours to re try.
	 * @param receiveTimeout Time in between receive invocations.
	 *
	 * @param cp The ConnectionProvider to get connection from.
	 * @param consumerFactory A MessageConsumerFactory for workers to get consumers from.
	 * @param target The target bean.
	 * @param messageSourceTransformer The ObjectTransformer from which we get a transformed
	 *   object to pass to the method. ObjectTransformer of source Messages & return Object.
	 * @param methodMatcher The MethodMatcher used to match our message to a method.
	 * @param methodCaller The MethodCaller to use.
	 * @param resultMessageTransformer The ObjectTransformer from which we get the returned (if any)
	 *   message from.
	 *
	 * @return The worker pool.
	 * 	@throws Exception In case of trouble.
	 * 	@pre none
	 */
	@SuppressWarnings("unchecked")
	public static WorkerPool getJMSReceiverPool(
		int minWorkers,
		int maxWorkers,
		long maxIdleTime,
		ThreadFactory tf,
		long retryWaitTime,
		long receiveTimeout,
		final ConnectionProvider cp,
		final MessageConsumerFactory consumerFactory,
		final Object target,
		final ObjectTransformer<? extends Object, MessageWrapper>	messageSourceTransformer,
		final MethodMatcher methodMatcher,
		final MethodCaller methodCaller,
		final ObjectTransformer<? extends Message,Object> resultMessageTransformer) throws Exception
	{
		return getMessageWrapperWorkerPool(
			minWorkers, maxWorkers, maxIdleTime,
			tf,
			retryWaitTime, receiveTimeout,
			new MessageSourceFactory<MessageWrapper>()
			{
				public MessageSource<MessageWrapper> createSource()
				{
					return new JMSMessageWrapperSource( cp, consumerFactory );
				}
			},
			new MessageSinkFactory<MessageWrapper>()
			{
				public MessageSink<MessageWrapper> createSink()
				{
					return new MethodCallingSink(
						target,
						messageSourceTransformer,
						methodMatcher,
						methodCaller,
						resultMessageTransformer );
				}
			} );
	}

	/** Gets a JMS Dispatcher pool, connected to a BlockingQueue as input source.
	 *
	 * @param minWorkers  The minimum number of workers within the pool.
	 * @param maxWorkers  The maximum number of workers within the pool.
	 * @param maxIdleTime The time that an idle worker will wait before dying.
	 * @param tf ThreadFactory associated to the pool.
	 *
	 * @param retryWaitTime The time to wait when failure occours to re try.
	 * @param receiveTimeout Time in between receive invocations.
	 * @param inputQueue The input queue to get from.
	 *
	 * @param cp The ConnectionProvider to get connection from.
	 * @param producerFactory A MessageProducerFactory for workers to get producers from.
	 *
	 * @return The worker pool.
	 * 	@pre none
	 */
	public static WorkerPool getJMSDispatcherPool(
		int minWorkers,
		int maxWorkers,
		long maxIdleTime,
		ThreadFactory tf,
		long retryWaitTime,
		long receiveTimeout,
		final BlockingQueue<Message> inputQueue,
		final ConnectionProvider	cp,
		final MessageProducerFactory producerFactory)
	{
		return getMessageWorkerPool(
			minWorkers, maxWorkers, maxIdleTime, tf,
			retryWaitTime, receiveTimeout,
			new MessageSourceFactory<Message>()
			{
				public MessageSource<Message> createSource()
				{
					return new BlockingQueueSource<Message>( inputQueue );
				}
			},
			new MessageSinkFactory<Message>()
			{
				public MessageSink<Message> createSink()
				{
					return new JMSMessageSink( cp, producerFactory );
				}
			} );
	}

	/** Generates a worker pool for processing messages coming from any kind of message source.
	 *  and putting them into any kind of message sink.
	 *
	 * @param minWorkers The minimum workers for the pool
	 * @param maxWorkers The maximum workers for the pool
	 * @param maxIdleTime The maximum idle time for the workers
	 * @param tf ThreadFactory for spawning new threads as default
	 *
	 * @param retryWaitTime The time to wait in case of failure to retry.
	 * @param receiveTimeout The time to wait whilst trying to receive a message.
	 *
	 * @param sourceFactory A factory for creating MessageSource objects.
	 * @param sinkFactory A factor for creating MessageSink objects.
	 *
	 * @return The worker pool.
	 * 	@pre none
	 */
	public static WorkerPool getMessageWorkerPool(
		int minWorkers,
		int maxWorkers,
		long maxIdleTime,
		ThreadFactory tf,
		final long retryWaitTime,
		final long receiveTimeout,

		final MessageSourceFactory<Message> sourceFactory,
		final MessageSinkFactory<Message> sinkFactory )
	{
		if ( sourceFactory == null )
			throw new FoundationNullArgumentException( "" );

		if ( sinkFactory == null )
			throw new FoundationNullArgumentException( "" );

		WorkerFactory factory = new WorkerFactory()
		{
			public Worker createWorker( Supervisor supervisor )
			{
				return new MessageProcessingWorker<Message>(
					supervisor,
					retryWaitTime, receiveTimeout,
					sourceFactory.createSource(),
					sinkFactory.createSink() );
			}
		};

		return new VariableWorkerPool( minWorkers, maxWorkers, maxIdleTime, factory, tf );
	}

	/** Generates a worker pool for processing MessageWrappers coming from any kind of MessageWrapperSource.
	 *  and putting them into any kind of MessageWrapperSink.
	 *
	 * @param minWorkers The minimum workers for the pool
	 * @param maxWorkers The maximum workers for the pool
	 * @param maxIdleTime The maximum idle time for the workers
	 * @param tf ThreadFactory for spawning new threads as default
	 *
	 * @param retryWaitTime The time to wait in case of failure to retry.
	 * @param receiveTimeout The time to wait whilst trying to receive a message.
	 *
	 * @param sourceFactory A factory for creating MessageSource objects.
	 * @param sinkFactory A factory for creating MessageSink objects.
	 *
	 * @return The worker pool.
	 * 	@pre none
	 */
	public static WorkerPool getMessageWrapperWorkerPool(
		int minWorkers,
		int maxWorkers,
		long maxIdleTime,
		ThreadFactory tf,
		final long retryWaitTime,
		final long receiveTimeout,

		final MessageSourceFactory<MessageWrapper> sourceFactory,
		final MessageSinkFactory<MessageWrapper> sinkFactory )
	{
		if ( sourceFactory == null )
			throw new FoundationNullArgumentException( "" );

		if ( sinkFactory == null )
			throw new FoundationNullArgumentException( "" );

		WorkerFactory factory = new WorkerFactory()
		{
			public Worker createWorker( Supervisor supervisor )
			{
				return new MessageProcessingWorker<MessageWrapper>(
					supervisor,
					retryWaitTime, receiveTimeout,
					sourceFactory.createSource(),
					sinkFactory.createSink() );
			}
		};

		return new VariableWorkerPool( minWorkers, maxWorkers, maxIdleTime, factory, tf );
	}
}
