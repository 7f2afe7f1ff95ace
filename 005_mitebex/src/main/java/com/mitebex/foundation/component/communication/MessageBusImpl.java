/*
 * Implements a message bus on top of an embedded ActiveMQ broker. Components register per message
 * class as publishers, consumers or listeners, and posted messages are serialized to XML with
 * XStream and enqueued on a pending-post queue. From that queue each message is routed to at most
 * one consumer and, on its first posting, to each eligible listener, through the queue of the bus
 * that owns each subscriber. Buses share subscriptions through control messages sent on a topic,
 * and timer tasks refresh them, expire stale remote subscribers, prune the undeliverable
 * diagnostic queue and send heartbeats. Worker pools move messages between in-memory blocking
 * queues, JMS queues and the handler methods here, while JMS properties on each message carry its
 * id, TTL, attempt counts and target. All setters must run before start; shutdown stops the timer,
 * then the pools, then the broker, on a dedicated thread that awaitTermination waits on.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.MessageWrapperImpl;
import com.mitebex.foundation.component.communication.jms.SimpleMessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.SimpleMessageProducerFactory;
import com.mitebex.foundation.component.communication.jms.SingleConnectionProvider;
import com.mitebex.foundation.component.communication.jms.sink.DynamicMethodMatcher;
import com.mitebex.foundation.component.communication.jms.sink.JMSReplyToResultHandler;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.SimpleMethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.StaticMethodMatcher;
import com.mitebex.foundation.component.communication.jms.transformer.JMSWrapTransformer;
import com.mitebex.foundation.component.communication.jms.transformer.PassThroughTransformer;
import com.mitebex.foundation.component.communication.jms.worker.JMSWorkerPoolFactory;
import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.exceptions.ResourceUnavailableException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadFactory;
import com.mitebex.foundation.thread.ProtectedTimerTask;
import com.mitebex.foundation.utility.AMQUtility;
import com.mitebex.foundation.utility.ExceptionUtility;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerPluginSupport;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * State lives in three subscription registries keyed by message class, in caches of JMS queues and
 * in request/reply registrations. Nearly every getter asserts that its field is set, so with
 * assertions enabled a missing setter call fails at its first use.
 */
