package com.mitebex.foundation;

import com.mitebex.foundation.exceptions.FoundationInvalidStateException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.AnnotationBeanWiringInfoResolver;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.wiring.BeanConfigurerSupport;

/**
 * Uses the generic spring configurable support to configure bean classes
 * that are attributed with the
 * {@link org.springframework.beans.factory.annotation.Configurable} annotation.
 * 
 */
public class ConfigurableAnnotationSupport extends BeanConfigurerSupport {

	private static ConfigurableAnnotationSupport instance;

	/**
	 * A system property that can be used to disable this functionality. Set
	 * the value of the system property to anything to disable the
	 * functionality.
	 */
	public static final String DISABLE_CONFIGURABLE = "";

	private final static Logger logger = Logger
			.getLogger(ConfigurableAnnotationSupport.class);

	public static void configure(Object object) {

		if (object == null) {
			throw new FoundationNullArgumentException("");
		}
		Configurable configurable = object.getClass().getAnnotation(
				Configurable.class);
		if (configurable == null) {
			return;
		}
		if (System.getProperty(DISABLE_CONFIGURABLE) == null) {
			try {
				instance.configureBean(object);
			} catch (Exception exception) {
				logger.error("" + object + "" + "",
						exception);
			}
		}
	}

	public ConfigurableAnnotationSupport() {

		super();
		boolean second = FoundationObject.flag;
		synchronized (this) {
			if (instance != null) {
				throw new FoundationInvalidStateException("");
			}
			else {
				instance = this;
				instance.setBeanWiringInfoResolver(new AnnotationBeanWiringInfoResolver());
			}
		}
		if (second) {
			FoundationRuntimeException.counter++;
		}
	}
}
