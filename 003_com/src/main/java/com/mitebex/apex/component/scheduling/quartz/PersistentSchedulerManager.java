/*
 * Wraps a Quartz StdScheduler, passing most calls straight through, and keeps a cache of
 * JobDetails keyed by full job name. The cache is filled lazily from every job group in the
 * scheduler the first time initialize or getJobs runs. setJob, deleteJob and scheduleNewJob keep
 * the cache in step with the scheduler. scheduleNewJob uses the cache to decide whether to store a
 * new job with its trigger, attach a trigger to a job already known, or do nothing. The remaining
 * helpers build JobDetails and CronTriggers that carry the bean name in their data map.
 */
package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdScheduler;

// this class is a wrapper for a StdScheduler.
public class PersistentSchedulerManager extends TelviRoObject implements SchedulerManager {

	private StdScheduler scheduler;
	private NodeJobFactory nodeJobFactory;
	/**
	 * Cache of known jobs keyed by JobDetail.getFullName(); read and changed under this object's
	 * lock in scheduleNewJob, setJob and deleteJob.
	 */
	private final Map<String, JobDetail> jobs = new HashMap<String, JobDetail>();
	private boolean isInitialized = false;

	/**
	 * Loads the cache once; later calls return at once because isInitialized stays true.
	 */
	public void initialize() throws SchedulerException {
	   if (isInitialized) return;
	   jobs.putAll(initializeJobs());
	   isInitialized = true;
	}

	/**
	 * Reads every job stored in the scheduler, group by group; a name whose detail lookup returns
	 * null is left out.
	 */
	private Map<String, JobDetail> initializeJobs() throws SchedulerException {
		Map<String, JobDetail> jobDetails = new HashMap<String, JobDetail>();
		for (String group : getScheduler().getJobGroupNames()) {
			for (String name : getScheduler().getJobNames(group)) {
			   JobDetail detail = getScheduler().getJobDetail(name, group);
			   if (detail != null) jobDetails.put(detail.getFullName(), detail);
			}
		}
		return jobDetails;
	}

   public SchedulerContext getContext() throws SchedulerException {
      return getScheduler().getContext();
   }

   public void start() throws SchedulerException {
      getScheduler().start();
   }

   public void standby() throws SchedulerException {
      getScheduler().standby();
   }

	public void shutdown() throws SchedulerException {
		getScheduler().shutdown();
	}

	public void shutdown(boolean waitForJobsToComplete) throws SchedulerException {
		getScheduler().shutdown(waitForJobsToComplete);
	}

	public boolean isShutdown() throws SchedulerException {
		return getScheduler().isShutdown();
	}

   public SchedulerMetaData getMetaData() throws SchedulerException {
      return getScheduler().getMetaData();
   }

	public List getCurrentlyExecutingJobs() throws SchedulerException {
		return getScheduler().getCurrentlyExecutingJobs();
	}

