/*
 * Configures a QlessJobQueueService against a local Redis with a queue name unique to the run,
 * then queues two deliveries that differ only in their single delivery window. The test inspects
 * Redis directly through Jedis to see whether a job was stored, using the queue's key with
 * -scheduled and -waiting suffixes. The service is closed in finally, and the scheduled key the
 * second delivery creates is deleted so nothing is left behind.
 */
package com.mitebex.apex.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessageImpl;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The qless job queue (the dispatcher's optional queue, Redis 127.0.0.1:6379): a delivery whose window opens later is queued
 * as a scheduled job with the delay up to the window; one whose windows are all closed is refused and not queued.
 */
public class QlessJobQueueServiceTest {

    /**
     * Both offsets are milliseconds from now, and a null end leaves the window open-ended; the
     * notification id and provider are fixed because only the window matters here.
     */
    private static NotificationDeliveryMessageImpl delivery(long windowStartsIn, Long windowEndsIn) {
        long now = System.currentTimeMillis();
        NotificationDeliveryMessageImpl message = new NotificationDeliveryMessageImpl();
        message.setNotificationId(5L);
        message.setServiceProvider(new SmtpServiceProvider());
        message.setDeliveryWindows(Collections.singletonList(new NotificationDeliveryMessageImpl.DeliveryWindow(
            new Date(now + windowStartsIn), windowEndsIn == null ? null : new Date(now + windowEndsIn))));
        return message;
    }

    @Test
    public void aDeliveryWaitsForItsWindowAndIsRefusedAfterIt() throws Exception {
        QlessJobQueueService service = new QlessJobQueueService();
        service.setMessageQueueName("rbDelivery" + System.nanoTime());
        service.configure("127.0.0.1", 6379, 5000, null, 0);
        // Keys are looked up under the ql:q: prefix plus the configured name, so the nanoTime
        // suffix keeps one run's keys apart from another's.
        String queue = "ql:q:" + service.getMessageQueueName();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            try {
                // This window opened a minute ago and closed a second ago, so no window is left
                // and the call must throw before anything reaches either key.
                service.queue(delivery(-60000, -1000L));
                fail("a delivery after its windows was queued");
            } catch (AllWindowsExpiredException expected) {
                assertFalse(jedis.exists(queue + "-scheduled") || jedis.exists(queue + "-waiting"));
            }
            long delay = service.queue(delivery(60000, null));
            // The delay is measured from the service's own clock reading, taken slightly after the
            // helper's, so it is at most 60000; the 59000 bound allows a second of slack.
            assertTrue(delay > 59000 && delay <= 60000);
            assertTrue(jedis.exists(queue + "-scheduled"));
            jedis.del(queue + "-scheduled");
        } finally {
            service.close();
        }
    }
}
