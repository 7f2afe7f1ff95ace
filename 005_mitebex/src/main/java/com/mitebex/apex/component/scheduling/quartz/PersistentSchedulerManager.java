/*
 * Wraps a StdScheduler and passes nearly every call straight through to it. It also keeps a
 * name-to-JobDetail map that the scheduleNewJob overloads consult to avoid storing a job or
 * trigger twice. setScheduler and setNodeJobFactory must run first. initialize then installs the
 * factory and loads every stored job into the map. After that, addJob, setJob, deleteJob and the
 * first branch of scheduleNewJob keep the map in step with the store. The scheduling methods touch
 * the map only while holding this object's monitor.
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

/**
 * {@link PersistentSchedulerManager} wraps the quartz scheduler and keeps track of the stored jobs.
 * PersistentSchedulerManager maintains a map of Quartz Job Names over the course of node instance execution.  In
 * theory this map matches the database's record of Quartz Job Names within a given Quartz instance name.
 *
 * In cases where a job was deleted during a node instance cycle, the map also reflects this change to the job.
 * On cases where another node instance begins, the map already contains job definitions that exist within the database.
 *
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.GodClass"})
public class PersistentSchedulerManager
extends TelviRoObject
{
	// Every public method reaches Quartz through this field, so any call made before setScheduler
	// fails with a NullPointerException.
	private StdScheduler scheduler;
	// Jobs known to be stored, keyed by their full name; used by scheduleNewJob
	// to decide whether a JobDetail still has to be stored.
	private Map<String, JobDetail> jobs;
	
	// Handed to the scheduler by initialize, so fired jobs are created as Spring beans instead of
	// by Quartz's default instantiation.
	private NodeJobFactory nodeJobFactory;

	public PersistentSchedulerManager()
	{
		super();
		// HashMap is not thread-safe, which is why the scheduling methods read and write it inside
		// synchronized(this).
		jobs = new HashMap<String, JobDetail>();
	}

	// The map is filled from the job store itself, keyed by JobDetail.getFullName(), which joins
	// group and name with a dot; job "report" in group "nightly" becomes "nightly.report".
	public void initialize()
		throws SchedulerException
	{
		// Ensure the scheduler has the correct job factory
		getScheduler().setJobFactory(getNodeJobFactory());
		for(final String jobGroup : getScheduler().getJobGroupNames())
		{
			for(final String jobName : getScheduler().getJobNames(jobGroup))
			{
				final JobDetail storedJobDetail = getScheduler().getJobDetail(jobName, jobGroup);
				// A null detail is skipped, so the map never holds null values and a lookup
				// returning null always means the job is unknown.
				if(storedJobDetail != null)
				{
					getJobs().put(storedJobDetail.getFullName(), storedJobDetail);
				}

			}
		}
	}

	@SuppressWarnings("PMD.UseStringBufferForStringAppends")
	public String getSchedulerName()
		throws SchedulerException
	{
		return(getScheduler().getSchedulerName());
	}

	public String getSchedulerInstanceId()
		throws SchedulerException
	{
		return(getScheduler().getSchedulerInstanceId());
	}

	public SchedulerContext getContext()
		throws SchedulerException
	{
		return(getScheduler().getContext());
	}

	// Starting does not call initialize, so the job factory and the map stay unset unless
	// initialize has already run.
	public void start()
		throws SchedulerException
	{
		getScheduler().start();
	}

	public void standby()
		throws SchedulerException
	{
		getScheduler().standby();
	}

	public boolean isInStandbyMode()
		throws SchedulerException
	{
		return(getScheduler().isInStandbyMode());
	}

	public void shutdown()
		throws SchedulerException
	{
		getScheduler().shutdown();
	}

	// With true, the call returns only after running jobs finish; the no-argument overload above
	// leaves that choice to Quartz's own shutdown().
	public void shutdown(final boolean waitForJobsToComplete)
		throws SchedulerException
	{
		getScheduler().shutdown(waitForJobsToComplete);
	}

	public boolean isShutdown()
		throws SchedulerException
	{
		return(getScheduler().isShutdown());
	}

	public SchedulerMetaData getMetaData() throws SchedulerException
	{
		return(getScheduler().getMetaData());
	}

	public List getCurrentlyExecutingJobs()
		throws SchedulerException
	{
		return(getScheduler().getCurrentlyExecutingJobs());
	}

	// Unlike scheduleNewJob, this never records the job in the map, so later scheduleNewJob calls
	// still treat it as unknown until initialize runs again.
	public Date scheduleJob(final JobDetail jobDetail, final Trigger trigger)
		throws SchedulerException
	{
		return(getScheduler().scheduleJob(jobDetail, trigger));
	}

	// Schedules only what is not already known. It returns the first fire time, or null when
	// nothing was scheduled. This method adds to jobs only a job it stores with an unbound trigger;
	// otherwise initialize, addJob and setJob fill it.
	@SuppressWarnings({"PMD.EmptyCatchBlock", "PMD.CyclomaticComplexity"})
	public Date scheduleNewJob(final JobDetail jobDetail, final Trigger trigger)
		throws SchedulerException
	{
		// This key format matches the one initialize, addJob and setJob use, so lookups hit
		// entries from all of them.
		final String jobFullName = jobDetail.getFullName();

		// Stays null on every path that schedules nothing, which lets callers tell "already known"
		// apart from "scheduled".
		Date result = null;

		// The trigger is explicitly not bound to a particular job
		if(trigger.getJobName() == null)
		{
			JobDetail storedJobDetail = null;
			synchronized(this)
			{
				// Only the lookup runs under the monitor; the scheduler call that follows runs
				// outside it.
				storedJobDetail = getJobs().get(jobFullName);
			}

			if(storedJobDetail == null)
			{
				// The caller's own JobDetail is changed and then stored in the map, so the caller
				// and the map share the same object from here on.
				storedJobDetail = jobDetail;
				// Ask quartz to re-execute the job if it was interrupted by a failure
				storedJobDetail.setRequestsRecovery(true);
				// If Quartz throws here, for example because the store already holds the job, the
				// exception escapes before the map is updated, so the map never records a job the
				// store refused.
				result = getScheduler().scheduleJob(storedJobDetail, trigger);
				synchronized(this)
				{
					getJobs().put(jobFullName, storedJobDetail);
				}
			}
			// We've already created this job once
			else
			{
				// The trigger is looked up in the store by its own name and group; if it already
				// exists, nothing is scheduled and null is returned.
				Trigger tDatabaseTrigger = getScheduler().getTrigger(trigger.getName(), trigger.getGroup());
				if(tDatabaseTrigger == null)
				{
					// This replaces the trigger's own data map with the known job's, so entries
					// the caller put on the trigger (such as a filter strategy) are lost.
					trigger.setJobDataMap(storedJobDetail.getJobDataMap());
					trigger.setJobGroup(jobDetail.getGroup());
					// The name and group come from the caller's detail, but they match the stored
					// one because the lookup used the same full name.
					trigger.setJobName(jobDetail.getName());
					// This overload attaches a trigger to a job that must already be in the store,
					// which is why it is used only once the map says the job exists.
					result = getScheduler().scheduleJob(trigger);
				}
			}

		}
		// The trigger is bound to a particular job
		else
		{
			JobDetail tJobDetail = null;
			synchronized(this)
			{
				// The key comes from the job the trigger names, not from jobDetail; for example, a
				// trigger bound to "nightly.report" is checked against that entry.
				tJobDetail = getJobs().get(trigger.getFullJobName());
			}
			// If we do not have a job in the database associated with our trigger,
			// build one and schedule it
			if(tJobDetail == null)
			{
				tJobDetail = jobDetail;
				// The map is not updated on this path, so repeating the call finds the job unknown
				// again and hands it to the scheduler once more.
				result = getScheduler().scheduleJob(tJobDetail, trigger);
			}
		}
		return(result);
	}

	public Date scheduleJob(final Trigger trigger)
		throws SchedulerException
	{
		return(getScheduler().scheduleJob(trigger));
	}

	// Works like the bound-trigger branch above: for a trigger naming job "nightly.report", it
	// schedules only when the map has no such entry and otherwise returns null.
	public Date scheduleNewJob(final Trigger trigger)
		throws SchedulerException
	{
		Date result = null;

		JobDetail tJobDetail = null;
		synchronized(this)
		{
			tJobDetail = getJobs().get(trigger.getFullJobName());
		}
		// Only schedule the trigger if its job is not known yet
		if(tJobDetail == null)
		{
			// Quartz needs the named job to be in the store already, so this succeeds only for
			// jobs that are stored but missing from the map, such as ones stored through
			// scheduleJob.
			result = getScheduler().scheduleJob(trigger);
		}
		return(result);
	}

	public boolean unscheduleJob(final String triggerName, final String groupName)
		throws SchedulerException
	{
		return(getScheduler().unscheduleJob(triggerName, groupName));
	}

	public Date rescheduleJob(final String triggerName, final String groupName, final Trigger newTrigger)
		throws SchedulerException
	{
		return(getScheduler().rescheduleJob(triggerName, groupName, newTrigger));
	}

	// With replace set to false, Quartz rejects a job that already exists; the exception then
	// skips the map update, so map and store stay aligned.
	public void addJob(final JobDetail jobDetail)
		throws SchedulerException
	{
		getScheduler().addJob(jobDetail, false);
		synchronized(this)
		{
			getJobs().put(jobDetail.getFullName(), jobDetail);
		}
	}

	// With replace set to true, both the stored definition and the map entry are overwritten by
	// the given detail.
	public void setJob(final JobDetail jobDetail)
		throws SchedulerException
	{
		getScheduler().addJob(jobDetail, true);
		synchronized(this)
		{
			getJobs().put(jobDetail.getFullName(), jobDetail);
		}
	}

	// A throwaway JobDetail is built only to get the same dotted full-name key the map uses; for
	// example, ("report", "nightly") removes "nightly.report".
	public boolean deleteJob(final String jobName, final String groupName)
		throws SchedulerException
	{
		synchronized(this)
		{
			final JobDetail detail = new JobDetail();
			detail.setName(jobName);
			detail.setGroup(groupName);
			// The map entry is dropped before the store is asked, so it is gone even when the
			// store deletion fails or finds no such job.
			getJobs().remove(detail.getFullName());
		}
		// Returns the store's answer, which is false when it held no such job.
		return(getScheduler().deleteJob(jobName, groupName));

	}

	public void triggerJob(final String jobName, final String groupName)
		throws SchedulerException
	{
		getScheduler().triggerJob(jobName, groupName);
	}

	// The one-off trigger is marked volatile, so Quartz does not persist it in the job store.
	public void triggerJobWithVolatileTrigger(final String jobName, final String groupName)
		throws SchedulerException
	{
		getScheduler().triggerJobWithVolatileTrigger(jobName, groupName);
	}

	// The given data map travels on the one-off trigger created for this firing.
	public void triggerJob(final String jobName, final String groupName, final JobDataMap data)
		throws SchedulerException
	{
		getScheduler().triggerJob(jobName, groupName, data);
	}

	public void triggerJobWithVolatileTrigger(final String jobName, final String groupName, final JobDataMap data)
		throws SchedulerException
	{
		getScheduler().triggerJobWithVolatileTrigger(jobName, groupName, data);
	}

	public void pauseJob(final String jobName, final String groupName)
		throws SchedulerException
	{
		getScheduler().pauseJob(jobName, groupName);
	}

	public void pauseJobGroup(final String groupName)
		throws SchedulerException
	{
		getScheduler().pauseJobGroup(groupName);
	}

	public void pauseTrigger(final String triggerName, final String groupName) throws SchedulerException
	{
		getScheduler().pauseTrigger(triggerName, groupName);
	}

	public void pauseTriggerGroup(final String groupName)
		throws SchedulerException
	{
		getScheduler().pauseTriggerGroup(groupName);
	}

	public void resumeJob(final String jobName, final String groupName)
		throws SchedulerException
	{
		getScheduler().resumeJob(jobName, groupName);
	}

	public void resumeJobGroup(final String groupName)
		throws SchedulerException
	{
		getScheduler().resumeJobGroup(groupName);
	}

	public void resumeTrigger(final String triggerName, final String groupName)
		throws SchedulerException
	{
		getScheduler().resumeTrigger(triggerName, groupName);
	}

	public void resumeTriggerGroup(final String groupName)
		throws SchedulerException
	{
		getScheduler().resumeTriggerGroup(groupName);
	}

	public void pauseAll()
		throws SchedulerException
	{
		getScheduler().pauseAll();
	}

	public void resumeAll()
		throws SchedulerException
	{
		getScheduler().resumeAll();
	}

	public String[] getJobGroupNames()
		throws SchedulerException
	{
		return(getScheduler().getJobGroupNames());
	}

	public String[] getJobNames(final String groupName)
		throws SchedulerException
	{
		return(getScheduler().getJobNames(groupName));
	}

	public Trigger[] getTriggersOfJob(final String jobName, final String groupName)
		throws SchedulerException
	{
		return(getScheduler().getTriggersOfJob(jobName, groupName));
	}

	public String[] getTriggerGroupNames()
		throws SchedulerException
	{
		return(getScheduler().getTriggerGroupNames());
	}

	public String[] getTriggerNames(final String groupName)
		throws SchedulerException
	{
		return(getScheduler().getTriggerNames(groupName));
	}

	public Set getPausedTriggerGroups()
		throws SchedulerException
	{
		return(getScheduler().getPausedTriggerGroups());
	}

	// Reads the store rather than the map, so it also finds jobs stored through scheduleJob that
	// the map does not track.
	public JobDetail getJobDetail(final String jobName, final String jobGroup)
		throws SchedulerException
	{
		return(getScheduler().getJobDetail(jobName, jobGroup));
	}

	public Trigger getTrigger(final String triggerName, final String triggerGroup)
		throws SchedulerException
	{
		return(getScheduler().getTrigger(triggerName, triggerGroup));
	}

	public int getTriggerState(final String triggerName, final String triggerGroup)
		throws SchedulerException
	{
		return(getScheduler().getTriggerState(triggerName, triggerGroup));
	}

	public void addCalendar(final String calName, final Calendar calendar, final boolean replace, final boolean updateTriggers)
		throws SchedulerException
	{
		getScheduler().addCalendar(calName, calendar, replace, updateTriggers);
	}

	public boolean deleteCalendar(final String calName)
		throws SchedulerException
	{
		return(getScheduler().deleteCalendar(calName));
	}

	public Calendar getCalendar(final String calName)
		throws SchedulerException
	{
		return(getScheduler().getCalendar(calName));
	}

	public String[] getCalendarNames()
		throws SchedulerException
	{
		return(getScheduler().getCalendarNames());
	}

	// Declares only UnableToInterruptJobException, matching the wrapped scheduler's interrupt.
	public boolean interrupt(final String jobName, final String groupName)
		throws UnableToInterruptJobException
	{
		return(getScheduler().interrupt(jobName, groupName));
	}

	public void addGlobalJobListener(final JobListener jobListener)
		throws SchedulerException
	{
		getScheduler().addGlobalJobListener(jobListener);
	}

	public void addJobListener(final JobListener jobListener)
		throws SchedulerException
	{
		getScheduler().addJobListener(jobListener);
	}

	// Removal is by the listener's name, so any global listener registered under that name is
	// removed, not just this particular object.
	public boolean removeGlobalJobListener(final JobListener jobListener)
		throws SchedulerException
	{
		return(getScheduler().removeGlobalJobListener(jobListener.getName()));
	}

	public boolean removeJobListener(final String name) throws SchedulerException
	{
		return(getScheduler().removeJobListener(name));
	}

	public List getGlobalJobListeners()
		throws SchedulerException
	{
		return(getScheduler().getGlobalJobListeners());
	}

	public Set getJobListenerNames()
		throws SchedulerException
	{
		return(getScheduler().getJobListenerNames());
	}

	public JobListener getJobListener(final String name)
		throws SchedulerException
	{
		return(getScheduler().getJobListener(name));
	}

	public void addGlobalTriggerListener(final TriggerListener triggerListener)
		throws SchedulerException
	{
		getScheduler().addGlobalTriggerListener(triggerListener);
	}

	public void addTriggerListener(final TriggerListener triggerListener)
		throws SchedulerException
	{
		getScheduler().addTriggerListener(triggerListener);
	}

	public boolean removeGlobalTriggerListener(final TriggerListener triggerListener)
		throws SchedulerException
	{
		return(getScheduler().removeGlobalTriggerListener(triggerListener.getName()));
	}

	public boolean removeTriggerListener(final String name)
		throws SchedulerException
	{
		return(getScheduler().removeTriggerListener(name));
	}

	public List getGlobalTriggerListeners()
		throws SchedulerException
	{
		return(getScheduler().getGlobalTriggerListeners());
	}

	public Set getTriggerListenerNames()
		throws SchedulerException
	{
		return(getScheduler().getTriggerListenerNames());
	}

	public TriggerListener getTriggerListener(final String name) throws SchedulerException
	{
		return(getScheduler().getTriggerListener(name));
	}

	public void addSchedulerListener(final SchedulerListener schedulerListener) throws SchedulerException
	{
		getScheduler().addSchedulerListener(schedulerListener);
	}

	public boolean removeSchedulerListener(final SchedulerListener schedulerListener) throws SchedulerException
	{
		return(getScheduler().removeSchedulerListener(schedulerListener));
	}

	public List getSchedulerListeners()
		throws SchedulerException
	{
		return(getScheduler().getSchedulerListeners());
	}

	// Kept private so outside code goes through the wrapper methods rather than bypassing the map
	// bookkeeping.
	private StdScheduler getScheduler()
	{
		return(scheduler);
	}

	public void setScheduler(final StdScheduler scheduler)
	{
		this.scheduler = scheduler;
	}
	
	// Returns the field itself, not a copy, so puts and removes through it change the shared map
	// directly.
	private Map<String, JobDetail> getJobs()
	{
		return jobs;
	}

	// Read by initialize when installing the factory on the scheduler.
	public NodeJobFactory getNodeJobFactory()
	{
		return(nodeJobFactory);
	}

	// Must be called before initialize, because that is the only place the factory reaches the
	// scheduler.
	public void setNodeJobFactory(final NodeJobFactory nodeJobeFactory)
	{
		nodeJobFactory = nodeJobeFactory;
	}
}
