package com.mitebex.apex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessage;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessageImpl;
import com.mitebex.apex.model.messaging.NotificationResponseMessage;
import com.quabelor.qless.job.JobProcessResult;
import com.quabelor.qless.worker.WorkerPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The qless job queue on Redis 127.0.0.1:6379: QlessJobQueueService writes delivery and response
 * jobs, its worker pools run them as QlessJob / QlessResponseJob, which the Spring bean definitions
 * "queueJob" / "responseJob" configure (@Configurable) with their processor, and the queue's
 * listeners get each result.
 */
public class QlessJobQueueServiceTest {

    private final String suffix = Long.toString(System.nanoTime());
    private final BlockingQueue<Object> processed = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<JobProcessResult> results = new LinkedBlockingQueue<JobProcessResult>();
    private volatile JobProcessResult answer = new JobProcessResult(true, null);
    private QlessJobQueueService service;
    private GenericApplicationContext context;
    private final List<WorkerPool> pools = new ArrayList<WorkerPool>();

    @Before
    public void setUp() {
        service = new QlessJobQueueService();
        service.setMessageQueueName("rbDelivery" + suffix);
        service.setResponseQueueName("rbResponse" + suffix);
        service.configure("127.0.0.1", 6379, 5000, null, 0);

        context = new GenericApplicationContext();
        context.registerBeanDefinition("queueJob", job(QlessJob.class, (QlessJob.JobProcessor) message -> {
            processed.add(message);
            return answer;
        }));
        context.registerBeanDefinition("responseJob", job(QlessResponseJob.class, (QlessResponseJob.JobProcessor) message -> {
            processed.add(message);
            return answer;
        }));
        context.refresh();
        AnnotationBeanConfigurerAspect.aspectOf().setBeanFactory(context.getBeanFactory());
    }

    private BeanDefinition job(Class<?> type, Object processor) {
        return BeanDefinitionBuilder.genericBeanDefinition(type).setScope(BeanDefinition.SCOPE_PROTOTYPE)
            .addPropertyValue("processor", processor).addPropertyValue("jobQueueService", service).getBeanDefinition();
    }

    @After
    public void tearDown() {
        AnnotationBeanConfigurerAspect.aspectOf().destroy();
        service.close();
        context.close();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            for (String key : jedis.keys("ql:q:rb*" + suffix + "*")) {
                jedis.del(key);
            }
        }
    }

    private static NotificationDeliveryMessageImpl delivery(long notificationId, long windowStartsIn, int retries) {
        NotificationDeliveryMessageImpl message = new NotificationDeliveryMessageImpl();
        message.setNotificationId(notificationId);
        message.setAddress("bob@example.org");
        message.setContent("Server room temperature");
        SmtpServiceProvider provider = new SmtpServiceProvider();
        provider.setRetryTimes(retries);
        message.setServiceProvider(provider);
        long now = System.currentTimeMillis();
        message.setDeliveryWindows(Collections.singletonList(
            new NotificationDeliveryMessageImpl.DeliveryWindow(new Date(now + windowStartsIn), null)));
        return message;
    }

    @Test
    public void queuedResponseIsRunByTheResponseJobOfAWorker() throws Exception {
        service.createResponseWorkerPool(1, (queue, jid, result) -> results.add(result));

        service.queueResponse(new NotificationResponseMessage(77L, "bob@example.org", "Accept", new Date(1000)));

        Object message = processed.poll(10, TimeUnit.SECONDS);
        assertTrue(message instanceof NotificationResponseMessage);
        assertEquals(77L, ((NotificationResponseMessage) message).getNotificationId());
        assertEquals("Accept", ((NotificationResponseMessage) message).getResponse());
        assertTrue(results.poll(10, TimeUnit.SECONDS).isSuccess());
    }

    /**
     * A delivery waits for its delivery window, counted in whole seconds, and is then run by a
     * delivery worker.
     */
    @Test
    public void deliveryWaitsForItsWindow() throws Exception {
        service.createWorkerPool(1, (queue, jid, result) -> results.add(result));

        long delay = service.queue(delivery(5L, 1500, 0));
        long queuedAt = System.currentTimeMillis();

        assertTrue(delay > 1000 && delay <= 1500);
        NotificationDeliveryMessage message = (NotificationDeliveryMessage) processed.poll(10, TimeUnit.SECONDS);
        long ranAfter = System.currentTimeMillis() - queuedAt;
        assertEquals(5L, message.getNotificationId());
        assertTrue("ran after " + ranAfter, ranAfter >= 900);
        assertTrue(results.poll(10, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    public void deliveryWithAllWindowsClosedIsNotQueued() throws Exception {
        NotificationDeliveryMessageImpl message = delivery(6L, -60000, 0);
        message.setDeliveryWindows(Collections.singletonList(new NotificationDeliveryMessageImpl.DeliveryWindow(
            new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() - 1000))));
        try {
            service.queue(message);
            fail("expired windows must not be queued");
        } catch (AllWindowsExpiredException expected) {
            // expected
        }
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertFalse(jedis.exists("ql:q:" + service.getMessageQueueName() + "-scheduled"));
            assertFalse(jedis.exists("ql:q:" + service.getMessageQueueName() + "-waiting"));
        }
    }

    /** A failing delivery is run again as often as its provider's retry count, then kept as failed. */
    @Test
    public void failingDeliveryIsRetriedByItsProviderRetriesThenFailed() throws Exception {
        answer = new JobProcessResult(false, "mail server refused");
        service.createWorkerPool(1, (queue, jid, result) -> results.add(result));

        service.queue(delivery(8L, 0, 2));

        for (int run = 0; run < 3; run++) {
            JobProcessResult result = results.poll(10, TimeUnit.SECONDS);
            assertFalse(result.isSuccess());
        }
        assertEquals(null, results.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals(3, processed.size());
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            List<String> failed = jedis.lrange("ql:q:" + service.getMessageQueueName() + "-failed", 0, -1);
            assertEquals(1, failed.size());
            assertEquals("mail server refused", jedis.hget("ql:j:" + failed.get(0), "failure"));
            jedis.del("ql:j:" + failed.get(0));
        }
    }
}
