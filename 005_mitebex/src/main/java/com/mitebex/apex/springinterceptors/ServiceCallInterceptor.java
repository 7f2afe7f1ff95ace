package com.mitebex.apex.springinterceptors;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.node.manager.NodeManager;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.ServiceRequestMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Class ServiceCallInterceptor
 *
 * Method interceptor that forwards service calls over the message bus when the current node is not an application server.
 */
public class ServiceCallInterceptor extends TelviRoObject implements MethodInterceptor {

    // texts are stored scrambled and unscrambled when the class is loaded
    private static final String[] TEXTS = {
            unscramble(prepare("")),
            unscramble(prepare("")),
            unscramble(prepare("")),
            unscramble(prepare("")),
            unscramble(prepare(""))
    };

    private MessageBus messageBus;
    private String serviceBeanName;
    private NodeManager nodeManager;
    private long timeout;

    public void setMessageBus( MessageBus messageBus ) {
        this.messageBus = messageBus;
    }

    public void setServiceBeanName( String serviceBeanName ) {
        this.serviceBeanName = serviceBeanName.trim();
    }

    public void setNodeManager( NodeManager nodeManager ) {
        this.nodeManager = nodeManager;
    }

    public void setTimeout( long timeout ) {
        this.timeout = timeout;
    }

    public void validate() {

        if (messageBus == null)
            throw new TelviRoIncompleteInitializationException(TEXTS[2]);

        if ((serviceBeanName == null) || (serviceBeanName.trim().length() == 0))
            throw new TelviRoIncompleteInitializationException(TEXTS[1]);

        if (nodeManager == null)
            throw new TelviRoIncompleteInitializationException(TEXTS[0]);

        if (timeout <= 0)
            throw new TelviRoIncompleteInitializationException(TEXTS[3]);
    }

    /**
     * If the current node is an application server, the service call falls through to the real implementation.
     * If the current node is a component, the service implementation will be invoked by sending the request to the
     * node on which the implementation lives. If there is an exception on the proxy side, we will log a warning and
     * attempt to invoke the service locally.
     *
     * @param methodInvocation The method invocation
     * @return the result of the remote call, or of the local invocation
     * @throws Throwable if interrupted while waiting for the reply, or whatever the local invocation throws
     */
    @SuppressExceptionLogging
    public Object invoke( MethodInvocation methodInvocation ) throws Throwable {

        if (getNodeManager().getNodeComponentModel().getNode().isApplicationServer())
            return methodInvocation.proceed();

        Method method = methodInvocation.getMethod();
        try {

            logDebug(LogMessages.PROXY_SERVICE_CALL_BEGIN, method.getName(), getServiceBeanName(), getTimeout());

            ServiceRequestMessage request = new ServiceRequestMessage( getServiceBeanName(), method.getName(),
                    method.getParameterTypes(), methodInvocation.getArguments() );

            Object result = getMessageBus().request(request, getTimeout());

            logDebug(LogMessages.PROXY_SERVICE_CALL_SUCCESS, method.getName(), getServiceBeanName(), (result != null) ?
                    result.getClass().getName() : TEXTS[4]);

            return result;

        }
        catch (InterruptedException ex) {
            // interruptions are passed on instead of falling back to the local call
            throw ex;
        }
        catch (Exception ex) {

            // otherwise logWarn and execute the request locally if possible

            logWarn(LogMessages.PROXY_SERVICE_CALL_FAILURE, method.getName(), getServiceBeanName(),
                    ExceptionUtility.getDescriptiveRoot(ex));

            return methodInvocation.proceed();
        }
    }

    private MessageBus getMessageBus() {
        assert messageBus != null;
        return messageBus;
    }

    private String getServiceBeanName() {
        assert serviceBeanName != null;
        assert serviceBeanName.length() > 0;
        assert serviceBeanName.trim().length() == serviceBeanName.length();
        return serviceBeanName;
    }

    private NodeManager getNodeManager() {
        assert nodeManager != null;
        return nodeManager;
    }

    private long getTimeout() {
        assert timeout > 0;
        return timeout;
    }

    private static char[] prepare( String text ) {
        char[] chars = text.toCharArray();
        // a single character gets an extra xor
        if (chars.length == 1)
            chars[0] ^= 0x7a;
        return chars;
    }

    private static String unscramble( char[] chars ) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
