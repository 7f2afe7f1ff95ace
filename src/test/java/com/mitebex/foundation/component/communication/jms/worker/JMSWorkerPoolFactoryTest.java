package com.mitebex.foundation.component.communication.jms.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.MessageWrapperImpl;
import com.mitebex.foundation.component.communication.jms.SimpleMessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.SimpleMessageProducerFactory;
import com.mitebex.foundation.component.communication.jms.SingleConnectionProvider;
import com.mitebex.foundation.component.communication.jms.sink.SimpleMethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.StaticMethodMatcher;
import com.mitebex.foundation.component.communication.jms.transformer.PassThroughTransformer;
import com.mitebex.foundation.thread.NamedThreadFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

/**
 * Message bus (node start, job 1): the bus moves its messages with the worker pools of
 * JMSWorkerPoolFactory. A dispatcher pool sends what is put into its in-memory queue to a JMS
 * queue of the embedded broker, and a receiver pool hands each message of that queue to the
 * method the matcher names (as MessageBusImpl does with onPendingPostMessage).
 */
public class JMSWorkerPoolFactoryTest
{
    public static class Target
    {
        final List<String> texts = new CopyOnWriteArrayList<String>();
        final CountDownLatch received = new CountDownLatch(2);

        public void onMessage(MessageWrapper wrapper) throws JMSException
        {
            texts.add(((TextMessage) wrapper.getMessage()).getText());
            received.countDown();
        }
    }

    @Test
    public void dispatcherPoolDeliversToReceiverPoolTarget() throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("workerpooltest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try
        {
            SingleConnectionProvider connections =
                new SingleConnectionProvider(new ActiveMQConnectionFactory("vm://workerpooltest?create=false"));
            Queue queue = new ActiveMQQueue("workerpooltest.pending");
            BlockingQueue<Message> outgoing = new LinkedBlockingQueue<Message>();
            Target target = new Target();
            Map<Class<? extends Object>, Method> methods = new HashMap<Class<? extends Object>, Method>();
            methods.put(MessageWrapperImpl.class, Target.class.getMethod("onMessage", MessageWrapper.class));

            WorkerPool dispatcher = JMSWorkerPoolFactory.getJMSDispatcherPool(1, new NamedThreadFactory("dispatch"),
                100, 100, outgoing, connections, new SimpleMessageProducerFactory(queue));
            WorkerPool receiver = JMSWorkerPoolFactory.getJMSReceiverPool(2, new NamedThreadFactory("receive"),
                100, 100, connections, new SimpleMessageConsumerFactory(queue, null, false), target,
                new PassThroughTransformer<MessageWrapper>(), new StaticMethodMatcher(methods),
                new SimpleMethodCaller(), null);

            for (String text : new String[] { "first", "second" })
            {
                TextMessage message = new ActiveMQTextMessage();
                message.setText(text);
                outgoing.add(message);
            }

            assertTrue(target.received.await(20, TimeUnit.SECONDS));
            receiver.stop(10000);
            dispatcher.stop(10000);
            assertEquals(2, target.texts.size());
            assertTrue(target.texts.contains("first") && target.texts.contains("second"));
            assertTrue(outgoing.isEmpty());
        }
        finally
        {
            broker.stop();
        }
    }
}
