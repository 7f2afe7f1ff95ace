/*
 * Runs one node of a distributed message bus on an embedded ActiveMQ broker that joins other nodes
 * through a discovery network connector. Posted messages are serialized to XML with XStream and
 * queued in memory for dispatch to the pending-post queue. onPendingPostMessage checks their
 * expiry and delivery limits, then forwards each to eligible listeners and to the best-ranked
 * consumer through the target bus's own queue. There onLocalComponentMessage moves it to the
 * component's queue or completes a waiting request. Subscriptions live in per-type descriptor
 * maps, kept in step across nodes by control messages, timer-driven rebroadcasts and expiry. start
 * must come before posting, since it builds the connection provider and worker pools.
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
import com.mitebex.foundation.component.communication.jms.transformer.JMSUnwrapTransformer;
import com.mitebex.foundation.component.communication.jms.transformer.JMSWrapTransformer;
import com.mitebex.foundation.component.communication.jms.transformer.PassThroughTransformer;
import com.mitebex.foundation.component.communication.jms.worker.JMSWorkerPoolFactory;
import com.mitebex.foundation.component.communication.jms.worker.WorkerPool;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.thread.NamedThreadFactory;
import com.mitebex.foundation.thread.ProtectedTimerTask;
import com.mitebex.foundation.utility.AMQUtility;
import com.mitebex.foundation.utility.ExceptionUtility;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.lang.reflect.Method;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkBridge;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Instances are configured through the setters below and then started. Most private getters assert
 * that their field is set or positive, so with assertions enabled a missing setting fails at first
 * use instead of passing a zero or null into the broker or the pools.
 */
public class MessageBusImpl extends FoundationObject implements MessageBus {

    /**
     * Holds the 47 masked string constants, filled by the static block that follows. Java runs
     * static initializers in textual order, so this array and its block must stay above the queue
     * and topic constants that index into it, or those constants would read null entries.
     */
    private static final String[] STRINGS = new String[47];

    static {
        // Each entry is unmasked once, at class load. decode interns its result, so equal
        // constants share one String instance.
        STRINGS[0] = decode("");
        STRINGS[1] = decode("");
        STRINGS[2] = decode("");
        STRINGS[3] = decode("");
        STRINGS[4] = decode("");
        STRINGS[5] = decode("");
        STRINGS[6] = decode("");
        STRINGS[7] = decode("");
        STRINGS[8] = decode("");
        STRINGS[9] = decode("");
        STRINGS[10] = decode("");
        STRINGS[11] = decode("");
        STRINGS[12] = decode("");
        STRINGS[13] = decode("");
        STRINGS[14] = decode("");
        STRINGS[15] = decode("");
        STRINGS[16] = decode("");
        STRINGS[17] = decode("");
        STRINGS[18] = decode("");
        STRINGS[19] = decode("");
        STRINGS[20] = decode("");
        STRINGS[21] = decode("");
        STRINGS[22] = decode("");
        STRINGS[23] = decode("");
        STRINGS[24] = decode("");
        STRINGS[25] = decode("");
        STRINGS[26] = decode("");
        STRINGS[27] = decode("");
        STRINGS[28] = decode("");
        STRINGS[29] = decode("");
        STRINGS[30] = decode("");
        STRINGS[31] = decode("");
        STRINGS[32] = decode("");
        STRINGS[33] = decode("");
        STRINGS[34] = decode("");
        STRINGS[35] = decode("");
        STRINGS[36] = decode("");
        STRINGS[37] = decode("");
        STRINGS[38] = decode("");
        STRINGS[39] = decode("");
        STRINGS[40] = decode("");
        STRINGS[41] = decode("");
        STRINGS[42] = decode("");
        STRINGS[43] = decode("");
        STRINGS[44] = decode("");
        STRINGS[45] = decode("");
        STRINGS[46] = decode("");
    }

    /**
     * A MessageFormat pattern whose only argument is a bus id. startJmsBroker and getBrokerName
     * both format it, so the name given to the local broker and the names checked in
     * hasInboundCommunication and hasOutboundCommunication come from the same rule.
     */
    private static final String      BROKER_NAME_TEMPLATE                                      = decode("");
    /**
     * The control-message dispatcher pool publishes every control message to this topic. The
     * control receiver pool does not read the topic; it reads a per-bus queue named from
     * CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE and this bus id.
     */
    private static final Topic       CONTROL_MESSAGE_TOPIC                                     = new ActiveMQTopic(STRINGS[42]);
    private static final String      CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE                       = decode("");
    /**
     * Every fresh post and every repost goes to this queue: consume moves no-consumer messages
     * back here, and unsubscribeConsumer moves parked unconsumed copies back here. The
     * pending-post dispatcher pool writes to it and the pending-post receiver pool reads from it.
     */
    private static final Queue       PENDING_POST_QUEUE                                        = new ActiveMQQueue(STRINGS[31]);
    /**
     * Nontransient messages that found no consumer wait here, with their own time to live, until
     * consume registers a consumer for their type and moves them back to the pending-post queue.
     */
    private static final Queue       NO_CONSUMER_QUEUE                                         = new ActiveMQQueue(STRINGS[40]);
    /**
     * A copy of each nontransient message handed to a consumer is parked here. It leaves when the
     * message is consumed (to the diagnostic consumed queue), when it fails (to the delayed-post
     * queue), or when its consumer unsubscribes (back to pending-post).
     */
    private static final Queue       UNCONSUMED_QUEUE                                          = new ActiveMQQueue(STRINGS[44]);
    /**
     * failed moves the parked copy of a message here, using the repost delay as the copy's time to
     * live.
     */
    private static final Queue       DELAYED_POST_QUEUE                                        = new ActiveMQQueue(STRINGS[39]);
    /**
     * The diagnostic queues receive copies of messages at each stage of routing. Each copy is sent
     * with its own configurable time to live, so these queues empty themselves over time.
     */
    private static final Queue       DIAGNOSTIC_CONTROL_QUEUE                                  = new ActiveMQQueue(STRINGS[36]);
    private static final Queue       DIAGNOSTIC_INBOUND_QUEUE                                  = new ActiveMQQueue(STRINGS[38]);
    private static final Queue       DIAGNOSTIC_INBOUND_REPLY_QUEUE                            = new ActiveMQQueue(STRINGS[33]);
    private static final Queue       DIAGNOSTIC_PENDING_POST_QUEUE                             = new ActiveMQQueue(STRINGS[41]);
    private static final Queue       DIAGNOSTIC_CONSUMED_QUEUE                                 = new ActiveMQQueue(STRINGS[43]);
    private static final Queue       DIAGNOSTIC_EXPIRED_QUEUE                                  = new ActiveMQQueue(STRINGS[35]);
    private static final Queue       DIAGNOSTIC_UNCONSUMABLE_QUEUE                             = new ActiveMQQueue(STRINGS[37]);
    /**
     * Receives messages pulled out of a bus queue when their consumer or listener unsubscribes.
     * They are moved with time to live 0, which in JMS means they never expire, so the
     * expire-undeliverable timer task deletes them by age instead.
     */
    private static final Queue       DIAGNOSTIC_UNDELIVERABLE_QUEUE                            = new ActiveMQQueue(STRINGS[32]);
    /**
     * Heartbeats are sent here with a time to live equal to the heartbeat period. The component
     * receive paths drop any message whose class property names HeartbeatMessage.
     */
    private static final Topic       HEARTBEAT_TOPIC                                           = new ActiveMQTopic(STRINGS[34]);
    /**
     * Names each bus's inbound queue from its id. The same queue receives messages forwarded to
     * that bus's consumers and listeners, and also serves as the reply-to destination for requests
     * made on that bus.
     */
    private static final String      MBUS_QUEUE_NAME_TEMPLATE                                  = decode("");
    /**
     * Names each component's own queue from its component id. The component's worker pool reads
     * this queue, and forwardToLocalComponent writes to it.
     */
    private static final String      COMPONENT_QUEUE_NAME_TEMPLATE                             = decode("");
    /**
     * The routing and tracking data are carried as JMS properties, not only inside the XML body.
     * This lets the broker selectors used in consume, consumed, failed and the unsubscribe methods
     * pick messages without deserializing them.
     */
    private static final String      JMS_PROPERTY_MESSAGE_ID                                   = decode("");
    private static final String      JMS_PROPERTY_MESSAGE_CLASS                                = decode("");
    private static final String      JMS_PROPERTY_MESSAGE_TRANSIENT                            = decode("");
    private static final String      JMS_PROPERTY_MESSAGE_TIME_POSTED                          = decode("");
    private static final String      JMS_PROPERTY_MESSAGE_TTL                                  = decode("");
    private static final String      JMS_PROPERTY_SOURCE_COMPONENT_NAME                        = decode("");
    private static final String      JMS_PROPERTY_SOURCE_MBUS_ID                               = decode("");
    private static final String      JMS_PROPERTY_SOURCE_MBUS_URL                              = decode("");
    private static final String      JMS_PROPERTY_POST_ATTEMPTS                                = decode("");
    private static final String      JMS_PROPERTY_DELIVERY_ATTEMPTS                            = decode("");
    private static final String      JMS_PROPERTY_DELIVERY_LIMIT                               = decode("");
    private static final String      JMS_PROPERTY_POST_FIRST_ATTEMPT                           = decode("");
    private static final String      JMS_PROPERTY_POST_LAST_ATTEMPT                            = decode("");
    private static final String      JMS_PROPERTY_TARGETED_COMPONENT_TYPE                      = decode("");
    private static final String      JMS_PROPERTY_TARGETED_COMPONENT_NAME                      = decode("");
    private static final String      JMS_PROPERTY_TARGETED_MBUS_ID                             = decode("");
    private static final String      JMS_PROPERTY_TARGETED_MBUS_URL                            = decode("");
    /**
     * Thread names for the five internal pools. The processing template takes a component id,
     * giving each component's pool its own thread name.
     */
    private static final String      CONTROL_MESSAGE_RECEIVE_WORKER_POOL_NAME                  = decode("");
    private static final String      CONTROL_MESSAGE_DISPATCH_WORKER_POOL_NAME                 = decode("");
    private static final String      PENDING_POST_RECEIVE_WORKER_POOL_NAME                     = decode("");
    private static final String      PENDING_POST_DISPATCH_WORKER_POOL_NAME                    = decode("");
    private static final String      COMPONENT_MESSAGE_RECEIVE_WORKER_POOL_NAME                = decode("");
    private static final String      COMPONENT_MESSAGE_PROCESSING_WORKER_POOL_NAME_TEMPLATE    = decode("");

    /**
     * A pattern filled with the calling thread's name and a random UUID. The resulting id is sent
     * as the JMS correlation id and is also the key in requestReplyMap while the request waits.
     */
    private final String             REQUEST_ID_TEMPLATE                                       = STRINGS[2];

    /**
     * post checks TransactionSynchronizationManager for a resource bound under this key. When one
     * is bound, it must be a java.util.Queue of MessageBusMessage, and post only offers the
     * message to it.
     */
    public static final String       LOCAL_MESSAGE_QUEUE                                       = "";

    /**
     * Maps each message type to the descriptors publishing it. The concurrent sets are created
     * lazily through putIfAbsent. A publisher entry only decides whether publish announces the
     * publisher to other nodes.
     */
    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> publishers = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();

    /**
     * Maps each message type to local and remote consumer descriptors. Routing looks up
     * message.getClass() exactly, so a consumer registered for a superclass does not receive
     * instances of its subclasses.
     */
    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> consumers  = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();

    /**
     * Maps each message type to listener descriptors. Unlike consumers, every listener whose
     * routing criteria score above zero receives its own copy of the message.
     */
    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> listeners  = new ConcurrentHashMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>>();

    /**
     * Keyed by message id, so adding a second message with the same id replaces the first. Only
     * addLocalMessage, removeLocalMessage and getLocalMessageSize touch this map.
     */
    private ConcurrentMap<Long, MessageBusMessage>                                                messagesInProcess = new ConcurrentHashMap<Long, MessageBusMessage>();

    /**
     * Identifies this node. It names the local broker, the control queue and the inbound bus
     * queue, and it is compared with the source id of control messages so that this bus drops its
     * own. getMbusQueue asserts the id is positive.
     */
    private long                     messageBusId;

    /**
     * Configured by startJmsBroker (name, connector, network connector, plugins) before it is
     * started, and stopped last in stop.
     */
    private BrokerService            localJmsBrokerService;

    /**
     * Created in start from the connection factory. Every worker pool draws its connections from
     * this one provider.
     */
    private ConnectionProvider       localJmsConnectionProvider;

    /**
     * startJmsBroker rebuilds its broker URL from a fixed prefix and the broker's name, so
     * connections from this factory reach the embedded broker.
     */
    private ActiveMQConnectionFactory localJmsConnectionFactory;

    private DiscoveryNetworkConnector jmsNetworkConnector;

    /**
     * The retry delay and the receive timeout are passed unchanged to every worker pool. Both must
     * be positive.
     */
    private long                     jmsWorkerRetryDelay;

    private long                     jmsWorkerReceiveTimeout;

    /**
     * These defaults apply only when a posted message has no time to live of its own. The
     * message's transient flag chooses between them.
     */
    private long                     defaultTransientMessageTimeout;

    private long                     defaultNontransientMessageTimeout;

    /**
     * Each diagnostic timeout is the time to live given to copies sent to the matching diagnostic
     * queue. The undeliverable timeout is also the age after which the timer task deletes messages
     * from the undeliverable queue.
     */
    private long                     diagnosticControlMessageTimeout;

    private long                     diagnosticInboundMessageTimeout;

    private long                     diagnosticInboundReplyTimeout;

    private long                     diagnosticPendingPostMessageTimeout;

    private long                     diagnosticConsumedMessageTimeout;

    private long                     diagnosticExpiredMessageTimeout;

