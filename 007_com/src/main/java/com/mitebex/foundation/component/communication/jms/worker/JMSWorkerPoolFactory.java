package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.component.communication.jms.ConnectionProvider;
import com.mitebex.foundation.component.communication.jms.MessageConsumerFactory;
import com.mitebex.foundation.component.communication.jms.MessageProducerFactory;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.sink.DispatchMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.IgnoreResultHandler;
import com.mitebex.foundation.component.communication.jms.sink.JMSReplyToResultHandler;
import com.mitebex.foundation.component.communication.jms.sink.MessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MessageSinkFactory;
import com.mitebex.foundation.component.communication.jms.sink.MethodCallMessageSink;
import com.mitebex.foundation.component.communication.jms.sink.MethodCaller;
import com.mitebex.foundation.component.communication.jms.sink.MethodMatcher;
import com.mitebex.foundation.component.communication.jms.sink.ResultHandler;
import com.mitebex.foundation.component.communication.jms.source.JMSMessageSource;
import com.mitebex.foundation.component.communication.jms.source.MemoryMessageSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSource;
import com.mitebex.foundation.component.communication.jms.source.MessageSourceFactory;
import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;

import javax.jms.Message;

/**
 * The {@code JMSWorkerPoolFactory} class is a utility class for constructing
 * {@link WorkerPool} objects that support JMS messaging.
 * 
 *
 */
