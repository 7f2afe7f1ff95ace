package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.node.manager.NodeManager;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.ServiceRequestMessage;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * AOP interceptor for making service calls through a message bus.
 */
public class ServiceCallInterceptor extends TelviRoObject implements MethodInterceptor
{
    /** Message bus to use for all communication. */
    private MessageBus messageBus;
    /** The service bean name for sending all requests. */
    private String serviceBeanName;
    /** Node manager instance for figuring out what tier we're running on. */
    private NodeManager nodeManager;
    /** How long to wait for a service method call to return. */
    private long timeout;

    /** Masked string table, decoded at class load. */
    private static final String[] STRINGS = {
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars(""))
    };

    /** Static join point part passed to the exception logging advice from the exception handlers. */
    private static final JoinPoint.EnclosingStaticPart HANDLER_STATIC_PART;

    static
    {
        try
        {
            Factory factory = new Factory(STRINGS[6], Class.forName(STRINGS[5]));
            HANDLER_STATIC_PART = factory.makeESJP(unmask(toMaskedChars("")),
                    factory.makeMethodSig("", unmask(toMaskedChars("")),
                            STRINGS[5],
                            unmask(toMaskedChars("")),
                            unmask(toMaskedChars("")),
                            unmask(toMaskedChars("")),
                            unmask(toMaskedChars(""))), 122);
        }
        catch(Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets the message bus
     *
     * @param messageBus    message bus to use for all communication
     */
    public void setMessageBus(MessageBus messageBus)
    {
        this.messageBus = messageBus;
    }
    /**
     * Sets the service bean name
     * @param serviceBeanName   the service bean name
     */
    public void setServiceBeanName(String serviceBeanName)
    {
        this.serviceBeanName = serviceBeanName.trim();
    }
    /**
     * Sets the node manager instance
     * @param nodeManager   node manager instance
     */
    public void setNodeManager(NodeManager nodeManager)
    {
        this.nodeManager = nodeManager;
    }
    /**
     * Sets how long to wait for a service method call to return.
     * @param timeout   timeout
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Method to validate initial dependencies and component state
     */
    public void validate()
    {
        if(this.messageBus == null)
        {
            throw new TelviRoIncompleteInitializationException(STRINGS[1]);
        }
        if(this.serviceBeanName == null || this.serviceBeanName.trim().length() == 0)
        {
            throw new TelviRoIncompleteInitializationException(STRINGS[0]);
        }
        if(this.nodeManager == null)
        {
            throw new TelviRoIncompleteInitializationException(STRINGS[2]);
        }
        if(this.timeout <= 0)
        {
            throw new TelviRoIncompleteInitializationException(STRINGS[3]);
        }
    }

    /**
     * Implementation of the Spring AOP MethodInterceptor interface.  For the specified method call, either
     * delegate the actual method call over the message bus, or if running on an application server,
     * just process the method call as normal.
     * @param methodInvocation  method to invoke
     * @return  method return object
     * @throws java.lang.Throwable  any exceptions thrown from the method call
     */
    @SuppressExceptionLogging
    public Object invoke(MethodInvocation methodInvocation) throws Throwable
    {
        if(getNodeManager().getNodeComponentModel().getNode().isApplicationServer())
        {
            // Application server - process the method normally, do not call over message bus
            return methodInvocation.proceed();
        }
    	
    	// Not an application server - call the service remotely
        Method method = methodInvocation.getMethod();
        
        try
        {
            logDebug(LogMessages.PROXY_SERVICE_CALL_BEGIN, new Object[] { method.getName(), getServiceBeanName(), getTimeout() });
            
            // Process the call over the message bus
            Object toReturn = getMessageBus().request(
                    new ServiceRequestMessage(getServiceBeanName(), method.getName(), method.getParameterTypes(), methodInvocation.getArguments()),
                    getTimeout());
            
            logDebug(LogMessages.PROXY_SERVICE_CALL_SUCCESS, new Object[] { method.getName(), getServiceBeanName(), (toReturn != null) ? toReturn.getClass().getName() : STRINGS[4] });
            return toReturn;
        }
        catch(InterruptedException interruptedException)
        {
            // InterruptedExceptions should get rethrown as is
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(interruptedException, HANDLER_STATIC_PART);
            throw interruptedException;
        }
        catch(Exception exception)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, HANDLER_STATIC_PART);
            
            // Any other exception, we'll just run locally...
            logWarn(LogMessages.PROXY_SERVICE_CALL_FAILURE, new Object[] { method.getName(), getServiceBeanName(), ExceptionUtility.getDescriptiveRoot(exception) });
            return methodInvocation.proceed();
        }
    }

    /**
     * Returns the message bus.
     * @return  the message bus, guaranteed not null
     */
    private MessageBus getMessageBus()
    {
        assert(this.messageBus != null);
        return this.messageBus;
    }

    /**
     * Returns the service bean name.
     * @return  the service bean name, guaranteed non-null and not an empty string
     */
    private String getServiceBeanName()
    {
        assert(this.serviceBeanName != null);
        assert(this.serviceBeanName.length() > 0);
        assert(this.serviceBeanName.trim().length() == this.serviceBeanName.length());
        return this.serviceBeanName;
    }

    /**
     * Returns the node manager.
     * @return  the node manager instance, guaranteed non null
     */
    private NodeManager getNodeManager()
    {
        assert(this.nodeManager != null);
        return this.nodeManager;
    }

    /**
     * Returns how long to wait for a service method call to return.
     * @return  timeout
     */
    private long getTimeout()
    {
        assert(this.timeout > 0);
        return this.timeout;
    }

    // First masking step: single-character strings get their only character flipped
    private static char[] toMaskedChars(String masked)
    {
        char[] chars = masked.toCharArray();
        if(chars.length < 2)
        {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Second masking step: every character is flipped with a rotating five-value key
    private static String unmask(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