public class MessageBusImpl extends FoundationObject implements MessageBus
{
	// Encoded string table
	private final static String[] STRINGS = {
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))
	};
	
	/**
	 * STRINGS and the constants below pass each literal through both decode overloads at class
	 * initialization: the inner call returns a char array and the outer one turns it into an
	 * interned String. Code throughout the class refers to STRINGS entries by index, so reordering
	 * the table changes the text each use site gets. The templates are filled by
	 * MessageFormat.format with a bus id or a component id.
	 */
	private final static String BROKER_NAME_TEMPLATE = decode(decode(""));
	/**
	 * Control messages go out on this topic through the control dispatch pool. They are received
	 * from a per-bus queue whose name comes from CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE.
	 */
	private final static Topic CONTROL_MESSAGE_TOPIC = new ActiveMQTopic(STRINGS[42]);
	private final static String CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE = decode(decode(""));
	/**
	 * Every post passes through this queue. sendToPendingPostQueue feeds it via the pending-post
	 * dispatcher and onPendingPostMessage handles what is read from it. Subscription changes also
	 * move held messages back into it.
	 */
	private final static Queue PENDING_POST_QUEUE = new ActiveMQQueue(STRINGS[32]);
	/**
	 * Holds nontransient messages that found no consumer, sent with their original TTL. They stay
	 * until consume() for the same message class moves them back to pending post.
	 */
	private final static Queue NO_CONSUMER_QUEUE = new ActiveMQQueue(STRINGS[37]);
	/**
	 * Holds a copy of each nontransient message delivered to a consumer. consumed() or failed()
	 * later moves it out by message id, and unsubscribeConsumer moves it back to pending post.
	 */
	private final static Queue UNCONSUMED_QUEUE = new ActiveMQQueue(STRINGS[35]);
	/**
	 * failed() moves messages here, with the repost delay as their TTL.
	 */
	private final static Queue DELAYED_POST_QUEUE = new ActiveMQQueue(STRINGS[47]);
	/**
	 * Each diagnostic queue receives copies of messages at one processing stage, and each is sent
	 * with its own configurable TTL.
	 */
	private final static Queue DIAGNOSTIC_CONTROL_QUEUE = new ActiveMQQueue(STRINGS[33]);
	private final static Queue DIAGNOSTIC_INBOUND_QUEUE = new ActiveMQQueue(STRINGS[45]);
	private final static Queue DIAGNOSTIC_INBOUND_REPLY_QUEUE = new ActiveMQQueue(STRINGS[46]);
	private final static Queue DIAGNOSTIC_PENDING_POST_QUEUE = new ActiveMQQueue(STRINGS[36]);
	private final static Queue DIAGNOSTIC_CONSUMED_QUEUE = new ActiveMQQueue(STRINGS[38]);
	private final static Queue DIAGNOSTIC_EXPIRED_QUEUE = new ActiveMQQueue(STRINGS[41]);
	private final static Queue DIAGNOSTIC_UNCONSUMABLE_QUEUE = new ActiveMQQueue(STRINGS[34]);
	/**
	 * This is the only diagnostic queue the timer prunes, through
	 * onExpireUndeliverableMessagesEvent.
	 */
	private final static Queue DIAGNOSTIC_UNDELIVERABLE_QUEUE = new ActiveMQQueue(STRINGS[44]);
	/**
	 * Heartbeats sent here are recognised by their class property, and onLocalComponentMessage
	 * drops them before any other processing.
	 */
	private final static Topic HEARTBEAT_TOPIC = new ActiveMQTopic(STRINGS[39]);
	private final static String MBUS_QUEUE_NAME_TEMPLATE = decode(decode(""));
	private final static String COMPONENT_QUEUE_NAME_TEMPLATE = decode(decode(""));
	/**
	 * These are the names of the JMS properties that travel with each message. forwardToMessageBus
	 * sets the targeted-component properties, and the selectors in unsubscribeConsumer and
	 * unsubscribeListener later match on them.
	 */
	private final static String JMS_PROPERTY_MESSAGE_ID = decode(decode(""));
	private final static String JMS_PROPERTY_MESSAGE_CLASS = decode(decode(""));
	private final static String JMS_PROPERTY_MESSAGE_TRANSIENT = decode(decode(""));
	private final static String JMS_PROPERTY_MESSAGE_TIME_POSTED = decode(decode(""));
	private final static String JMS_PROPERTY_MESSAGE_TTL = decode(decode(""));
	private final static String JMS_PROPERTY_SOURCE_COMPONENT_NAME = decode(decode(""));
	private final static String JMS_PROPERTY_SOURCE_MBUS_ID = decode(decode(""));
	private final static String JMS_PROPERTY_SOURCE_MBUS_URL = decode(decode(""));
	private final static String JMS_PROPERTY_POST_ATTEMPTS = decode(decode(""));
	private final static String JMS_PROPERTY_DELIVERY_ATTEMPTS = decode(decode(""));
	private final static String JMS_PROPERTY_DELIVERY_LIMIT = decode(decode(""));
	private final static String JMS_PROPERTY_POST_FIRST_ATTEMPT = decode(decode(""));
	private final static String JMS_PROPERTY_POST_LAST_ATTEMPT = decode(decode(""));
	private final static String JMS_PROPERTY_TARGETED_COMPONENT_TYPE = decode(decode(""));
	private final static String JMS_PROPERTY_TARGETED_COMPONENT_NAME = decode(decode(""));
	private final static String JMS_PROPERTY_TARGETED_MBUS_ID = decode(decode(""));
	private final static String JMS_PROPERTY_TARGETED_MBUS_URL = decode(decode(""));
	/**
	 * These are thread names for the worker pools; the component template is filled with the
	 * component id.
	 */
	private final static String CONTROL_MESSAGE_RECEIVE_WORKER_POOL_NAME = decode(decode(""));
	private final static String CONTROL_MESSAGE_DISPATCH_WORKER_POOL_NAME = decode(decode(""));
	private final static String PENDING_POST_RECEIVE_WORKER_POOL_NAME = decode(decode(""));
	private final static String PENDING_POST_DISPATCH_WORKER_POOL_NAME = decode(decode(""));
	private final static String COMPONENT_MESSAGE_RECEIVE_WORKER_POOL_NAME = decode(decode(""));
	private final static String COMPONENT_MESSAGE_PROCESSING_WORKER_POOL_NAME_TEMPLATE = decode(decode(""));
	/**
	 * Filled with the calling thread's name and a random UUID to form the correlation id of a
	 * synchronous request, so two concurrent requests never share an id.
	 */
	private final String REQUEST_ID_TEMPLATE = STRINGS[8];
	
	/**
	 * This is the key under which post looks up a transaction-bound java.util.Queue in
	 * TransactionSynchronizationManager. It is public, so other code can bind the resource under
	 * the same key.
	 */
	public final static String LOCAL_MESSAGE_QUEUE	= "";
	
	/**
	 * Each registry maps a message class to a set of descriptors for both local and remote
	 * subscribers. The sets come from Collections.newSetFromMap over a ConcurrentHashMap, so timer
	 * tasks and control handlers can remove entries while others iterate.
	 */
	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> publishers = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();
	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> consumers = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();
	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> listeners = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();
	/**
	 * Messages registered through addLocalMessage, keyed by id. A second message with the same id
	 * replaces the first, so getLocalMessageSize counts distinct ids.
	 */
	private ConcurrentMap<Long,MessageBusMessage> messagesInProcess = new ConcurrentHashMap<Long,MessageBusMessage>();
	
	/**
	 * Compared with the source bus id of control messages so this bus skips its own broadcasts. It
	 * is also used in the broker, queue and pool names.
	 */
	private long messageBusId;
	private BrokerService localJmsBrokerService;
	private ConnectionProvider localJmsConnectionProvider;
	private ActiveMQConnectionFactory localJmsConnectionFactory;
	private DiscoveryNetworkConnector jmsNetworkConnector;
	private long jmsWorkerRetryDelay;
	private long jmsWorkerReceiveTimeout;
	/**
	 * Message timeouts and event periods are in milliseconds: they are compared against
	 * differences of System.currentTimeMillis, or divided by 1000 to log whole seconds.
	 */
	private long defaultTransientMessageTimeout;
	private long defaultNontransientMessageTimeout;
	private long diagnosticControlMessageTimeout;
	private long diagnosticInboundMessageTimeout;
	private long diagnosticInboundReplyTimeout;
	private long diagnosticPendingPostMessageTimeout;
	private long diagnosticConsumedMessageTimeout;
	private long diagnosticExpiredMessageTimeout;
	private long diagnosticUnconsumableMessageTimeout;
	private long diagnosticUndeliverableMessageTimeout;
	private int controlMessageReceiveThreadPoolSize;
	private int controlMessageDispatchThreadPoolSize;
	private int pendingPostReceiveThreadPoolSize;
	private int pendingPostDispatchThreadPoolSize;
	private int componentMessageReceiveThreadPoolSize;
	/**
	 * Used only for the per-component worker pools; each internal pool gets a new
	 * SimpleMethodCaller instead.
	 */
	private MethodCaller componentMethodCaller;
	private String localJmsBrokerUrl;
	/**
	 * Fed into the discovery URI of the network connector. The array must be non-null, but it may
	 * be empty.
	 */
	private String[] remoteJmsBrokerUrls;
	private WorkerPool controlMessageReceiveWorkerPool;
	private WorkerPool controlMessageDispatchWorkerPool;
	private WorkerPool pendingPostReceiveWorkerPool;
	private WorkerPool pendingPostDispatchWorkerPool;
	private WorkerPool componentMessageReceiveWorkerPool;
	/**
	 * One worker pool per component, keyed by the component object. startMessageProcessing adds
	 * entries, stopMessageProcessing removes them, and the shutdown thread shuts down whatever
	 * remains.
	 */
	private ConcurrentMap<MessageBusComponent,WorkerPool> componentWorkerPoolMap = new ConcurrentHashMap<MessageBusComponent,WorkerPool>();
	/**
	 * Queue objects cached by bus id and by component id, so each queue name is formatted once per
	 * id.
	 */
	private ConcurrentMap<Long,Queue> mbusQueueMap = new ConcurrentHashMap<Long,Queue>();
	private ConcurrentMap<String,Queue> componentQueueMap = new ConcurrentHashMap<String,Queue>();
	/**
	 * Pending synchronous requests by correlation id. An entry exists only while request() is
	 * waiting on it.
	 */
	private ConcurrentMap<String,RequestReply> requestReplyMap = new ConcurrentHashMap<String,RequestReply>();
	/**
	 * Unbounded in-memory hand-offs to the dispatcher pools, so add() never blocks the caller. The
	 * actual JMS send happens later on a dispatcher thread.
	 */
	private BlockingQueue<javax.jms.Message> controlMessageDispatchQueue = new LinkedBlockingQueue<javax.jms.Message>();
	private BlockingQueue<javax.jms.Message> pendingPostDispatchQueue = new LinkedBlockingQueue<javax.jms.Message>();
	/**
	 * One XStream instance serves every wrap, every unwrap and every XML dump written to the log.
	 */
	private XStream xstream = new XStream();
	private PersistenceService persistenceService;
	/**
	 * compareAndSet in start lets only the first call initialize the bus.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Set in the shutdown thread's finally block and read by awaitTermination, both while holding
	 * the shutdown thread's monitor.
	 */
	private boolean terminated;
	/**
	 * Runs the four periodic internal tasks. Timer.cancel during shutdown makes it unusable
	 * afterwards.
	 */
	private Timer internalEventTimer;
	private long broadcastSubscribersPeriod;
	private long expireSubscribersPeriod;
	private long expireUndeliverableMessagesPeriod;
	private long broadcastHeartbeatPeriod;
	/**
	 * Age in milliseconds after which a remote subscriber whose timestamp was not renewed gets
	 * dropped.
	 */
	private long subscriberTimeout;
	/**
	 * A Thread can be started only once, which makes shutdown() idempotent. The thread object is
	 * also the monitor that awaitTermination waits on.
	 */
	private final Thread shutdownThread = new Thread(STRINGS[9])
	{
		@Override
		public void run()
		{
			// The order matters. The timer is cancelled first so no new broadcasts or heartbeats
			// are produced, then component pools and internal pools are stopped, and the broker
			// goes last because every pool works through connections to it.
			try
			{
				// Stop the internal events
				getInternalEventTimer().cancel();
				
				// Stop all worker pools
				for (WorkerPool pool : getComponentWorkerPoolMap().values())
				{
					pool.shutdown();
				}
				getControlMessageReceiveWorkerPool().shutdown();
				getControlMessageDispatchWorkerPool().shutdown();
				getPendingPostReceiveWorkerPool().shutdown();
				getPendingPostDispatchWorkerPool().shutdown();
				getComponentMessageReceiveWorkerPool().shutdown();
				
				// Shutdown the local broker
				getLocalJmsBrokerService().stop();
			}
			catch (Exception ex)
			{
				// The failure is rethrown on the shutdown thread, not in the caller of shutdown().
				// The finally block still marks termination, so awaitTermination reports true even
				// when a step failed.
				throw new FoundationRuntimeException(ex);
			}
			finally
			{
				// Notify threads waiting for termination
				synchronized (this)
				{
					// Inside this anonymous Thread subclass, `this` is the shutdown thread, the
					// same monitor awaitTermination locks, so notifyAll wakes those waiters.
					terminated = true;
					notifyAll();
				}
			}
		}
	};
	
	/**
	 * Must be positive to satisfy getMbusQueue's assertion, and must be set before start, because
	 * the broker name and queue names are derived from it.
	 */
	public void setMessageBusId(long messageBusId)
	{
		this.messageBusId = messageBusId;
	}
	
	public void setLocalJmsBrokerService(BrokerService localJmsBrokerService)
	{
		this.localJmsBrokerService = localJmsBrokerService;	
	}
	
	/**
	 * startJmsBroker overwrites this factory's broker URL so that it points at the local broker by
	 * name.
	 */
	public void setLocalJmsConnectionFactory(ActiveMQConnectionFactory localJmsConnectionFactory)
	{
		this.localJmsConnectionFactory = localJmsConnectionFactory;	
	}
	
	/**
	 * startJmsBroker sets this connector's discovery URI and upload URL, then adds it to the
	 * broker before starting.
	 */
	public void setJmsNetworkConnector(DiscoveryNetworkConnector jmsNetworkConnector)
	{
		this.jmsNetworkConnector = jmsNetworkConnector;
	}
	
	public void setJmsWorkerRetryDelay(long jmsWorkerRetryDelay)
	{
		this.jmsWorkerRetryDelay = jmsWorkerRetryDelay;	
	}
	
	public void setJmsWorkerReceiveTimeout(long jmsWorkerReceiveTimeout)
	{
		this.jmsWorkerReceiveTimeout = jmsWorkerReceiveTimeout;	
	}
	
	public void setDefaultTransientMessageTimeout(long defaultTransientMessageTimeout)
	{
		this.defaultTransientMessageTimeout = defaultTransientMessageTimeout;	
	}
	
	public void setDefaultNontransientMessageTimeout(long defaultNontransientMessageTimeout)
	{
		this.defaultNontransientMessageTimeout = defaultNontransientMessageTimeout;	
	}
	
	public void setDiagnosticControlMessageTimeout(long diagnosticControlMessageTimeout)
	{
		this.diagnosticControlMessageTimeout = diagnosticControlMessageTimeout;	
	}
	
	public void setDiagnosticInboundMessageTimeout(long diagnosticInboundMessageTimeout)
	{
		this.diagnosticInboundMessageTimeout = diagnosticInboundMessageTimeout;	
	}
	
	public void setDiagnosticInboundReplyTimeout(long diagnosticInboundReplyTimeout)
	{
		this.diagnosticInboundReplyTimeout = diagnosticInboundReplyTimeout;	
	}
	
	public void setDiagnosticPendingPostMessageTimeout(long diagnosticPendingPostMessageTimeout)
	{
		this.diagnosticPendingPostMessageTimeout = diagnosticPendingPostMessageTimeout;	
	}
	
	public void setDiagnosticConsumedMessageTimeout(long diagnosticConsumedMessageTimeout)
	{
		this.diagnosticConsumedMessageTimeout = diagnosticConsumedMessageTimeout;	
	}
	
	public void setDiagnosticExpiredMessageTimeout(long diagnosticExpiredMessageTimeout)
	{
		this.diagnosticExpiredMessageTimeout = diagnosticExpiredMessageTimeout;	
	}
	
	public void setDiagnosticUnconsumableMessageTimeout(long diagnosticUnconsumableMessageTimeout)
	{
		this.diagnosticUnconsumableMessageTimeout = diagnosticUnconsumableMessageTimeout;	
	}
	
	public void setDiagnosticUndeliverableMessageTimeout(long diagnosticUndeliverableMessageTimeout)
	{
		this.diagnosticUndeliverableMessageTimeout = diagnosticUndeliverableMessageTimeout;	
	}
	
	public void setControlMessageReceiveThreadPoolSize(int controlMessageReceiveThreadPoolSize)
	{
		this.controlMessageReceiveThreadPoolSize = controlMessageReceiveThreadPoolSize;	
	}
	
	public void setControlMessageDispatchThreadPoolSize(int controlMessageDispatchThreadPoolSize)
	{
		this.controlMessageDispatchThreadPoolSize = controlMessageDispatchThreadPoolSize;	
	}
	
	public void setPendingPostReceiveThreadPoolSize(int pendingPostReceiveThreadPoolSize)
	{
		this.pendingPostReceiveThreadPoolSize = pendingPostReceiveThreadPoolSize;	
	}
	
	public void setPendingPostDispatchThreadPoolSize(int pendingPostDispatchThreadPoolSize)
	{
		this.pendingPostDispatchThreadPoolSize = pendingPostDispatchThreadPoolSize;	
	}
	
	public void setComponentMessageReceiveThreadPoolSize(int componentMessageReceiveThreadPoolSize)
	{
		this.componentMessageReceiveThreadPoolSize = componentMessageReceiveThreadPoolSize;	
	}
	
	public void setComponentMethodCaller(MethodCaller componentMethodCaller)
	{
		this.componentMethodCaller = componentMethodCaller;	
	}
	
	/**
	 * Also returned by getURL, so it identifies this bus in descriptors and in isLocalTo checks.
	 * startJmsBroker adds it as a transport connector.
	 */
	public void setLocalJmsBrokerUrl(String localJmsBrokerUrl)
	{
		this.localJmsBrokerUrl = localJmsBrokerUrl;	
	}
	
	public void setRemoteJmsBrokerUrls(String[] remoteJmsBrokerUrls)
	{
		this.remoteJmsBrokerUrls = remoteJmsBrokerUrls;	
	}
	
	public void setPersistenceService(PersistenceService persistenceService)
	{
		this.persistenceService = persistenceService;
	}
	
	/**
	 * Cancelled by the shutdown thread; a cancelled Timer cannot schedule new tasks.
	 */
	public void setInternalEventTimer(Timer internalEventTimer)
	{
		this.internalEventTimer = internalEventTimer;
	}
	
	/**
	 * Tasks run with Timer's fixed-delay scheduling, so each period is counted from the end of the
	 * previous run of the same task.
	 */
	public void setBroadcastSubscribersPeriod(long broadcastSubscribersPeriod)
	{
		this.broadcastSubscribersPeriod = broadcastSubscribersPeriod;
	}
	
	public void setExpireSubscribersPeriod(long expireSubscribersPeriod)
	{
		this.expireSubscribersPeriod = expireSubscribersPeriod;
	}
	
	public void setExpireUndeliverableMessagesPeriod(long expireUndeliverableMessagesPeriod)
	{
		this.expireUndeliverableMessagesPeriod = expireUndeliverableMessagesPeriod;
	}
	
	public void setBroadcastHeartbeatPeriod(long broadcastHeartbeatPeriod)
	{
		this.broadcastHeartbeatPeriod = broadcastHeartbeatPeriod;	
	}
	
	/**
	 * Should exceed the broadcast period. A remote subscriber stays registered only while its bus
	 * rebroadcasts it within this window.
	 */
	public void setSubscriberTimeout(long subscriberTimeout)
	{
		this.subscriberTimeout = subscriberTimeout;
	}
	
	/**
	 * The broker must run before the connection provider and the pools exist, and the timer tasks
	 * are scheduled last, because their first runs fire immediately and use the dispatch queue and
	 * the broker.
	 */
	public void start() throws Exception
	{
		// Initialize the server
		if (!started.compareAndSet(false, true)) return;
		startJmsBroker();
		// One connection provider is shared by every worker pool, including component pools
		// created later in startMessageProcessing.
		setLocalJmsConnectionProvider(new SingleConnectionProvider(getLocalJmsConnectionFactory()));
		
		startInternalMessageProcessing();
		startInternalEvents();
	}
	
	/**
	 * Returns at once; call awaitTermination to wait for completion. A second call hits
	 * IllegalThreadStateException from Thread.start and is ignored.
	 */
	@SuppressExceptionLogging
	public void shutdown()
	{
		// Run the shutdown on its own thread
		try
		{
			shutdownThread.start();
		}
		catch (IllegalThreadStateException ex)
		{
			// Shutdown already called
		}
	}
	
	/**
	 * Interrupting the shutdown thread ends early any of its blocking steps that respond to
	 * interrupts. Its finally block still marks the bus as terminated.
	 */
	public void shutdownNow()
	{
		// Call the standard shutdown
		shutdown();
		
		// Immediately interrupt shutdown thread
		getShutdownThread().interrupt();
	}
	
	/**
	 * Elapsed time is measured again after each wait, so early wakeups do not stretch the total.
	 * With a timeout of 5,000 and a wakeup after 2,000, the next wait is 3,000. A timeout of zero
	 * or less skips the loop and returns the current state.
	 */
	public boolean awaitTermination(long timeout) throws InterruptedException
	{
		// Wait for message bus shutdown to complete
		long time = 0;
		synchronized (getShutdownThread())
		{
			while (time < timeout && !terminated)
			{
				long currentTime = System.currentTimeMillis();
				
				// Wait for termination notification from shutdown thread
				getShutdownThread().wait(timeout - time);
				time += System.currentTimeMillis() - currentTime;
			}
		}
		
		// Return termination status
		return terminated;
	}
	
	/**
	 * The component id must be non-null and contain no comma or whitespace. It is later embedded
	 * in queue names, thread names and JMS selector strings.
	 */
	public void startMessageProcessing(MessageBusComponent component) throws Exception
	{
		// Verify component
		if (component == null)
			throw new FoundationNullArgumentException(STRINGS[20]);
		
		// Verify component ID
		if (component.getComponentId() == null)
			throw new FoundationInvalidArgumentException(STRINGS[27]);
		
		// Verify component ID
		if (component.getComponentId().indexOf(',') >= 0)
			throw new FoundationInvalidArgumentException(STRINGS[29]);
		
		// Verify component ID
		if (StringUtility.containsWhitespace(component.getComponentId()))
			throw new FoundationInvalidArgumentException(STRINGS[28]);
		
		// Create and start a worker pool for the component
		WorkerPool pool = createComponentWorkerPool(component);

        // A new pool is built on every call, but only the one that wins putIfAbsent is started. On
        // a repeat call for the same component, the new pool is dropped unstarted and the running
        // one stays.
        if (getComponentWorkerPoolMap().putIfAbsent(component, pool) == null)
        {
    		pool.start();
        }
	}
	
	/**
	 * The pool is removed from the map before it is shut down, so after a timeout shutdownNow has
	 * already run and a retry finds nothing to stop. An unregistered component returns quietly.
	 */
	public void stopMessageProcessing(MessageBusComponent component, long timeout) throws InterruptedException, TimeoutException, Exception
	{
		// Verify component
		if (component == null)
			throw new FoundationNullArgumentException(STRINGS[20]);
		
		// Stop and remove the component's worker pool
		WorkerPool pool = getComponentWorkerPoolMap().remove(component);
		if (pool != null)
		{
			pool.shutdown();
			if (!pool.awaitTermination(timeout))
			{
				pool.shutdownNow();
				throw new TimeoutException(logString(LogMessages.STOP_MESSAGE_PROCESSING_TIMEOUT, component.getComponentId(), timeout));
			}
		}
	}
	
	/**
	 * Properties are read before sanitizing, and the diagnostic copy is sent before the
	 * local-source check, so the diagnostic queue also records this bus's own broadcasts. The log
	 * calls and the diagnostic copy run for every message, whatever its type.
	 */
	public void onControlMessage(MessageWrapper wrapper) throws JMSException
	{
		// Parameter check
		if (wrapper == null)
			throw new FoundationNullArgumentException(STRINGS[16]);
		
		// Get the message
		ActiveMQTextMessage message = (ActiveMQTextMessage)wrapper.getMessage();
		
		// Pull out relevant properties
		String msgClass = message.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
		long srcMbusId = message.getLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID);
		String srcMbusUrl = message.getStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL);
		
		// Log beginning of processing
		logInfo(LogMessages.CONTROL_MESSAGE_BEGIN, message.getJMSMessageID(), srcMbusUrl, msgClass);

		// Sanitize the message
		AMQUtility.sanitize(message);

		// Copy message to diagnostic queue
		forwardToDestination(
			message,
			DIAGNOSTIC_CONTROL_QUEUE,
			wrapper.getProducer(),
			getDiagnosticControlMessageTimeout());
		
		// Log for diagnostics
		logDebug(LogMessages.CONTROL_MESSAGE_JMS_CONTENTS, message);
		logDebug(LogMessages.CONTROL_MESSAGE_CONTENTS, message.getText());
		
		// Check for local message
		if (srcMbusId == getMessageBusId())
		{
			// Local message, nothing to process
			logInfo(LogMessages.CONTROL_MESSAGE_LOCAL);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		// Message is from another bus, get the wrapped message
		logInfo(LogMessages.CONTROL_MESSAGE_REMOTE);
		// A message from another bus must carry an XML-serialized RemoteMessageBusMessage body;
		// any other body type fails this cast with ClassCastException.
		RemoteMessageBusMessage remoteMessage = (RemoteMessageBusMessage)unwrapMessage(message);
		
		// Handle remote events
		if (remoteMessage instanceof RemotePublishMessage)
		{
			// Dispatch is by instanceof checks in a fixed order, and each branch returns after
			// logging success. A type matching no branch reaches the exception below, which
			// includes the class property in its text.
			onRemotePublish((RemotePublishMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		if (remoteMessage instanceof RemoteListenMessage)
		{
			onRemoteListen((RemoteListenMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		if (remoteMessage instanceof RemoteConsumeMessage)
		{
			onRemoteConsume((RemoteConsumeMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		if (remoteMessage instanceof RemoteUnsubscribeMessage)
		{
			onRemoteUnsubscribe((RemoteUnsubscribeMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		if (remoteMessage instanceof RemoteConsumedMessage)
		{
			onRemoteConsumed((RemoteConsumedMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		
		if (remoteMessage instanceof RemoteFailureMessage)
		{
			onRemoteFailed((RemoteFailureMessage)remoteMessage);
			logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS);
			return;
		}
		throw new FoundationRuntimeException(STRINGS[30] + msgClass);
	}
	
	/**
	 * Decides what happens to one message read from the pending-post queue. Expired messages and
	 * messages at their delivery limit are handled and go no further; expiry is checked first, so
	 * a message that is both counts as expired. Otherwise the post count is raised, listeners get
	 * the message only on its first posting (count 1), so reposts never duplicate listener copies,
	 * and it then goes to one consumer or to no-consumer handling. One Date is captured, so a
	 * first posting gets identical first-attempt and last-attempt times.
	 */
	public void onPendingPostMessage(MessageWrapper wrapper) throws JMSException
	{
		// Verify wrapper
		if (wrapper == null)
			throw new FoundationNullArgumentException(STRINGS[16]);
		
		// Keep the current time
		Date now = new Date();
		
		// Extract the actual message
		ActiveMQTextMessage message = (ActiveMQTextMessage)wrapper.getMessage();
		
		// Allow property modification
		AMQUtility.enablePropertyUpdate(message);
		
		// Sanitize the message
		AMQUtility.sanitize(message);
		
		// Log beginning of pending post
		long id = message.getLongProperty(JMS_PROPERTY_MESSAGE_ID);
		// The property setters further down only work because enablePropertyUpdate above lifts the
		// read-only state JMS puts on received message properties. postings holds the count before
		// this pass.
		String msgClass = message.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
		int postings = message.getIntProperty(JMS_PROPERTY_POST_ATTEMPTS);
		logInfo(LogMessages.PENDING_POST_BEGIN, message.getJMSMessageID(), id, msgClass);

		// Copy message to diagnostic queue
		forwardToDestination(
			message,
			DIAGNOSTIC_PENDING_POST_QUEUE,
			wrapper.getProducer(),
			getDiagnosticPendingPostMessageTimeout());
		
		// Log for diagnostics
		logDebug(LogMessages.PENDING_POST_JMS_CONTENTS, message);
		logDebug(LogMessages.PENDING_POST_MESSAGE_CONTENTS, message.getText());
		
		// Unwrap the message bus message
		MessageBusMessage busMessage = (MessageBusMessage)unwrapMessage(message);
		
		// Check for message time expiration
		if (isExpired(message))
		{
			// For example, a message posted at 10,000 with TTL 5,000 and read at 15,001 is
			// expired. After the handler runs, it is forwarded nowhere else.
			handleExpiredMessage(busMessage, message, wrapper.getProducer());
			logInfo(LogMessages.PENDING_POST_SUCCESS);
			return;
		}
		
		// Check for unconsumable message
		if (isUnconsumable(message))
		{
			// Only forwardToMessageBus raises the delivery count, and only for consumer
			// deliveries. So this trips when a message returns to pending post already carrying as
			// many consumer deliveries as its limit.
			handleUnconsumableMessage(busMessage, message, wrapper.getProducer());
			logInfo(LogMessages.PENDING_POST_SUCCESS);
			return;
		}

		// Increment posting count
		message.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, (postings + 1));
		
		// Update the posting time
		message.setStringProperty(JMS_PROPERTY_POST_LAST_ATTEMPT, now.toString());
		
		// Check for first posting
		if (message.getIntProperty(JMS_PROPERTY_POST_ATTEMPTS) == 1)
		{
			// Save first posting time
			message.setStringProperty(JMS_PROPERTY_POST_FIRST_ATTEMPT, now.toString());
			
			// First posting, forward to all listeners
			deliverToListeners(busMessage, message, wrapper.getProducer());
		}

		// Attempt to deliver to a consumer
        if (!deliverToConsumer(busMessage, message, wrapper.getProducer()))
        {
    		// No consumer for the message
    		handleNoConsumerMessage(busMessage, message, wrapper.getProducer());
        }
		
		// Log successful completion
		logInfo(LogMessages.PENDING_POST_SUCCESS);
	}
	
	/**
	 * The comparison is strict: with timePosted 1,000 and ttl 500, the message is still live at
	 * 1,500 and expired at 1,501. Age is measured from the posted-time property set when the
	 * message was built.
	 */
	private boolean isExpired(javax.jms.Message message) throws JMSException
	{
		assert message != null;
		assert message.getObjectProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED) != null;
		assert message.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		
		// Pull out relevant message properties
		long timePosted = message.getLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED);
		long ttl = message.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);
		
		// Check for expiry
		if (System.currentTimeMillis() - timePosted > ttl) return true;
		return false;
	}
	
	/**
	 * For example, with a limit of 3, the third consumer delivery makes the message unconsumable.
	 * A limit of 0 makes every message unconsumable on its first pass, since 0 >= 0.
	 */
	private boolean isUnconsumable(javax.jms.Message message) throws JMSException
	{
		assert message != null;
		assert message.getObjectProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS) != null;
		assert message.getObjectProperty(JMS_PROPERTY_DELIVERY_LIMIT) != null;
		
		// Pull out relevant message properties
		int deliveryAttempts = message.getIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS);
		int deliveryLimit = message.getIntProperty(JMS_PROPERTY_DELIVERY_LIMIT);
		
		// Check for unconsumable
		if (deliveryAttempts >= deliveryLimit) return true;
		return false;
	}
	
	/**
	 * Transient messages are only logged. Nontransient ones are logged with their XML, removed
	 * from the persistence store and passed to the criticalMessageExpired hook. In both cases a
	 * copy goes to the expired diagnostic queue. ttl/1000 logs whole seconds, so 1,500 ms shows as
	 * 1.
	 */
	private void handleExpiredMessage(
		MessageBusMessage message,
		javax.jms.Message jmsMessage,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert jmsMessage != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		assert producer != null;
		
		// Pull out relevant message properties
		boolean transientMessage = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
		long ttl = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

		// Check for transient message
		if (transientMessage)
		{
			// Transients can expire without error
			logInfo(LogMessages.PENDING_POST_TRANSIENT_EXPIRED, (ttl/1000));
		}
		else
		{
			// Nontransients are considered errors
			logWarn(LogMessages.PENDING_POST_NONTRANSIENT_EXPIRED, (ttl/1000), getXStream().toXML(message));

			getPersistenceService().depersistMessage(message.getId());
			
			// Forward message to critical handler
			criticalMessageExpired(message);
		}

		// Copy message to diagnostic queue
		forwardToDestination(
			jmsMessage,
			DIAGNOSTIC_EXPIRED_QUEUE,
			producer,
			getDiagnosticExpiredMessageTimeout());
	}
	
	/**
	 * Mirrors handleExpiredMessage, except that the delivery limit is logged instead of the TTL
	 * and criticalMessageUnconsumable is the hook called.
	 */
	private void handleUnconsumableMessage(
		MessageBusMessage message,
		javax.jms.Message jmsMessage,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert jmsMessage != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_DELIVERY_LIMIT) != null;
		assert producer != null;
		
		// Pull out relevant message properties
		boolean transientMessage = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
		int deliveryLimit = jmsMessage.getIntProperty(JMS_PROPERTY_DELIVERY_LIMIT);

		// Check for transient message
		if (transientMessage)
		{
			// Transients can be unconsumable without error
			logInfo(LogMessages.PENDING_POST_TRANSIENT_UNCONSUMABLE, deliveryLimit);
		}
		else
		{
			// Nontransients are considered errors
			logWarn(LogMessages.PENDING_POST_NONTRANSIENT_UNCONSUMABLE, deliveryLimit, getXStream().toXML(message));

			getPersistenceService().depersistMessage(message.getId());
			
			// Forward message to critical handler
			criticalMessageUnconsumable(message);
		}

		// Copy message to diagnostic queue
		forwardToDestination(
			jmsMessage,
			DIAGNOSTIC_UNCONSUMABLE_QUEUE,
			producer,
			getDiagnosticUnconsumableMessageTimeout());
	}
	
	/**
	 * Transient messages go to the unconsumable diagnostic queue, which no subscription path reads
	 * back. Nontransient ones go to NO_CONSUMER_QUEUE with their full TTL, counted again from this
	 * send under JMS expiry rules. A message with JMSReplyTo was built by request(), so a
	 * ResourceUnavailableException is given as its reply; if the request is registered on this
	 * bus, the caller fails at once instead of waiting out its timeout.
	 */
	private void handleNoConsumerMessage(
		MessageBusMessage message,
		javax.jms.Message jmsMessage,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert jmsMessage != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		assert producer != null;
		
		// Pull out relevant message properties
		boolean transientMessage = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
		long ttl = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);
		
		// Check for transient message
		if (transientMessage)
		{
			logInfo(LogMessages.PENDING_POST_TRANSIENT_NO_CONSUMER);
			
			// Send the message to the unconsumable queue
			forwardToDestination(
				jmsMessage,
				DIAGNOSTIC_UNCONSUMABLE_QUEUE,
				producer,
				getDiagnosticUnconsumableMessageTimeout());
		}
		else
		{
			logInfo(LogMessages.PENDING_POST_NONTRANSIENT_NO_CONSUMER);

			// Forward the unserviceable message to the no consumer queue with the original time-to-live
			forwardToDestination(
				jmsMessage,
				NO_CONSUMER_QUEUE,
				producer,
				ttl);
		}
		
		// Reply exception if necessary
		if (jmsMessage.getJMSReplyTo() != null)
		{
			processReply(
				jmsMessage.getJMSCorrelationID(),
				new ResourceUnavailableException(logString(LogMessages.NO_CONSUMER_EXCEPITON)),
				true);
		}
	}
	
	/**
	 * Sends the same JMS message object to each eligible listener's bus queue. forwardToMessageBus
	 * overwrites the targeted properties before each send, so every copy carries its own
	 * listener's target.
	 */
	private void deliverToListeners(
		MessageBusMessage message,
		javax.jms.Message jmsMessage,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert jmsMessage != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		assert producer != null;
		
		// Send to all eligible listeners
		for (MessageBusComponentDescriptor eligible : getEligibleListeners(message))
		{
			// Forward the message to the specified listener
			logInfo(LogMessages.PENDING_POST_LISTENER, eligible.getComponentId(), eligible.getMessageBusURL());
			forwardToMessageBus(jmsMessage, eligible, SubscriberType.LISTENER, producer);
		}
	}
	
	/**
	 * The copy stored in UNCONSUMED_QUEUE is sent after forwardToMessageBus has set the targeted
	 * properties and raised the delivery count. It therefore carries the consumer's component name
	 * and bus id, which unsubscribeConsumer selects on, and the count isUnconsumable checks if the
	 * message returns. Returns false only when getBestConsumer finds nobody.
	 */
	private boolean deliverToConsumer(
		MessageBusMessage message,
		javax.jms.Message jmsMessage,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert jmsMessage != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null;
		assert jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		assert producer != null;
		
		// Pull out relevant message properties
		boolean transientMessage = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
		long ttl = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

		// Get the consumer
		MessageBusComponentDescriptor consumer = getBestConsumer(message);
		if (consumer != null)
		{
			// Forward the message to the specified consumer
			logInfo(LogMessages.PENDING_POST_CONSUMER, consumer.getComponentId(), consumer.getMessageBusURL());
			forwardToMessageBus(jmsMessage, consumer, SubscriberType.CONSUMER, producer);
			
			// Store non-transients in the unconsumed queue until they are consumed
			if (!transientMessage)
			{
				forwardToDestination(
					jmsMessage,
					UNCONSUMED_QUEUE,
					producer,
					ttl);
			}
			return true;
		}
		return false;
	}

	/**
	 * Routing is by bus: the message goes to the target bus's queue, and that bus's
	 * onLocalComponentMessage uses the targeted component name to forward it to the component
	 * queue. Only consumer deliveries raise the delivery count, so listener copies never push a
	 * message toward its limit.
	 */
	private void forwardToMessageBus(
		javax.jms.Message message,
		MessageBusComponentDescriptor destination,
		SubscriberType subscriberType,
		MessageProducer producer)
		throws JMSException
	{
		assert message != null;
		assert message.getObjectProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS) != null;
		assert message.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null;
		assert destination != null;
		assert subscriberType != null;
		assert producer != null;
		
		// Pull out relevant message properties
		int deliveryAttempts = message.getIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS);
		long ttl = message.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);
		
		// Set the targeted destination properties in the message
		message.setStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME, destination.getComponentId());
		message.setStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_TYPE, subscriberType.toString());
		message.setLongProperty(JMS_PROPERTY_TARGETED_MBUS_ID, destination.getMessageBusId());
		message.setStringProperty(JMS_PROPERTY_TARGETED_MBUS_URL, destination.getMessageBusURL());
		
		// Consumer deliveries increment the delivery count
		if (subscriberType == SubscriberType.CONSUMER)
			message.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, deliveryAttempts + 1);

		forwardToDestination(
			message,
			getMbusQueue(destination.getMessageBusId()),
			producer,
			ttl);
	}

	/**
	 * Handles messages read from this bus's own bus queue. Heartbeats are dropped before
	 * sanitizing, logging or copying. Replies complete a waiting request(), and everything else
	 * goes to the targeted component's queue.
	 */
	public void onLocalComponentMessage(MessageWrapper wrapper) throws JMSException
	{
		// Parameter check
		if (wrapper == null)
			throw new FoundationNullArgumentException(STRINGS[16]);
		
		// Check for heartbeat
		if (isHeartbeatMessage(wrapper)) return;
		
		// Get the message
		ActiveMQTextMessage message = (ActiveMQTextMessage)wrapper.getMessage();
		
		// Sanitize the message
		AMQUtility.sanitize(message);
		
        // Check for reply
		boolean isReply = message.getBooleanProperty(JMSReplyToResultHandler.REPLY_PROPERTY);
		
		// Log beginning of processing
		logInfo(LogMessages.INBOUND_MESSAGE_BEGIN, message.getJMSMessageID());
		
		// Copy message to DIAGNOSTIC queue
		forwardToDestination(
			message,
			DIAGNOSTIC_INBOUND_QUEUE,
			wrapper.getProducer(),
			getDiagnosticInboundMessageTimeout());
		
		// Log diagnostics
		logDebug(LogMessages.INBOUND_MESSAGE_JMS_CONTENTS, message);
		logDebug(LogMessages.INBOUND_MESSAGE_CONTENTS, message.getText());
		
		// Handle reply
		if (isReply)
		{
            // Message is a reply, so process reply
			boolean fault = message.getBooleanProperty(JMSReplyToResultHandler.EXCEPTION_PROPERTY);
            // This is the correlation id that request() registered. The EXCEPTION property tells
            // processReply whether the body is a fault that request() must rethrow.
            String correlationId = message.getJMSCorrelationID();
            logInfo(LogMessages.INBOUND_MESSAGE_REPLY, correlationId);
            
            // Forward message to DIAGNOSTIC queue
            forwardToDestination(
        		message,
        		DIAGNOSTIC_INBOUND_REPLY_QUEUE,
        		wrapper.getProducer(),
            	getDiagnosticInboundReplyTimeout());

			// Process the reply or exception
			processReply(correlationId, unwrapMessage(message), fault);
			logInfo(LogMessages.INBOUND_MESSAGE_SUCCESS);
			return;
		}
		
		// Regular message processing
		long busMessageId = message.getLongProperty(JMS_PROPERTY_MESSAGE_ID);
		String msgClass = message.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
		String targetComp = message.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME);
		logInfo(LogMessages.INBOUND_MESSAGE_COMPONENT, targetComp, busMessageId, msgClass);
		// This step does not invoke the component. It only places the message in the component
		// queue, where that component's worker pool picks it up.
		forwardToLocalComponent(message, wrapper.getProducer());
		logInfo(LogMessages.INBOUND_MESSAGE_SUCCESS);
	}
	
	/**
	 * Under JMS, a TTL of 0 means the copy in the component queue never expires. Expiry was
	 * already checked on the pending-post path.
	 */
	private void forwardToLocalComponent(javax.jms.Message message, MessageProducer producer) throws JMSException
	{
		assert message != null;
		assert producer != null;
		assert message.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME) != null;
		
		// Forward the message to the targeted component queue
		forwardToDestination(
			message,
			getComponentQueue(message.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME)),
			producer,
			0);
	}
	
	/**
	 * Every send made through this method is persistent, at default priority. The provider sets
	 * expiry to send time plus ttl, and a ttl of 0 means no expiry.
	 */
	private void forwardToDestination(
		javax.jms.Message message,
		Destination destination,
		MessageProducer producer,
		long ttl)
		throws JMSException
	{
		assert message != null;
		assert destination != null;
		assert producer != null;
		assert ttl >= 0;
		
		// Forward the message to the specified destination
		producer.send(
			destination,
			message,
			DeliveryMode.PERSISTENT,
			javax.jms.Message.DEFAULT_PRIORITY,
			ttl);
	}
	
	/**
	 * rankConsumers shuffles before a stable sort, so consumers the comparator ranks equal come
	 * first in random order, which spreads load among ties. Only the first one is scored, with a
	 * routing helper from a freshly built comparator. If that score is 0 or less, no consumer is
	 * returned even when others exist, so the comparator must place the most suitable consumer
	 * first.
	 */
	private MessageBusComponentDescriptor getBestConsumer(MessageBusMessage message)
	{
		assert message != null;
		
		// Check for a single best consumer
		List<MessageBusComponentDescriptor> consumers = rankConsumers(message);
		if (consumers == null || consumers.isEmpty()) return null;

		// Get the top consumer, which is first in list
		MessageBusComponentDescriptor descriptor = consumers.get(0);
		
		// Check if consumer is eligible
		int suitability = message.scoreSubscriber(descriptor.getRoutingCriteria(), getConsumerComparator(message, consumers.size()).getRoutingHelper());
		if (suitability > 0)
		{
			// Consumer is suitable
			return descriptor;
		}
		
		// Return null by default to signify no best consumer
		return null;
	}
	
	/**
	 * Lookup is by the exact runtime class, so listeners registered for a superclass do not match.
	 * The result is never null; it is empty when nobody qualifies.
	 */
	private List<MessageBusComponentDescriptor> getEligibleListeners(MessageBusMessage message)
	{
		assert message != null;
		
		// Initialize list of listeners
		List<MessageBusComponentDescriptor> listeners = new ArrayList<MessageBusComponentDescriptor>();
		
		// Attempt to find listeners by message class
		Set<MessageBusComponentDescriptor> set = getListeners().get(message.getClass());
		if (set != null)
		{
			// Keep only listeners that qualify for the message
			for (MessageBusComponentDescriptor listener : set)
			{
				// Check if listener is eligible
				int suitability = message.scoreSubscriber(listener.getRoutingCriteria());
				if (suitability > 0) listeners.add(listener);
			}
		}
		return listeners;
	}
	
	/**
	 * Nothing is sent here: the wrapped message is queued for the control dispatch pool, which
	 * publishes it on CONTROL_MESSAGE_TOPIC. The source bus id and URL let receivers skip their
	 * own messages and know where a message came from. isSendAllowed is an overridable gate that
	 * returns true in this class.
	 */
	private void sendControlMessage(RemoteMessageBusMessage message)
	{
		if (message == null)
			throw new FoundationNullArgumentException(STRINGS[0]);
		
		try
		{
			// Check if send is allowed
			if (isSendAllowed(message))
			{
				// Construct the control message
				javax.jms.Message controlMessage = wrapMessage(message);
				controlMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, message.getClass().getSimpleName());
				controlMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
				controlMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, getMessageBusId());
				controlMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, getURL());
				
				// Enqueue for dispatcher
				getControlMessageDispatchQueue().add(controlMessage);	
			}
		}
		catch (JMSException ex)
		{
			throw new FoundationRuntimeException(ex);
		}
	}
	
	/**
	 * All configuration has to happen before start(). The broker name is formatted from the bus id
	 * and the connection factory is pointed at that name. Then the transport connector and the
	 * discovery network connector are added, and a plugin for broker add/remove callbacks is
	 * appended after any plugins already configured.
	 */
	private void startJmsBroker() throws Exception
	{
		// Configure broker
		getLocalJmsBrokerService().setBrokerName(MessageFormat.format(BROKER_NAME_TEMPLATE, String.valueOf(getMessageBusId())));
		
		// Point the connection factory at the local broker
		getLocalJmsConnectionFactory().setBrokerURL(STRINGS[3] + getLocalJmsBrokerService().getBrokerName());
		
		// Add connectors and network connectors before start
		getLocalJmsBrokerService().addConnector(getLocalJmsBrokerUrl());
		getJmsNetworkConnector().setUri(new URI(getJmsDiscoveryUrl()));
		getJmsNetworkConnector().setBrokerUploadUrl(getLocalJmsBrokerUrl());
		getLocalJmsBrokerService().addNetworkConnector(getJmsNetworkConnector());
		
		// Attach a broker plugin to notify on broker changes
		BrokerPlugin[] plugins = getLocalJmsBrokerService().getPlugins();
		List<BrokerPlugin> list = new ArrayList<BrokerPlugin>();
		if (plugins != null) list.addAll(Arrays.asList(plugins));
		
		// Add AddBroker handler
		list.add(new BrokerPluginSupport()
		{
			// The anonymous plugin overrides only these two callbacks; all other broker operations
			// keep BrokerPluginSupport's default behaviour.
			@Override
			public void addBroker(Connection connection, BrokerInfo info)
			{
				MessageBusImpl.this.onAddBroker(connection, info);
			}
			
			@Override
			public void removeBroker(Connection connection, BrokerInfo info)
			{
				MessageBusImpl.this.onRemoveBroker(connection, info);
			}
		});
		getLocalJmsBrokerService().setPlugins(list.toArray(new BrokerPlugin[list.size()]));
		
		// Start broker
		getLocalJmsBrokerService().start();
	}
	
	/**
	 * Passes the new broker's upload URL to the network connector's discovery agent through
	 * registerService. An IOException is rethrown unchecked from inside the broker callback.
	 */
	private void onAddBroker(Connection connection, BrokerInfo info)
	{
		assert connection != null;
		assert info != null;
		assert info.getBrokerName() != null;
		assert info.getBrokerUploadUrl() != null;
		
		logInfo(LogMessages.MESSAGE_BUS_ADDED, getLocalJmsBrokerUrl(), info.getBrokerUploadUrl());
		try
		{
			getJmsNetworkConnector().getDiscoveryAgent().registerService(info.getBrokerUploadUrl());
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Logs the removal only; subscriptions of the removed bus are left to onExpireSubscribersEvent
	 * once their timestamps age out.
	 */
	private void onRemoveBroker(Connection connection, BrokerInfo info)
	{
		assert connection != null;
		assert info != null;
		assert info.getBrokerName() != null;
		assert info.getBrokerURL() != null;
		
		// Just log the removal
		logInfo(LogMessages.MESSAGE_BUS_REMOVED, getLocalJmsBrokerUrl(), info.getBrokerURL());
	}
	
	/**
	 * Builds the discovery URI by appending every remote broker URL to a prefix from the string
	 * table. If anything was appended beyond the prefix, the last character is dropped before the
	 * closing text is added. An empty array yields just the prefix plus the closing text.
	 */
	private String getJmsDiscoveryUrl()
	{
		StringBuilder builder = new StringBuilder(STRINGS[21]);
		for (String remoteBrokerUrl : getRemoteJmsBrokerUrls())
		{
			builder.append(remoteBrokerUrl);
			builder.append("");
		}
		if (builder.length() > STRINGS[21].length())
		{
			builder.setLength(builder.length() - 1);
		}
		builder.append("");
		return builder.toString();
	}
	
	/**
	 * Creates and starts five pools in order: control receive, control dispatch, pending-post
	 * receive, pending-post dispatch and component-message receive. Each receiver reads a JMS
	 * queue and invokes a public method of this class, found by name with a single MessageWrapper
	 * parameter; getMethod throws NoSuchMethodException if that method is missing, and start
	 * fails. Dispatchers take from the in-memory queues and send to their destination. Each pool
	 * starts right after it is built, so earlier pools may already run when a later step throws.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startInternalMessageProcessing() throws Exception
	{
		// Create necessary worker pools
		Map targetedMethodMap;
		
		// Create control message receiver pool
		targetedMethodMap = new HashMap();
		// StaticMethodMatcher routes each received MessageWrapperImpl to the method looked up
		// here, and this bus is passed as the target object.
		targetedMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[17], new Class[]{MessageWrapper.class}));
		// The control queue name is formatted with this bus's id, so each bus receives control
		// traffic on its own queue. Like the component pools, this receiver gets a
		// JMSWrapTransformer as its last argument, while the pending-post and component receivers
		// pass null there.
		setControlMessageReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(
			getControlMessageReceiveThreadPoolSize(),
			getControlMessageReceiveThreadPoolSize(),
			Long.MAX_VALUE,
			new NamedThreadFactory(CONTROL_MESSAGE_RECEIVE_WORKER_POOL_NAME),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageConsumerFactory(
				new ActiveMQQueue(MessageFormat.format(CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE, String.valueOf(getMessageBusId()))),
				null,
				false),
			this,
			new PassThroughTransformer<>(),
			new StaticMethodMatcher(targetedMethodMap),
			new SimpleMethodCaller(),
			new JMSWrapTransformer(getXStream())));
		getControlMessageReceiveWorkerPool().start();
		
		// Create control message dispatcher pool
		setControlMessageDispatchWorkerPool(JMSWorkerPoolFactory.getJMSDispatcherPool(
			getControlMessageDispatchThreadPoolSize(),
			getControlMessageDispatchThreadPoolSize(),
			Long.MAX_VALUE,
			new NamedThreadFactory(CONTROL_MESSAGE_DISPATCH_WORKER_POOL_NAME),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getControlMessageDispatchQueue(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageProducerFactory(CONTROL_MESSAGE_TOPIC)));
		getControlMessageDispatchWorkerPool().start();

		// Create pending post receiver pool
		targetedMethodMap = new HashMap();
		targetedMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[19], new Class[]{MessageWrapper.class}));
		// This receiver reads the same PENDING_POST_QUEUE that the pending-post dispatcher writes
		// to, so every post makes a round trip through the broker before routing.
		setPendingPostReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(
			getPendingPostReceiveThreadPoolSize(),
			getPendingPostReceiveThreadPoolSize(),
			Long.MAX_VALUE,
			new NamedThreadFactory(PENDING_POST_RECEIVE_WORKER_POOL_NAME),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageConsumerFactory(PENDING_POST_QUEUE, null, false),
			this,
			new PassThroughTransformer<>(),
			new StaticMethodMatcher(targetedMethodMap),
			new SimpleMethodCaller(),
			null));
		getPendingPostReceiveWorkerPool().start();
		
		// Create pending post dispatcher pool
		setPendingPostDispatchWorkerPool(JMSWorkerPoolFactory.getJMSDispatcherPool(
			getPendingPostDispatchThreadPoolSize(),
			getPendingPostDispatchThreadPoolSize(),
			Long.MAX_VALUE,
			new NamedThreadFactory(PENDING_POST_DISPATCH_WORKER_POOL_NAME),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getPendingPostDispatchQueue(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageProducerFactory(PENDING_POST_QUEUE)));
		getPendingPostDispatchWorkerPool().start();
		
		// Create component message receiver pool
		targetedMethodMap = new HashMap();
		targetedMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[18], new Class[]{MessageWrapper.class}));
		// The component-message receiver reads this bus's own bus queue, the queue that
		// forwardToMessageBus targets through getMbusQueue for subscribers on this bus.
		setComponentMessageReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(
			getComponentMessageReceiveThreadPoolSize(),
			getComponentMessageReceiveThreadPoolSize(),
			Long.MAX_VALUE,
			new NamedThreadFactory(COMPONENT_MESSAGE_RECEIVE_WORKER_POOL_NAME),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageConsumerFactory(
				new ActiveMQQueue(MessageFormat.format(MBUS_QUEUE_NAME_TEMPLATE, String.valueOf(getMessageBusId()))),
				null,
				false),
			this,
			new PassThroughTransformer<>(),
			new StaticMethodMatcher(targetedMethodMap),
			new SimpleMethodCaller(),
			null));
		getComponentMessageReceiveWorkerPool().start();
	}

	/**
	 * Schedules four Timer tasks, each with initial delay 0 and a fixed-delay period, so all of
	 * them run right after start. They share a single Timer thread, so a slow task delays the
	 * rest. Checked exceptions from the last two handlers are wrapped unchecked before they reach
	 * ProtectedTimerTask.
	 */
	private void startInternalEvents()
	{
		// Start the broadcast subscribers processing
		getInternalEventTimer().schedule(
			new ProtectedTimerTask(
				STRINGS[12],
				new Runnable()
				{
					public void run()
					{
						onBroadcastSubscribersEvent();
					}
				},
				getLogger()),
			0,
			getBroadcastSubscribersPeriod());
		
		// Start the expire subscribers processing
		getInternalEventTimer().schedule(
			new ProtectedTimerTask(
				STRINGS[13],
				new Runnable()
				{
					public void run()
					{
						onExpireSubscribersEvent();
					}
				},
				getLogger()),
			0,
			getExpireSubscribersPeriod());
		
		// Start the expire undeliverable messages processing
		getInternalEventTimer().schedule(
			new ProtectedTimerTask(
				STRINGS[11],
				new Runnable()
				{
					public void run()
					{
						try
						{
							onExpireUndeliverableMessagesEvent();
						}
						catch (Exception ex)
						{
							throw new FoundationRuntimeException(ex);
						}
					}
				},
				getLogger()),
			0,
			getExpireUndeliverableMessagesPeriod());
		
		// Start the broadcast heartbeat processing
		getInternalEventTimer().schedule(
			new ProtectedTimerTask(
				STRINGS[10],
				new Runnable()
				{
					public void run()
					{
						try
						{
							onBroadcastHeartbeatEvent();
						}
						catch (Exception ex)
						{
							throw new FoundationRuntimeException(ex);
						}
					}
				},
				getLogger()),
			0,
			getBroadcastHeartbeatPeriod());
	}

	/**
	 * Collects every local consumer into one RemoteConsumeMessage and every local listener into
	 * one RemoteListenMessage. The first match creates the batch, `continue` keeps it from being
	 * added twice, and later matches are appended. Remote buses process these through consume and
	 * listen, which renew the timestamps that onExpireSubscribersEvent checks, so with a period of
	 * 30,000 and a subscriber timeout of 90,000 a subscriber survives two missed broadcasts.
	 */
	private void onBroadcastSubscribersEvent()
	{
		logInfo(LogMessages.BROADCAST_SUBSCRIBERS_BEGIN);
		
		// Broadcast local consumers
		RemoteConsumeMessage consumeMessage = null;
		for (Map.Entry<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> entry : getConsumers().entrySet())
		{
			String msgType = entry.getKey().getSimpleName();
			for (MessageBusComponentDescriptor descriptor : entry.getValue())
			{
				if (descriptor.isLocalTo(getURL()))
				{
					logDebug(LogMessages.BROADCAST_SUBSCRIBERS_CONSUMER, descriptor, msgType);
					if (consumeMessage == null)
					{
						consumeMessage = new RemoteConsumeMessage(descriptor, entry.getKey());
						continue;
					}
					consumeMessage.addElement(descriptor, entry.getKey());
				}
			}
		}
		if (consumeMessage != null) sendControlMessage(consumeMessage);
		
		// Broadcast local listeners
		RemoteListenMessage listenMessage = null;
		for (Map.Entry<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> entry : getListeners().entrySet())
		{
			String msgType = entry.getKey().getSimpleName();
			for (MessageBusComponentDescriptor descriptor : entry.getValue())
			{
				if (descriptor.isLocalTo(getURL()))
				{
					logDebug(LogMessages.BROADCAST_SUBSCRIBERS_LISTENER, descriptor, msgType);
					if (listenMessage == null)
					{
						listenMessage = new RemoteListenMessage(descriptor, entry.getKey());
						continue;
					}
					listenMessage.addElement(descriptor, entry.getKey());
				}
			}
		}
		if (listenMessage != null) sendControlMessage(listenMessage);
		
		logInfo(LogMessages.BROADCAST_SUBSCRIBERS_SUCCESS);
	}
	
	/**
	 * A descriptor expires when its timestamp is positive, older than now minus subscriberTimeout,
	 * and not local. For example, with a timeout of 60,000 at time 1,000,000 the cutoff is
	 * 940,000, so a timestamp of 930,000 is removed. Local subscribers and timestamps of 0 never
	 * expire. Removing entries during iteration works because the maps and sets are concurrent,
	 * with weakly consistent iterators.
	 */
	private void onExpireSubscribersEvent()
	{
		logInfo(LogMessages.EXPIRE_SUBSCRIBERS_BEGIN, getSubscriberTimeout()/1000, getExpireSubscribersPeriod()/1000);
		
		// Remove expired consumers
		for (Map.Entry<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> entry : getConsumers().entrySet())
		{
			for (MessageBusComponentDescriptor descriptor : entry.getValue())
			{
				if (descriptor.getTimestamp() > 0 &&
					descriptor.getTimestamp() < System.currentTimeMillis() - getSubscriberTimeout() &&
					!descriptor.isLocalTo(getURL()))
				{
					logWarn(LogMessages.EXPIRE_SUBSCRIBERS_CONSUMER, entry.getKey().getSimpleName(), getXStream().toXML(descriptor));
					// Besides removing the descriptor, unsubscribeConsumer requeues its unconsumed
					// messages for another consumer and moves its undelivered ones to the
					// undeliverable diagnostic queue.
					unsubscribeConsumer(descriptor, entry.getKey());
				}
			}
		}
		
		// Remove expired listeners
		for (Map.Entry<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> entry : getListeners().entrySet())
		{
			for (MessageBusComponentDescriptor descriptor : entry.getValue())
			{
				if (descriptor.getTimestamp() > 0 &&
					descriptor.getTimestamp() < System.currentTimeMillis() - getSubscriberTimeout() &&
					!descriptor.isLocalTo(getURL()))
				{
					logWarn(LogMessages.EXPIRE_SUBSCRIBERS_LISTENER, entry.getKey().getSimpleName(), getXStream().toXML(descriptor));
					unsubscribeListener(descriptor, entry.getKey());
				}
			}
		}
		
		logInfo(LogMessages.EXPIRE_SUBSCRIBERS_SUCCESS);
	}
	
	/**
	 * Deletes messages older than the undeliverable diagnostic timeout from that queue through the
	 * broker; the count is logged only when something was removed.
	 */
	private void onExpireUndeliverableMessagesEvent() throws Exception
	{
		// Remove the messages from the undeliverable queue based on TTL
		logInfo(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_BEGIN,
			getDiagnosticUndeliverableMessageTimeout()/1000, getExpireUndeliverableMessagesPeriod()/1000);
		int numExpired = AMQUtility.deleteOldMessages(
			DIAGNOSTIC_UNDELIVERABLE_QUEUE,
			getDiagnosticUndeliverableMessageTimeout(),
			getLocalJmsBrokerService());
		if (numExpired > 0)
			logDebug(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_COUNT, numExpired);
		logInfo(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_SUCCESS);
	}

	/**
	 * Built like a control message, but sent directly through the broker with AMQUtility rather
	 * than through the dispatch queue. The heartbeat period is passed along with the topic.
	 * Receivers recognise heartbeats by the class property set here.
	 */
	private void onBroadcastHeartbeatEvent() throws Exception
	{
		logInfo(LogMessages.BROADCAST_HEARTBEAT_BEGIN, getBroadcastHeartbeatPeriod()/1000);
		HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
		javax.jms.Message jmsMessage = wrapMessage(heartbeatMessage);
		jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, heartbeatMessage.getClass().getSimpleName());
		jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
		jmsMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, getMessageBusId());
		jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, getURL());
		jmsMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		jmsMessage.setJMSPriority(javax.jms.Message.DEFAULT_PRIORITY);
		AMQUtility.sendMessage(
			jmsMessage,
			HEARTBEAT_TOPIC,
			getBroadcastHeartbeatPeriod(),
			getLocalJmsBrokerService());
		logInfo(LogMessages.BROADCAST_HEARTBEAT_SUCCESS);
	}
	
	/**
	 * Unlike the internal pools, this pool takes its size, maximum size and idle timeout from the
	 * component, and invokes methods on the component itself, chosen dynamically from two names in
	 * the string table. Messages pass through an UndeliverableExceptionMessageProcessor. The queue
	 * name comes from the component id through the same template as getComponentQueue, so messages
	 * from forwardToLocalComponent land in this pool's queue.
	 */
	private WorkerPool createComponentWorkerPool(MessageBusComponent component) throws Exception
	{
		assert component != null;
		
		// Create the message processor for the component
		UndeliverableExceptionMessageProcessor messageProcessor = new UndeliverableExceptionMessageProcessor(getXStream());

		// Create and configure the new worker pool
		return JMSWorkerPoolFactory.getJMSReceiverPool(
			component.getMessageProcessingThreadPoolSize(),
			component.getMessageProcessingMaxThreadPoolSize(),
			component.getMessageProcessingIdleThreadTimeout(),
			new NamedThreadFactory(MessageFormat.format(COMPONENT_MESSAGE_PROCESSING_WORKER_POOL_NAME_TEMPLATE, component.getComponentId())),
			getJmsWorkerRetryDelay(),
			getJmsWorkerReceiveTimeout(),
			getLocalJmsConnectionProvider(),
			new SimpleMessageConsumerFactory(new ActiveMQQueue(MessageFormat.format(COMPONENT_QUEUE_NAME_TEMPLATE, component.getComponentId())), null, false),
			component,
			messageProcessor,
			new DynamicMethodMatcher(new String[]{STRINGS[15], STRINGS[14]}),
			getComponentMethodCaller(),
			new JMSWrapTransformer(getXStream()));
	}

	/**
	 * The body is the XStream XML of obj, and setting properties is left to the caller. A
	 * JMSException from setText is rethrown unchecked.
	 */
	private TextMessage wrapMessage(Object obj)
	{
		assert obj != null;
		try
		{
			// Create text message
			TextMessage message = new ActiveMQTextMessage();

			// Convert object to XML and store in body
			message.setText(getXStream().toXML(obj));
			return message;
		}
		catch (JMSException ex)
		{
			throw new FoundationRuntimeException(ex);
		}
	}
	
	/**
	 * Inverse of wrapMessage: the result has whatever class the XML names, so each caller casts to
	 * the type it expects.
	 */
	private Object unwrapMessage(TextMessage message)
	{
		assert message != null;
		try
		{
			// Convert XML back to object
			return getXStream().fromXML(message.getText());
		}
		catch (JMSException ex)
		{
			throw new FoundationRuntimeException(ex);
		}
	}
	
	/**
	 * Caches one Queue per bus id, named from MBUS_QUEUE_NAME_TEMPLATE; the assertion requires a
	 * positive id.
	 */
	private Queue getMbusQueue(long messageBusId)
	{
		assert messageBusId > 0;
		
		// Search for the queue
		Queue queue = getMbusQueueMap().get(messageBusId);
		if (queue == null)
		{
			queue = new ActiveMQQueue(MessageFormat.format(MBUS_QUEUE_NAME_TEMPLATE, String.valueOf(messageBusId)));
			getMbusQueueMap().put(messageBusId, queue);
		}
		return queue;
	}
	
	/**
	 * The queue name matches the one createComponentWorkerPool listens on for the same component
	 * id.
	 */
	private Queue getComponentQueue(String componentId)
	{
		assert componentId != null;
		
		// Search for the queue
		Queue queue = getComponentQueueMap().get(componentId);
		if (queue == null)
		{
			queue = new ActiveMQQueue(MessageFormat.format(COMPONENT_QUEUE_NAME_TEMPLATE, componentId));
			getComponentQueueMap().put(componentId, queue);
		}
		return queue;
	}

	/**
	 * Only a first registration is broadcast as a RemotePublishMessage. Other buses answer through
	 * onRemotePublish by announcing their local consumers and listeners of that type.
	 */
	public void publish(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass)
	{
		// Create descriptor for the component
		MessageBusComponentDescriptor descriptor = createDescriptor(component);
		
		// Broadcast only new publishers
		if (publish(descriptor, messageClass))
			sendControlMessage(new RemotePublishMessage(descriptor, messageClass));
	}
	
	/**
	 * The descriptor is rebuilt from the component, so removal relies on descriptor equality with
	 * the one stored by publish.
	 */
	public void unpublish(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass)
	{
		Set<MessageBusComponentDescriptor> set = getPublishers().get(messageClass);
		if (set != null) set.remove(createDescriptor(component));
	}
	
	/**
	 * A non-null criteria is stored on the descriptor and later passed to scoreSubscriber when
	 * listener eligibility is checked.
	 */
	public void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass, RoutingCriteria criteria)
	{
		listen(createDescriptor(component, criteria), messageClass);
	}
	
	public void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass)
	{
		listen(createDescriptor(component), messageClass);
	}
	
	public void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass)
	{
		consume(createDescriptor(component), messageClass);
	}
	
	public void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass, RoutingCriteria criteria)
	{
		consume(createDescriptor(component, criteria), messageClass);
	}
	
	/**
	 * Removes both the consumer and the listener registrations for the class, then broadcasts so
	 * that other buses do the same through onRemoteUnsubscribe.
	 */
	public void unsubscribe(MessageBusComponent component, Class<? extends MessageBusMessage> messageClass)
	{
		// Create descriptor for the component
		MessageBusComponentDescriptor descriptor = createDescriptor(component);
		
		// Remove the subscribers
		unsubscribeConsumer(descriptor, messageClass);
		unsubscribeListener(descriptor, messageClass);
		
		// Notify other message busses
		sendControlMessage(new RemoteUnsubscribeMessage(descriptor, messageClass));
	}
	
	/**
	 * Immediate messages, and posts made while no resource is bound under LOCAL_MESSAGE_QUEUE, are
	 * sent now. Otherwise the message is offered to the transaction-bound java.util.Queue and left
	 * for the code that owns that resource. A bound resource of another type fails the cast.
	 */
	@SuppressWarnings("unchecked")
	public void post(MessageBusMessage message)
	{
		// Respect immediate setting
		if (message.isImmediatePost())
		{
			postNow(message);
			return;
		}
		
		// Check if transaction is running
		if (!TransactionSynchronizationManager.hasResource(LOCAL_MESSAGE_QUEUE))
		{
			postNow(message);
			return;
		}
		
		// Transaction running, queue message delivery to commit phase
		java.util.Queue<MessageBusMessage> messageQueue =
			(java.util.Queue<MessageBusMessage>)TransactionSynchronizationManager.getResource(LOCAL_MESSAGE_QUEUE);
		messageQueue.offer(message);
	}

	/**
	 * Stamps the poster, makes the timeout the message TTL, and registers a RequestReply under a
	 * new correlation id; then it sends and waits while holding that object's monitor. Because the
	 * monitor is held across the send, a reply handled early on another thread blocks in
	 * processReply until wait() releases the lock, so the notification cannot be missed. The
	 * registration is removed in finally, after the monitor is released, so later replies find
	 * nothing.
	 */
	public Object request(MessageBusMessage message, long timeout) throws InterruptedException, TimeoutException, Exception
	{
		// Function parameter check
		if (message == null)
			throw new FoundationNullArgumentException(STRINGS[24]);
		// The timeout must be positive; it is used both as the wait limit and as the message TTL.
		if (timeout <= 0)
			throw new FoundationInvalidArgumentException(STRINGS[22]);
		
		// Fill in the poster information
		if (message.getPoster() == null) message.setPoster(new MessageBusComponentDescriptor());
		message.getPoster().setMessageBusId(getMessageBusId());
		message.getPoster().setMessageBusURL(getURL());
		
		// Set message expiration
		message.setTimeToLive(timeout);
		
		// Generate a unique synchronous request ID
		String correlationId = MessageFormat.format(REQUEST_ID_TEMPLATE, Thread.currentThread().getName(), UUID.randomUUID().toString());
		
		// Register the request for notification to reply handler
		RequestReply requestReply = new RequestReply();
		getRequestReplyMap().put(correlationId, requestReply);
		
		try
		{
			// Synchronized mutex on request reply object
			synchronized (requestReply)
			{
				// Send the message to the pending post queue to start the timeout clock
				logDebug(LogMessages.SYNCHRONOUS_REQUEST_BEGIN, correlationId, message.getClass().getSimpleName(), timeout);
				sendToPendingPostQueue(message, correlationId);

				// Wait for the timeout so calling thread can wake and check reply state
				long expireTime = System.currentTimeMillis() + timeout;
				// remainingTime is recomputed from a fixed expireTime after each wake-up, so
				// repeated early wake-ups cannot extend the total wait beyond the timeout.
				long remainingTime = expireTime - System.currentTimeMillis();
				
				// Verify notification and wake condition for request reply object
				while (!requestReply.replied && remainingTime > 0)
				{
					// Wait for reply handling method to notify the object of reply or timeout
					requestReply.wait(remainingTime);
					remainingTime = expireTime - System.currentTimeMillis();
				}
				
				// Verify notification occurred, otherwise timeout
				if (!requestReply.replied)
				{
					logWarn(LogMessages.SYNCHRONOUS_REQUEST_TIMEOUT, correlationId, message.getClass().getSimpleName(), timeout);
					// Thrown when no reply arrived before expireTime. The message may still be
					// delivered later, and its reply is then logged as a reply without a request.
					throw new TimeoutException(STRINGS[23] + timeout + STRINGS[26]);
				}
				
				// Verify fault status
				if (requestReply.exception)
				{
					logWarn(LogMessages.SYNCHRONOUS_REQUEST_REMOTE_FAILURE,
						correlationId,
						message.getClass().getSimpleName(),
						ExceptionUtility.getDescriptiveRoot((Exception)requestReply.reply));
					// A remote failure arrives as the reply object with exception set and is
					// rethrown as is; the cast assumes every fault reply is an Exception.
					throw (Exception)requestReply.reply;
				}
				
				// Return the reply
				logDebug(LogMessages.SYNCHRONOUS_REQUEST_SUCCESS,
					correlationId,
					message.getClass().getSimpleName(),
					(requestReply.reply != null ? requestReply.reply.getClass().getName() : STRINGS[25]));
				return requestReply.reply;
			}
		}
		finally
		{
			// Remove the request registration
			getRequestReplyMap().remove(correlationId);
		}
	}
	
	/**
	 * A message whose attempt time lies in the future is only persisted here, with posted=false,
	 * and is not sent. All others are persisted with posted=true unless transient, then queued for
	 * pending post. The poster's bus id and URL, and the routing property for the bus URL, are
	 * always overwritten with this bus's values.
	 */
	private void postNow(MessageBusMessage message)
	{
		// Set the originating bus
		if (message.getPoster() == null) message.setPoster(new MessageBusComponentDescriptor());
		message.getPoster().setMessageBusId(getMessageBusId());
		message.getPoster().setMessageBusURL(getURL());
		
		// Set the message routing property for this message's internal poster bus
		message.getMessageProperties().put(RoutingProperty.MESSAGE_BUS_URL, getURL());
		
		// Check for a future attempt time
		Date now = new Date(System.currentTimeMillis());
		if (message.getAttemptTime() != null &&
			message.getAttemptTime().after(now))
		{
			// Put the message in the persistence store if not transient
			if (!message.isTransient())
			{
				getPersistenceService().persistMessage(message, false);
			}
		}
		else
		{
			// Put the message in the persistence store if not transient
			if (!message.isTransient())
			{
				getPersistenceService().persistMessage(message, true);
			}
			
			// Send the message to the delivery queue
			try
			{
				sendToPendingPostQueue(message, null);
			}
			catch (JMSException ex)
			{
				throw new FoundationRuntimeException(ex);
			}
		}
	}
	
	/**
	 * Sets every property the pending-post handler reads: id, class, transient flag, posted time,
	 * TTL (the message's own, else the transient or nontransient default), source, zero post and
	 * delivery counts, and the consumer delivery limit. For a request, JMSReplyTo names this bus's
	 * own queue and the correlation id is set, so a reply sent there is read by the
	 * component-message receiver.
	 */
	private void sendToPendingPostQueue(
		MessageBusMessage message,
		String correlationId)
		throws JMSException
	{
		assert message != null;
		
		// Construct a valid message for the pending post queue
		javax.jms.Message jmsMessage = wrapMessage(message);
		jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_ID, message.getId());
		jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, message.getClass().getSimpleName());
		jmsMessage.setBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT, message.isTransient());
		jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
		
		// Set the TTL appropriately
		if (message.getTimeToLive() != null)
		{
			jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, message.getTimeToLive());
		}
		else
		{
			jmsMessage.setLongProperty(
				JMS_PROPERTY_MESSAGE_TTL,
				(message.isTransient() ?
					getDefaultTransientMessageTimeout() :
					getDefaultNontransientMessageTimeout()));
		}
		
		// Set the source component and bus
		jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_COMPONENT_NAME, message.getPoster().getComponentId());
		jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, message.getPoster().getMessageBusURL());
		
		// Set postings and deliveries
		jmsMessage.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, 0);
		jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, 0);
		// Both counts start at zero on each fresh post; only reposts of an existing JMS message
		// keep the counts it already carries.
		jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_LIMIT, message.getConsumerDeliveryLimit());
		
		// Check for synchronous request
		if (correlationId != null)
		{
			jmsMessage.setJMSReplyTo(getMbusQueue(getMessageBusId()));
			jmsMessage.setJMSCorrelationID(correlationId);
		}
		
		// Enqueue the message
		getPendingPostDispatchQueue().add(jmsMessage);
	}

	/**
	 * Transient messages are never tracked, so they are ignored. For a message this bus posted, it
	 * is depersisted and its stored copy is moved from UNCONSUMED_QUEUE to the consumed diagnostic
	 * queue by a selector on its id. Exactly one match is expected, and any other count only logs
	 * a warning. For a remote poster, a RemoteConsumedMessage asks the origin bus to do the same.
	 */
	public void consumed(MessageBusMessage message)
	{
		// Function parameter check
		if (message == null)
			throw new FoundationNullArgumentException(STRINGS[0]);
		
		// Transient messages should not be reported
		if (message.isTransient())
		{
			logDebug(LogMessages.CONSUMED_TRANSIENT_IGNORE, message.getClass().getSimpleName());
			return;
		}
		
		logInfo(LogMessages.CONSUMED_BEGIN, message.getId(), message.getClass().getSimpleName());
		if (isDebugLoggingEnabled()) logDebug(LogMessages.CONSUMED_CONTENTS, getXStream().toXML(message));
		
		// Check for local message
		if (message.getPoster().isLocalTo(getURL()))
		{
			// Message originated from this bus
			logDebug(LogMessages.CONSUMED_LOCAL);
			
			// Remove the specified messages from the unconsumed queue
			getPersistenceService().depersistMessage(message.getId());
			// The selector is a table prefix followed by the message id, so it matches only copies
			// carrying that id property.
			long numMoved = moveMessagesWithTTL(
				UNCONSUMED_QUEUE,
				STRINGS[1] + message.getId(),
				DIAGNOSTIC_CONSUMED_QUEUE,
				getDiagnosticConsumedMessageTimeout(),
				getLocalJmsBrokerService());
			
			// Verify one and only one message was in queue
			if (numMoved == 1)
			{
				logInfo(LogMessages.CONSUMED_SUCCESS);
				return;
			}
			
			logWarn(LogMessages.CONSUMED_UNCONSUMED_MISMATCH, numMoved, getXStream().toXML(message));
			logInfo(LogMessages.CONSUMED_SUCCESS);
			return;
		}
		
		// Message from another bus, send control message to acknowledge
		logDebug(LogMessages.CONSUMED_REMOTE, message.getPoster().getMessageBusURL());
		sendControlMessage(new RemoteConsumedMessage(message));
		logInfo(LogMessages.CONSUMED_SUCCESS);
	}
	
	/**
	 * repostDelay is in milliseconds and must be 0 or more. It becomes the TTL of the copy moved
	 * to DELAYED_POST_QUEUE, and the log shows it in whole seconds, so 2,500 logs as 2. Remote
	 * posters are alerted with a RemoteFailureMessage, which the origin bus turns into its own
	 * failed() call.
	 */
	public void failed(MessageBusMessage message, long repostDelay)
	{
		// Function parameter check
		if (message == null)
			throw new FoundationNullArgumentException(STRINGS[0]);
		if (repostDelay < 0)
			throw new FoundationInvalidArgumentException(STRINGS[2]);
		
		// Transient messages should not be reported
		if (message.isTransient())
		{
			logDebug(LogMessages.FAILED_TRANSIENT_IGNORE, message.getClass().getSimpleName());
			return;
		}
		
		// Send the exceptional message for tracking and repost for the specified timespan
		logInfo(LogMessages.FAILED_BEGIN, message.getId(), message.getClass().getSimpleName());
		
		// Check if the message is remote or local
		if (message.getPoster().isLocalTo(getURL()))
		{
			// Local message is moved from unconsumed queue to delayed post queue
			logDebug(LogMessages.FAILED_LOCAL, (repostDelay / 1000));
			
			// Remove the specified messages from the unconsumed queue and add them to the delayed post queue
			int numMoved = moveMessagesWithTTL(
				UNCONSUMED_QUEUE,
				STRINGS[1] + message.getId(),
				DELAYED_POST_QUEUE,
				repostDelay,
				getLocalJmsBrokerService());
			
			// Verify one and only one message was in queue
			if (numMoved == 1)
			{
				logInfo(LogMessages.FAILED_SUCCESS);
				return;
			}
			
			logWarn(LogMessages.FAILED_UNCONSUMED_MISMATCH, numMoved, getXStream().toXML(message));
			logInfo(LogMessages.FAILED_SUCCESS);
			return;
		}
		
		// Message from another bus, send control message to alert origin
		logDebug(LogMessages.FAILED_REMOTE, message.getPoster().getMessageBusURL());
		sendControlMessage(new RemoteFailureMessage(message, repostDelay));
		logInfo(LogMessages.FAILED_SUCCESS);
	}

	/**
	 * Answers a new publisher on another bus by sending this bus's local consumers and listeners
	 * of that type, one control message per subscriber, so they become known without waiting for
	 * the periodic broadcast.
	 */
	private void onRemotePublish(RemotePublishMessage message)
	{
		Class<? extends MessageBusMessage> type = message.getType();
		
		// Announce local consumers of the published type
		Set<MessageBusComponentDescriptor> consumers = getConsumers().get(type);
		if (consumers != null)
		{
			for (MessageBusComponentDescriptor consumer : consumers)
			{
				if (consumer.isLocalTo(getURL()))
				{
					sendControlMessage(new RemoteConsumeMessage(consumer, type));
				}
			}
		}
		
		// Announce local listeners of the published type
		Set<MessageBusComponentDescriptor> listeners = getListeners().get(type);
		if (listeners != null)
		{
			for (MessageBusComponentDescriptor listener : listeners)
			{
				if (listener.isLocalTo(getURL()))
				{
					sendControlMessage(new RemoteListenMessage(listener, type));
				}
			}
		}
	}
	
	/**
	 * Each batch element goes through the same listen path as local registrations. Because the
	 * descriptors are remote, listen renews their timestamps without rebroadcasting them.
	 */
	private void onRemoteListen(RemoteListenMessage message)
	{
		for (RemoteBatchMessageBusMessageElement element : message.getElements())
		{
			listen(element.getDescriptor(), element.getType());
		}
		
	}
	
	/**
	 * Each element goes through consume, which renews the timestamp and, when the add succeeds,
	 * moves NO_CONSUMER_QUEUE messages of that type back to pending post.
	 */
	private void onRemoteConsume(RemoteConsumeMessage message)
	{
		for (RemoteBatchMessageBusMessageElement element : message.getElements())
		{
			consume(element.getDescriptor(), element.getType());
		}
		
	}
	
	/**
	 * Uses the same removal and queue moves as a local unsubscribe, but sends no broadcast, so the
	 * message does not echo between buses.
	 */
	private void onRemoteUnsubscribe(RemoteUnsubscribeMessage message)
	{
		// Remove the subscribers
		MessageBusComponentDescriptor descriptor = message.getDescriptor();
		Class<? extends MessageBusMessage> type = message.getType();
		unsubscribeConsumer(descriptor, type);
		unsubscribeListener(descriptor, type);
	}
	
	/**
	 * Every bus receives the broadcast, but only the bus that the descriptor is local to acts on
	 * it, by running the local consumed path.
	 */
	private void onRemoteConsumed(RemoteConsumedMessage message)
	{
		// Only process messages intended for local bus
		if (!message.getDescriptor().isLocalTo(getURL())) return;
		
		// Message originally from local bus, call local handler
		consumed(message.getMessage());
	}
	
	private void onRemoteFailed(RemoteFailureMessage message)
	{
		// Only process messages intended for local bus
		if (!message.getDescriptor().isLocalTo(getURL())) return;
		
		// Message originally from local bus, call local handler
		failed(message.getMessage(), message.getRepostDelay());
	}

	/**
	 * Registers the message under its id in messagesInProcess; removeLocalMessage takes it out by
	 * the same id.
	 */
	public void addLocalMessage(MessageBusMessage message)
	{
		getMessagesInProcess().put(message.getId(), message);
	}

	public void removeLocalMessage(MessageBusMessage message)
	{
		getMessagesInProcess().remove(message.getId());
	}
	
	/**
	 * Counts the distinct ids currently registered through addLocalMessage.
	 */
	public int getLocalMessageSize()
	{
		return getMessagesInProcess().values().size();
	}

	public long getMessageBusId()
	{
		return messageBusId;
	}
	
	/**
	 * This bus is identified by its local broker URL, which isLocalTo checks compare against.
	 */
	public String getURL()
	{
		return getLocalJmsBrokerUrl();
	}
	
	/**
	 * Asks the broker for the current size of UNCONSUMED_QUEUE and rethrows any failure unchecked.
	 */
	public long getNumUnconsumedMessages()
	{
		try
		{
			return AMQUtility.getSize(UNCONSUMED_QUEUE, getLocalJmsBrokerService());
		}
		catch (Exception ex)
		{
			throw new FoundationRuntimeException(ex);
		}
	}
	
	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> getConsumers()
	{
		return consumers;
	}

	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> getListeners()
	{
		return listeners;
	}

	private ConcurrentMap<Class<? extends MessageBusMessage>,Set<MessageBusComponentDescriptor>> getPublishers()
	{
		return publishers;
	}
	
	/**
	 * containsKey plus putIfAbsent creates the set once even when threads race, and the following
	 * get returns whichever set won. Returns true only when the descriptor was not already
	 * present.
	 */
	private boolean publish(MessageBusComponentDescriptor publisher, Class<? extends MessageBusMessage> messageClass)
	{
		if (isDebugLoggingEnabled())
			logDebug(LogMessages.SUBSCRIBE_PUBLISHER_BEGIN, messageClass.getSimpleName(), getXStream().toXML(publisher));
		
		// Get the publisher set for the message type
		if (!getPublishers().containsKey(messageClass))
			getPublishers().putIfAbsent(
				messageClass,
				Collections.newSetFromMap(
					new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
		Set<MessageBusComponentDescriptor> set = getPublishers().get(messageClass);
		
		// Add the publisher to the set
		if (set.add(publisher))
		{
			logDebug(LogMessages.SUBSCRIBE_PUBLISHER_SUCCESS);
			return true;
		}
		logDebug(LogMessages.SUBSCRIBE_PUBLISHER_IGNORE);
		return false;
	}
	
	/**
	 * Removing and then re-adding replaces the stored descriptor with this one, which carries a
	 * fresh timestamp. Because the remove has just run, add normally succeeds, so a local listener
	 * is rebroadcast on every call, while remote ones never are.
	 */
	private void listen(MessageBusComponentDescriptor listener, Class<? extends MessageBusMessage> messageClass)
	{
		if (isDebugLoggingEnabled())
			logDebug(LogMessages.SUBSCRIBE_LISTENER_BEGIN, messageClass.getSimpleName(), getXStream().toXML(listener));

		// Get the listener set for the message type
		if (!getListeners().containsKey(messageClass))
			getListeners().putIfAbsent(
				messageClass,
				Collections.newSetFromMap(
					new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
		Set<MessageBusComponentDescriptor> set = getListeners().get(messageClass);
			
		// Remove the prior listener to renew timestamp
		set.remove(listener);

		// Update the timestamp and add the listener again
		listener.setTimestamp(System.currentTimeMillis());
		if (set.add(listener))
		{
			// Broadcast the update for remotes
			if (listener.isLocalTo(getURL()))
				sendControlMessage(new RemoteListenMessage(listener, messageClass));
			logDebug(LogMessages.SUBSCRIBE_LISTENER_SUCCESS);
			return;
		}
		
		// No new subscription created
		logDebug(LogMessages.SUBSCRIBE_LISTENER_IGNORE);
	}
	
	/**
	 * Uses the same renew-by-replace pattern as listen. On a successful add it also moves
	 * NO_CONSUMER_QUEUE messages whose class property matches this type back to pending post, with
	 * TTL argument 0.
	 */
	private void consume(MessageBusComponentDescriptor consumer, Class<? extends MessageBusMessage> messageClass)
	{
		if (isDebugLoggingEnabled())
			logDebug(LogMessages.SUBSCRIBE_CONSUMER_BEGIN, messageClass.getSimpleName(), getXStream().toXML(consumer));
		
		// Get the consumer set for the message type
		if (!getConsumers().containsKey(messageClass))
			getConsumers().putIfAbsent(
				messageClass,
				Collections.newSetFromMap(
					new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
		Set<MessageBusComponentDescriptor> set = getConsumers().get(messageClass);
		
		// Remove the prior consumer to renew timestamp
		set.remove(consumer);
		
		// Update the timestamp and add the consumer again
		consumer.setTimestamp(System.currentTimeMillis());
		if (set.add(consumer))
		{
			// Broadcast the update for remotes
			if (consumer.isLocalTo(getURL()))
				sendControlMessage(new RemoteConsumeMessage(consumer, messageClass));

			// Move any messages associated with message type from the no consumer queue
			long numConsumables = moveMessagesWithTTL(
				NO_CONSUMER_QUEUE,
				STRINGS[31] + messageClass.getSimpleName() + "",
				PENDING_POST_QUEUE,
				0,
				getLocalJmsBrokerService());
			if (numConsumables > 0)
				logDebug(LogMessages.SUBSCRIBE_CONSUMER_REPOSTING, numConsumables);
			
			logDebug(LogMessages.SUBSCRIBE_CONSUMER_SUCCESS);
			return;
		}

		// No new consumer created
		logDebug(LogMessages.SUBSCRIBE_CONSUMER_IGNORE);
	}
	
	/**
	 * Returns null when the class has no consumer set, and an empty list when the set is empty;
	 * getBestConsumer handles both.
	 */
	private List<MessageBusComponentDescriptor> rankConsumers(MessageBusMessage message)
	{
		// Get all consumers for the message type
		Set<MessageBusComponentDescriptor> set = getConsumers().get(message.getClass());
		if (set == null) return null;
		
		// Randomize the consumer order
		List<MessageBusComponentDescriptor> consumers = new ArrayList<MessageBusComponentDescriptor>(set);
		Collections.shuffle(consumers);
		
		// Sort consumers in order of suitability
		Collections.sort(consumers, getConsumerComparator(message, consumers.size()));
		return consumers;
	}
	
	/**
	 * Three checks guard the reply: the registration exists, it is still registered once the
	 * monitor is held (request() may have timed out and removed it), and no reply is stored yet.
	 * So only the first reply counts.
	 */
	private void processReply(String correlationId, Object reply, boolean isException)
	{
		// Check if synchronized request is registered
		RequestReply requestReply = getRequestReplyMap().get(correlationId);
		if (requestReply == null)
		{
			logWarn(LogMessages.REPLY_WITHOUT_REQUEST, correlationId);
			return;
		}
		
		// Reply object set by sender thread and this method to prevent race condition
		synchronized (requestReply)
		{
			// Double-check the request reply map after entering the thread mutex
			if (!getRequestReplyMap().containsKey(correlationId))
			{
				logWarn(LogMessages.REPLY_WITHOUT_REQUEST, correlationId);
				return;
			}
			
			// Check if the reply has already been received
			if (requestReply.replied)
			{
				logWarn(LogMessages.REPLY_WITHOUT_REQUEST, correlationId);
				return;
			}

			// Set the reply information
			requestReply.replied = true;
			requestReply.exception = isException;
			requestReply.reply = reply;
			
			// Notify the waiting thread
			requestReply.notifyAll();
		}
	}

	/**
	 * The queue moves run even when the descriptor was not registered. Unconsumed copies targeted
	 * at this component on its bus return to pending post to be routed to another consumer.
	 * Consumer deliveries still waiting in the component's bus queue move to the undeliverable
	 * diagnostic queue.
	 */
	private void unsubscribeConsumer(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> messageClass)
	{
		if (isDebugLoggingEnabled())
			logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_BEGIN, messageClass.getSimpleName(), getXStream().toXML(descriptor));
		
		// Get the consumer set for the message type
		Set<MessageBusComponentDescriptor> set = getConsumers().get(messageClass);
		
		// Remove the consumer
		if (set == null || !set.remove(descriptor))
			logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNKNOWN);
		
		// Move all unconsumed messages targeted to component to pending post
		long numUnconsumed = moveMessagesWithTTL(
			UNCONSUMED_QUEUE,
			STRINGS[6] + descriptor.getComponentId() + STRINGS[5] +
			JMS_PROPERTY_TARGETED_MBUS_ID + STRINGS[7] + descriptor.getMessageBusId(),
			PENDING_POST_QUEUE,
			0,
			getLocalJmsBrokerService());
		if (numUnconsumed > 0)
			logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNCONSUMED, numUnconsumed);
		
		// Move all undeliverable messages targeted to component to undeliverable queue
		long numUndeliverable = moveMessagesWithTTL(
			getMbusQueue(descriptor.getMessageBusId()),
			STRINGS[6] + descriptor.getComponentId() + STRINGS[5] +
			JMS_PROPERTY_TARGETED_COMPONENT_TYPE + STRINGS[4] + SubscriberType.CONSUMER + "",
			DIAGNOSTIC_UNDELIVERABLE_QUEUE,
			0,
			getLocalJmsBrokerService());
		if (numUndeliverable > 0)
			logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNDELIVERED, numUndeliverable);
		
		logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_SUCCESS);
		return;
	}
	
	/**
	 * Listeners have no unconsumed copies, so only pending listener deliveries in the bus queue
	 * move to the undeliverable diagnostic queue.
	 */
	private void unsubscribeListener(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> messageClass)
	{
		if (isDebugLoggingEnabled())
			logDebug(LogMessages.UNSUBSCRIBE_LISTENER_BEGIN, messageClass.getSimpleName(), getXStream().toXML(descriptor));
		
		// Get the listener set for the message type
		Set<MessageBusComponentDescriptor> set = getListeners().get(messageClass);
		
		// Remove the listener
		if (set == null || !set.remove(descriptor))
			logDebug(LogMessages.UNSUBSCRIBE_LISTENER_UNKNOWN);
		
		// Move all undeliverable messages targeted to component to undeliverable queue
		long numUndeliverable = moveMessagesWithTTL(
			getMbusQueue(descriptor.getMessageBusId()),
			STRINGS[6] + descriptor.getComponentId() + STRINGS[5] +
			JMS_PROPERTY_TARGETED_COMPONENT_TYPE + STRINGS[4] + SubscriberType.LISTENER + "",
			DIAGNOSTIC_UNDELIVERABLE_QUEUE,
			0,
			getLocalJmsBrokerService());
		if (numUndeliverable > 0)
			logDebug(LogMessages.UNSUBSCRIBE_LISTENER_UNDELIVERED, numUndeliverable);
		
		logDebug(LogMessages.UNSUBSCRIBE_LISTENER_SUCCESS);
		return;
	}
	
	private MessageBusComponentDescriptor createDescriptor(MessageBusComponent component)
	{
		// Create descriptor for the component
		return createDescriptor(component, null);
	}
	
	/**
	 * Descriptors built here are always local to this bus; routing criteria stay unset when the
	 * argument is null.
	 */
	private MessageBusComponentDescriptor createDescriptor(MessageBusComponent component, RoutingCriteria criteria)
	{
		// Create descriptor for the component
		MessageBusComponentDescriptor descriptor = new MessageBusComponentDescriptor();
		if (criteria != null) descriptor.setRoutingCriteria(criteria);
		descriptor.setMessageBusURL(getURL());
		descriptor.setComponentId(component.getComponentId());
		descriptor.setMessageBusId(getMessageBusId());
		return descriptor;
	}
	
	/**
	 * Overridable gates; in this class both overloads accept every message.
	 */
	protected boolean isSendAllowed(MessageBusMessage message)
	{
		assert message != null;
		return true;
	}
	
	protected boolean isSendAllowed(RemoteMessageBusMessage message)
	{
		assert message != null;
		return true;
	}
	
	/**
	 * Overridable factory. Its result is used both for sorting in rankConsumers and for the
	 * routing helper in getBestConsumer.
	 */
	protected ConsumerComparator getConsumerComparator(MessageBusMessage message, int consumers)
	{
		return new ConsumerComparator(message, consumers);
	}

	private Map<Long,MessageBusMessage> getMessagesInProcess()
	{
		return this.messagesInProcess;
	}
	
	/**
	 * These getters assert that their field is set, or positive for times and sizes; with
	 * assertions disabled they return the raw value unchecked.
	 */
	private BrokerService getLocalJmsBrokerService()
	{
		assert localJmsBrokerService != null;
		return localJmsBrokerService;
	}

	private void setLocalJmsConnectionProvider(ConnectionProvider localJmsConnectionProvider)
	{
		assert localJmsConnectionProvider != null;
		this.localJmsConnectionProvider = localJmsConnectionProvider;
	}

	private void setControlMessageReceiveWorkerPool(WorkerPool controlMessageReceiveWorkerPool)
	{
		assert controlMessageReceiveWorkerPool != null;
		this.controlMessageReceiveWorkerPool = controlMessageReceiveWorkerPool;
	}

	private void setControlMessageDispatchWorkerPool(WorkerPool controlMessageDispatchWorkerPool)
	{
		assert controlMessageDispatchWorkerPool != null;
		this.controlMessageDispatchWorkerPool = controlMessageDispatchWorkerPool;
	}

	private void setPendingPostReceiveWorkerPool(WorkerPool pendingPostReceiveWorkerPool)
	{
		assert pendingPostReceiveWorkerPool != null;
		this.pendingPostReceiveWorkerPool = pendingPostReceiveWorkerPool;
	}

	private void setPendingPostDispatchWorkerPool(WorkerPool pendingPostDispatchWorkerPool)
	{
		assert pendingPostDispatchWorkerPool != null;
		this.pendingPostDispatchWorkerPool = pendingPostDispatchWorkerPool;
	}
	
	private void setComponentMessageReceiveWorkerPool(WorkerPool componentMessageReceiveWorkerPool)
	{
		assert componentMessageReceiveWorkerPool != null;
		this.componentMessageReceiveWorkerPool = componentMessageReceiveWorkerPool;
	}

	private ConnectionProvider getLocalJmsConnectionProvider()
	{
		assert localJmsConnectionProvider != null;
		return localJmsConnectionProvider;
	}

	private ActiveMQConnectionFactory getLocalJmsConnectionFactory()
	{
		assert localJmsConnectionFactory != null;
		return localJmsConnectionFactory;
	}
	
	private DiscoveryNetworkConnector getJmsNetworkConnector()
	{
		assert jmsNetworkConnector != null;
		return jmsNetworkConnector;
	}

	private long getJmsWorkerRetryDelay()
	{
		assert jmsWorkerRetryDelay > 0;
		return jmsWorkerRetryDelay;
	}
	
	private long getJmsWorkerReceiveTimeout()
	{
		assert jmsWorkerReceiveTimeout > 0;
		return jmsWorkerReceiveTimeout;
	}
	
	private long getDefaultTransientMessageTimeout()
	{
		assert defaultTransientMessageTimeout > 0;
		return this.defaultTransientMessageTimeout;
	}
	
	private long getDefaultNontransientMessageTimeout()
	{
		assert defaultNontransientMessageTimeout > 0;
		return this.defaultNontransientMessageTimeout;
	}
	
	private long getDiagnosticControlMessageTimeout()
	{
		assert diagnosticControlMessageTimeout > 0;
		return this.diagnosticControlMessageTimeout;
	}

	private long getDiagnosticInboundMessageTimeout()
	{
		assert diagnosticInboundMessageTimeout > 0;
		return this.diagnosticInboundMessageTimeout;
	}
	
	private long getDiagnosticInboundReplyTimeout()
	{
		assert diagnosticInboundReplyTimeout > 0;
		return this.diagnosticInboundReplyTimeout;
	}

	private long getDiagnosticPendingPostMessageTimeout()
	{
		assert diagnosticPendingPostMessageTimeout > 0;
		return this.diagnosticPendingPostMessageTimeout;
	}
	
	private long getDiagnosticConsumedMessageTimeout()
	{
		assert diagnosticConsumedMessageTimeout > 0;
		return this.diagnosticConsumedMessageTimeout;
	}
	
	private long getDiagnosticExpiredMessageTimeout()
	{
		assert diagnosticExpiredMessageTimeout > 0;
		return this.diagnosticExpiredMessageTimeout;
	}
	
	private long getDiagnosticUnconsumableMessageTimeout()
	{
		assert diagnosticUnconsumableMessageTimeout > 0;
		return this.diagnosticUnconsumableMessageTimeout;
	}
	
	private long getDiagnosticUndeliverableMessageTimeout()
	{
		assert diagnosticUndeliverableMessageTimeout > 0;
		return this.diagnosticUndeliverableMessageTimeout;
	}
	
	private int getControlMessageReceiveThreadPoolSize()
	{
		assert controlMessageReceiveThreadPoolSize > 0;
		return this.controlMessageReceiveThreadPoolSize;
	}
	
	private int getControlMessageDispatchThreadPoolSize()
	{
		assert controlMessageDispatchThreadPoolSize > 0;
		return this.controlMessageDispatchThreadPoolSize;
	}

	private int getPendingPostReceiveThreadPoolSize()
	{
		assert pendingPostReceiveThreadPoolSize > 0;
		return this.pendingPostReceiveThreadPoolSize;
	}

	private int getPendingPostDispatchThreadPoolSize()
	{
		assert pendingPostDispatchThreadPoolSize > 0;
		return this.pendingPostDispatchThreadPoolSize;
	}

	private int getComponentMessageReceiveThreadPoolSize()
	{
		assert componentMessageReceiveThreadPoolSize > 0;
		return this.componentMessageReceiveThreadPoolSize;
	}

	private MethodCaller getComponentMethodCaller()
	{
		assert componentMethodCaller != null;
		return componentMethodCaller;
	}
	
	private String getLocalJmsBrokerUrl()
	{
		assert localJmsBrokerUrl != null;
		return localJmsBrokerUrl;
	}
	
	/**
	 * Returns the configured array itself rather than a copy.
	 */
	public String[] getRemoteJmsBrokerUrls()
	{
		assert remoteJmsBrokerUrls != null;
		return remoteJmsBrokerUrls;
	}
	
	private WorkerPool getControlMessageReceiveWorkerPool()
	{
		assert controlMessageReceiveWorkerPool != null;
		return controlMessageReceiveWorkerPool;
	}
	
	private WorkerPool getControlMessageDispatchWorkerPool()
	{
		assert controlMessageDispatchWorkerPool != null;
		return controlMessageDispatchWorkerPool;
	}

	private WorkerPool getPendingPostReceiveWorkerPool()
	{
		assert pendingPostReceiveWorkerPool != null;
		return pendingPostReceiveWorkerPool;
	}

	private WorkerPool getPendingPostDispatchWorkerPool()
	{
		assert pendingPostDispatchWorkerPool != null;
		return pendingPostDispatchWorkerPool;
	}
	
	private WorkerPool getComponentMessageReceiveWorkerPool()
	{
		assert componentMessageReceiveWorkerPool != null;
		return componentMessageReceiveWorkerPool;
	}

	private ConcurrentMap<MessageBusComponent,WorkerPool> getComponentWorkerPoolMap()
	{
		assert componentWorkerPoolMap != null;
		return componentWorkerPoolMap;
	}

	private ConcurrentMap<Long,Queue> getMbusQueueMap()
	{
		assert mbusQueueMap != null;
		return mbusQueueMap;
	}

	private ConcurrentMap<String,Queue> getComponentQueueMap()
	{
		assert componentQueueMap != null;
		return componentQueueMap;
	}

	private ConcurrentMap<String, RequestReply> getRequestReplyMap()
	{
		assert requestReplyMap != null;
		return requestReplyMap;
	}

	private BlockingQueue<javax.jms.Message> getControlMessageDispatchQueue()
	{
		assert controlMessageDispatchQueue != null;
		return this.controlMessageDispatchQueue;
	}

	private BlockingQueue<javax.jms.Message> getPendingPostDispatchQueue()
	{
		assert pendingPostDispatchQueue != null;
		return this.pendingPostDispatchQueue;
	}

	private XStream getXStream()
	{
		assert xstream != null;
		return this.xstream;
	}

	private PersistenceService getPersistenceService()
	{
		assert persistenceService != null;
		return persistenceService;
	}

	private Timer getInternalEventTimer()
	{
		assert internalEventTimer != null;
		return internalEventTimer;
	}

	private long getBroadcastSubscribersPeriod()
	{
		assert broadcastSubscribersPeriod > 0;
		return broadcastSubscribersPeriod;
	}

	private long getExpireSubscribersPeriod()
	{
		assert expireSubscribersPeriod > 0;
		return expireSubscribersPeriod;
	}

	private long getExpireUndeliverableMessagesPeriod()
	{
		assert expireUndeliverableMessagesPeriod > 0;
		return expireUndeliverableMessagesPeriod;
	}

	private long getBroadcastHeartbeatPeriod()
	{
		assert broadcastHeartbeatPeriod > 0;
		return broadcastHeartbeatPeriod;
	}

	private long getSubscriberTimeout()
	{
		assert subscriberTimeout > 0;
		return subscriberTimeout;
	}

	private Thread getShutdownThread()
	{
		assert shutdownThread != null;
		return shutdownThread;
	}

	/**
	 * Called after an expired nontransient message has been depersisted. It does nothing here
	 * beyond the assertion, leaving the reaction to subclasses.
	 */
	protected void criticalMessageExpired(MessageBusMessage message)
	{
		assert message != null;
	}

	/**
	 * Called after a nontransient message at its delivery limit has been depersisted; like
	 * criticalMessageExpired, it does nothing here.
	 */
	protected void criticalMessageUnconsumable(MessageBusMessage message)
	{
		assert message != null;
	}
	
	/**
	 * Wraps AMQUtility.moveMessagesWithTTL, turning any exception into FoundationRuntimeException
	 * so the subscription and acknowledgement paths need no checked handling. Returns the number
	 * of messages moved.
	 */
	private int moveMessagesWithTTL(
		Queue srcQueue,
		String selector,
		Destination dstQueue,
		long messageTTL,
		BrokerService brokerService)
	{
		assert srcQueue != null;
		assert selector != null;
		assert dstQueue != null;
		assert brokerService != null;
		assert messageTTL >= 0;
		
		try
		{
			return AMQUtility.moveMessagesWithTTL(
				srcQueue,
				selector,
				dstQueue,
				messageTTL,
				brokerService);
		}
		catch (Exception ex)
		{
			throw new FoundationRuntimeException(ex);
		}
	}
	
	/**
	 * Compares the class property with HeartbeatMessage's simple name, the value
	 * onBroadcastHeartbeatEvent sets. A message without the property is not treated as a
	 * heartbeat.
	 */
	private boolean isHeartbeatMessage(MessageWrapper wrapper) throws JMSException
	{
		String msgClass = wrapper.getMessage().getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
		return (msgClass != null && msgClass.equals(HeartbeatMessage.class.getSimpleName())); 
	}

	/**
	 * First stage for the string table: copies the literal into a char array and applies one extra
	 * XOR when the input is a single character.
	 */
	private static char[] decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Single characters carry an extra mask
		if (chars.length == 1) chars[0] ^= 0x29;
		return chars;
	}

	/**
	 * Second stage: XORs each character in place with a key chosen by its index modulo 5, then
	 * returns the interned String.
	 */
	private static String decode(char[] chars)
	{
		// Unmask each character with a rotating key
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 119;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * Store for nontransient messages. persistMessage receives posted=true when the message is
	 * queued right away and false when its attempt time is still in the future. depersistMessage
	 * is called on consumption, on expiry, and when the delivery limit is reached.
	 */
	public interface PersistenceService
	{
		void persistMessage(MessageBusMessage message, boolean posted);
		
		void depersistMessage(long messageId);
	}

	/**
	 * Its toString value is written to the targeted component type property and matched in the
	 * unsubscribe selectors. Only CONSUMER deliveries raise the delivery count.
	 */
	private enum SubscriberType
	{
		CONSUMER,
		LISTENER
	}

	/**
	 * Shared between the request() thread that waits and the processReply thread. Every field is
	 * read and written under this object's own monitor.
	 */
	private class RequestReply
	{
		boolean replied;
		boolean exception;
		Object reply;
	}
}
