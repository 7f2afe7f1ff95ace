/*
 * Puts notification delivery messages and responses onto two Redis-backed qless queues and builds
 * the worker pools that drain them. Connection settings default to a local server on port 6379 and
 * database 0. They take effect only when initial() runs, directly or through configure, which
 * opens the delivery and response contexts with one shared config and attaches one shared XStream.
 * Enqueued jobs name QlessJob or QlessResponseJob, and those jobs call deSerializeMessage or
 * deSerializeResponse here to rebuild their payloads. close() shuts both contexts.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessage;
import com.mitebex.apex.model.messaging.NotificationResponseMessage;
import com.mitebex.apex.services.utils.JobQueueService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentCollectionConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentMapConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentSortedMapConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentSortedSetConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernateProxyConverter;
import com.thoughtworks.xstream.hibernate.mapper.HibernateMapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.quabelor.qless.Context;
import com.quabelor.qless.RedisConfig;
import com.quabelor.qless.RedisConfigBuilder;
import com.quabelor.qless.job.JobProcessResultListener;
import com.quabelor.qless.job.Priority;
import com.quabelor.qless.queue.Writer;
import com.quabelor.qless.worker.WorkerPool;

import java.util.concurrent.TimeUnit;

public class QlessJobQueueService extends TelviRoObject implements JobQueueService
{
    private static final String MESSAGE_JOB_CLASS_NAME = QlessJob.class.getName();
    private static final String RESPONSE_JOB_CLASS_NAME = QlessResponseJob.class.getName();

    private String messageQueueName = "xDeliveryMessageQueue";
    private String responseQueueName = "xResponseQueue";
    private String deviceResponseUrl;

    /**
     * Built once in the constructor and shared by both contexts and both deserialize methods, so
     * reading uses the same mapper and converters the contexts are given.
     */
    private final XStream xstream;

    private String jobServerHost = "localhost";
    private int jobServerPort = 6379;
    private int jobDBTimeout = 5000;

    private String jobDBPassword = RedisConfigBuilder.DEFAULT_PASSWORD;
    private int jobDatabase = 0;

    /**
     * Each queue has its own context, opened separately, so listeners and worker pools for
     * deliveries are registered apart from those for responses.
     */
    private final Context deliverContext = new Context();
    private final Context responseContext = new Context();

    public QlessJobQueueService()
    {
        xstream = initializeXStream();
    }

    /**
     * Builds the Redis config from the field values at call time. Setter calls made afterwards
     * change nothing until initial() or configure runs again.
     */
    public void initial()
    {
        RedisConfig config = new RedisConfigBuilder()
            .withHost(jobServerHost)
            .withPort(jobServerPort)
            .withDatabase(jobDatabase)
            .withPassword(jobDBPassword)
            .withTimeout(jobDBTimeout)
            .build();

        deliverContext.open(config);
        responseContext.open(config);

        deliverContext.setXStream(xstream);
        responseContext.setXStream(xstream);
    }

    public void configure(String jobServerHost, int jobServerPort, int jobDBTimeout, String jobDBPassword, int jobDatabase)
    {
        this.jobServerHost = jobServerHost;
        this.jobServerPort = jobServerPort;
        this.jobDBTimeout = jobDBTimeout;
        this.jobDBPassword = jobDBPassword;
        this.jobDatabase = jobDatabase;

        initial();
    }

    public long queue(NotificationDeliveryMessage deliveryMessage) throws AllWindowsExpiredException
    {
        //a delay of -1 means no delivery window is left for the message
        long delay = deliveryMessage.calculateDelayUntilScheduledDelivery();

        if (delay == -1)
        {
            throw new AllWindowsExpiredException();
        }

        // Truncates to whole seconds, e.g. 90,500 ms becomes 90 s. The value returned below stays
        // in milliseconds.
        long delayInSeconds = TimeUnit.MILLISECONDS.toSeconds(delay);

        // enqueue takes an int, so a delay of 3,000,000,000,000 ms, which is 3,000,000,000 s and
        // above 2,147,483,647, is queued as Integer.MAX_VALUE.
        int intDelayInSeconds = delayInSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)delayInSeconds;
        int retries = deliveryMessage.getServiceProvider().getRetryTimes();

        Writer writer = new Writer(deliverContext, getMessageQueueName());
        writer.enqueue(Priority.NORMAL.getPriority(), null, intDelayInSeconds, retries, null, null, MESSAGE_JOB_CLASS_NAME,
            new Object[] {deliveryMessage});

        return delay;
    }

    public void queueResponse(NotificationResponseMessage responseMessage) throws Exception
    {
        // Responses are queued with no delay and a fixed retry count of 3, not a per-provider
        // count.
        Writer writer = new Writer(responseContext, getResponseQueueName());
        writer.enqueue(Priority.NORMAL.getPriority(), null, 0, 3, null, null, RESPONSE_JOB_CLASS_NAME,
            new Object[] {responseMessage});


    }

    public WorkerPool createWorkerPool(int numberOfWorkers, JobProcessResultListener jobProcessResultListener)
    {
        // The listener key and the pool both use the queue name read at this call, so renaming the
        // queue later moves neither.
        deliverContext.addJobProcessResultListener(getMessageQueueName(), jobProcessResultListener);
        return new WorkerPool(deliverContext, getMessageQueueName(), numberOfWorkers);
    }

    public WorkerPool createResponseWorkerPool(int numberOfWorkers, JobProcessResultListener jobProcessResultListener)
    {
        responseContext.addJobProcessResultListener(getResponseQueueName(), jobProcessResultListener);
        return new WorkerPool(responseContext, getResponseQueueName(), numberOfWorkers);
    }

    public NotificationDeliveryMessage deSerializeMessage(String message)
    {
        // Throws ClassCastException if the XML describes another type; fromXML builds only the
        // types permitted in initializeXStream.
        return (NotificationDeliveryMessage) xstream.fromXML(message);
    }

    public NotificationResponseMessage deSerializeResponse(String message)
    {
        return (NotificationResponseMessage) xstream.fromXML(message);
    }

    public void close()
    {
        deliverContext.close();
        responseContext.close();
    }

    /**
     * HibernateMapper and the Hibernate converters write Hibernate proxies and persistent
     * collections as their plain classes. The nullify converter drops response-choice
     * presentations while NotificationDeliveryMessageImpl is written.
     */
    private XStream initializeXStream()
    {
        XStream xs = new XStream()  {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new HibernateMapper(next);
            }
        };

        xs.registerConverter(new HibernateProxyConverter());
        xs.registerConverter(new HibernatePersistentCollectionConverter(xs.getMapper()));
        xs.registerConverter(new HibernatePersistentMapConverter(xs.getMapper()));
        xs.registerConverter(new HibernatePersistentSortedMapConverter(xs.getMapper()));
        xs.registerConverter(new HibernatePersistentSortedSetConverter(xs.getMapper()));
        xs.registerConverter(new PresentationXStreamNullifyConverter(xs.getMapper()));

        // Starts from XStream's default permissions and then also allows any type under the two
        // package trees, where ** includes subpackages.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[] {"com.mitebex.**", "com.quabelor.**"});

        return xs;
    }

    public void setJobServerHost(String jobServerHost)
    {
        this.jobServerHost = jobServerHost;
    }

    public void setJobServerPort(int jobServerPort)
    {
        this.jobServerPort = jobServerPort;
    }

    public void setJobDBTimeout(int jobDBTimeout)
    {
        this.jobDBTimeout = jobDBTimeout;
    }

    public void setJobDBPassword(String jobDBPassword)
    {
        this.jobDBPassword = jobDBPassword;
    }

    public void setJobDatabase(int jobDatabase)
    {
        this.jobDatabase = jobDatabase;
    }

    public String getMessageQueueName()
    {
        return messageQueueName;
    }

    public void setMessageQueueName(String messageQueueName)
    {
        this.messageQueueName = messageQueueName;
    }

    public String getResponseQueueName()
    {
        return responseQueueName;
    }

    public void setResponseQueueName(String responseQueueName)
    {
        this.responseQueueName = responseQueueName;
    }

    public String getDeviceResponseUrl()
    {
        return deviceResponseUrl;
    }

    public void setDeviceResponseUrl(String deviceResponseUrl)
    {
        this.deviceResponseUrl = deviceResponseUrl;
    }
}
