/*
 * Wraps a Quartz StdScheduler and forwards most scheduling, trigger, calendar and listener calls
 * to it unchanged, while keeping a local map of job details that the scheduleNewJob methods check
 * before scheduling anything. setScheduler and setNodeJobFactory must be called before initialize,
 * which installs the job factory and fills the map from the jobs already in the scheduler's store.
 * Reads and writes of the map lock on this instance, but the scheduler calls around them run
 * outside the lock.
 */
package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobListener;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdScheduler;

public class PersistentSchedulerManager extends TelviRoObject {

	/**
	 * Every delegating method dereferences this, so calling one before setScheduler throws
	 * NullPointerException.
	 */
	private StdScheduler scheduler;
	/**
	 * initialize installs this on the scheduler, so jobs fired after that are created by it
	 * instead of by the scheduler's default factory.
	 */
	private NodeJobFactory nodeJobFactory;
	/**
	 * Keyed by JobDetail.getFullName(). initialize, addJob, setJob and scheduleNewJob with an
	 * unbound trigger add entries. Jobs stored through scheduleJob or scheduleNewJob with a bound
	 * trigger are not found here until initialize runs again.
	 */
	private Map<String, JobDetail> jobs = new HashMap<String, JobDetail>();

	/**
	 * Walks every job group and every job name in the store and caches each JobDetail found, so
	 * later scheduleNewJob calls recognise jobs persisted by earlier runs. Repeated calls add or
	 * overwrite entries but never remove ones whose jobs have left the store.
	 */
	public void initialize() throws SchedulerException {
		getScheduler().setJobFactory(getNodeJobFactory());
		String[] jobGroups = getScheduler().getJobGroupNames();
		for (String jobGroup : jobGroups) {
			String jobNames[] = getScheduler().getJobNames(jobGroup);
			for (String jobName : jobNames) {
				JobDetail jobDetail = getScheduler().getJobDetail(jobName, jobGroup);
				// A lookup can return null if the job disappears between listing and lookup; such
				// names are skipped.
				if (jobDetail != null) {
					// Quartz builds the full name as group, dot, name: group "reports" and name
					// "daily" give the key "reports.daily".
					getJobs().put(jobDetail.getFullName(), jobDetail);
				}
			}
		}
	}

	public String getSchedulerName() throws SchedulerException {
		return getScheduler().getSchedulerName();
	}

	public String getSchedulerInstanceId() throws SchedulerException {
		return getScheduler().getSchedulerInstanceId();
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

	public boolean isInStandbyMode() throws SchedulerException {
		return getScheduler().isInStandbyMode();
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

	/**
	 * Quartz throws ObjectAlreadyExistsException here if the job or trigger is already stored.
	 */
	public Date scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		return getScheduler().scheduleJob(jobDetail, trigger);
	}

	/**
	 * Schedule a new Job, for which no Job exists, if it is already present,
	 * it will not be scheduled again
	 */
	public Date scheduleNewJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		// Stays null whenever nothing is scheduled, so callers can tell a skipped call from a
		// scheduled one.
		Date triggered = null;
		JobDetail retrieveJobDetail = null;
		String fullJobName = jobDetail.getFullName();
		// A trigger that already names a job is checked against the cache under that job's full
		// name, which may differ from jobDetail's. If it is found nothing is scheduled; if not,
		// the pair is scheduled but not cached.
		if (trigger.getJobName() != null) {
			synchronized (this) {
				retrieveJobDetail = getJobs().get(trigger.getFullJobName());
			}
			if (retrieveJobDetail == null) {
				triggered = getScheduler().scheduleJob(jobDetail, trigger);
			}
		} else {
			// Unbound trigger: the job is looked up by jobDetail's own full name.
			synchronized (this) {
				retrieveJobDetail = getJobs().get(fullJobName);
			}
			if (retrieveJobDetail == null) {
				JobDetail scheduledJob = jobDetail;
				// scheduledJob is the same object as jobDetail, so the caller's detail is marked
				// to request recovery, letting Quartz re-execute the job if the scheduler stops
				// abruptly while it is running.
				scheduledJob.setRequestsRecovery(true);
				triggered = getScheduler().scheduleJob(scheduledJob, trigger);
				synchronized (this) {
					// Cached only after scheduleJob returns; if it throws, the map is left
					// unchanged.
					getJobs().put(fullJobName, scheduledJob);
				}
			} else {
				// Job already cached: the trigger is scheduled only if none with its name and
				// group is stored yet, so repeating the call with the same trigger returns null.
				Trigger retrieveScheduledTrigger = getScheduler().getTrigger(trigger.getName(), trigger.getGroup());
				if (retrieveScheduledTrigger == null) {
					// The trigger takes the cached job's data map, replacing any it carried, and
					// is then bound to jobDetail's group and name. For example, with
					// "reports.daily" cached, a new trigger "t2" becomes bound to group "reports"
					// and job "daily" before scheduleJob(Trigger) stores it.
					trigger.setJobDataMap(retrieveJobDetail.getJobDataMap());
					trigger.setJobGroup(jobDetail.getGroup());
					trigger.setJobName(jobDetail.getName());
					triggered = getScheduler().scheduleJob(trigger);
				}
			}
		}
		return triggered;
	}

