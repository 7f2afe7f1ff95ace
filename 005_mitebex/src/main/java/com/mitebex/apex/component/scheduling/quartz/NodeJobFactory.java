/*
 * Builds each Quartz job by looking up a Spring bean whose name is stored in the fired job's data
 * map under the bean-name parameter. Spring injects the application context through
 * setApplicationContext, and this must happen before Quartz asks the factory for a job.
 */
package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.JobParameter;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SuppressWarnings({"PMD.ShortClassName", "PMD.ShortVariable", "PMD.ShortVariable"})
public class NodeJobFactory
extends TelviRoObject
implements JobFactory, ApplicationContextAware
{
	private ApplicationContext applicationContext;

	public NodeJobFactory()
	{
		super();
	}

	@SuppressWarnings("PMD.UnusedLocalVariable")
	public Job newJob(final TriggerFiredBundle bundle) throws SchedulerException
	{
		final JobDetail jobDetail = bundle.getJobDetail();
		final JobDataMap data = jobDetail.getJobDataMap();
		// The key is the parameter's string form, and the value is cast to String, so a non-string
		// value here throws ClassCastException.
		final String beanName = (String) data.get(JobParameter.BEAN_NAME.toString());

		Job newJob = null;
		// With no bean name in the data map, Quartz gets null back instead of an exception.
		if(beanName != null)
		{
			// The bean is fetched by name on every firing, and the cast throws ClassCastException
			// if the bean does not implement Job.
			newJob = (Job)getApplicationContext().getBean(beanName);
		}
		return newJob;
	}

	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	private ApplicationContext getApplicationContext()
	{
		return applicationContext;
	}

}