public class JMSWorkerPoolFactory {

    
    /**
     * Gets a {@link WorkerPool} that processes messages arriving off the given ActiveMQ queue, sending them to 
     * the target via reflection, retrieving any results off from the target, and sending those results back
     * in a message on the reply-to queue.
     * 
     * <p>
     *     Use this Worker Pool whenever you need to asynchronously send messages to a target and expect the results to be
     * returned off a reply-to queue.
     * </p>
     * 
     * @param poolSize See core class constructor.
     * @param threadFactory See core class constructor.
     * @param retryDelay See core class constructor.
     * @param receiveTimeout See core class constructor.
     * @param connectionProvider Required by the source and sink.
     * @param consumerFactory Generates instances of message consumers to be used by the {@link JMSMessageSource}.
     * @param target See core class constructor.
     * @param inputTransformer See core class constructor.
     * @param methodMatcher See core class constructor.
     * @param methodCaller See core class constructor.
     * @param resultTransformer See core class constructor.
     * 
     * @return JMS-centric worker pool.
     * 
     * @throws FoundationInvalidArgumentException If {@code poolSize <= 0}. 
     * @throws FoundationInvalidArgumentException If {@code retryDelay < 0}.
     * @throws FoundationInvalidArgumentException If {@code receiveTimeout <= 0}. 
     * @throws FoundationNullArgumentException If {@code threadFactory} is null.
     * @throws FoundationNullArgumentException If {@code consumerFactory} is null.
     * @throws FoundationNullArgumentException If {@code connectionProvider} is null.
     * @throws FoundationNullArgumentException If {@code target} is null.
     * @throws FoundationNullArgumentException If {@code inputTransformer} is null.
     * @throws FoundationNullArgumentException If {@code methodMatcher} is null.
     * @throws FoundationNullArgumentException If {@code methodCaller} is null. 
     */
    public static WorkerPool getJMSReceiverPool(int poolSize, 
                                                final ThreadFactory threadFactory, 
                                                final long retryDelay, 
                                                final long receiveTimeout, 
                                                final ConnectionProvider connectionProvider, 
                                                final MessageConsumerFactory consumerFactory,
                                                final Object target,
                                                final ObjectTransformer<? extends Object, MessageWrapper> inputTransformer,
                                                final MethodMatcher methodMatcher,
                                                final MethodCaller methodCaller,
                                                final ObjectTransformer<? extends Message, Object> resultTransformer) throws Exception {
       
        int counter = JMSWorkerPoolFactory.counter;
        
        if(poolSize <= 0) {
            throw new FoundationInvalidArgumentException(messages[5]); //$NON-NLS-1$
        }
        
        if(threadFactory == null) {
            throw new FoundationNullArgumentException(messages[8]); //$NON-NLS-1$
        }
        
        if(retryDelay < 0) {
            throw new FoundationInvalidArgumentException(messages[0]); //$NON-NLS-1$
        }
        
        if(receiveTimeout <= 0) {
            throw new FoundationInvalidArgumentException(messages[2]); //$NON-NLS-1$
        }
        
        if(connectionProvider == null) {
            throw new FoundationNullArgumentException(messages[6]); //$NON-NLS-1$
        }
        
        if(consumerFactory == null) {
            throw new FoundationNullArgumentException(messages[4]); //$NON-NLS-1$
        }
        
        if(target == null) {
            throw new FoundationNullArgumentException(messages[7]); //$NON-NLS-1$
        }
        
        if(inputTransformer == null) {
            throw new FoundationNullArgumentException(messages[9]); //$NON-NLS-1$
        }
        
        if(methodMatcher == null) {
            throw new FoundationNullArgumentException(messages[3]); //$NON-NLS-1$
        }
        
        if(methodCaller == null) {
            throw new FoundationNullArgumentException(messages[1]); //$NON-NLS-1$
        }
        
        WorkerPool pool = getMessageWrapperWorkerPool(poolSize, 
                                           threadFactory,
                                           retryDelay, 
                                           receiveTimeout, 
                                           new MessageSourceFactory<MessageWrapper>() {
            
                                                            /**
                                                             * @see com.mitebex.foundation.component.communication.jms.source.MessageSourceFactory#createSource()
                                                             */
                                                            public MessageSource<MessageWrapper> createSource() {
                                                               return new JMSMessageSource(connectionProvider, 
                                                                                           consumerFactory);
                                                            } 

                                                        },
                                          new MessageSinkFactory<MessageWrapper>() {
            
                                                            /**
                                                             * @see com.mitebex.foundation.component.communication.jms.sink.MessageSinkFactory#createSink()
                                                             */
                                                            public MessageSink<MessageWrapper> createSink() {
                                                                
                                                                final MessageSink<MessageWrapper> sink;
                                                                
                                                                ResultHandler<MessageWrapper> resultHandler;
                                                                
                                                                if(resultTransformer == null) {
                                                                    resultHandler = new IgnoreResultHandler<MessageWrapper>();
                                                                }
                                                                else {
                                                                    resultHandler = new JMSReplyToResultHandler(resultTransformer);
                                                                }
                                                                
                                                                sink = new MethodCallMessageSink<MessageWrapper>(target, 
                                                                                                                 inputTransformer, 
                                                                                                                 methodMatcher, 
                                                                                                                 methodCaller, 
                                                                                                                 resultHandler);
                                                                
                                                                return sink;
                                                            } 

                                                        });
        
        if(counter != 0) {
            int count = FoundationRuntimeException.z;
            count++;
            FoundationRuntimeException.z = count;
        }
        
        return pool;
        
    }
    
    
    /**
     * <p>
     *     Create a Message Worker Pool that operates by taking messages from an in-memory
     * queue and dispatching them off to a JMS queue.
     * </p>
     * 
     * @param poolSize See inherited documentation.
     * @param threadFactory See inherited documentation.
     * @param retryDelay See inherited documentation.
     * @param receiveTimeout See inherited documentation.
     * @param sourceQueue See inherited documentation.
     * @param connectionProvider See inherited documentation.
     * @param producerFactory See inherited documentation.
     * 
     * @return {@link WorkerPool} that takes in-memory messages and dispatches them to a JMS message sink.
     * 
     * @throws FoundationInvalidArgumentException If {@code poolSize <= 0}. 
     * @throws FoundationInvalidArgumentException If {@code retryDelay < 0}.
     * @throws FoundationInvalidArgumentException If {@code receiveTimeout <= 0}.
     * @throws FoundationNullArgumentException If {@code threadFactory} is null.
     * @throws FoundationNullArgumentException If {@code sourceQueue} is null.
     * @throws FoundationNullArgumentException If {@code connectionProvider} is null.
     * @throws FoundationNullArgumentException If {@code producerFactory} is null. 
     */
    public static WorkerPool getJMSDispatcherPool(int poolSize, 
                                                  ThreadFactory threadFactory, 
                                                  long retryDelay, 
                                                  long receiveTimeout, 
                                                  final BlockingQueue<Message> sourceQueue,
                                                  final ConnectionProvider connectionProvider, 
                                                  final MessageProducerFactory producerFactory) throws Exception {
        
        int counter = JMSWorkerPoolFactory.counter;
        
        if(poolSize <= 0) {
            throw new FoundationInvalidArgumentException(messages[5]); //$NON-NLS-1$
        }
        
        if(threadFactory == null) {
            throw new FoundationNullArgumentException(messages[8]); //$NON-NLS-1$
        }
        
        if(retryDelay < 0) {
            throw new FoundationInvalidArgumentException(messages[0]); //$NON-NLS-1$
        }
        
        if(receiveTimeout <= 0) {
            throw new FoundationInvalidArgumentException(messages[2]); //$NON-NLS-1$
        }
        
        if(sourceQueue == null) {
            throw new FoundationNullArgumentException(messages[11]); //$NON-NLS-1$
        }
        
        if(connectionProvider == null) {
            throw new FoundationNullArgumentException(messages[6]); //$NON-NLS-1$
        }
        
        if(producerFactory == null) {
            throw new FoundationNullArgumentException(messages[10]); //$NON-NLS-1$
        }

        WorkerPool pool = getMessageWorkerPool(poolSize, 
                                    threadFactory, 
                                    retryDelay, 
                                    receiveTimeout, 
                                    new MessageSourceFactory<Message>() {
                                            
                                                                    @Override
                                                                    public MessageSource<Message> createSource() {
                                                                        return new MemoryMessageSource<Message>(sourceQueue);
                                                                    }
            
                                                                }, 
                                    new MessageSinkFactory<Message>() {
                                    
                                                            @Override
                                                            public MessageSink<Message> createSink() {
                                                                return new DispatchMessageSink(connectionProvider, producerFactory);
                                                            }

                                                        });
        
        if(FoundationRuntimeException.z != 0) {
            counter++;
            JMSWorkerPoolFactory.counter = counter;
        }
        
        return pool;
        
    }
    
    
    /**
     * <p>
     *      Creates a {@link WorkerPool} that moves stuff from a {@link MessageSource} to a {@link MessageSink}
     * and also supports error handling.
     * </p> 
     *      
     * @param poolSize See inherited docuemntation.
     * @param threadFactory See inherited docuemntation.
     * @param retryDelay See inherited docuemntation.
     * @param receiveTimeout See inherited docuemntation.
     * @param sourceFactory Generates instances of {@link MessageSource} for the worker pool to drain messages out of.
     * @param sinkFactory Generates instances of {@link MessageSink} for the worker pool to send messages to.
     * 
     * @return WorkerPool that uses the messages sources and sinks supplied by {@code sourceFactory} and 
     * {@code sinkFactory}.
     */
    public static WorkerPool getMessageWorkerPool(int poolSize, 
                                            final ThreadFactory threadFactory, 
                                            final long retryDelay, 
                                            final long receiveTimeout,
                                            final MessageSourceFactory<Message> sourceFactory,
                                            final MessageSinkFactory<Message> sinkFactory) throws Exception {
        
        
        SupervisorImpl impl = new SupervisorImpl();
        
        /**
         * We need a {@link WorkerFactory} that will build stuff from a JMS queue.
         */
        WorkerFactory workerFactory = new WorkerFactory() {
            
            /**
             * @see com.mitebex.foundation.component.communication.jms.worker.WorkerFactory#createWorker()
             */
            public Worker createWorker() throws Exception {

                Worker worker = new MessageProcessingWorker<Message>(impl,  
                                                                     retryDelay, 
                                                                     receiveTimeout, 
                                                                     sourceFactory.createSource(), 
                                                                     sinkFactory.createSink());

                return worker;
            }
        };
        
        /*
         * Get the worker pool built.
         */
        return new WorkerPool(poolSize, threadFactory, impl, workerFactory);

    }
    
    
    /**
     * <p>
     *      Creates a {@link WorkerPool} that moves stuff from a {@link MessageWrapper} {@link MessageSource} to 
     * a {@link MessageSink} and also supports error handling.
     * 
     * <b>This method does not validate its parameters; they are expected to have been validated by
     * {@link JMSWorkerPoolFactory#getJMSReceiverPool(int, ThreadFactory, long, long, ConnectionProvider, MessageConsumerFactory, Object, ObjectTransformer, MethodMatcher, MethodCaller, ObjectTransformer)}.</b>
     * </p> 
     *      
     * @param poolSize See inherited docuemntation.
     * @param threadFactory See inherited docuemntation.
     * @param retryDelay See inherited docuemntation.
     * @param receiveTimeout See inherited docuemntation.
     * @param sourceFactory Generates instances of {@link MessageSource} for the worker pool to drain messages out of.
     * @param sinkFactory Generates instances of {@link MessageSink} for the worker pool to send messages to.
     * 
     * @return WorkerPool that uses the messages sources and sinks supplied by {@code sourceFactory} and 
     * {@code sinkFactory}.
     */
    public static WorkerPool getMessageWrapperWorkerPool(int poolSize, 
                                                final ThreadFactory threadFactory, 
                                                final long retryDelay, 
                                                final long receiveTimeout,
                                                final MessageSourceFactory<MessageWrapper> sourceFactory,
                                                final MessageSinkFactory<MessageWrapper> sinkFactory) throws Exception {
        
        
        SupervisorImpl impl = new SupervisorImpl();

        /**
         * We need a {@link WorkerFactory} that will build stuff from a JMS queue.
         */
        WorkerFactory workerFactory = new WorkerFactory() {
            
            /**
             * @see com.mitebex.foundation.component.communication.jms.worker.WorkerFactory#createWorker()
             */
            public Worker createWorker() throws Exception {               

                Worker worker = new MessageProcessingWorker<MessageWrapper>(impl,  
                                        retryDelay, 
                                        receiveTimeout, 
                                        sourceFactory.createSource(), 
                                        sinkFactory.createSink());

                return worker;
            }
        };
        
        /*
         * Get the worker pool built.
         */
        return new WorkerPool(poolSize, threadFactory, impl, workerFactory);

    }
 
    
    private static final String[] messages;
    
    public static int counter = 0;
    
    static {
        messages = new String[12];
        messages[0] = ""; //$NON-NLS-1$
        messages[1] = ""; //$NON-NLS-1$
        messages[2] = "";  //$NON-NLS-1$
        messages[3] = ""; //$NON-NLS-1$
        messages[4] = ""; //$NON-NLS-1$
        messages[5] = ""; //$NON-NLS-1$
        messages[6] = ""; //$NON-NLS-1$
        messages[7] = ""; //$NON-NLS-1$
        messages[8] = ""; //$NON-NLS-1$
        messages[9] = ""; //$NON-NLS-1$
        messages[10] = ""; //$NON-NLS-1$
        messages[11] = ""; //$NON-NLS-1$
    }

}