	/**
	 * The trigger must reference a job already in the store; Quartz throws otherwise.
	 */
	public Date scheduleJob(Trigger trigger) throws SchedulerException {
		return getScheduler().scheduleJob(trigger);
	}

	/**
	 * Schedule a new Job, for which no Job exists, if it is already present,
	 * it will not be scheduled again
	 */
	public Date scheduleNewJob(Trigger trigger) throws SchedulerException {
		Date triggered = null;
		JobDetail retrieveJobDetail = null;
		// Only the cache is consulted, so a job stored through scheduleJob since the last
		// initialize counts as absent here.
		synchronized (this) {
			retrieveJobDetail = getJobs().get(trigger.getFullJobName());
		}
		// Schedules the trigger only when its job is not cached; a cached job yields null and
		// nothing is scheduled.
		if (retrieveJobDetail == null) {
			triggered = getScheduler().scheduleJob(trigger);
		}
		return triggered;
	}

	/**
	 * The cache is not touched, so the detail stays cached even when Quartz deletes a non-durable
	 * job whose last trigger this was.
	 */
	public boolean unscheduleJob(String triggerName, String triggerGroup) throws SchedulerException {
		return getScheduler().unscheduleJob(triggerName, triggerGroup);
	}

	public Date rescheduleJob(String triggerName, String triggerGroup, Trigger trigger) throws SchedulerException {
		return getScheduler().rescheduleJob(triggerName, triggerGroup, trigger);
	}

	/**
	 * Quartz accepts a job without a trigger only if it is durable, and with replace false it
	 * throws if the job exists; the cache is updated only after the store succeeds.
	 */
	public void addJob(JobDetail jobDetail) throws SchedulerException {
		getScheduler().addJob(jobDetail, false); // replacing not allowed
		synchronized (this) {
			getJobs().put(jobDetail.getFullName(), jobDetail);
		}
	}

	/**
	 * Same as addJob, except that a stored job with the same name is overwritten and its cached
	 * entry replaced.
	 */
	public void setJob(JobDetail jobDetail) throws SchedulerException {
		getScheduler().addJob(jobDetail, true); // replacing allowed
		synchronized (this) {
			getJobs().put(jobDetail.getFullName(), jobDetail);
		}
	}

	/**
	 * The cache entry is removed before the store call, so it is gone even if Quartz returns false
	 * or throws.
	 */
	public boolean deleteJob(String jobName, String groupName) throws SchedulerException {
		synchronized (this) {
			// A throwaway JobDetail is built only to produce the same full-name key that
			// initialize and addJob use.
			JobDetail jobDetail = new JobDetail();
			jobDetail.setName(jobName);
			jobDetail.setGroup(groupName);
			getJobs().remove(jobDetail.getFullName());
		}
		return getScheduler().deleteJob(jobName, groupName);
	}

