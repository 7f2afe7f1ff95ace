/*
 * Proxies each submitted engine task before passing it to the base pool. Calls on the task first
 * go through the message-queueing interceptor and then through the Hibernate interceptor. Both
 * interceptors are injected through setters and read again on every submit.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.device.engine.DeviceEngineThreadPool;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.foundation.aspect.MessageQueueingInterceptor;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.orm.hibernate3.HibernateInterceptor;

public class PhoneDeviceEngineThreadPool extends DeviceEngineThreadPool {
    private HibernateInterceptor hibernateInterceptor;

    public HibernateInterceptor getHibernateInterceptor() {
        return this.hibernateInterceptor;
    }

    public void setHibernateInterceptor(final HibernateInterceptor hibernateInterceptor) {
        this.hibernateInterceptor = hibernateInterceptor;
    }

    @Override
    public void submit(final EngineTask job) {
        // A new ProxyFactory per task keeps the original job as its target, and the advice added
        // first becomes the outermost one, so swapping these two lines changes which interceptor
        // wraps the other.
        ProxyFactory factory = new ProxyFactory(job);
        factory.addAdvice(getMessageQueueingInterceptor());
        factory.addAdvice(getHibernateInterceptor());
        super.submit((EngineTask) factory.getProxy());
    }

    private MessageQueueingInterceptor messageQueueingInterceptor;

    public MessageQueueingInterceptor getMessageQueueingInterceptor() {
        return this.messageQueueingInterceptor;
    }

    public void setMessageQueueingInterceptor(final MessageQueueingInterceptor messageQueueingInterceptor) {
        this.messageQueueingInterceptor = messageQueueingInterceptor;
    }
}
