/*
 * Builds worker pools that move messages from a source to a sink. Each public JMS helper captures
 * its arguments in anonymous MessageSourceFactory and MessageSinkFactory instances and passes them
 * to getMessageWorkerPool or getMessageWrapperWorkerPool. Those two wrap the factories in a
 * WorkerFactory and return a VariableWorkerPool. Whenever the pool asks that WorkerFactory for a
 * worker, a new source and a new sink are created for it. The objects the factories capture, such
 * as a queue, connection provider or target, are the same instances for every worker. The helpers
 * differ only in which source and sink classes they pair.
 */
package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.MessageProducerFactory;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.sink.DispatchMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MemoryMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MessageSinkFactory;
import com.mitebex.foundation.component.communication.jms.sink.MethodCallMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.MethodMatcher;
import com.mitebex.foundation.component.communication.jms.source.JMSMessageSource;
import com.mitebex.foundation.component.communication.jms.source.MemoryMessageSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSourceFactory;
import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import jakarta.jms.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;

public class JMSWorkerPoolFactory {
    
    /**
     * Pairs a JMS consumer source with a sink that hands each MessageWrapper to a matched method
     * on target. The sizing, idle and timing arguments go unchanged to
     * getMessageWrapperWorkerPool.
     */
    public static WorkerPool getJMSReceiverPool(int coreSize, int maxSize,
            long idleTimeout, ThreadFactory threadFactory,
            long retryDelay, long receiveTimeout,
            final ConnectionProvider connectionProvider,
            final MessageConsumerFactory consumerFactory,
            final Object target,
            final ObjectTransformer<? extends Object,MessageWrapper> inputTransformer,
            final MethodMatcher methodMatcher,
            final MethodCaller methodCaller,
            final ObjectTransformer<? extends Message,Object> resultTransformer) throws Exception {
        
        
        // Called once per worker, so each worker gets its own JMSMessageSource built from the
        // shared connectionProvider and consumerFactory.
        MessageSourceFactory<MessageWrapper> sourceFactory = new MessageSourceFactory<MessageWrapper>(){
            @Override
            public MessageSource<MessageWrapper> createSource() {
                return new JMSMessageSource(connectionProvider,consumerFactory);
            }          
        };
        
        // Each worker gets its own MethodCallMessageSink, but all of them call methods on the same
        // target object, so target can be invoked from several workers.
        MessageSinkFactory<MessageWrapper> sinkFactory = new MessageSinkFactory<MessageWrapper>(){
            @Override
            public MessageSink<MessageWrapper> createSink() {
                return new MethodCallMessageSink<>(target, inputTransformer, methodMatcher, methodCaller);
            }          
        };
         
        return getMessageWrapperWorkerPool(coreSize, maxSize, idleTimeout, threadFactory, retryDelay, receiveTimeout, sourceFactory, sinkFactory);
    }
    
    /**
     * Uses the same sink as getJMSReceiverPool, but workers read from an in-memory queue instead
     * of a JMS consumer. Every worker's MemoryMessageSource wraps the same queue instance.
     */
    public static WorkerPool getJMSBlockingReceiverPool(int coreSize, int maxSize, 
            long idleTimeout, ThreadFactory threadFactory,
            long retryDelay, long receiveTimeout, 
            final BlockingQueue<MessageWrapper> queue,
            final Object target,
            final ObjectTransformer<? extends Object,MessageWrapper> inputTransformer,
            final MethodMatcher methodMatcher,
            final MethodCaller methodCaller,
            final ObjectTransformer<? extends Message,Object> resultTransformer) throws Exception {
        
        
        MessageSourceFactory<MessageWrapper> sourceFactory = new MessageSourceFactory<MessageWrapper>(){
            @Override
            public MessageSource<MessageWrapper> createSource() {
                return new MemoryMessageSource<>(queue);
            }          
        };
        
        MessageSinkFactory<MessageWrapper> sinkFactory = new MessageSinkFactory<MessageWrapper>(){
            @Override
            public MessageSink<MessageWrapper> createSink() {
                return new MethodCallMessageSink<>(target, inputTransformer, methodMatcher, methodCaller);
            }          
        };
        
        return getMessageWrapperWorkerPool(coreSize, maxSize, idleTimeout, threadFactory, retryDelay, receiveTimeout, sourceFactory, sinkFactory);
    }
    
