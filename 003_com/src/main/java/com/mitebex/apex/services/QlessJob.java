/*
 * A queue job that turns queued XML back into a delivery message and passes it to a pluggable
 * processor. Spring's configurer fills processor and jobQueueService from the "queueJob" bean
 * definition when the object is built, and process depends on both having been injected.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessage;
import com.quabelor.qless.job.JobProcessResult;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

@Configurable("queueJob")
public class QlessJob extends TelviRoObject
{
    private JobProcessor processor;
    private QlessJobQueueService jobQueueService;

    public QlessJob()
    {
        // what the @Configurable weaving does: configure this instance from its bean definition
        AnnotationBeanConfigurerAspect.aspectOf().configureBean(this);
    }

    /**
     * Reads data[0] as XML text. An empty array or a non-String first argument throws before the
     * processor runs.
     */
    public JobProcessResult process(Object... data)
    {
        NotificationDeliveryMessage message = jobQueueService.deSerializeMessage((String)data[0]);
        return processor.process(message);
    }

    public void setProcessor(JobProcessor processor)
    {
        this.processor = processor;
    }

    public void setJobQueueService(QlessJobQueueService jobQueueService)
    {
        this.jobQueueService = jobQueueService;
    }

    public interface JobProcessor
    {
        JobProcessResult process(NotificationDeliveryMessage message);
    }
}
