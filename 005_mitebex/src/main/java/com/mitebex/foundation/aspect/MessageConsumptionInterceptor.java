package com.mitebex.foundation.aspect;

import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.ResourceUnavailableException;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.MDCKeys;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.MDC;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;

/**
 * Passes the message to its processing method, handles the exceptions raised there and requeues the message with the
 * appropriate delay.
 */
public class MessageConsumptionInterceptor
    implements MethodInterceptor
{
    private static enum SubscriberType
    {
        CONSUMER,
        LOGGER;
    }

    /**
     * Property that identifies the subscriber type.
     */
    private static final String JMS_PROPERTY_TARGETED_COMPONENT_TYPE = decode(unmask(""));

    // encoded strings, decoded once when the class loads
    private static final String[] STRINGS = {
        decode(unmask("")),
    };

    /** message bus */
    private MessageBus messageBus;
    /** delay duration used when a data access exception is encountered */
    private long dataAccessExceptionDelay;
    /** delay duration used when a stale object exception is encountered */
    private long staleStateExceptionDelay;
    /** delay duration used when a stale object (notification) exception is encountered */
    private long staleNotificationStateExceptionDelay;
    /** delay used when a external resource usage issue occurs */
    private long resourceUnavailableExceptionDelay;
    /** delay duration used when any other exception is encountered */
    private long unhandledExceptionDelay;
    /** delay duration used when the shutdown exception is encountered */
    private long shutdownExceptionDelay;
    private LogProxy logger;

    /**
     * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
     */
    @SuppressExceptionLogging
    public Object invoke(MethodInvocation invoke) throws Throwable
    {
        Object result = null;
        if (invoke == null)
        {
            throw new FoundationNullArgumentException(STRINGS[0]);
        }

        // the message arguments are passed in as the third argument of the invocation
        Object[] args = (Object[]) invoke.getArguments()[2];
        // the raw MessageBusMessage
        MessageBusMessage message = (MessageBusMessage) args[0];
        // the type of subscriber
        SubscriberType subscriberType = SubscriberType.valueOf(((MessageWrapper) args[1]).getMessage().getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_TYPE));
        // put the message's company name into the logging context
        MDC.put(MDCKeys.COMPANY_NAME_KEY.toString(), message.getCompanyName() != null ? message.getCompanyName() : "");

        // add it to the message bus in the case it is available from that context
        getMessageBus().addLocalMessage(message);

        try
        {
            long start = System.currentTimeMillis();

            getLogger().logDebug(LogMessages.BEGIN_PROCESSING_MESSAGE, message.getId(), message.getClass().getSimpleName(), subscriberType);
            result = invoke.proceed();
            getLogger().logDebug(LogMessages.COMPLETE_PROCESSING_MESSAGE, message.getId(), System.currentTimeMillis() - start);

            if (subscriberType == SubscriberType.CONSUMER)
            {
                // mark the message as consumed on the bus
                getMessageBus().consumed(message);
                getLogger().logDebug(LogMessages.CONSUMED_MESSAGE, message.getId());
            }
            return result;
        }
        catch (OutOfMemoryError e)
        {
            getLogger().logError(LogMessages.EXCEPTION_PROCESSING_MESSAGE, message.getId(), e.getMessage());
        }

            catch (Exception e)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().logDebug(LogMessages.EXCEPTION_PROCESSING_MESSAGE, message.getId(), e.getMessage());
            }

            if (subscriberType == SubscriberType.CONSUMER)
            {
                handleMessageException(message, e);
            }
            else
            {
                logExceptionStack(e);
            }
        }

        finally
        {
            getMessageBus().removeLocalMessage(message);
        }
        
        return null;
        
    }

    private void handleMessageException(MessageBusMessage message, Exception exception)
    {
        assert message != null;
        assert exception != null;

        if (exception instanceof ResourceUnavailableException || exception.getCause() instanceof ResourceUnavailableException)
        {
            requeueMessage(message, getResourceUnavailableExceptionDelay(), exception);
            return;
        }

        if (exception instanceof HibernateOptimisticLockingFailureException || exception.getCause() instanceof HibernateOptimisticLockingFailureException)
        {
            requeueMessage(message, getStaleStateExceptionDelay(), exception);
            return;
        }

        if (exception instanceof ShutdownException || exception.getCause() instanceof ShutdownException)
        {
            requeueMessage(message, getShutdownExceptionDelay(), exception);
            return;
        }

        if (exception instanceof DataAccessException || exception.getCause() instanceof DataAccessException)
        {
            getLogger().logError(LogMessages.DATA_ACCESS_EXCEPTION, message.getClass().getCanonicalName(), exception);
            logExceptionStack(exception);
            requeueMessage(message, getDataAccessExceptionDelay(), exception);
            return;
        }

        getLogger().logError(LogMessages.UNHANDLED_EXCEPTION, message.getClass().getCanonicalName(), exception);
        logExceptionStack(exception);
        requeueMessage(message, getUnhandledExceptionDelay(), exception);
    }

    private void requeueMessage(MessageBusMessage message, long delay, Exception exception)
    {
        if (getLogger().isDebugEnabled())
        {
            getLogger().logDebug(LogMessages.REQUEUE_MESSAGE, message.getId(), ExceptionUtility.getDescriptiveRoot(exception));
        }
        getMessageBus().failed(message, delay);
    }

    private void logExceptionStack(Exception exception)
    {
        if (exception.getCause() != null && exception.getCause().getMessage() != null)
        {
            if (!exception.getCause().getMessage().equalsIgnoreCase(exception.getMessage()))
            {
                getLogger().logError(LogMessages.CAUSED_BY_MESSAGE, exception.getCause().getMessage());
            }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        exception.printStackTrace(new PrintStream(output));
        getLogger().logError(LogMessages.EXCEPTION_STACK, output.toString());
    }

    /**
     * @return the dataAccessExceptionDelay
     */
    public long getDataAccessExceptionDelay()
    {
        return dataAccessExceptionDelay;
    }

    /**
     * @param dataAccessExceptionDelay the dataAccessExceptionDelay to set
     */
    public void setDataAccessExceptionDelay(long dataAccessExceptionDelay)
    {
        this.dataAccessExceptionDelay = dataAccessExceptionDelay;
    }

    /**
     * @return the resourceUnavailableExceptionDelay
     */
    public long getResourceUnavailableExceptionDelay()
    {
        return resourceUnavailableExceptionDelay;
    }

    /**
     * @param resourceUnavailableExceptionDelay the resourceUnavailableExceptionDelay to set
     */
    public void setResourceUnavailableExceptionDelay(long resourceUnavailableExceptionDelay)
    {
        this.resourceUnavailableExceptionDelay = resourceUnavailableExceptionDelay;
    }

    /**
     * @return the unhandledExceptionDelay
     */
    public long getUnhandledExceptionDelay()
    {
        return unhandledExceptionDelay;
    }

    /**
     * @param unhandledExceptionDelay the unhandledExceptionDelay to set
     */
    public void setUnhandledExceptionDelay(long unhandledExceptionDelay)
    {
        this.unhandledExceptionDelay = unhandledExceptionDelay;
    }

    /**
     * @return the messageBus
     */
    public MessageBus getMessageBus()
    {
        return messageBus;
    }

    /**
     * @return the staleStateExceptionDelay
     */
    public long getStaleStateExceptionDelay()
    {
        return staleStateExceptionDelay;
    }

    /**
     * @param staleStateExceptionDelay the staleStateExceptionDelay to set
     */
    public void setStaleStateExceptionDelay(long staleStateExceptionDelay)
    {
        this.staleStateExceptionDelay = staleStateExceptionDelay;
    }

    /**
     * @param messageBus the messageBus to set
     */
    public void setMessageBus(MessageBus messageBus)
    {
        this.messageBus = messageBus;
    }

    /**
     * @return the logger
     */
    private LogProxy getLogger()
    {
        if (logger == null)
        {
            logger = new LogProxy(getClass());
        }
        return logger;
    }

    /**
     * @return the shutdownExceptionDelay
     */
    public long getShutdownExceptionDelay()
    {
        return shutdownExceptionDelay;
    }

    /**
     * @param shutdownExceptionDelay the shutdownExceptionDelay to set
     */
    public void setShutdownExceptionDelay(long shutdownExceptionDelay)
    {
        this.shutdownExceptionDelay = shutdownExceptionDelay;
    }

    /**
     * @return the staleNotificationStateExceptionDelay
     */
    public long getStaleNotificationStateExceptionDelay()
    {
        return staleNotificationStateExceptionDelay;
    }

    /**
     * @param staleNotificationStateExceptionDelay the staleNotificationStateExceptionDelay to set
     */
    public void setStaleNotificationStateExceptionDelay(long staleNotificationStateExceptionDelay)
    {
        this.staleNotificationStateExceptionDelay = staleNotificationStateExceptionDelay;
    }

    /**
     * Undoes the single character key step of the string encoding.
     */
    private static char[] unmask(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * Decodes the characters with the repeating five value key.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
