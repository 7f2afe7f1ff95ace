/*
 * Implementations supply the name and group that identify a scheduled job, and the class and bean
 * name used to create it.
 */
package com.mitebex.apex.component.scheduling;

/**
 * A job that the node schedules: names its Quartz job, group, job class and the bean that runs it.
 */
public interface JobType
{
    String getName();

    String getGroup();

    Class getJobClass();

    String getBeanName();
}
