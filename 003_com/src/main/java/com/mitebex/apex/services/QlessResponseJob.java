/*
 * A queue job that turns queued XML back into a response message and passes it to a pluggable
 * processor. Spring's configurer fills processor and jobQueueService from the "responseJob" bean
 * definition at construction, and process depends on both having been injected.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.messaging.NotificationResponseMessage;
import com.quabelor.qless.job.JobProcessResult;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

@Configurable("responseJob")
public class QlessResponseJob extends TelviRoObject
{
    private JobProcessor processor;
    private QlessJobQueueService jobQueueService;

    public QlessResponseJob()
    {
        // what the @Configurable weaving does: configure this instance from its bean definition
        AnnotationBeanConfigurerAspect.aspectOf().configureBean(this);
    }

    /**
     * Reads data[0] as XML text. An empty array or a non-String first argument throws before the
     * processor is reached.
     */
    public JobProcessResult process(Object... data)
    {
        NotificationResponseMessage message = jobQueueService.deSerializeResponse((String)data[0]);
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

    /**
     * Kept separate from QlessJob.JobProcessor because it takes a response message rather than a
     * delivery message.
     */
    public interface JobProcessor
    {
        JobProcessResult process(NotificationResponseMessage message);
    }
}