    private long                     diagnosticUnconsumableMessageTimeout;

    private long                     diagnosticUndeliverableMessageTimeout;

    /**
     * Thread counts for the five internal pools. Each component's pool takes its own size from the
     * component.
     */
    private int                      controlMessageReceiveThreadPoolSize;

    private int                      controlMessageDispatchThreadPoolSize;

    private int                      pendingPostReceiveThreadPoolSize;

    private int                      pendingPostDispatchThreadPoolSize;

    private int                      componentMessageReceiveThreadPoolSize;

    /**
     * Invokes component methods in the per-component pools. The internal pools use a new
     * SimpleMethodCaller instead.
     */
    private MethodCaller             componentMethodCaller;

    private String                   localJmsBrokerUrl;

    /**
     * The URLs of peer brokers, read only when start builds the discovery URL. The array must be
     * non-null even when empty.
     */
    private String[]                 remoteJmsBrokerUrls;

    /**
     * Created by startInternalMessageProcessing and stopped by stopInternalMessageProcessing. stop
     * assumes all five exist.
     */
    private WorkerPool               controlMessageReceiveWorkerPool;

    private WorkerPool               controlMessageDispatchWorkerPool;

    private WorkerPool               pendingPostReceiveWorkerPool;

    private WorkerPool               pendingPostDispatchWorkerPool;

    private WorkerPool               componentMessageReceiveWorkerPool;

    /**
     * One pool per running component. The map key relies on MessageBusComponent's equals and
     * hashCode.
     */
    private ConcurrentMap<MessageBusComponent, WorkerPool> componentWorkerPoolMap = new ConcurrentHashMap<MessageBusComponent, WorkerPool>();

    /**
     * Caches Queue objects built from the name templates, keyed by bus id here and by component id
     * in componentQueueMap.
     */
    private ConcurrentMap<Long, Queue>                     mbusQueueMap           = new ConcurrentHashMap<Long, Queue>();

    private ConcurrentMap<String, Queue>                   componentQueueMap      = new ConcurrentHashMap<String, Queue>();

    /**
     * Maps a request id to the RequestReply its caller is waiting on. An entry exists only while
     * request is inside its try block.
     */
    private ConcurrentMap<String, RequestReply>            requestReplyMap        = new ConcurrentHashMap<String, RequestReply>();

    /**
     * An unbounded, in-memory handoff. sendControlMessage adds to it, and the control dispatcher
     * pool takes from it and sends to the control topic, so control messages stay only in memory
     * until the pool takes them.
     */
    private BlockingQueue<javax.jms.Message>               controlMessageDispatchQueue = new LinkedBlockingQueue<javax.jms.Message>();

    /**
     * sendToPendingPostQueue adds to this queue, and the pending-post dispatcher pool sends its
     * contents to PENDING_POST_QUEUE. post and request therefore return before the broker has the
     * message.
     */
    private BlockingQueue<javax.jms.Message>               pendingPostDispatchQueue    = new LinkedBlockingQueue<javax.jms.Message>();

    /**
     * A single XStream instance serializes bodies, deserializes them, and renders descriptors and
     * messages for logging, across every pool thread.
     */
    private XStream                  xstream           = new XStream();
    {   // XStream 1.4.18 and later read back only the types allowed here
        xstream.allowTypesByWildcard(new String[] { "com.mitebex.**", "com.quabelor.**" });
    }

    /**
     * Stores nontransient messages when they are posted. It removes them when they are consumed,
     * expire, or reach their delivery limit.
     */
    private PersistenceService       persistenceService;

    /**
     * compareAndSet lets start and stop each act at most once per state change, even when they are
     * called concurrently. A repeated call returns without doing anything.
     */
    private AtomicBoolean            started           = new AtomicBoolean(false);

    /**
     * Supplied from outside. stop cancels it, and a cancelled java.util.Timer accepts no new
     * tasks, so a restart needs a fresh timer set first.
     */
    private Timer                    internalEventTimer;

    /**
     * Periods of the four timer tasks, in milliseconds. The tasks log these periods divided by
     * 1000, as seconds.
     */
    private long                     broadcastSubscribersPeriod;

    private long                     expireSubscribersPeriod;

    private long                     expireUndeliverableMessagesPeriod;

    private long                     broadcastHeartbeatPeriod;

    /**
     * Remote descriptors whose timestamp is older than this many milliseconds are unsubscribed by
     * the expire task. Local descriptors never expire.
     */
    private long                     subscriberTimeout;

    // names of the remote brokers whose bridges into this broker are up (inbound communication)
    private Set<String>              inboundBrokerNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    // losses of inbound communication per remote broker URL, since the last getNetworkInterruptedTimes
    private ConcurrentMap<String, AtomicLong> networkInterruptions = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * Created lazily by reconnectWithNode and shut down by stopJmsBroker. Both access it while
     * holding this object's lock.
     */
    private ReconnectNodeAgentImpl   reconnectNodeAgent;

    public void setMessageBusId(long messageBusId) {
        this.messageBusId = messageBusId;
    }

    public void setLocalJmsBrokerService(BrokerService localJmsBrokerService) {
        this.localJmsBrokerService = localJmsBrokerService;
    }

    public void setLocalJmsConnectionFactory(ActiveMQConnectionFactory localJmsConnectionFactory) {
        this.localJmsConnectionFactory = localJmsConnectionFactory;
    }

    public void setJmsNetworkConnector(DiscoveryNetworkConnector jmsNetworkConnector) {
        this.jmsNetworkConnector = jmsNetworkConnector;
    }

    public void setJmsWorkerRetryDelay(long jmsWorkerRetryDelay) {
        this.jmsWorkerRetryDelay = jmsWorkerRetryDelay;
    }

    public void setJmsWorkerReceiveTimeout(long jmsWorkerReceiveTimeout) {
        this.jmsWorkerReceiveTimeout = jmsWorkerReceiveTimeout;
    }

    public void setDefaultTransientMessageTimeout(long defaultTransientMessageTimeout) {
        this.defaultTransientMessageTimeout = defaultTransientMessageTimeout;
    }

    public void setDefaultNontransientMessageTimeout(long defaultNontransientMessageTimeout) {
        this.defaultNontransientMessageTimeout = defaultNontransientMessageTimeout;
    }

    public void setDiagnosticControlMessageTimeout(long diagnosticControlMessageTimeout) {
        this.diagnosticControlMessageTimeout = diagnosticControlMessageTimeout;
    }

    public void setDiagnosticInboundMessageTimeout(long diagnosticInboundMessageTimeout) {
        this.diagnosticInboundMessageTimeout = diagnosticInboundMessageTimeout;
    }

    public void setDiagnosticInboundReplyTimeout(long diagnosticInboundReplyTimeout) {
        this.diagnosticInboundReplyTimeout = diagnosticInboundReplyTimeout;
    }

    public void setDiagnosticPendingPostMessageTimeout(long diagnosticPendingPostMessageTimeout) {
        this.diagnosticPendingPostMessageTimeout = diagnosticPendingPostMessageTimeout;
    }

    public void setDiagnosticConsumedMessageTimeout(long diagnosticConsumedMessageTimeout) {
        this.diagnosticConsumedMessageTimeout = diagnosticConsumedMessageTimeout;
    }

    public void setDiagnosticExpiredMessageTimeout(long diagnosticExpiredMessageTimeout) {
        this.diagnosticExpiredMessageTimeout = diagnosticExpiredMessageTimeout;
    }

    public void setDiagnosticUnconsumableMessageTimeout(long diagnosticUnconsumableMessageTimeout) {
        this.diagnosticUnconsumableMessageTimeout = diagnosticUnconsumableMessageTimeout;
    }

    public void setDiagnosticUndeliverableMessageTimeout(long diagnosticUndeliverableMessageTimeout) {
        this.diagnosticUndeliverableMessageTimeout = diagnosticUndeliverableMessageTimeout;
    }

    public void setControlMessageReceiveThreadPoolSize(int controlMessageReceiveThreadPoolSize) {
        this.controlMessageReceiveThreadPoolSize = controlMessageReceiveThreadPoolSize;
    }

    public void setControlMessageDispatchThreadPoolSize(int controlMessageDispatchThreadPoolSize) {
        this.controlMessageDispatchThreadPoolSize = controlMessageDispatchThreadPoolSize;
    }

    public void setPendingPostReceiveThreadPoolSize(int pendingPostReceiveThreadPoolSize) {
        this.pendingPostReceiveThreadPoolSize = pendingPostReceiveThreadPoolSize;
    }

    public void setPendingPostDispatchThreadPoolSize(int pendingPostDispatchThreadPoolSize) {
        this.pendingPostDispatchThreadPoolSize = pendingPostDispatchThreadPoolSize;
    }

    public void setComponentMessageReceiveThreadPoolSize(int componentMessageReceiveThreadPoolSize) {
        this.componentMessageReceiveThreadPoolSize = componentMessageReceiveThreadPoolSize;
    }

    public void setComponentMethodCaller(MethodCaller componentMethodCaller) {
        this.componentMethodCaller = componentMethodCaller;
    }

    /**
     * This URL is also the bus URL returned by getURL. It is therefore written into every
     * descriptor and poster made here, and isLocalTo checks compare against it.
     */
    public void setLocalJmsBrokerUrl(String localJmsBrokerUrl) {
        this.localJmsBrokerUrl = localJmsBrokerUrl;
    }

    public void setRemoteJmsBrokerUrls(String[] remoteJmsBrokerUrls) {
        this.remoteJmsBrokerUrls = remoteJmsBrokerUrls;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setInternalEventTimer(Timer internalEventTimer) {
        this.internalEventTimer = internalEventTimer;
    }

    public void setBroadcastSubscribersPeriod(long broadcastSubscribersPeriod) {
        this.broadcastSubscribersPeriod = broadcastSubscribersPeriod;
    }

    public void setExpireSubscribersPeriod(long expireSubscribersPeriod) {
        this.expireSubscribersPeriod = expireSubscribersPeriod;
    }

    public void setExpireUndeliverableMessagesPeriod(long expireUndeliverableMessagesPeriod) {
        this.expireUndeliverableMessagesPeriod = expireUndeliverableMessagesPeriod;
    }

    public void setBroadcastHeartbeatPeriod(long broadcastHeartbeatPeriod) {
        this.broadcastHeartbeatPeriod = broadcastHeartbeatPeriod;
    }

    public void setSubscriberTimeout(long subscriberTimeout) {
        this.subscriberTimeout = subscriberTimeout;
    }

    /**
     * Startup order matters. The broker comes first because the connection provider uses the
     * factory whose URL startJmsBroker rewrites. The pools come next. The timer tasks come last
     * because they fire with zero delay.
     */
    @Override
    public void start() throws Exception {
        if (!started.compareAndSet(false, true)) {
            return;
        }

        startJmsBroker();

        // The provider is built only after startJmsBroker has pointed the factory at the named
        // embedded broker.
        setLocalJmsConnectionProvider(new SingleConnectionProvider(getLocalJmsConnectionFactory()));

        startInternalMessageProcessing();
        startInternalEvents();
    }

    /**
     * Shuts down in the reverse order of start: timer tasks, component pools, internal pools, then
     * the broker, which is stopped last because every pool uses its connections. A failing step is
     * logged and recorded, and the later steps still run.
     */
    @Override
    public void stop(long timeout) throws InterruptedException, TimeoutException, Exception {
        if (!started.compareAndSet(true, false)) {
            return;
        }

        logInfo(LogMessages.STOP_MESSAGE_BUS_BEGIN, new Object[] { getLocalJmsBrokerUrl() });

        long startTime = System.currentTimeMillis();
        List<Exception> exceptions = new ArrayList<Exception>();

        try {
            logInfo(LogMessages.STOP_MESSAGE_BUS_INTERNAL_EVENTS, new Object[] {});
            stopInternalEvents();
        } catch (Exception e) {
            logError(LogMessages.STOP_MESSAGE_BUS_INTERNAL_EVENTS_FAILURE, new Object[] { e.getMessage() });
            exceptions.add(e);
        }

        try {
            logInfo(LogMessages.STOP_MESSAGE_BUS_COMPONENT_WORKER_POOLS, new Object[] {});
            // Every step receives what remains of the overall timeout, never less than 1 ms, and 0
            // when no timeout was given. Example: with timeout 5000, if the earlier steps took
            // 4998 ms this step gets max(1, 2) = 2 ms; if they took 6000 ms, it gets 1 ms.
            stopComponentWorkerPools((timeout > 0 ? Math.max(1, timeout - (System.currentTimeMillis() - startTime)) : 0));
        } catch (Exception e) {
            logError(LogMessages.STOP_MESSAGE_BUS_COMPONENT_WORKER_POOLS_FAILURE, new Object[] { e.getMessage() });
            exceptions.add(e);
        }

        try {
            logInfo(LogMessages.STOP_MESSAGE_BUS_INTERNAL_WORKER_POOLS, new Object[] {});
            stopInternalMessageProcessing((timeout > 0 ? Math.max(1, timeout - (System.currentTimeMillis() - startTime)) : 0));
        } catch (Exception e) {
            logError(LogMessages.STOP_MESSAGE_BUS_INTERNAL_WORKER_POOLS_FAILURE, new Object[] { e.getMessage() });
            exceptions.add(e);
        }

        try {
            logInfo(LogMessages.STOP_MESSAGE_BUS_BROKER, new Object[] {});
            stopJmsBroker();
        } catch (Exception e) {
            logError(LogMessages.STOP_MESSAGE_BUS_BROKER_FAILURE, new Object[] { e.getMessage() });
            exceptions.add(e);
        }

        // Only the first recorded exception is rethrown. Any others are reported only through the
        // error log above.
        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }

        logInfo(LogMessages.STOP_MESSAGE_BUS_SUCCESS, new Object[] { getLocalJmsBrokerUrl() });
    }