	/**
	 * Fires the job once now through a one-shot trigger; the cache is not consulted.
	 */
	public void triggerJob(String jobName, String groupName) throws SchedulerException {
		getScheduler().triggerJob(jobName, groupName);
	}

	/**
	 * Like triggerJob, but the one-shot trigger is volatile, so it is not persisted in the job
	 * store.
	 */
	public void triggerJobWithVolatileTrigger(String jobName, String jobGroup) throws SchedulerException {
		getScheduler().triggerJobWithVolatileTrigger(jobName, jobGroup);
	}

	/**
	 * jobDataMap goes on the one-shot trigger, so the job sees it merged over its own data for
	 * that run only.
	 */
	public void triggerJob(String jobName, String jobGroup, JobDataMap jobDataMap) throws SchedulerException {
		getScheduler().triggerJob(jobName, jobGroup, jobDataMap);
	}

	public void triggerJobWithVolatileTrigger(String jobName, String jobGroup, JobDataMap jobDataMap) throws SchedulerException {
		getScheduler().triggerJobWithVolatileTrigger(jobName, jobGroup, jobDataMap);
	}

	/**
	 * Pausing and resuming change trigger states in the store only; the cache does not track them.
	 */
	public void pauseJob(String jobName, String jobGroup) throws SchedulerException {
		getScheduler().pauseJob(jobName, jobGroup);
	}

	public void pauseJobGroup(String groupName) throws SchedulerException {
		getScheduler().pauseJobGroup(groupName);
	}

	public void pauseTrigger(String triggerName, String triggerGroup) throws SchedulerException {
		getScheduler().pauseTrigger(triggerName, triggerGroup);
	}

	public void pauseTriggerGroup(String groupName) throws SchedulerException {
		getScheduler().pauseTriggerGroup(groupName);
	}

	public void resumeJob(String jobName, String jobGroup) throws SchedulerException {
		getScheduler().resumeJob(jobName, jobGroup);
	}

	public void resumeJobGroup(String groupName) throws SchedulerException {
		getScheduler().resumeJobGroup(groupName);
	}

	public void resumeTrigger(String triggerName, String triggerGroup) throws SchedulerException {
		getScheduler().resumeTrigger(triggerName, triggerGroup);
	}

	public void resumeTriggerGroup(String groupName) throws SchedulerException {
		getScheduler().resumeTriggerGroup(groupName);
	}

	public void pauseAll() throws SchedulerException {
		getScheduler().pauseAll();
	}

	public void resumeAll() throws SchedulerException {
		getScheduler().resumeAll();
	}

	public String[] getJobGroupNames() throws SchedulerException {
		return getScheduler().getJobGroupNames();
	}

	public String[] getJobNames(String groupName) throws SchedulerException {
		return getScheduler().getJobNames(groupName);
	}

	public Trigger[] getTriggersOfJob(String jobName, String groupName) throws SchedulerException {
		return getScheduler().getTriggersOfJob(jobName, groupName);
	}

	public String[] getTriggerGroupNames() throws SchedulerException {
		return getScheduler().getTriggerGroupNames();
	}

	public String[] getTriggerNames(String groupName) throws SchedulerException {
		return getScheduler().getTriggerNames(groupName);
	}

	public Set getPausedTriggerGroups() throws SchedulerException {
		return getScheduler().getPausedTriggerGroups();
	}

	public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException {
		return getScheduler().getJobDetail(jobName, jobGroup);
	}

	public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException {
		return getScheduler().getTrigger(triggerName, triggerGroup);
	}

	public int getTriggerState(String triggerName, String triggerGroup) throws SchedulerException {
		return getScheduler().getTriggerState(triggerName, triggerGroup);
	}

	/**
	 * With updateTriggers true, Quartz recomputes the next fire times of triggers that use
	 * calName.
	 */
	public void addCalendar(String calName, Calendar calendar, boolean replace, boolean updateTriggers) throws SchedulerException {
		getScheduler().addCalendar(calName, calendar, replace, updateTriggers);
	}

