/*
 * Keeps one shared instance that builds two Spring contexts from classpath XML files, one for
 * general beans and one for connection beans, and looks beans up by name in them. Each context is
 * created on its first request and reused after that.
 */
package com.mitebex.apex.component.node.manager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NodeBeanFactory {

	public final static String SPRING_CONFIG_FILE = "resources/spring/integration/applicationContext.xml";
	public final static String CONNECTION_CONFIG_FILE = "resources/spring/integration/connectionContext.xml";
	
	private static NodeBeanFactory instance;

	private ApplicationContext applicationContext = null;
	private ApplicationContext connectionContext = null;

	private NodeBeanFactory() {
	}

	/**
	 * The first call creates the instance; every later call returns that same object.
	 */
	public static NodeBeanFactory getInstance() {
		if (instance == null) {
			instance = new NodeBeanFactory();
		}
		return instance;
	}

	public ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			applicationContext = new ClassPathXmlApplicationContext(
					SPRING_CONFIG_FILE);
		}
		return applicationContext;
	}

	public ApplicationContext getConnectionContext() {
		if (connectionContext == null) {
			connectionContext = new ClassPathXmlApplicationContext(
					CONNECTION_CONFIG_FILE);
		}
		return connectionContext;
	}

	/**
	 * If the connection context has not been built yet, it is loaded before the lookup.
	 */
	public Object getConnectionBean(String beanName) {
		return getConnectionContext().getBean(beanName);
	}

	/**
	 * Same pattern as above, but against the general application context.
	 */
	public Object getBean(String beanName) {
		return getApplicationContext().getBean(beanName);
	}
}