    /**
     * Ids are used in queue names, thread names and selector text, which is why null ids,
     * whitespace and a comma past the first character are refused.
     */
    @Override
    public void startMessageProcessing(MessageBusComponent component) throws Exception {
        if (component == null) {
            throw new FoundationNullArgumentException(STRINGS[26]);
        }

        if (component.getComponentId() == null) {
            throw new FoundationInvalidArgumentException(STRINGS[24]);
        }

        if (component.getComponentId().indexOf(',') > 0) {
            throw new FoundationInvalidArgumentException(STRINGS[27]);
        }

        if (StringUtility.containsWhitespace(component.getComponentId())) {
            throw new FoundationInvalidArgumentException(STRINGS[25]);
        }

        // The pool is built before registration. If the component already has a pool, putIfAbsent
        // keeps that existing pool and the new one is stopped at once with timeout 0, so a
        // repeated call leaves processing unchanged.
        WorkerPool workerPool = createComponentWorkerPool(component);

        if (getComponentWorkerPoolMap().putIfAbsent(component, workerPool) != null) {
            workerPool.stop(0);
        }
    }

    /**
     * Removing the entry before stopping means concurrent calls stop a given pool only once. A
     * component that has no pool is ignored.
     */
    @Override
    public void stopMessageProcessing(MessageBusComponent component, long timeout) throws InterruptedException, TimeoutException, Exception {
        if (component == null) {
            throw new FoundationNullArgumentException(STRINGS[26]);
        }

        WorkerPool workerPool = getComponentWorkerPoolMap().remove(component);

        if (workerPool != null) {
            workerPool.stop(timeout);
        }
    }

