/*
 * Serves service request messages by reflection. start registers this component on the node
 * context as a consumer of ServiceRequestMessage. Each request names a Spring bean, a method name
 * with parameter types, and the arguments, and they are looked up and invoked. Spring supplies the
 * ApplicationContext through setApplicationContext, which must happen before a request arrives.
 * stop unsubscribes before logging and reporting stopped.
 */
package com.mitebex.apex.component.broker.service;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.component.communication.ServiceRequestMessage;

import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceBrokerImpl extends NodeComponentImpl implements ServiceBroker, ApplicationContextAware
{
	private ApplicationContext applicationContext;
	
	private static final String nullArgumentMessage = new String("".toCharArray(), 0, 0).intern();
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public synchronized void start() {
        logInfo(LogMessages.START);
		
		//Handle the started methods.
		getNodeComponentContext().consume(ServiceRequestMessage.class);
		
		started();
	}

	@Override
	public synchronized void stop() {
        //Handle the stopping methods.
		getNodeComponentContext().unsubscribe(ServiceRequestMessage.class);
		
		logInfo(LogMessages.STOP);
		
		stopped();
	}
	
	/**
	 * getBean throws if no bean has the given name, and getMethod finds only public methods,
	 * inherited ones included. Lookup and call exceptions reach the caller, and an exception
	 * thrown inside the target method arrives wrapped in InvocationTargetException.
	 */
	public Object onServiceRequest(ServiceRequestMessage request) throws Exception {
		boolean controlFlag = LogMessages.z;
    	if (request == null) {
			throw new TelviRoNullArgumentException(nullArgumentMessage);
    	}
    	
    	Object theBean = getApplicationContext().getBean(request.getServiceBeanName());
    	Method theMethod = theBean.getClass().getMethod(request.getMethodName(), request.getMethodParamTypes());
    	Object result = theMethod.invoke(theBean, request.getMethodArgs());
    	if (controlFlag) {
    		AbstractEngineTransport.z = !AbstractEngineTransport.z;
    	}
		return result;
	}

	private ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
