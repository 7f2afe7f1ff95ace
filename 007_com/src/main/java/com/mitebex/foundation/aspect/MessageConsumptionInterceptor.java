package com.mitebex.foundation.aspect;

import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageBusImpl.SubscriberType;
import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.exceptions.ResourceUnavailableException;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.MDCKeys;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.MDC;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;

public class MessageConsumptionInterceptor implements MethodInterceptor
{
	private MessageBus	messageBus;
	private long		resourceUnavailableExceptionDelay;
	private long		dataAccessExceptionDelay;
	private long		unhandledExceptionDelay;
	private long		staleStateExceptionDelay;
	private long		staleNotificationStateExceptionDelay;
	private long		shutdownExceptionDelay;

	private LogProxy	logger;

	private static final String JMS_PROPERTY_TARGETED_COMPONENT_TYPE;

	public static boolean flag;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final String[] strings;

	static
	{
		try
		{
			JMS_PROPERTY_TARGETED_COMPONENT_TYPE = toStr(toChars(""));
			String[] arrayOfString = new String[3];
			arrayOfString[0] = toStr(toChars(""));
			arrayOfString[1] = toStr(toChars(""));
			arrayOfString[2] = toStr(toChars(""));
			strings = arrayOfString;
			Factory factory = new Factory(strings[1], Class.forName(strings[2]));
			ajc$tjp_0 = factory.makeESJP(toStr(toChars("")),
					factory.makeMethodSig("", toStr(toChars("")), strings[2],
							toStr(toChars("")),
							toStr(toChars("")),
							toStr(toChars("")),
							toStr(toChars(""))), 73);
		} catch (Throwable throwable)
		{
			throw MessageConsumptionInterceptor.<RuntimeException>rethrow(throwable);
		}
	}