	public boolean deleteCalendar(String calendarName) throws SchedulerException {
		return getScheduler().deleteCalendar(calendarName);
	}

	public Calendar getCalendar(String calendarName) throws SchedulerException {
		return getScheduler().getCalendar(calendarName);
	}

	public String[] getCalendarNames() throws SchedulerException {
		return getScheduler().getCalendarNames();
	}

	/**
	 * Quartz throws UnableToInterruptJobException when a matching running job does not implement
	 * InterruptableJob.
	 */
	public boolean interrupt(String jobName, String groupName) throws UnableToInterruptJobException {
		return getScheduler().interrupt(jobName, groupName);
	}

	public void addGlobalJobListener(JobListener jobListener) throws SchedulerException {
		getScheduler().addGlobalJobListener(jobListener);
	}

	/**
	 * A non-global listener only hears jobs that list its name; registering it here attaches it to
	 * no job.
	 */
	public void addJobListener(JobListener jobListener) throws SchedulerException {
		getScheduler().addJobListener(jobListener);
	}

	/**
	 * Quartz removes global listeners by name, so whichever listener is registered under this
	 * one's name is removed.
	 */
	public boolean removeGlobalJobListener(JobListener jobListener) throws SchedulerException {
		return getScheduler().removeGlobalJobListener(jobListener.getName());
	}

	public boolean removeJobListener(String name) throws SchedulerException {
		return getScheduler().removeJobListener(name);
	}

	public List getGlobalJobListeners() throws SchedulerException {
		return getScheduler().getGlobalJobListeners();
	}

	public Set getJobListenerNames() throws SchedulerException {
		return getScheduler().getJobListenerNames();
	}

	public JobListener getJobListener(String name) throws SchedulerException {
		return getScheduler().getJobListener(name);
	}

	public void addGlobalTriggerListener(TriggerListener triggerListener) throws SchedulerException {
		getScheduler().addGlobalTriggerListener(triggerListener);
	}

	public void addTriggerListener(TriggerListener triggerListener) throws SchedulerException {
		getScheduler().addTriggerListener(triggerListener);
	}

	/**
	 * Removal is by name, as in removeGlobalJobListener.
	 */
	public boolean removeGlobalTriggerListener(TriggerListener triggerListener) throws SchedulerException {
		return getScheduler().removeGlobalTriggerListener(triggerListener.getName());
	}

	public boolean removeTriggerListener(String name) throws SchedulerException {
		return getScheduler().removeTriggerListener(name);
	}

	public List getGlobalTriggerListeners() throws SchedulerException {
		return getScheduler().getGlobalTriggerListeners();
	}

	public Set getTriggerListenerNames() throws SchedulerException {
		return getScheduler().getTriggerListenerNames();
	}

	public TriggerListener getTriggerListener(String name) throws SchedulerException {
		return getScheduler().getTriggerListener(name);
	}

	public void addSchedulerListener(SchedulerListener schedulerListener) throws SchedulerException {
		getScheduler().addSchedulerListener(schedulerListener);
	}

	public boolean removeSchedulerListener(SchedulerListener schedulerListener) throws SchedulerException {
		return getScheduler().removeSchedulerListener(schedulerListener);
	}

	public List getSchedulerListeners() throws SchedulerException {
		return getScheduler().getSchedulerListeners();
	}

	/**
	 * Returns the injected scheduler as is, with no null check.
	 */
	private StdScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Must be called before initialize or any delegating method.
	 */
	public void setScheduler(StdScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Returns the live map, not a copy; every caller except initialize locks this first.
	 */
	private Map<String, JobDetail> getJobs() {
		return jobs;
	}

	public NodeJobFactory getNodeJobFactory() {
		return nodeJobFactory;
	}

	/**
	 * Takes effect on the scheduler only when initialize next runs.
	 */
	public void setNodeJobFactory(NodeJobFactory nodeJobFactory) {
		this.nodeJobFactory = nodeJobFactory;
	}
}