    /**
     * Reads jakarta.jms.Message objects from sourceQueue and sends them through a
     * DispatchMessageSink built from connectionProvider and producerFactory. It goes through
     * getMessageWorkerPool because the element type is Message, not MessageWrapper, and unlike the
     * other helpers it declares no checked exception.
     */
    public static WorkerPool getJMSDispatcherPool( int coreSize, int maxSize, long idleTimeout,
            ThreadFactory threadFactory, long retryDelay, long receiveTimeout,
            final BlockingQueue<Message> sourceQueue,
            final ConnectionProvider connectionProvider,
            final MessageProducerFactory producerFactory) {
        
        MessageSourceFactory<Message> sourceFactory = new MessageSourceFactory<Message>(){
            @Override
            public MessageSource<Message> createSource() {
                return new MemoryMessageSource<>(sourceQueue);
            }          
        };
        
        MessageSinkFactory<Message> sinkFactory = new MessageSinkFactory<Message>(){
            @Override
            public MessageSink<Message> createSink() {
                return new DispatchMessageSink(connectionProvider,producerFactory);
            }          
        };
         
        return getMessageWorkerPool(coreSize, maxSize, idleTimeout, threadFactory, retryDelay, receiveTimeout, sourceFactory, sinkFactory);
    }
    
    /**
     * Runs in the reverse direction of getJMSBlockingReceiverPool: workers consume from JMS and
     * put each MessageWrapper into queue through a MemoryMessageSink. Both methods take
     * BlockingQueue<MessageWrapper>, so one queue instance can be given to both, placing an
     * in-memory buffer between the JMS consumer and the method calls.
     */
    public static WorkerPool getJMSAggregatePool(int coreSize, int maxSize, long idleTimeout,
            ThreadFactory threadFactory, long retryDelay, long receiveTimeout,
            final ConnectionProvider connectionProvider,
            final MessageConsumerFactory consumerFactory,
            final BlockingQueue<MessageWrapper> queue) throws Exception {
        
        MessageSourceFactory<MessageWrapper> sourceFactory = new MessageSourceFactory<MessageWrapper>(){
            @Override
            public MessageSource<MessageWrapper> createSource() {
                return new JMSMessageSource(connectionProvider,consumerFactory);
            }          
        };
        
        MessageSinkFactory<MessageWrapper> sinkFactory = new MessageSinkFactory<MessageWrapper>(){
            @Override
            public MessageSink<MessageWrapper> createSink() {
                return new MemoryMessageSink<>(queue);
            }          
        };
         
        return getMessageWrapperWorkerPool(coreSize, maxSize, idleTimeout, threadFactory, retryDelay, receiveTimeout, sourceFactory, sinkFactory);
    }
    
    /**
     * Generic builder for Message-typed pools. The null checks run at pool creation, so a missing
     * factory fails at once instead of when the first worker is created.
     */
    public static WorkerPool getMessageWorkerPool( int coreSize, int maxSize, long idleTimeout,
            ThreadFactory threadFactory, final long retryDelay, final long receiveTimeout,
            final MessageSourceFactory<Message> sourceFactory,
            final MessageSinkFactory<Message> sinkFactory) {
        
        if(sourceFactory == null) {
            throw new FoundationNullArgumentException("sourceFactory");
        }
        
        if(sinkFactory == null) {
            throw new FoundationNullArgumentException("sinkFactory");
        }
        
        // retryDelay and receiveTimeout are captured unchanged and given to every
        // MessageProcessingWorker along with its supervisor. Java evaluates arguments left to
        // right, so the source is created before the sink, and if createSource throws, no sink is
        // made for that worker.
        WorkerFactory workerFactory = new WorkerFactory(){
            @Override
            public Worker createWorker(Supervisor supervisor) {
                return new MessageProcessingWorker<>(supervisor, retryDelay, receiveTimeout, sourceFactory.createSource(), sinkFactory.createSink());
            }        
        };
        
        // coreSize, maxSize, idleTimeout and threadFactory are not checked here; they go straight
        // to VariableWorkerPool.
        return new VariableWorkerPool(coreSize, maxSize, idleTimeout, workerFactory, threadFactory);
    }

    /**
     * Same as getMessageWorkerPool but typed for MessageWrapper. The two bodies match apart from
     * the generic parameter, so keep them in step when changing either.
     */
    public static WorkerPool getMessageWrapperWorkerPool( int coreSize, int maxSize, long idleTimeout,
            ThreadFactory threadFactory, final long retryDelay, final long receiveTimeout,
            final MessageSourceFactory<MessageWrapper> sourceFactory,
            final MessageSinkFactory<MessageWrapper> sinkFactory) {
        
        if(sourceFactory == null) {
            throw new FoundationNullArgumentException("sourceFactory");
        }
        
        if(sinkFactory == null) {
            throw new FoundationNullArgumentException("sinkFactory");
        }
        
        WorkerFactory workerFactory = new WorkerFactory(){
            @Override
            public Worker createWorker(Supervisor supervisor) {
                return new MessageProcessingWorker<>(supervisor, retryDelay, receiveTimeout, sourceFactory.createSource(), sinkFactory.createSink());
            }        
        };
        
        return new VariableWorkerPool(coreSize, maxSize, idleTimeout, workerFactory, threadFactory);
    }
}