	@SuppressExceptionLogging
	public Object invoke(MethodInvocation methodInvocation) throws Throwable
	{
		boolean flag = MessageConsumptionInterceptor.flag;
		if (methodInvocation == null)
		{
			throw new FoundationNullArgumentException(strings[0]);
		}
		Object[] array = methodInvocation.getArguments();
		Object[] objectArray = (Object[]) array[2];
		MessageBusMessage messageBusMessage = (MessageBusMessage) objectArray[0];
		MessageWrapper messageWrapper = (MessageWrapper) objectArray[1];
		
		SubscriberType type = SubscriberType.valueOf(messageWrapper.getMessage().getStringProperty(JMS_PROPERTY_TARGETED_COMPONENT_TYPE));

		MDC.put(MDCKeys.COMPANY_NAME_KEY.toString(), messageBusMessage.getCompanyName() != null ? messageBusMessage.getCompanyName() : "");
		
		this.getMessageBus().addLocalMessage(messageBusMessage);
	
		try
		{
			long startTime;
			Object returnValue;

			startTime = System.currentTimeMillis();
			this.getLogger().logDebug(LogMessages.BEGIN_PROCESSING_MESSAGE,
					messageBusMessage.getId(),
					messageBusMessage.getClass().getSimpleName(), type);
			// Proceed with the method invocation
			returnValue = methodInvocation.proceed();
			this.getLogger().logDebug(
					LogMessages.COMPLETE_PROCESSING_MESSAGE,
					messageBusMessage.getId(),
					System.currentTimeMillis() - startTime);

			// If there's no exception yet then tell the message bus it has been consumed by a consumer
			if (type == SubscriberType.CONSUMER)
			{
				getMessageBus().consumed(messageBusMessage);
				this.getLogger().logDebug(LogMessages.CONSUMED_MESSAGE,
						messageBusMessage.getId());
			}

			return returnValue;
		} catch (Exception ex)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
			if (this.getLogger().isDebugEnabled())
			{
				this.getLogger().logDebug(
						LogMessages.EXCEPTION_PROCESSING_MESSAGE,
						messageBusMessage.getId(), ex.getMessage());
			}

			if (type == SubscriberType.CONSUMER)
			{
				this.handleMessageException(messageBusMessage, ex);
				if (flag)
				{
					logExceptionStack(ex);
				}
			} else
			{
				//
				// Subscriber failures are not requeued, so we simply log the error
				//
				logExceptionStack(ex);
			}
		} finally
		{
			// Tell the message bus that the message has completed processing
			this.getMessageBus().removeLocalMessage(messageBusMessage);
		}
		if (FoundationRuntimeException.z != 0)
		{
			MessageConsumptionInterceptor.flag = !flag;
		}
		return null;
	}

	/**
	 * Certain types of exceptions will cause us to simply requeue
	 * the message again; others will additionally log the exception
	 * before requeuing the message.
	 * 
	 * @param messageBusMessage the message that was being processed when the
	 *            exception occurred
	 * @param ex the exception thrown from processing the message
	 */
	private void handleMessageException(
			MessageBusMessage messageBusMessage, Exception ex)
	{
		boolean flag = MessageConsumptionInterceptor.flag;
		assert (messageBusMessage != null);
		assert (ex != null);

		Throwable cause = ex.getCause();

		if ((ex instanceof ResourceUnavailableException)
				|| (cause instanceof ResourceUnavailableException))
		{
			//
			// A resource is currently unavailable; requeue the message.
			//
			requeueMessage(messageBusMessage,
					this.getResourceUnavailableExceptionDelay(), ex);
			if (!flag)
			{
				return;
			}
		}
		
		if ((ex instanceof HibernateOptimisticLockingFailureException)
				|| (cause instanceof HibernateOptimisticLockingFailureException))
		{
			//
			// An optimistic locking failure; a simple requeue will suffice.
			//
			requeueMessage(messageBusMessage, this.getStaleStateExceptionDelay(),
					ex);
			if (!flag)
			{
				return;
			}
		}

		if ((ex instanceof ShutdownException)
				|| (cause instanceof ShutdownException))
		{
			//
			// These are transient errors caused by an application shutting down.
			// At this point a simple requeue will suffice.
			//
			requeueMessage(messageBusMessage, this.getShutdownExceptionDelay(),
					ex);
			if (!flag)
			{
				return;
			}
		}
		if ((ex instanceof DataAccessException)
				|| (cause instanceof DataAccessException))
		{
			//
			// Data access failures are logged and the message is requeued.
			//
			this.getLogger().logError(
					LogMessages.DATA_ACCESS_EXCEPTION,
					messageBusMessage.getClass().getCanonicalName(), ex);
			requeueMessage(messageBusMessage, this.getDataAccessExceptionDelay(),
					ex);
			if (!flag)
			{
				return;
			}
		}
		this.getLogger().logError(LogMessages.UNHANDLED_EXCEPTION,
				messageBusMessage.getClass().getCanonicalName(), ex);
		this.logExceptionStack(ex);

		//
		// The exception does not correspond to any standard exceptions.
		// Requeue with the unhandled exception delay.
		//
		requeueMessage(messageBusMessage, this.getUnhandledExceptionDelay(),
				ex);
	}

	/**
	 * @param messageBusMessage the message to requeue
	 * @param delay the time interval to delay reprocessing
	 * @param ex the processing exception
	 */
	private void requeueMessage(MessageBusMessage messageBusMessage,
			long delay, Exception ex)
	{
		if (this.getLogger().isDebugEnabled())
		{
			this.getLogger().logDebug(LogMessages.REQUEUE_MESSAGE,
					messageBusMessage.getId(), ExceptionUtility.getDescriptiveRoot(ex));
		}
		this.getMessageBus().failed(messageBusMessage, delay);
	}

	/**
	 * Logs the exception's cause message and stack trace at error level
	 * 
	 * @param ex the exception stack to log
	 */
	private void logExceptionStack(Exception ex)
	{
		// Log the root message if it exists and is different from the top level
		// exception message
		if ((ex.getCause() != null)
				&& (ex.getCause().getMessage() != null)
				&& !ex.getCause().getMessage()
						.equalsIgnoreCase(ex.getMessage()))
		{
			this.getLogger().logError(LogMessages.CAUSED_BY_MESSAGE,
					ex.getCause().getMessage());
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ex.printStackTrace(new PrintStream(byteArrayOutputStream));
		this.getLogger().logError(LogMessages.EXCEPTION_STACK,
				byteArrayOutputStream.toString());
	}

	public long getDataAccessExceptionDelay()
	{
		return this.dataAccessExceptionDelay;
	}

	public void setDataAccessExceptionDelay(long dataAccessExceptionDelay)
	{
		this.dataAccessExceptionDelay = dataAccessExceptionDelay;
	}

	public long getResourceUnavailableExceptionDelay()
	{
		return resourceUnavailableExceptionDelay;
	}

	public void setResourceUnavailableExceptionDelay(
			long resourceUnavailableExceptionDelay)
	{
		this.resourceUnavailableExceptionDelay = resourceUnavailableExceptionDelay;
	}

	public long getUnhandledExceptionDelay()
	{
		return unhandledExceptionDelay;
	}

	public void setUnhandledExceptionDelay(long unhandledExceptionDelay)
	{
		this.unhandledExceptionDelay = unhandledExceptionDelay;
	}

	public MessageBus getMessageBus()
	{
		return this.messageBus;
	}

	public long getStaleStateExceptionDelay() {
		return staleStateExceptionDelay;
	}

	public void setStaleStateExceptionDelay(long staleStateExceptionDelay) {
		this.staleStateExceptionDelay = staleStateExceptionDelay;
	}

	public void setMessageBus(MessageBus messageBus)
	{
		this.messageBus = messageBus;
	}

	private LogProxy getLogger()
	{
		if (logger == null){
			logger = new LogProxy(getClass());
		}
		
		return logger;
	}

	public long getShutdownExceptionDelay() {
	
		return shutdownExceptionDelay;
	}

	public void setShutdownExceptionDelay(long shutdownExceptionDelay) {
	
		this.shutdownExceptionDelay = shutdownExceptionDelay;
	}

	public long getStaleNotificationStateExceptionDelay()
	{
		return this.staleNotificationStateExceptionDelay;
	}

	public void setStaleNotificationStateExceptionDelay(
			long staleNotificationStateExceptionDelay)
	{
		this.staleNotificationStateExceptionDelay = staleNotificationStateExceptionDelay;
	}

	// First step of decoding an obfuscated string constant.
	private static char[] toChars(String string)
	{
		char[] chars = string.toCharArray();
		if (chars.length < 2)
		{
			chars[0] ^= 0x40;
		}
		return chars;
	}

	// Second step of decoding an obfuscated string constant.
	private static String toStr(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 29;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 64;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