    /**
     * Handles one control message from another node. It logs a copy to the diagnostic control
     * queue, ignores messages that came from this bus, and otherwise dispatches on the subtype of
     * the deserialized body.
     */
    public void onControlMessage(MessageWrapper messageWrapper) throws JMSException {
        if (messageWrapper == null) {
            throw new FoundationNullArgumentException(STRINGS[8]);
        }

        ActiveMQTextMessage textMessage = (ActiveMQTextMessage) messageWrapper.getMessage();

        // These properties are read before sanitize and the diagnostic forward, and they are used
        // for logging and for the own-bus check below.
        String messageClass = textMessage.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
        long messageBusId = textMessage.getLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID);
        String messageBusUrl = textMessage.getStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL);

        logInfo(LogMessages.CONTROL_MESSAGE_BEGIN, new Object[] { textMessage.getJMSMessageID(), messageBusUrl, messageClass });

        AMQUtility.sanitize(textMessage);

        // The diagnostic copy is sent even for messages this bus then ignores, so the diagnostic
        // queue shows all control traffic seen here.
        forwardToDestination(textMessage, DIAGNOSTIC_CONTROL_QUEUE, messageWrapper.getProducer(), getDiagnosticControlMessageTimeout());
        logDebug(LogMessages.CONTROL_MESSAGE_JMS_CONTENTS, new Object[] { textMessage });
        logDebug(LogMessages.CONTROL_MESSAGE_CONTENTS, new Object[] { textMessage.getText() });

        // A control message carrying this bus's own id as its source is dropped, so a node never
        // applies its own announcements to itself.
        if (messageBusId == getMessageBusId()) {
            logInfo(LogMessages.CONTROL_MESSAGE_LOCAL, new Object[] {});
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }

        logInfo(LogMessages.CONTROL_MESSAGE_REMOTE, new Object[] {});

        // The XML body is deserialized only for remote messages. The cast assumes every such
        // control message is a RemoteMessageBusMessage.
        RemoteMessageBusMessage message = (RemoteMessageBusMessage) unwrapMessage(textMessage);

        if (message instanceof RemotePublishMessage) {
            onRemotePublish((RemotePublishMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else if (message instanceof RemoteListenMessage) {
            onRemoteListen((RemoteListenMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else if (message instanceof RemoteConsumeMessage) {
            onRemoteConsume((RemoteConsumeMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else if (message instanceof RemoteUnsubscribeMessage) {
            onRemoteUnsubscribe((RemoteUnsubscribeMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else if (message instanceof RemoteConsumedMessage) {
            onRemoteConsumed((RemoteConsumedMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else if (message instanceof RemoteFailureMessage) {
            onRemoteFailed((RemoteFailureMessage) message);
            logInfo(LogMessages.CONTROL_MESSAGE_SUCCESS, new Object[] {});
            return;
        }
        else {
            // Any subtype not handled above ends in a runtime exception whose text includes the
            // message's class property.
            throw new FoundationRuntimeException(STRINGS[16] + messageClass);
        }
    }

    /**
     * Routes one message from the pending-post queue. Expired and over-limit messages leave
     * routing here. Otherwise listeners are served on the first attempt only, and one consumer is
     * chosen on every attempt, with a fallback when no consumer exists.
     */
    public void onPendingPostMessage(MessageWrapper messageWrapper) throws JMSException {
        if (messageWrapper == null) {
            throw new FoundationNullArgumentException(STRINGS[8]);
        }

        Date now = new Date();

        ActiveMQTextMessage textMessage = (ActiveMQTextMessage) messageWrapper.getMessage();
        // The JMS specification makes the properties of a received message read-only. Property
        // updates are therefore enabled first, because the attempt counters and the targeting
        // properties are rewritten below.
        AMQUtility.enablePropertyUpdate(textMessage);
        AMQUtility.sanitize(textMessage);

        long systemId = textMessage.getLongProperty(JMS_PROPERTY_MESSAGE_ID);
        String messageClass = textMessage.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
        int postAttempts = textMessage.getIntProperty(JMS_PROPERTY_POST_ATTEMPTS);

        logInfo(LogMessages.PENDING_POST_BEGIN, new Object[] { textMessage.getJMSMessageID(), systemId, messageClass });

        forwardToDestination(textMessage, DIAGNOSTIC_PENDING_POST_QUEUE, messageWrapper.getProducer(), getDiagnosticPendingPostMessageTimeout());
        logDebug(LogMessages.PENDING_POST_JMS_CONTENTS, new Object[] { textMessage });
        logDebug(LogMessages.PENDING_POST_MESSAGE_CONTENTS, new Object[] { textMessage.getText() });

        MessageBusMessage message = (MessageBusMessage) unwrapMessage(textMessage);

        // Expiry is checked before the delivery limit, so a message that is both expired and over
        // its limit is handled as expired.
        if (isExpired(textMessage)) {
            handleExpiredMessage(message, textMessage, messageWrapper.getProducer());
        }
        else if (isUnconsumable(textMessage)) {
            handleUnconsumableMessage(message, textMessage, messageWrapper.getProducer());
        }
        else {
            // The post counter rises on every pass through this method. Example: a fresh post
            // arrives with 0 and becomes 1, so listeners receive it. If it is later moved back
            // from the no-consumer queue, it becomes 2 and listeners are skipped, which avoids
            // giving them duplicates.
            textMessage.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, postAttempts + 1);
            textMessage.setStringProperty(JMS_PROPERTY_POST_LAST_ATTEMPT, now.toString());

            if (textMessage.getIntProperty(JMS_PROPERTY_POST_ATTEMPTS) == 1) {
                textMessage.setStringProperty(JMS_PROPERTY_POST_FIRST_ATTEMPT, now.toString());

                deliverToListeners(message, textMessage, messageWrapper.getProducer());
            }

            if (!deliverToConsumer(message, textMessage, messageWrapper.getProducer())) {
                handleNoConsumerMessage(message, textMessage, messageWrapper.getProducer());
            }
        }

        logInfo(LogMessages.PENDING_POST_SUCCESS, new Object[] {});
    }

    /**
     * Measures age from the posted-time property, not from the broker's own expiration. Example:
     * posted at 1000 with a time to live of 500, it is still live at 1500 (elapsed 500 ≤ 500) and
     * is expired from 1501 on.
     */
    private boolean isExpired(javax.jms.Message message) throws JMSException {
        assert(message != null);
        assert(message.getObjectProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED) != null);
        assert(message.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);

        long timePosted = message.getLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED);
        long timeToLive = message.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

        if (System.currentTimeMillis() - timePosted <= timeToLive) {
            return false;
        }

        return true;
    }

    /**
     * Only forwards to consumers raise the delivery-attempt count. Example: with a limit of 3,
     * after three consumer forwards the next pass ends here. A limit of 0 makes a message
     * unconsumable on its first pass.
     */
    private boolean isUnconsumable(javax.jms.Message message) throws JMSException {
        assert(message != null);
        assert(message.getObjectProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS) != null);
        assert(message.getObjectProperty(JMS_PROPERTY_DELIVERY_LIMIT) != null);

        if (message.getIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS) >= message.getIntProperty(JMS_PROPERTY_DELIVERY_LIMIT)) {
            return true;
        }

        return false;
    }

    /**
     * A transient expiry is only logged. A nontransient one is logged with its XML, removed from
     * persistence and passed to the criticalMessageExpired hook. In both cases a diagnostic copy
     * is the last send, so routing of the message ends here.
     */
    private void handleExpiredMessage(MessageBusMessage message, javax.jms.Message jmsMessage, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);
        assert(messageProducer != null);

        boolean isTransient = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
        long timeToLive = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

        if (isTransient) {
            logInfo(LogMessages.PENDING_POST_TRANSIENT_EXPIRED, new Object[] { timeToLive / 1000 });
        }
        else {
            logWarn(LogMessages.PENDING_POST_NONTRANSIENT_EXPIRED, new Object[] { timeToLive / 1000, getXStream().toXML(message) });

            getPersistenceService().depersistMessage(message.getId());

            criticalMessageExpired(message);
        }

        forwardToDestination(jmsMessage, DIAGNOSTIC_EXPIRED_QUEUE, messageProducer, getDiagnosticExpiredMessageTimeout());
    }

    /**
     * Mirrors handleExpiredMessage for messages that reached their delivery limit, using the
     * unconsumable diagnostic queue and the criticalMessageUnconsumable hook.
     */
    private void handleUnconsumableMessage(MessageBusMessage message, javax.jms.Message jmsMessage, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_DELIVERY_LIMIT) != null);
        assert(messageProducer != null);

        boolean isTransient = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
        int deliveryLimit = jmsMessage.getIntProperty(JMS_PROPERTY_DELIVERY_LIMIT);

        if (isTransient) {
            logInfo(LogMessages.PENDING_POST_TRANSIENT_UNCONSUMABLE, new Object[] { deliveryLimit });
        }
        else {
            logWarn(LogMessages.PENDING_POST_NONTRANSIENT_UNCONSUMABLE, new Object[] { deliveryLimit, getXStream().toXML(message) });

            getPersistenceService().depersistMessage(message.getId());

            criticalMessageUnconsumable(message);
        }

        forwardToDestination(jmsMessage, DIAGNOSTIC_UNCONSUMABLE_QUEUE, messageProducer, getDiagnosticUnconsumableMessageTimeout());
    }

    /**
     * A transient message with no consumer is dropped after a diagnostic copy. A nontransient one
     * waits on the no-consumer queue with its full time to live, for consume to repost it.
     */
    private void handleNoConsumerMessage(MessageBusMessage message, javax.jms.Message jmsMessage, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);
        assert(messageProducer != null);

        boolean isTransient = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
        long timeToLive = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

        if (isTransient) {
            logInfo(LogMessages.PENDING_POST_TRANSIENT_NO_CONSUMER, new Object[] {});

            forwardToDestination(jmsMessage, DIAGNOSTIC_UNCONSUMABLE_QUEUE, messageProducer, getDiagnosticUnconsumableMessageTimeout());
        }
        else {
            logInfo(LogMessages.PENDING_POST_NONTRANSIENT_NO_CONSUMER, new Object[] {});

            forwardToDestination(jmsMessage, NO_CONSUMER_QUEUE, messageProducer, timeToLive);
        }
    }

    /**
     * Sends the same JMS message object to each eligible listener. forwardToMessageBus overwrites
     * the targeting properties before each send, so each copy carries the values of its own
     * recipient.
     */
    private void deliverToListeners(MessageBusMessage message, javax.jms.Message jmsMessage, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);
        assert(messageProducer != null);

        for (MessageBusComponentDescriptor listener : getEligibleListeners(message)) {
            logInfo(LogMessages.PENDING_POST_LISTENER, new Object[] { listener.getComponentId(), listener.getMessageBusURL() });

            forwardToMessageBus(jmsMessage, listener, SubscriberType.LISTENER, messageProducer);
        }
    }

    /**
     * Picks at most one consumer. Returns false when there is none, so the caller can park or drop
     * the message.
     */
    private boolean deliverToConsumer(MessageBusMessage message, javax.jms.Message jmsMessage, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TRANSIENT) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);
        assert(messageProducer != null);

        boolean isTransient = jmsMessage.getBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT);
        long timeToLive = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

        MessageBusComponentDescriptor consumer = getBestConsumer(message);

        if (consumer != null) {
            logInfo(LogMessages.PENDING_POST_CONSUMER, new Object[] { consumer.getComponentId(), consumer.getMessageBusURL() });

            forwardToMessageBus(jmsMessage, consumer, SubscriberType.CONSUMER, messageProducer);

            // The parked copy is sent after forwardToMessageBus. It therefore carries the
            // consumer's targeting properties and the raised attempt count, which consumed, failed
            // and unsubscribeConsumer later select on.
            if (!isTransient) {
                forwardToDestination(jmsMessage, UNCONSUMED_QUEUE, messageProducer, timeToLive);
            }

            return true;
        }

        return false;
    }

    /**
     * Stamps the target component, role and bus onto the message, then sends it to the target
     * bus's inbound queue. This can be this bus's own queue. Example: a consumer on bus 7 is
     * reached through the queue named from MBUS_QUEUE_NAME_TEMPLATE with "7".
     */
    private void forwardToMessageBus(javax.jms.Message jmsMessage, MessageBusComponentDescriptor toDescriptor, SubscriberType subscriberType, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(jmsMessage != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS) != null);
        assert(jmsMessage.getObjectProperty(JMS_PROPERTY_MESSAGE_TTL) != null);
        assert(toDescriptor != null);
        assert(subscriberType != null);
        assert(messageProducer != null);

        int deliveryAttempts = jmsMessage.getIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS);
        long timeToLive = jmsMessage.getLongProperty(JMS_PROPERTY_MESSAGE_TTL);

        jmsMessage.setStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME, toDescriptor.getComponentId());
        jmsMessage.setStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_TYPE, subscriberType.toString());
        jmsMessage.setLongProperty(JMS_PROPERTY_TARGETED_MBUS_ID, toDescriptor.getMessageBusId());
        jmsMessage.setStringProperty(JMS_PROPERTY_TARGETED_MBUS_URL, toDescriptor.getMessageBusURL());

        // Only consumer deliveries count toward the delivery limit. Listener copies never make a
        // message unconsumable.
        if (subscriberType == SubscriberType.CONSUMER) {
            jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, deliveryAttempts + 1);
        }

        forwardToDestination(jmsMessage, getMbusQueue(toDescriptor.getMessageBusId()), messageProducer, timeToLive);
    }

    /**
     * Handles messages arriving on this bus's inbound queue. Heartbeats are dropped before any
     * other work. Replies complete a waiting request. Everything else is moved to the queue of the
     * component named in the targeting property.
     */
    public void onLocalComponentMessage(MessageWrapper messageWrapper) throws JMSException {
        if (messageWrapper == null) {
            throw new FoundationNullArgumentException(STRINGS[8]);
        }

        if (isHeartbeatMessage(messageWrapper)) {
            return;
        }

        ActiveMQTextMessage textMessage = (ActiveMQTextMessage) messageWrapper.getMessage();
        AMQUtility.sanitize(textMessage);

        boolean isReply = textMessage.getBooleanProperty(JMSReplyToResultHandler.REPLY_PROPERTY);

        logInfo(LogMessages.INBOUND_MESSAGE_BEGIN, new Object[] { textMessage.getJMSMessageID() });

        forwardToDestination(textMessage, DIAGNOSTIC_INBOUND_QUEUE, messageWrapper.getProducer(), getDiagnosticInboundMessageTimeout());
        logDebug(LogMessages.INBOUND_MESSAGE_JMS_CONTENTS, new Object[] { textMessage });
        logDebug(LogMessages.INBOUND_MESSAGE_CONTENTS, new Object[] { textMessage.getText() });

        // A reply is recognised by the reply property. Its correlation id is the request id that
        // request registered, and processReply uses it to find the waiting caller.
        if (isReply) {
            boolean isException = textMessage.getBooleanProperty(JMSReplyToResultHandler.EXCEPTION_PROPERTY);
            String correlationId = textMessage.getJMSCorrelationID();

            logInfo(LogMessages.INBOUND_MESSAGE_REPLY, new Object[] { correlationId });

            forwardToDestination(textMessage, DIAGNOSTIC_INBOUND_REPLY_QUEUE, messageWrapper.getProducer(), getDiagnosticInboundReplyTimeout());
            processReply(correlationId, unwrapMessage(textMessage), isException);

            logInfo(LogMessages.INBOUND_MESSAGE_SUCCESS, new Object[] {});
            return;
        }

        long systemId = textMessage.getLongProperty(JMS_PROPERTY_MESSAGE_ID);
        String messageClass = textMessage.getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);
        String targetedComponentId = textMessage.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME);

        logInfo(LogMessages.INBOUND_MESSAGE_COMPONENT, new Object[] { targetedComponentId, systemId, messageClass });

        forwardToLocalComponent(textMessage, messageWrapper.getProducer());

        logInfo(LogMessages.INBOUND_MESSAGE_SUCCESS, new Object[] {});
    }

    /**
     * Sends with time to live 0, so the component queue never expires the message. Expiry was
     * already decided during pending-post routing.
     */
    private void forwardToLocalComponent(javax.jms.Message message, javax.jms.MessageProducer messageProducer) throws JMSException {
        assert(message != null);
        assert(messageProducer != null);
        assert(message.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME) != null);

        String componentId = message.getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_NAME);

        forwardToDestination(message, getComponentQueue(componentId), messageProducer, 0L);
    }

    /**
     * Every send is persistent with default priority. The time to live counts from this send, so
     * each hop restarts the broker's expiry clock, while isExpired measures from the original
     * posted time. A value of 0 means the copy never expires.
     */
    private void forwardToDestination(javax.jms.Message message, javax.jms.Destination toDestination, javax.jms.MessageProducer messageProducer, long timeToLive) throws JMSException {
        assert(message != null);
        assert(toDestination != null);
        assert(messageProducer != null);
        assert(timeToLive >= 0);

        messageProducer.send(toDestination, message, DeliveryMode.PERSISTENT, javax.jms.Message.DEFAULT_PRIORITY, timeToLive);
    }

    /**
     * Takes the head of the ranked list. The head is accepted only if it still scores above zero
     * with the routing helper of a comparator built for the same consumer count. Returns null when
     * no consumers are registered, when the list is empty, or when the best score is 0 or less.
     */
    private MessageBusComponentDescriptor getBestConsumer(MessageBusMessage message) {
        assert(message != null);

        List<MessageBusComponentDescriptor> eligibleConsumers = rankConsumers(message);

        if ((eligibleConsumers != null) && !eligibleConsumers.isEmpty()) {
            MessageBusComponentDescriptor bestConsumer = eligibleConsumers.get(0);

            if (message.scoreSubscriber(bestConsumer.getRoutingCriteria(), getConsumerComparator(message, eligibleConsumers.size()).getRoutingHelper()) > 0) {
                return bestConsumer;
            }

            return null;
        }

        return null;
    }

    /**
     * Scores listeners without a routing helper and keeps every one scoring above zero. Returns an
     * empty list, never null, when the type has no listeners.
     */
    private List<MessageBusComponentDescriptor> getEligibleListeners(MessageBusMessage message) {
        assert(message != null);

        List<MessageBusComponentDescriptor> eligibleListeners = new ArrayList<MessageBusComponentDescriptor>();

        Set<MessageBusComponentDescriptor> listeners = getListeners().get(message.getClass());

        if (listeners != null) {
            for (MessageBusComponentDescriptor listener : listeners) {
                if (message.scoreSubscriber(listener.getRoutingCriteria()) > 0) {
                    eligibleListeners.add(listener);
                }
            }
        }

        return eligibleListeners;
    }

    /**
     * Serializes the message, stamps its class, posted time and source bus, then only queues it.
     * The control dispatcher pool sends it later. isSendAllowed can veto the send, and JMS
     * failures surface as runtime exceptions.
     */
    private void sendControlMessage(RemoteMessageBusMessage message) {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[20]);
        }

        try {
            if (isSendAllowed(message)) {
                javax.jms.Message jmsMessage = wrapMessage(message);

                jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, message.getClass().getSimpleName());
                jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
                jmsMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, getMessageBusId());
                jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, getURL());

                getControlMessageDispatchQueue().add(jmsMessage);
            }
        }
        catch (JMSException e) {
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Everything that configures the broker must happen before getLocalJmsBrokerService().start().
     * This includes the name, the client connector at the local URL, the discovery-based network
     * connector and the plugin list, because the broker installs plugins as it starts.
     */
    private void startJmsBroker() throws Exception {
        getLocalJmsBrokerService().setBrokerName(MessageFormat.format(BROKER_NAME_TEMPLATE, String.valueOf(getMessageBusId())));
        getLocalJmsConnectionFactory().setBrokerURL(STRINGS[28] + getLocalJmsBrokerService().getBrokerName());
        getLocalJmsBrokerService().addConnector(getLocalJmsBrokerUrl());

        getJmsNetworkConnector().setUri(new URI(getJmsDiscoveryUrl()));
        getJmsNetworkConnector().setBrokerURL(getLocalJmsBrokerUrl());

        getLocalJmsBrokerService().addNetworkConnector(getJmsNetworkConnector());

        // Plugins already configured on the broker are kept, and the broker-tracking filter is
        // appended after them.
        BrokerPlugin[] plugins = getLocalJmsBrokerService().getPlugins();
        List<BrokerPlugin> pluginList = new ArrayList<BrokerPlugin>();

        if (plugins != null) {
            pluginList.addAll(Arrays.asList(plugins));
        }

        // Reports brokers joining and leaving the network
        pluginList.add(new BrokerPlugin() {
            @Override
            public Broker installPlugin(Broker broker) throws Exception {
                return new BrokerFilter(broker) {
                    @Override
                    public void addBroker(Connection connection, BrokerInfo brokerInfo) {
                        // The superclass is called first, so the broker has recorded the change
                        // before this bus updates its own bookkeeping.
                        super.addBroker(connection, brokerInfo);
                        onAddBroker(connection, brokerInfo);
                    }

                    @Override
                    public void removeBroker(Connection connection, BrokerInfo brokerInfo) {
                        super.removeBroker(connection, brokerInfo);
                        onRemoveBroker(connection, brokerInfo);
                    }
                };
            }
        });

        getLocalJmsBrokerService().setPlugins(pluginList.toArray(new BrokerPlugin[pluginList.size()]));

        getLocalJmsBrokerService().start();
    }

    /**
     * Records the remote broker's name as inbound-connected, then registers its URL with the
     * connector's discovery agent. Any broker that bridges into this one therefore becomes a
     * candidate for a bridge back. An IOException from registration escapes as a RuntimeException.
     */
    private void onAddBroker(Connection connection, BrokerInfo brokerInfo) {
        assert(connection != null);
        assert(brokerInfo != null);
        assert(brokerInfo.getBrokerName() != null);
        assert(brokerInfo.getBrokerURL() != null);

        logInfo(LogMessages.MESSAGE_BUS_ADDED, new Object[] { getLocalJmsBrokerUrl(), brokerInfo.getBrokerURL() });

        inboundBrokerNames.add(brokerInfo.getBrokerName());

        try {
            getJmsNetworkConnector().getDiscoveryAgent().registerService(brokerInfo.getBrokerURL());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the remote broker from the inbound set and counts one interruption under its broker
     * URL. putIfAbsent followed by get means racing callers share one counter and no increment is
     * lost.
     */
    private void onRemoveBroker(Connection connection, BrokerInfo brokerInfo) {
        assert(connection != null);
        assert(brokerInfo != null);
        assert(brokerInfo.getBrokerName() != null);
        assert(brokerInfo.getBrokerURL() != null);

        logInfo(LogMessages.MESSAGE_BUS_REMOVED, new Object[] { getLocalJmsBrokerUrl(), brokerInfo.getBrokerURL() });

        inboundBrokerNames.remove(brokerInfo.getBrokerName());
        networkInterruptions.putIfAbsent(brokerInfo.getBrokerURL(), new AtomicLong());
        networkInterruptions.get(brokerInfo.getBrokerURL()).incrementAndGet();
    }

    private String getBrokerName(long messageBusId) {
        return MessageFormat.format(BROKER_NAME_TEMPLATE, String.valueOf(messageBusId));
    }

    /**
     * The argument is looked up as a broker URL, matching the keys that onRemoveBroker stores.
     * getAndSet(0) reads and resets in one step. Example: after two drops the first call returns 2
     * and the next returns 0. An unknown key returns 0.
     */
    @Override
    public long getNetworkInterruptedTimes(String brokerName) {
        AtomicLong interruptions = networkInterruptions.get(brokerName);
        return (interruptions == null) ? 0 : interruptions.getAndSet(0);
    }

    /**
     * True only if a bridge from the broker named by BROKER_NAME_TEMPLATE and that id is up, so
     * peers must name their brokers by the same rule.
     */
    @Override
    public boolean hasInboundCommunication(long messageBusId) {
        return inboundBrokerNames.contains(getBrokerName(messageBusId));
    }

    /**
     * Iterates a copy of the active bridges, so bridges added or removed during the scan do not
     * disturb the loop.
     */
    @Override
    public boolean hasOutboundCommunication(long messageBusId) {
        String brokerName = getBrokerName(messageBusId);
        for (NetworkBridge bridge : new ArrayList<NetworkBridge>(getJmsNetworkConnector().activeBridges())) {
            if (brokerName.equals(bridge.getRemoteBrokerName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasTwoWayCommunication(long messageBusId) {
        return hasInboundCommunication(messageBusId) && hasOutboundCommunication(messageBusId);
    }

    /**
     * The agent is created lazily under this object's lock, which stopJmsBroker also takes while
     * shutting it down.
     */
    @Override
    public synchronized void reconnectWithNode(String remoteUrl, long messageBusId) {
        if (reconnectNodeAgent == null) {
            reconnectNodeAgent = new ReconnectNodeAgentImpl();
            reconnectNodeAgent.setJmsNetworkConnector(getJmsNetworkConnector());
        }
        reconnectNodeAgent.reconnect(remoteUrl, getBrokerName(messageBusId));
    }

    /**
     * Wraps the configured remote broker URLs between the prefix in STRINGS[23] and a closing
     * suffix. With no remote URLs, nothing is trimmed and the suffix follows the prefix directly.
     */
    private String getJmsDiscoveryUrl() {
        StringBuilder uri = new StringBuilder(STRINGS[23]);

        for (String remoteJmsBrokerUrl : getRemoteJmsBrokerUrls()) {
            uri.append(remoteJmsBrokerUrl).append("");
        }

        if (uri.length() > STRINGS[23].length()) {
            uri.setLength(uri.length() - 1);
        }

        uri.append("");

        return uri.toString();
    }

    /**
     * The reconnect agent is shut down under the lock before the broker stops, so it is gone
     * before its connector is.
     */
    private void stopJmsBroker() throws Exception {
        synchronized (this) {
            if (reconnectNodeAgent != null) {
                reconnectNodeAgent.shutdown();
                reconnectNodeAgent = null;
            }
        }
        getLocalJmsBrokerService().stop();
    }

    /**
     * Builds three receiver pools and two dispatcher pools, all sharing one connection provider.
     * Each receiver maps MessageWrapperImpl to a public method of this class taking a
     * MessageWrapper, looked up by name with getMethod. A missing method throws
     * NoSuchMethodException and start fails.
     */
    private void startInternalMessageProcessing() throws Exception {
        Map<Class<? extends Object>, Method> controlMethodMap = new HashMap<Class<? extends Object>, Method>();
        controlMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[17], new Class[] { MessageWrapper.class }));

        // The control receiver reads this bus's control queue, and its results are wrapped back
        // into JMS with JMSWrapTransformer. The other two receivers pass null in that position.
        setControlMessageReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(getControlMessageReceiveThreadPoolSize(), new NamedThreadFactory(CONTROL_MESSAGE_RECEIVE_WORKER_POOL_NAME), getJmsWorkerRetryDelay(), getJmsWorkerReceiveTimeout(), getLocalJmsConnectionProvider(),
                                                                            new SimpleMessageConsumerFactory(new ActiveMQQueue(
                                                                                                                 MessageFormat.format(CONTROL_MESSAGE_QUEUE_NAME_TEMPLATE,
                                                                                                                                      String.valueOf(getMessageBusId()))),
                                                                                                             null, false),
                                                                            this, new PassThroughTransformer<MessageWrapper>(), new StaticMethodMatcher(controlMethodMap), new SimpleMethodCaller(), new JMSWrapTransformer(getXStream())));

        // Drains controlMessageDispatchQueue into the control topic.
        setControlMessageDispatchWorkerPool(JMSWorkerPoolFactory.getJMSDispatcherPool(getControlMessageDispatchThreadPoolSize(), new NamedThreadFactory(CONTROL_MESSAGE_DISPATCH_WORKER_POOL_NAME), getJmsWorkerRetryDelay(), getJmsWorkerReceiveTimeout(),
                                                                                      getControlMessageDispatchQueue(), getLocalJmsConnectionProvider(),
                                                                                      new SimpleMessageProducerFactory(CONTROL_MESSAGE_TOPIC)));

        Map<Class<? extends Object>, Method> pendingPostMethodMap = new HashMap<Class<? extends Object>, Method>();
        pendingPostMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[18], new Class[] { MessageWrapper.class }));

        setPendingPostReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(getPendingPostReceiveThreadPoolSize(), new NamedThreadFactory(PENDING_POST_RECEIVE_WORKER_POOL_NAME), getJmsWorkerRetryDelay(), getJmsWorkerReceiveTimeout(),
                                                                                getLocalJmsConnectionProvider(), new SimpleMessageConsumerFactory(PENDING_POST_QUEUE, null, false), this,
                                                                                new PassThroughTransformer<MessageWrapper>(), new StaticMethodMatcher(pendingPostMethodMap), new SimpleMethodCaller(), null));

        // Drains pendingPostDispatchQueue into PENDING_POST_QUEUE.
        setPendingPostDispatchWorkerPool(JMSWorkerPoolFactory.getJMSDispatcherPool(getPendingPostDispatchThreadPoolSize(), new NamedThreadFactory(PENDING_POST_DISPATCH_WORKER_POOL_NAME), getJmsWorkerRetryDelay(), getJmsWorkerReceiveTimeout(),
                                                                                   getPendingPostDispatchQueue(), getLocalJmsConnectionProvider(),
                                                                                   new SimpleMessageProducerFactory(PENDING_POST_QUEUE)));

        Map<Class<? extends Object>, Method> componentMethodMap = new HashMap<Class<? extends Object>, Method>();
        componentMethodMap.put(MessageWrapperImpl.class, getClass().getMethod(STRINGS[19], new Class[] { MessageWrapper.class }));

        // Reads this bus's inbound queue, named from MBUS_QUEUE_NAME_TEMPLATE and the bus id,
        // which is where other buses forward messages for local components and replies.
        setComponentMessageReceiveWorkerPool(JMSWorkerPoolFactory.getJMSReceiverPool(getComponentMessageReceiveThreadPoolSize(), new NamedThreadFactory(COMPONENT_MESSAGE_RECEIVE_WORKER_POOL_NAME), getJmsWorkerRetryDelay(), getJmsWorkerReceiveTimeout(),
                                                                                     getLocalJmsConnectionProvider(),
                                                                                     new SimpleMessageConsumerFactory(new ActiveMQQueue(
                                                                                                                          MessageFormat.format(MBUS_QUEUE_NAME_TEMPLATE,
                                                                                                                                               String.valueOf(getMessageBusId()))),
                                                                                                                       null, false),
                                                                                     this, new PassThroughTransformer<MessageWrapper>(), new StaticMethodMatcher(componentMethodMap), new SimpleMethodCaller(), null));
    }

    /**
     * Calls stop(0) on all five pools first, so they wind down together. If a timeout was given, a
     * second pass spends what is left on each pool in turn, never less than 1 ms. Example: a 1000
     * ms budget with 990 ms used leaves 10 ms for the next pool and 1 ms for the ones after that.
     */
    private void stopInternalMessageProcessing(long timeout) throws InterruptedException, TimeoutException {
        long startTime = System.currentTimeMillis();

        getControlMessageReceiveWorkerPool().stop(0);
        getControlMessageDispatchWorkerPool().stop(0);
        getPendingPostReceiveWorkerPool().stop(0);
        getPendingPostDispatchWorkerPool().stop(0);
        getComponentMessageReceiveWorkerPool().stop(0);

        if (timeout <= 0) {
            return;
        }

        getControlMessageReceiveWorkerPool().stop(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
        getControlMessageDispatchWorkerPool().stop(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
        getPendingPostReceiveWorkerPool().stop(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
        getPendingPostDispatchWorkerPool().stop(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
        getComponentMessageReceiveWorkerPool().stop(Math.max(1, timeout - (System.currentTimeMillis() - startTime)));
    }

    /**
     * Schedules four tasks with zero initial delay. Timer.schedule with a period uses fixed-delay
     * execution, and one Timer thread runs all four tasks in turn, so a slow task delays the
     * others.
     */
    private void startInternalEvents() {
        getInternalEventTimer().schedule(new ProtectedTimerTask(STRINGS[11], new Callable<Void>() {
            @Override
            public Void call() {
                onBroadcastSubscribersEvent();
                return null;
            }
        }, getLogger()), 0, getBroadcastSubscribersPeriod());

        getInternalEventTimer().schedule(new ProtectedTimerTask(STRINGS[12], new Callable<Void>() {
            @Override
            public Void call() {
                onExpireSubscribersEvent();
                return null;
            }
        }, getLogger()), 0, getExpireSubscribersPeriod());

        getInternalEventTimer().schedule(new ProtectedTimerTask(STRINGS[10], new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                onExpireUndeliverableMessagesEvent();
                return null;
            }
        }, getLogger()), 0, getExpireUndeliverableMessagesPeriod());

        getInternalEventTimer().schedule(new ProtectedTimerTask(STRINGS[9], new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                onBroadcastHeartbeatEvent();
                return null;
            }
        }, getLogger()), 0, getBroadcastHeartbeatPeriod());
    }

    /**
     * Gathers every local consumer of every type into one RemoteConsumeMessage, and every local
     * listener into one RemoteListenMessage. At most two control messages are sent per run, and
     * none when nothing is local. Receiving nodes re-add the descriptors with fresh timestamps,
     * which keeps them from expiring.
     */
    private void onBroadcastSubscribersEvent() {
        logInfo(LogMessages.BROADCAST_SUBSCRIBERS_BEGIN, new Object[] {});

        RemoteConsumeMessage remoteConsumeMessage = null;
        RemoteListenMessage remoteListenMessage = null;

        for (Class<? extends MessageBusMessage> type : getConsumers().keySet()) {
            String typeName = type.getSimpleName();

            for (MessageBusComponentDescriptor consumer : getConsumers().get(type)) {
                if (consumer.isLocalTo(getURL())) {
                    logDebug(LogMessages.BROADCAST_SUBSCRIBERS_CONSUMER, new Object[] { consumer, typeName });

                    if (remoteConsumeMessage == null) {
                        remoteConsumeMessage = new RemoteConsumeMessage(consumer, type);
                    }
                    else {
                        remoteConsumeMessage.addElement(consumer, type);
                    }
                }
            }
        }

        if (remoteConsumeMessage != null) {
            sendControlMessage(remoteConsumeMessage);
        }

        for (Class<? extends MessageBusMessage> type : getListeners().keySet()) {
            String typeName = type.getSimpleName();

            for (MessageBusComponentDescriptor listener : getListeners().get(type)) {
                if (listener.isLocalTo(getURL())) {
                    logDebug(LogMessages.BROADCAST_SUBSCRIBERS_LISTENER, new Object[] { listener, typeName });

                    if (remoteListenMessage == null) {
                        remoteListenMessage = new RemoteListenMessage(listener, type);
                    }
                    else {
                        remoteListenMessage.addElement(listener, type);
                    }
                }
            }
        }

        if (remoteListenMessage != null) {
            sendControlMessage(remoteListenMessage);
        }

        logInfo(LogMessages.BROADCAST_SUBSCRIBERS_SUCCESS, new Object[] {});
    }

    /**
     * Unsubscribes remote descriptors whose timestamp is set and older than the subscriber
     * timeout. Example: with a timeout of 60000 at time 1,000,000, descriptors stamped before
     * 940,000 go. The sets are backed by ConcurrentHashMap, so removing entries while iterating
     * them is allowed.
     */
    private void onExpireSubscribersEvent() {
        logInfo(LogMessages.EXPIRE_SUBSCRIBERS_BEGIN, new Object[] { getSubscriberTimeout() / 1000, getExpireSubscribersPeriod() / 1000 });

        for (Map.Entry<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> entry : getConsumers().entrySet()) {
            for (MessageBusComponentDescriptor consumer : entry.getValue()) {
                if ((consumer.getTimestamp() > 0) && (consumer.getTimestamp() < System.currentTimeMillis() - getSubscriberTimeout()) && !consumer.isLocalTo(getURL())) {
                    logWarn(LogMessages.EXPIRE_SUBSCRIBERS_CONSUMER, new Object[] { entry.getKey().getSimpleName(), getXStream().toXML(consumer) });

                    unsubscribeConsumer(consumer, entry.getKey());
                }
            }
        }

        for (Map.Entry<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> entry : getListeners().entrySet()) {
            for (MessageBusComponentDescriptor listener : entry.getValue()) {
                if ((listener.getTimestamp() > 0) && (listener.getTimestamp() < System.currentTimeMillis() - getSubscriberTimeout()) && !listener.isLocalTo(getURL())) {
                    logWarn(LogMessages.EXPIRE_SUBSCRIBERS_LISTENER, new Object[] { entry.getKey().getSimpleName(), getXStream().toXML(listener) });

                    unsubscribeListener(listener, entry.getKey());
                }
            }
        }

        logInfo(LogMessages.EXPIRE_SUBSCRIBERS_SUCCESS, new Object[] {});
    }

    /**
     * Needed because undeliverable messages are moved with time to live 0 and never expire by
     * themselves. Those older than the diagnostic undeliverable timeout are deleted from the local
     * broker.
     */
    private void onExpireUndeliverableMessagesEvent() throws Exception {
        logInfo(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_BEGIN, new Object[] { getDiagnosticUndeliverableMessageTimeout() / 1000, getExpireUndeliverableMessagesPeriod() / 1000 });

        int messageCount = AMQUtility.deleteOldMessages(DIAGNOSTIC_UNDELIVERABLE_QUEUE, getDiagnosticUndeliverableMessageTimeout(), getLocalJmsBrokerService());

        if (messageCount > 0) {
            logDebug(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_COUNT, new Object[] { messageCount });
        }

        logInfo(LogMessages.EXPIRE_UNDELIVERABLE_MESSAGES_SUCCESS, new Object[] {});
    }

    /**
     * Sends straight through the broker service, not through a dispatcher pool. The time to live
     * equals the period, so a heartbeat that has not been delivered lapses once the next one is
     * due.
     */
    private void onBroadcastHeartbeatEvent() throws Exception {
        logInfo(LogMessages.BROADCAST_HEARTBEAT_BEGIN, new Object[] { getBroadcastHeartbeatPeriod() / 1000 });

        HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
        javax.jms.Message jmsMessage = wrapMessage(heartbeatMessage);

        jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, heartbeatMessage.getClass().getSimpleName());
        jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
        jmsMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, getMessageBusId());
        jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, getURL());
        jmsMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        jmsMessage.setJMSPriority(javax.jms.Message.DEFAULT_PRIORITY);

        AMQUtility.sendMessage(jmsMessage, HEARTBEAT_TOPIC, getBroadcastHeartbeatPeriod(), getLocalJmsBrokerService());

        logInfo(LogMessages.BROADCAST_HEARTBEAT_SUCCESS, new Object[] {});
    }

    /**
     * Cancels the whole supplied timer, including any tasks other code may have scheduled on it.
     */
    private void stopInternalEvents() {
        getInternalEventTimer().cancel();
    }

    /**
     * Iterates the keys of the concurrent pool map while stopMessageProcessing removes them, which
     * ConcurrentHashMap permits. Every component shares one timeout budget, and only the first
     * failure is rethrown after all components have been tried.
     */
    private void stopComponentWorkerPools(long timeout) throws InterruptedException, TimeoutException, Exception {
        long startTime = System.currentTimeMillis();
        List<Exception> exceptions = new ArrayList<Exception>();

        for (MessageBusComponent component : getComponentWorkerPoolMap().keySet()) {
            try {
                stopMessageProcessing(component, (timeout > 0 ? Math.max(1, timeout - (System.currentTimeMillis() - startTime)) : 0));
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }
    }

    /**
     * Builds a receiver pool for one component. It reads the component's own queue, uses the
     * component's thread count and the configured method caller, and matches methods dynamically
     * by the two names in STRINGS.
     */
    private WorkerPool createComponentWorkerPool(MessageBusComponent component) throws Exception {
        assert(component != null);

        // Unwraps component messages, skipping heartbeats
        JMSUnwrapTransformer componentMessageTransformer = new JMSUnwrapTransformer(getXStream()) {
            // Heartbeats are turned into null here instead of being deserialized.
            @Override
            public Object transform(MessageWrapper messageWrapper) throws JMSException {
                if (isHeartbeatMessage(messageWrapper)) {
                    return null;
                }

                return super.transform(messageWrapper);
            }
        };

        return JMSWorkerPoolFactory.getJMSReceiverPool(component.getMessageProcessingThreadPoolSize(),
                                                       new NamedThreadFactory(MessageFormat.format(COMPONENT_MESSAGE_PROCESSING_WORKER_POOL_NAME_TEMPLATE, component.getComponentId())), getJmsWorkerRetryDelay(),
                                                       getJmsWorkerReceiveTimeout(), getLocalJmsConnectionProvider(),
                                                       new SimpleMessageConsumerFactory(new ActiveMQQueue(MessageFormat.format(COMPONENT_QUEUE_NAME_TEMPLATE, component.getComponentId())),
                                                                                        null, false),
                                                       component, componentMessageTransformer, new DynamicMethodMatcher(new String[] { STRINGS[1], STRINGS[0] }),
                                                       getComponentMethodCaller(), new JMSWrapTransformer(getXStream()));
    }

    /**
     * The body is the message rendered as XML text by the shared XStream instance. JMS failures
     * become runtime exceptions.
     */
    private javax.jms.TextMessage wrapMessage(Object message) {
        assert(message != null);

        try {
            javax.jms.TextMessage textMessage = new ActiveMQTextMessage();
            textMessage.setText(getXStream().toXML(message));
            return textMessage;
        }
        catch (JMSException e) {
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Deserializes the XML body with the shared XStream instance, which reads back only the types
     * its wildcard rules allow.
     */
    private Object unwrapMessage(javax.jms.TextMessage textMessage) {
        assert(textMessage != null);

        try {
            return getXStream().fromXML(textMessage.getText());
        }
        catch (JMSException e) {
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Caches one Queue per bus id. Two threads may both build one before either stores it; since
     * both carry the same name, either result names the same queue.
     */
    private Queue getMbusQueue(long messageBusId) {
        assert(messageBusId > 0);

        Queue mbusQueue = getMbusQueueMap().get(messageBusId);

        if (mbusQueue == null) {
            mbusQueue = new ActiveMQQueue(MessageFormat.format(MBUS_QUEUE_NAME_TEMPLATE, String.valueOf(messageBusId)));
            getMbusQueueMap().put(messageBusId, mbusQueue);
        }

        return mbusQueue;
    }

    /**
     * Caches one Queue per component id, with the same build-then-store pattern as getMbusQueue.
     */
    private Queue getComponentQueue(String componentId) {
        assert(componentId != null);

        Queue componentQueue = getComponentQueueMap().get(componentId);

        if (componentQueue == null) {
            componentQueue = new ActiveMQQueue(MessageFormat.format(COMPONENT_QUEUE_NAME_TEMPLATE, componentId));
            getComponentQueueMap().put(componentId, componentQueue);
        }

        return componentQueue;
    }

    /**
     * Announces the publisher to other nodes only the first time this descriptor is added for the
     * type. Nodes that receive the announcement reply with their local subscribers for that type,
     * so a new publisher learns about them before the next broadcast.
     */
    @Override
    public void publish(MessageBusComponent publisher, Class<? extends MessageBusMessage> type) {
        MessageBusComponentDescriptor descriptor = createDescriptor(publisher);

        if (!publish(descriptor, type)) {
            return;
        }

        sendControlMessage(new RemotePublishMessage(descriptor, type));
    }

    /**
     * Removes the publisher locally only. No control message is sent.
     */
    @Override
    public void unpublish(MessageBusComponent publisher, Class<? extends MessageBusMessage> type) {
        Set<MessageBusComponentDescriptor> descriptors = getPublishers().get(type);

        if (descriptors != null) {
            descriptors.remove(createDescriptor(publisher));
        }
    }

    @Override
    public void listen(MessageBusComponent listener, Class<? extends MessageBusMessage> type, RoutingCriteria criteria) {
        listen(createDescriptor(listener, criteria), type);
    }

    @Override
    public void listen(MessageBusComponent listener, Class<? extends MessageBusMessage> type) {
        listen(createDescriptor(listener), type);
    }

    @Override
    public void consume(MessageBusComponent consumer, Class<? extends MessageBusMessage> type) {
        consume(createDescriptor(consumer), type);
    }

    @Override
    public void consume(MessageBusComponent consumer, Class<? extends MessageBusMessage> type, RoutingCriteria criteria) {
        consume(createDescriptor(consumer, criteria), type);
    }

    /**
     * Removes the component as both consumer and listener of the type here, then tells the other
     * nodes to do the same.
     */
    @Override
    public void unsubscribe(MessageBusComponent consumer, Class<? extends MessageBusMessage> type) {
        MessageBusComponentDescriptor descriptor = createDescriptor(consumer);

        unsubscribeConsumer(descriptor, type);
        unsubscribeListener(descriptor, type);

        sendControlMessage(new RemoteUnsubscribeMessage(descriptor, type));
    }

    /**
     * An immediate post, or a post made when no transaction has bound a queue under
     * LOCAL_MESSAGE_QUEUE, is sent now. Otherwise the message is only offered to that bound queue,
     * and post itself sends nothing.
     */
    @Override
    public void post(MessageBusMessage message) {
        if (message.isImmediatePost()) {
            postNow(message);
            return;
        }

        if (!TransactionSynchronizationManager.hasResource(LOCAL_MESSAGE_QUEUE)) {
            postNow(message);
            return;
        }

        @SuppressWarnings("unchecked")
        java.util.Queue<MessageBusMessage> queue = (java.util.Queue<MessageBusMessage>) TransactionSynchronizationManager.getResource(LOCAL_MESSAGE_QUEUE);

        queue.offer(message);
    }

    /**
     * Sends the message straight to pending-post, skipping transaction queuing and persistence,
     * and blocks until a reply arrives or the timeout passes. The message's time to live is set to
     * the timeout, so routing gives up at about the same time as the caller.
     */
    @Override
    public Object request(MessageBusMessage message, long timeout) throws InterruptedException, TimeoutException, Exception {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[7]);
        }

        if (timeout <= 0) {
            throw new FoundationInvalidArgumentException(STRINGS[4]);
        }

        if (message.getPoster() == null) {
            message.setPoster(new MessageBusComponentDescriptor());
        }

        message.getPoster().setMessageBusId(getMessageBusId());
        message.getPoster().setMessageBusURL(getURL());

        message.setTimeToLive(timeout);

        String requestId = MessageFormat.format(REQUEST_ID_TEMPLATE, Thread.currentThread().getName(), UUID.randomUUID().toString());
        RequestReply requestReply = new RequestReply(this);

        // The entry is registered before sending, so even a very fast reply finds it.
        getRequestReplyMap().put(requestId, requestReply);

        try {
            // The send happens while holding requestReply's lock. processReply needs the same
            // lock, so it cannot mark the reply before this thread reaches wait, which releases
            // the lock.
            synchronized (requestReply) {
                logDebug(LogMessages.SYNCHRONOUS_REQUEST_BEGIN, new Object[] { requestId, message.getClass().getSimpleName(), timeout });

                sendToPendingPostQueue(message, requestId);

                long end = System.currentTimeMillis() + timeout;
                long remaining = end - System.currentTimeMillis();

                // The loop absorbs spurious wakeups and recomputes the remaining time. Example:
                // with a timeout of 2000, a wakeup at 500 ms with no reply leads to wait(1500).
                while (!requestReply.replied && (remaining > 0)) {
                    requestReply.wait(remaining);
                    remaining = end - System.currentTimeMillis();
                }

                if (!requestReply.replied) {
                    logWarn(LogMessages.SYNCHRONOUS_REQUEST_TIMEOUT, new Object[] { requestId, message.getClass().getSimpleName(), timeout });
                    throw new TimeoutException(STRINGS[5] + timeout + STRINGS[6]);
                }

                // A reply flagged as an exception is rethrown to the caller rather than returned.
                if (requestReply.exception) {
                    logWarn(LogMessages.SYNCHRONOUS_REQUEST_REMOTE_FAILURE, new Object[] { requestId, message.getClass().getSimpleName(), ExceptionUtility.getDescriptiveRoot((Exception) requestReply.reply) });
                    throw (Exception) requestReply.reply;
                }

                logDebug(LogMessages.SYNCHRONOUS_REQUEST_SUCCESS, new Object[] { requestId, message.getClass().getSimpleName(), (requestReply.reply != null ? requestReply.reply.getClass().getName() : STRINGS[3]) });

                return requestReply.reply;
            }
        }
        finally {
            // Removing the entry ensures that a reply arriving late, after the timeout, finds no
            // entry and is only logged as having no request.
            getRequestReplyMap().remove(requestId);
        }
    }

    /**
     * Stamps the poster with this bus's id and URL, and records the URL as a routing property. A
     * message whose attempt time lies ahead is only persisted, with false, and is not sent now.
     * Otherwise a nontransient message is persisted with true and then queued for sending.
     */
    private void postNow(MessageBusMessage message) {
        if (message.getPoster() == null) {
            message.setPoster(new MessageBusComponentDescriptor());
        }

        message.getPoster().setMessageBusId(getMessageBusId());
        message.getPoster().setMessageBusURL(getURL());

        message.getMessageProperties().put(RoutingProperty.MESSAGE_BUS_URL, getURL());

        Date now = new Date(System.currentTimeMillis());

        if ((message.getAttemptTime() != null) && message.getAttemptTime().after(now)) {
            if (!message.isTransient()) {
                getPersistenceService().persistMessage(message, false);
            }
        }
        else {
            if (!message.isTransient()) {
                getPersistenceService().persistMessage(message, true);
            }

            try {
                sendToPendingPostQueue(message, null);
            }
            catch (JMSException e) {
                throw new FoundationRuntimeException(e);
            }
        }
    }

    /**
     * Stamps every property that routing reads: the id, class, transient flag, posted time, time
     * to live, source, zeroed counters and delivery limit. Example: a transient message with no
     * time to live of its own receives the default transient timeout.
     */
    private void sendToPendingPostQueue(MessageBusMessage message, String requestId) throws JMSException {
        assert(message != null);

        javax.jms.Message jmsMessage = wrapMessage(message);

        jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_ID, message.getId());
        jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, message.getClass().getSimpleName());
        jmsMessage.setBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT, message.isTransient());
        jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());

        if (message.getTimeToLive() != null) {
            jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, message.getTimeToLive());
        }
        else {
            jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, (message.isTransient() ? getDefaultTransientMessageTimeout() : getDefaultNontransientMessageTimeout()));
        }

        jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_COMPONENT_NAME, message.getPoster().getComponentId());
        jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, message.getPoster().getMessageBusURL());

        jmsMessage.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, 0);
        jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, 0);
        jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_LIMIT, message.getConsumerDeliveryLimit());

        // For requests, the reply-to destination is this bus's inbound queue and the correlation
        // id is the request id, so a reply returns to onLocalComponentMessage and processReply can
        // match it.
        if (requestId != null) {
            jmsMessage.setJMSReplyTo(getMbusQueue(getMessageBusId()));
            jmsMessage.setJMSCorrelationID(requestId);
        }

        getPendingPostDispatchQueue().add(jmsMessage);
    }

    /**
     * Transient messages are ignored because they are never parked. When the poster is local, the
     * parked copy is found by id on this bus's unconsumed queue and moved to the diagnostic
     * consumed queue; exactly one moved copy is expected, and 0 or more than 1 is logged. When the
     * poster is remote, the poster's bus is told to do the same.
     */
    @Override
    public void consumed(MessageBusMessage message) {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[20]);
        }

        if (message.isTransient()) {
            logDebug(LogMessages.CONSUMED_TRANSIENT_IGNORE, new Object[] { message.getClass().getSimpleName() });
            return;
        }

        logInfo(LogMessages.CONSUMED_BEGIN, new Object[] { message.getId(), message.getClass().getSimpleName() });

        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.CONSUMED_CONTENTS, new Object[] { getXStream().toXML(message) });
        }

        if (message.getPoster().isLocalTo(getURL())) {
            logDebug(LogMessages.CONSUMED_LOCAL, new Object[] {});

            getPersistenceService().depersistMessage(message.getId());

            long movedCount = moveMessagesWithTTL(UNCONSUMED_QUEUE, STRINGS[22] + message.getId(),
                                                  DIAGNOSTIC_CONSUMED_QUEUE, getDiagnosticConsumedMessageTimeout(),
                                                  getLocalJmsBrokerService());

            if (movedCount != 1) {
                logWarn(LogMessages.CONSUMED_UNCONSUMED_MISMATCH, new Object[] { movedCount, getXStream().toXML(message) });
            }

            logInfo(LogMessages.CONSUMED_SUCCESS, new Object[] {});
            return;
        }

        logDebug(LogMessages.CONSUMED_REMOTE, new Object[] { message.getPoster().getMessageBusURL() });

        sendControlMessage(new RemoteConsumedMessage(message));

        logInfo(LogMessages.CONSUMED_SUCCESS, new Object[] {});
    }

    /**
     * Works like consumed, but moves the parked copy to the delayed-post queue with repostDelay as
     * its time to live. Example: a repostDelay of 30000 is logged as 30. A negative delay is
     * rejected.
     */
    @Override
    public void failed(MessageBusMessage message, long repostDelay) {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[20]);
        }

        if (repostDelay < 0) {
            throw new FoundationInvalidArgumentException(STRINGS[21]);
        }

        if (message.isTransient()) {
            logDebug(LogMessages.FAILED_TRANSIENT_IGNORE, new Object[] { message.getClass().getSimpleName() });
            return;
        }

        logInfo(LogMessages.FAILED_BEGIN, new Object[] { message.getId(), message.getClass().getSimpleName() });

        if (message.getPoster().isLocalTo(getURL())) {
            logDebug(LogMessages.FAILED_LOCAL, new Object[] { repostDelay / 1000 });

            int movedCount = moveMessagesWithTTL(UNCONSUMED_QUEUE, STRINGS[22] + message.getId(),
                                                 DELAYED_POST_QUEUE, repostDelay,
                                                 getLocalJmsBrokerService());

            if (movedCount != 1) {
                logWarn(LogMessages.FAILED_UNCONSUMED_MISMATCH, new Object[] { movedCount, getXStream().toXML(message) });
            }

            logInfo(LogMessages.FAILED_SUCCESS, new Object[] {});
            return;
        }

        logDebug(LogMessages.FAILED_REMOTE, new Object[] { message.getPoster().getMessageBusURL() });

        sendControlMessage(new RemoteFailureMessage(message, repostDelay));

        logInfo(LogMessages.FAILED_SUCCESS, new Object[] {});
    }

    /**
     * Replies to a new remote publisher with one control message for each local consumer and each
     * local listener of the announced type.
     */
    private void onRemotePublish(RemotePublishMessage message) {
        Class<? extends MessageBusMessage> type = message.getType();

        Set<MessageBusComponentDescriptor> messageConsumers = getConsumers().get(type);

        if (messageConsumers != null) {
            for (MessageBusComponentDescriptor consumer : messageConsumers) {
                if (consumer.isLocalTo(getURL())) {
                    sendControlMessage(new RemoteConsumeMessage(consumer, type));
                }
            }
        }

        Set<MessageBusComponentDescriptor> messageListeners = getListeners().get(type);

        if (messageListeners != null) {
            for (MessageBusComponentDescriptor listener : messageListeners) {
                if (listener.isLocalTo(getURL())) {
                    sendControlMessage(new RemoteListenMessage(listener, type));
                }
            }
        }
    }

    /**
     * Each batch element goes through the private listen, which refreshes the descriptor's
     * timestamp. Remote descriptors are not re-announced, which prevents an echo between nodes.
     */
    private void onRemoteListen(RemoteListenMessage message) {
        for (RemoteBatchMessageBusMessageElement element : message.getElements()) {
            listen(element.getDescriptor(), element.getType());
        }
    }

    /**
     * Each element goes through the private consume. As a result, every refresh received from
     * another node also reposts waiting no-consumer messages of that type.
     */
    private void onRemoteConsume(RemoteConsumeMessage message) {
        for (RemoteBatchMessageBusMessageElement element : message.getElements()) {
            consume(element.getDescriptor(), element.getType());
        }
    }

    private void onRemoteUnsubscribe(RemoteUnsubscribeMessage message) {
        MessageBusComponentDescriptor descriptor = message.getDescriptor();
        Class<? extends MessageBusMessage> type = message.getType();

        unsubscribeConsumer(descriptor, type);
        unsubscribeListener(descriptor, type);
    }

    /**
     * Control messages reach every node. Only the node whose URL matches the descriptor acts on
     * them, and it reruns the local branch of consumed.
     */
    private void onRemoteConsumed(RemoteConsumedMessage message) {
        if (!message.getDescriptor().isLocalTo(getURL())) {
            return;
        }

        consumed(message.getMessage());
    }

    /**
     * As for consumed: only the node whose URL matches acts, rerunning failed with the transmitted
     * repost delay.
     */
    private void onRemoteFailed(RemoteFailureMessage message) {
        if (!message.getDescriptor().isLocalTo(getURL())) {
            return;
        }

        failed(message.getMessage(), message.getRepostDelay());
    }

    @Override
    public void addLocalMessage(MessageBusMessage message) {
        getMessagesInProcess().put(message.getId(), message);
    }

    @Override
    public void removeLocalMessage(MessageBusMessage message) {
        getMessagesInProcess().remove(message.getId());
    }

    /**
     * Counts the tracked messages, one per distinct id.
     */
    @Override
    public int getLocalMessageSize() {
        return getMessagesInProcess().values().size();
    }

    @Override
    public long getMessageBusId() {
        return messageBusId;
    }

    /**
     * The URL of the local broker serves as this bus's identity in descriptors and isLocalTo
     * checks.
     */
    @Override
    public String getURL() {
        return getLocalJmsBrokerUrl();
    }

    /**
     * Counts the parked nontransient copies on this broker that are still awaiting consumed or
     * failed.
     */
    @Override
    public long getNumUnconsumedMessages() {
        try {
            return AMQUtility.getSize(UNCONSUMED_QUEUE, getLocalJmsBrokerService());
        }
        catch (Exception e) {
            throw new FoundationRuntimeException(e);
        }
    }

    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> getConsumers() {
        return consumers;
    }

    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> getListeners() {
        return listeners;
    }

    private ConcurrentMap<Class<? extends MessageBusMessage>, Set<MessageBusComponentDescriptor>> getPublishers() {
        return publishers;
    }

    /**
     * containsKey followed by putIfAbsent lets racing threads agree on one set per type. Returns
     * true only when this descriptor was not already present.
     */
    private boolean publish(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> type) {
        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.SUBSCRIBE_PUBLISHER_BEGIN, new Object[] { type.getSimpleName(), getXStream().toXML(descriptor) });
        }

        if (!getPublishers().containsKey(type)) {
            getPublishers().putIfAbsent(type, Collections
                    .<MessageBusComponentDescriptor>newSetFromMap(new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
        }

        Set<MessageBusComponentDescriptor> publishers = getPublishers().get(type);

        if (publishers.add(descriptor)) {
            logDebug(LogMessages.SUBSCRIBE_PUBLISHER_SUCCESS, new Object[] {});
            return true;
        }
        else {
            logDebug(LogMessages.SUBSCRIBE_PUBLISHER_IGNORE, new Object[] {});
            return false;
        }
    }

    /**
     * Removing before adding replaces an equal stored descriptor with this object and its fresh
     * timestamp. The add then normally succeeds, so re-listening a local listener announces it
     * again.
     */
    private void listen(MessageBusComponentDescriptor listener, Class<? extends MessageBusMessage> type) {
        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.SUBSCRIBE_LISTENER_BEGIN, new Object[] { type.getSimpleName(), getXStream().toXML(listener) });
        }

        if (!getListeners().containsKey(type)) {
            getListeners().putIfAbsent(type, Collections
                    .<MessageBusComponentDescriptor>newSetFromMap(new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
        }

        Set<MessageBusComponentDescriptor> listeners = getListeners().get(type);

        listeners.remove(listener);

        listener.setTimestamp(System.currentTimeMillis());

        if (listeners.add(listener)) {
            if (listener.isLocalTo(getURL())) {
                sendControlMessage(new RemoteListenMessage(listener, type));
            }

            logDebug(LogMessages.SUBSCRIBE_LISTENER_SUCCESS, new Object[] {});
        }
        else {
            logDebug(LogMessages.SUBSCRIBE_LISTENER_IGNORE, new Object[] {});
        }
    }

    /**
     * Registers or refreshes a consumer the same way listen does. On success, no-consumer messages
     * matched by a selector built from the type's simple name move back to pending-post with time
     * to live 0, so they are routed again.
     */
    private void consume(MessageBusComponentDescriptor consumer, Class<? extends MessageBusMessage> type) {
        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.SUBSCRIBE_CONSUMER_BEGIN, new Object[] { type.getSimpleName(), getXStream().toXML(consumer) });
        }

        if (!getConsumers().containsKey(type)) {
            getConsumers().putIfAbsent(type, Collections
                    .<MessageBusComponentDescriptor>newSetFromMap(new ConcurrentHashMap<MessageBusComponentDescriptor, Boolean>()));
        }

        Set<MessageBusComponentDescriptor> consumers = getConsumers().get(type);

        consumers.remove(consumer);

        consumer.setTimestamp(System.currentTimeMillis());

        if (consumers.add(consumer)) {
            if (consumer.isLocalTo(getURL())) {
                sendControlMessage(new RemoteConsumeMessage(consumer, type));
            }

            long movedCount = moveMessagesWithTTL(NO_CONSUMER_QUEUE, STRINGS[30] + type.getSimpleName() + "",
                                                  (ActiveMQQueue) PENDING_POST_QUEUE, 0,
                                                  getLocalJmsBrokerService());

            if (movedCount > 0) {
                logDebug(LogMessages.SUBSCRIBE_CONSUMER_REPOSTING, new Object[] { movedCount });
            }

            logDebug(LogMessages.SUBSCRIBE_CONSUMER_SUCCESS, new Object[] {});
        }
        else {
            logDebug(LogMessages.SUBSCRIBE_CONSUMER_IGNORE, new Object[] {});
        }
    }

    /**
     * Shuffles before sorting. Collections.sort is stable, so consumers the comparator ranks equal
     * keep their random order. Example: three equally ranked consumers each come first about a
     * third of the time. Returns null when no set exists for the exact class.
     */
    private List<MessageBusComponentDescriptor> rankConsumers(MessageBusMessage message) {
        Set<MessageBusComponentDescriptor> consumerSet = getConsumers().get(message.getClass());

        if (consumerSet == null) {
            return null;
        }

        List<MessageBusComponentDescriptor> consumers = new ArrayList<MessageBusComponentDescriptor>(consumerSet);

        Collections.shuffle(consumers);
        Collections.sort(consumers, getConsumerComparator(message, consumers.size()));

        return consumers;
    }

    /**
     * The first lookup happens outside the lock. Inside the lock, the entry is checked again
     * because request's finally block may have removed it after a timeout, and the replied flag
     * drops a second reply to the same request. notifyAll then wakes the waiting caller.
     */
    private void processReply(String requestId, Object reply, boolean exception) {
        RequestReply requestReply = getRequestReplyMap().get(requestId);

        if (requestReply == null) {
            logWarn(LogMessages.REPLY_WITHOUT_REQUEST, new Object[] { requestId });
            return;
        }

        synchronized (requestReply) {
            if (!getRequestReplyMap().containsKey(requestId)) {
                logWarn(LogMessages.REPLY_WITHOUT_REQUEST, new Object[] { requestId });
                return;
            }

            if (requestReply.replied) {
                logWarn(LogMessages.REPLY_WITHOUT_REQUEST, new Object[] { requestId });
                return;
            }

            requestReply.replied = true;
            requestReply.exception = exception;
            requestReply.reply = reply;

            requestReply.notifyAll();
        }
    }

    /**
     * Removes the consumer and then, even when it was unknown, does two things. Parked copies
     * targeted at its component id and bus id return to pending-post so another consumer can take
     * them. Messages waiting in its bus queue as CONSUMER deliveries to it move to the
     * undeliverable queue with time to live 0.
     */
    private void unsubscribeConsumer(MessageBusComponentDescriptor consumer, Class<? extends MessageBusMessage> type) {
        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_BEGIN, new Object[] { type.getSimpleName(), getXStream().toXML(consumer) });
        }

        Set<MessageBusComponentDescriptor> consumers = getConsumers().get(type);

        if ((consumers == null) || !consumers.remove(consumer)) {
            logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNKNOWN, new Object[] {});
        }

        long unconsumedCount = moveMessagesWithTTL(UNCONSUMED_QUEUE,
                                                   STRINGS[15] + consumer.getComponentId() + STRINGS[14] +
                                                   JMS_PROPERTY_TARGETED_MBUS_ID + STRINGS[29] + consumer.getMessageBusId(),
                                                   (ActiveMQQueue) PENDING_POST_QUEUE, 0,
                                                   getLocalJmsBrokerService());

        if (unconsumedCount > 0) {
            logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNCONSUMED, new Object[] { unconsumedCount });
        }

        long undeliverableCount = moveMessagesWithTTL(getMbusQueue(consumer.getMessageBusId()),
                                                      STRINGS[15] + consumer.getComponentId() + STRINGS[14] +
                                                      JMS_PROPERTY_TARGETED_COMPONENT_TYPE + STRINGS[13] + SubscriberType.CONSUMER + "",
                                                      DIAGNOSTIC_UNDELIVERABLE_QUEUE, 0,
                                                      getLocalJmsBrokerService());

        if (undeliverableCount > 0) {
            logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_UNDELIVERED, new Object[] { undeliverableCount });
        }

        logDebug(LogMessages.UNSUBSCRIBE_CONSUMER_SUCCESS, new Object[] {});
    }

    /**
     * Listeners are never parked in the unconsumed queue, so only their waiting deliveries in the
     * bus queue move to the undeliverable queue.
     */
    private void unsubscribeListener(MessageBusComponentDescriptor listener, Class<? extends MessageBusMessage> type) {
        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.UNSUBSCRIBE_LISTENER_BEGIN, new Object[] { type.getSimpleName(), getXStream().toXML(listener) });
        }

        Set<MessageBusComponentDescriptor> listeners = getListeners().get(type);

        if ((listeners == null) || !listeners.remove(listener)) {
            logDebug(LogMessages.UNSUBSCRIBE_LISTENER_UNKNOWN, new Object[] {});
        }

        long undeliverableCount = moveMessagesWithTTL(getMbusQueue(listener.getMessageBusId()),
                                                      STRINGS[15] + listener.getComponentId() + STRINGS[14] +
                                                      JMS_PROPERTY_TARGETED_COMPONENT_TYPE + STRINGS[13] + SubscriberType.LISTENER + "",
                                                      DIAGNOSTIC_UNDELIVERABLE_QUEUE, 0,
                                                      getLocalJmsBrokerService());

        if (undeliverableCount > 0) {
            logDebug(LogMessages.UNSUBSCRIBE_LISTENER_UNDELIVERED, new Object[] { undeliverableCount });
        }

        logDebug(LogMessages.UNSUBSCRIBE_LISTENER_SUCCESS, new Object[] {});
    }

    private MessageBusComponentDescriptor createDescriptor(MessageBusComponent component) {
        return createDescriptor(component, null);
    }

    /**
     * Every descriptor built here carries this bus's URL and id, so isLocalTo(getURL()) holds for
     * it. Without criteria, no routing criteria are set.
     */
    private MessageBusComponentDescriptor createDescriptor(MessageBusComponent component, RoutingCriteria criteria) {
        MessageBusComponentDescriptor descriptor = new MessageBusComponentDescriptor();

        if (criteria != null) {
            descriptor.setRoutingCriteria(criteria);
        }

        descriptor.setMessageBusURL(getURL());
        descriptor.setComponentId(component.getComponentId());
        descriptor.setMessageBusId(getMessageBusId());

        return descriptor;
    }

    protected boolean isSendAllowed(MessageBusMessage message) {
        assert(message != null);

        return true;
    }

    /**
     * Returns true here. A subclass can override it to stop sendControlMessage from queuing
     * selected control messages.
     */
    protected boolean isSendAllowed(RemoteMessageBusMessage message) {
        assert(message != null);

        return true;
    }

    /**
     * Protected, so a subclass can change how consumers are ranked. A comparator is built both in
     * rankConsumers and in getBestConsumer for each routing decision.
     */
    protected ConsumerComparator getConsumerComparator(MessageBusMessage message, int consumerCount) {
        return new ConsumerComparator(message, consumerCount);
    }

    private Map<Long, MessageBusMessage> getMessagesInProcess() {
        return messagesInProcess;
    }

    /**
     * With assertions disabled, this getter and the others below only return the field.
     */
    private BrokerService getLocalJmsBrokerService() {
        assert(localJmsBrokerService != null);

        return localJmsBrokerService;
    }

    private void setLocalJmsConnectionProvider(ConnectionProvider localJmsConnectionProvider) {
        assert(localJmsConnectionProvider != null);

        this.localJmsConnectionProvider = localJmsConnectionProvider;
    }

    private void setControlMessageReceiveWorkerPool(WorkerPool controlMessageReceiveWorkerPool) {
        assert(controlMessageReceiveWorkerPool != null);

        this.controlMessageReceiveWorkerPool = controlMessageReceiveWorkerPool;
    }

    private void setControlMessageDispatchWorkerPool(WorkerPool controlMessageDispatchWorkerPool) {
        assert(controlMessageDispatchWorkerPool != null);

        this.controlMessageDispatchWorkerPool = controlMessageDispatchWorkerPool;
    }

    private void setPendingPostReceiveWorkerPool(WorkerPool pendingPostReceiveWorkerPool) {
        assert(pendingPostReceiveWorkerPool != null);

        this.pendingPostReceiveWorkerPool = pendingPostReceiveWorkerPool;
    }

    private void setPendingPostDispatchWorkerPool(WorkerPool pendingPostDispatchWorkerPool) {
        assert(pendingPostDispatchWorkerPool != null);

        this.pendingPostDispatchWorkerPool = pendingPostDispatchWorkerPool;
    }

    private void setComponentMessageReceiveWorkerPool(WorkerPool componentMessageReceiveWorkerPool) {
        assert(componentMessageReceiveWorkerPool != null);

        this.componentMessageReceiveWorkerPool = componentMessageReceiveWorkerPool;
    }

    private ConnectionProvider getLocalJmsConnectionProvider() {
        assert(localJmsConnectionProvider != null);

        return localJmsConnectionProvider;
    }

    private ActiveMQConnectionFactory getLocalJmsConnectionFactory() {
        assert(localJmsConnectionFactory != null);

        return localJmsConnectionFactory;
    }

    private DiscoveryNetworkConnector getJmsNetworkConnector() {
        assert(jmsNetworkConnector != null);

        return jmsNetworkConnector;
    }

    private long getJmsWorkerRetryDelay() {
        assert(jmsWorkerRetryDelay > 0);

        return jmsWorkerRetryDelay;
    }

    private long getJmsWorkerReceiveTimeout() {
        assert(jmsWorkerReceiveTimeout > 0);

        return jmsWorkerReceiveTimeout;
    }

    private long getDefaultTransientMessageTimeout() {
        assert(defaultTransientMessageTimeout > 0);

        return defaultTransientMessageTimeout;
    }

    private long getDefaultNontransientMessageTimeout() {
        assert(defaultNontransientMessageTimeout > 0);

        return defaultNontransientMessageTimeout;
    }

    private long getDiagnosticControlMessageTimeout() {
        assert(diagnosticControlMessageTimeout > 0);

        return diagnosticControlMessageTimeout;
    }

    private long getDiagnosticInboundMessageTimeout() {
        assert(diagnosticInboundMessageTimeout > 0);

        return diagnosticInboundMessageTimeout;
    }

    private long getDiagnosticInboundReplyTimeout() {
        assert(diagnosticInboundReplyTimeout > 0);

        return diagnosticInboundReplyTimeout;
    }

    private long getDiagnosticPendingPostMessageTimeout() {
        assert(diagnosticPendingPostMessageTimeout > 0);

        return diagnosticPendingPostMessageTimeout;
    }

    private long getDiagnosticConsumedMessageTimeout() {
        assert(diagnosticConsumedMessageTimeout > 0);

        return diagnosticConsumedMessageTimeout;
    }

    private long getDiagnosticExpiredMessageTimeout() {
        assert(diagnosticExpiredMessageTimeout > 0);

        return diagnosticExpiredMessageTimeout;
    }

    private long getDiagnosticUnconsumableMessageTimeout() {
        assert(diagnosticUnconsumableMessageTimeout > 0);

        return diagnosticUnconsumableMessageTimeout;
    }

    private long getDiagnosticUndeliverableMessageTimeout() {
        assert(diagnosticUndeliverableMessageTimeout > 0);

        return diagnosticUndeliverableMessageTimeout;
    }

    private int getControlMessageReceiveThreadPoolSize() {
        assert(controlMessageReceiveThreadPoolSize > 0);

        return controlMessageReceiveThreadPoolSize;
    }

    private int getControlMessageDispatchThreadPoolSize() {
        assert(controlMessageDispatchThreadPoolSize > 0);

        return controlMessageDispatchThreadPoolSize;
    }

    private int getPendingPostReceiveThreadPoolSize() {
        assert(pendingPostReceiveThreadPoolSize > 0);

        return pendingPostReceiveThreadPoolSize;
    }

    private int getPendingPostDispatchThreadPoolSize() {
        assert(pendingPostDispatchThreadPoolSize > 0);

        return pendingPostDispatchThreadPoolSize;
    }

    private int getComponentMessageReceiveThreadPoolSize() {
        assert(componentMessageReceiveThreadPoolSize > 0);

        return componentMessageReceiveThreadPoolSize;
    }

    private MethodCaller getComponentMethodCaller() {
        assert(componentMethodCaller != null);

        return componentMethodCaller;
    }

    private String getLocalJmsBrokerUrl() {
        assert(localJmsBrokerUrl != null);

        return localJmsBrokerUrl;
    }

    /**
     * Returns the configured array itself, so a caller that changes its elements changes what a
     * later start uses to build the discovery URL.
     */
    public String[] getRemoteJmsBrokerUrls() {
        assert(remoteJmsBrokerUrls != null);

        return remoteJmsBrokerUrls;
    }

    private WorkerPool getControlMessageReceiveWorkerPool() {
        assert(controlMessageReceiveWorkerPool != null);

        return controlMessageReceiveWorkerPool;
    }

    private WorkerPool getControlMessageDispatchWorkerPool() {
        assert(controlMessageDispatchWorkerPool != null);

        return controlMessageDispatchWorkerPool;
    }

    private WorkerPool getPendingPostReceiveWorkerPool() {
        assert(pendingPostReceiveWorkerPool != null);

        return pendingPostReceiveWorkerPool;
    }

    private WorkerPool getPendingPostDispatchWorkerPool() {
        assert(pendingPostDispatchWorkerPool != null);

        return pendingPostDispatchWorkerPool;
    }

    private WorkerPool getComponentMessageReceiveWorkerPool() {
        assert(componentMessageReceiveWorkerPool != null);

        return componentMessageReceiveWorkerPool;
    }

    private ConcurrentMap<MessageBusComponent, WorkerPool> getComponentWorkerPoolMap() {
        assert(componentWorkerPoolMap != null);

        return componentWorkerPoolMap;
    }

    private ConcurrentMap<Long, Queue> getMbusQueueMap() {
        assert(mbusQueueMap != null);

        return mbusQueueMap;
    }

    private ConcurrentMap<String, Queue> getComponentQueueMap() {
        assert(componentQueueMap != null);

        return componentQueueMap;
    }

    private ConcurrentMap<String, RequestReply> getRequestReplyMap() {
        assert(requestReplyMap != null);

        return requestReplyMap;
    }

    private BlockingQueue<javax.jms.Message> getControlMessageDispatchQueue() {
        assert(controlMessageDispatchQueue != null);

        return controlMessageDispatchQueue;
    }

    private BlockingQueue<javax.jms.Message> getPendingPostDispatchQueue() {
        assert(pendingPostDispatchQueue != null);

        return pendingPostDispatchQueue;
    }

    private XStream getXStream() {
        assert(xstream != null);

        return xstream;
    }

    private PersistenceService getPersistenceService() {
        assert(persistenceService != null);

        return persistenceService;
    }

    private Timer getInternalEventTimer() {
        assert(internalEventTimer != null);

        return internalEventTimer;
    }

    private long getBroadcastSubscribersPeriod() {
        assert(broadcastSubscribersPeriod > 0);

        return broadcastSubscribersPeriod;
    }

    private long getExpireSubscribersPeriod() {
        assert(expireSubscribersPeriod > 0);

        return expireSubscribersPeriod;
    }

    private long getExpireUndeliverableMessagesPeriod() {
        assert(expireUndeliverableMessagesPeriod > 0);

        return expireUndeliverableMessagesPeriod;
    }

    private long getBroadcastHeartbeatPeriod() {
        assert(broadcastHeartbeatPeriod > 0);

        return broadcastHeartbeatPeriod;
    }

    private long getSubscriberTimeout() {
        assert(subscriberTimeout > 0);

        return subscriberTimeout;
    }

    protected void criticalMessageExpired(MessageBusMessage message) {
        assert(message != null);

        // override to take some action
    }

    protected void criticalMessageUnconsumable(MessageBusMessage message) {
        assert(message != null);

        // override to take some action
    }

    /**
     * Wraps checked failures from the broker utility in a runtime exception. The returned count
     * lets callers detect mismatches, and a time to live of 0 means the moved copies never expire.
     */
    private int moveMessagesWithTTL(javax.jms.Queue fromQueue, String selector, Destination toDestination, long timeToLive, BrokerService brokerService) {
        assert(fromQueue != null);
        assert(selector != null);
        assert(toDestination != null);
        assert(brokerService != null);
        assert(timeToLive >= 0);

        try {
            return AMQUtility.moveMessagesWithTTL(fromQueue, selector, toDestination, timeToLive, brokerService);
        }
        catch (Exception e) {
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * A message without a class property is not treated as a heartbeat.
     */
    private boolean isHeartbeatMessage(MessageWrapper messageWrapper) throws JMSException {
        String messageClass = messageWrapper.getMessage().getStringProperty(JMS_PROPERTY_MESSAGE_CLASS);

        if ((messageClass != null) && messageClass.equals(HeartbeatMessage.class.getSimpleName())) {
            return true;
        }

        return false;
    }

    // Reverses the character masking applied to the string literals of this class.
    private static String decode(String masked) {
        // Works on the copy returned by toCharArray. A one-character string receives an extra XOR
        // before the loop, and every character is then XORed with one of five masks chosen by its
        // position modulo 5.
        char[] chars = masked.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x2d;
        }

        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    /** Values of the targeted component type property set on each forwarded message (read by MessageConsumptionInterceptor). */
    public enum SubscriberType {
        /**
         * The unsubscribe selectors embed these constant names as text, so renaming a constant
         * changes which queued messages they match.
         */
        CONSUMER,
        LISTENER
    }

/**
 * postNow calls persistMessage with true when it sends at once and with false when the attempt
 * time lies ahead. depersistMessage is called on local consumption, on expiry and on reaching the
 * delivery limit.
 */
public interface PersistenceService
{
	/**
	 * Persists the given message.
	 */
	public void persistMessage(final MessageBusMessage msg, final boolean checkMessagePersisted);

	/**
	 * Removes the message with the given id from persistence.
	 */
	public void depersistMessage(final long msgId);
}

/**
 * One waiting request. Its fields are read and written only while holding the instance's own
 * monitor: processReply sets replied at most once, together with reply and the exception flag, and
 * request reads them after waking.
 */
static class RequestReply
	{
		boolean replied;
		boolean exception;
		Object reply;
		final MessageBusImpl bus;

		private RequestReply(final MessageBusImpl bus) {
			super();
			this.bus = bus;
		}

		// the second argument is unused
		RequestReply(final MessageBusImpl bus, final RequestReply unused) {
			this(bus);
		}

	}
}