	public Date scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		return getScheduler().scheduleJob(jobDetail, trigger);
	}

	/**
	 * Schedules a job and trigger without duplicating ones already known. Returns the first fire
	 * time, or null when nothing was scheduled. A trigger with no job name is looked up by
	 * jobDetail's full name; a trigger that names its job is looked up by that name.
	 */
	public Date scheduleNewJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
	   String dFullJobName = jobDetail.getFullName();
	   JobDetail jobD = null;
	   Date result = null;
	   
	   // Trigger not yet bound to a job: either store jobDetail as a new job, or bind the trigger
	   // to the cached job of that name.
	   if (trigger.getJobName() == null) {
	       synchronized (this) {
	           jobD = getJobs().get(dFullJobName);
	       }
	   
          // Unknown job: store it with the trigger, marked to request recovery, and cache it only
          // after scheduleJob returns without error.
          if (jobD == null) {
              jobD = jobDetail;
              jobD.setRequestsRecovery(true);
              result = getScheduler().scheduleJob(jobD, trigger);
              synchronized (this) {
                  getJobs().put(dFullJobName, jobD);
              }
          }
          else {
              // Known job: add the trigger only if no trigger with the same name and group is
              // stored yet; otherwise nothing changes and null is returned.
              Trigger tDatabaseTrigger = getScheduler().getTrigger(trigger.getName(), trigger.getGroup());
              if (tDatabaseTrigger == null) {
                  //Update active trigger to the JobDataMap used by the updated job and setting everything else to the active trigger properties
                  trigger.setJobDataMap(jobD.getJobDataMap());
                  // Points the trigger at the job so that scheduleJob(trigger) can find the job in
                  // the store.
                  trigger.setJobGroup(jobDetail.getGroup());
                  trigger.setJobName(jobDetail.getName());
                  result = getScheduler().scheduleJob(trigger);
              }             
          }
	   }
	   else{
	       // Trigger already names its job: schedule jobDetail with it only when that job is not
	       // cached; a cached job leaves the scheduler untouched and null is returned.
	       synchronized (this) {
	           jobD = getJobs().get(trigger.getFullJobName());
	       }
	       
	       if (jobD == null) {
	           jobD = jobDetail;
	           result = getScheduler().scheduleJob(jobD, trigger);
	       }
	   }
	   return result;
	}

	public Trigger[] getTriggersOfJob(String jobName, String groupName) throws SchedulerException {
		return getScheduler().getTriggersOfJob(jobName, groupName);
	}

	public Date rescheduleJob(String triggerName, String groupName, Trigger newTrigger) throws SchedulerException {
		return getScheduler().rescheduleJob(triggerName, groupName, newTrigger);
	}

	public void setJob(JobDetail jobDetail) throws SchedulerException {
	   // addJob with replace set to true stores a new job or overwrites an existing one of the
	   // same name and group.
	   getScheduler().addJob(jobDetail, true);
      // update data structure only if no exceptions
	   synchronized(this) {
	      getJobs().put(jobDetail.getFullName(), jobDetail);
	   }
	}

	/**
	 * Builds a throwaway JobDetail only to get the cache key in the same full-name form that
	 * stored jobs use. The cache entry is removed before the scheduler delete, so it is gone even
	 * if that delete throws or finds nothing.
	 */
	public boolean deleteJob(String jobName, String groupName) throws SchedulerException {
	   synchronized(this) {
	      JobDetail dummy = new JobDetail();
	      dummy.setName(jobName);
	      dummy.setGroup(groupName);
	      getJobs().remove(dummy.getFullName());
	   }
		return getScheduler().deleteJob(jobName, groupName);
	}

	public void pauseJob(String jobName, String groupName) throws SchedulerException {
		getScheduler().pauseJob(jobName, groupName);
	}

	public void resumeJob(String jobName, String groupName) throws SchedulerException {
		getScheduler().resumeJob(jobName, groupName);
	}

	public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException {
		return getScheduler().getJobDetail(jobName, jobGroup);
	}

	public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException {
		return getScheduler().getTrigger(triggerName, triggerGroup);
	}

	public Calendar getCalendar(String calName) throws SchedulerException {
		return getScheduler().getCalendar(calName);
	}

	public boolean interrupt(String jobName, String groupName) throws UnableToInterruptJobException {
		return getScheduler().interrupt(jobName, groupName);
	}

	public void addTriggerListener(TriggerListener triggerListener) throws SchedulerException {
		getScheduler().addTriggerListener(triggerListener);
	}

	public JobDetail createNewJobDetails(JobType job) {
		return createNewJobDetails(job.getJobClass(), job.getName(), job.getBeanName(),
			job.getGroup());
	}

	/**
	 * Jobs built here do not request recovery; scheduleNewJob turns recovery on for the new jobs
	 * it stores itself. The bean name goes into the data map under JobParameter.BEAN_NAME.
	 */
	public JobDetail createNewJobDetails(Class type, String jobName, String beanName, String groupName) {
		JobDetail jobDetail = new JobDetail(jobName, groupName, type);
		jobDetail.setRequestsRecovery(false);
		jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), beanName);
		return jobDetail;
	}

	/**
	 * Names the trigger after the bean with a "Trigger" suffix in the job's group, binds it to the
	 * named job and gives it the job detail's data map, so scheduleNewJob takes its branch for
	 * triggers that name their job. On a misfire the trigger does nothing and waits for its next
	 * regular fire time. An invalid cron string throws ParseException.
	 */
	public CronTrigger createNewCronTrigger(String cronTrigger, String jobName, String beanName,
		String groupName, JobDetail jobDetails) throws ParseException {
		CronTrigger trigger = new CronTrigger(beanName+"Trigger", groupName, cronTrigger);
		trigger.setJobName(jobName);
		trigger.setJobGroup(groupName);
		trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
		trigger.setJobDataMap(jobDetails.getJobDataMap());
		return trigger;
	}

	private StdScheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(StdScheduler scheduler) {
		this.scheduler = scheduler;
	}

	// wait until this boolean isInitialized is set then return original list
	// if you don't do this you may be operating on an empty list if jobs are added or deleted
	// before the original list has been created
	private Map<String, JobDetail> getJobs() throws SchedulerException {
	   initialize();
		return jobs;
	}

	public NodeJobFactory getNodeJobFactory() {
      return nodeJobFactory;
   }

   public void setNodeJobFactory(NodeJobFactory nodeJobeFactory) {
      this.nodeJobFactory = nodeJobeFactory;
   }
}
