package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.LogMessages;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.jdbcjobstore.DriverDelegate;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.utils.DBConnectionManager;

/**
 * This agent periodically checks whether the triggers of APE jobs are stuck in
 * the acquired state, and if so resets them.
 * 
 */
public class TriggerRecoverAgent extends TelviRoObject
{
	/**
	 * Timer schedule delay and period are in milliseconds, so timerDelaySecs and timerIntervalSecs
	 * are passed to it unchanged and used as milliseconds.
	 */
	public static final String BEAN_NAME = "triggerRecoverAgent";

	final Timer checkTimer;
	/**
	 * Maps each trigger found in ACQUIRED state to the previous fire time it had at that check; an
	 * entry lasts until the trigger leaves that state or is reset.
	 */
	final Map<TriggerKey, Date> acquired;

	private JobStoreSupport storeSupport;
	private DriverDelegate delegate;

	protected final StdScheduler scheduler;
	private final int timerDelaySecs;
	private final int timerIntervalSecs;

	/**
	 * Constructs an instance of TriggerRecoverAgent.
	 * 
	 * @param scheduler
	 *            the scheduler whose triggers are checked.
	 * @param timerDelaySecs
	 *            specifies the delay in milliseconds before task is to be
	 *            executed.
	 * @param timerIntervalSecs
	 *            specifies the time in milliseconds between successive task
	 *            executions.
	 */
	public TriggerRecoverAgent(StdScheduler scheduler, int timerDelaySecs, int timerIntervalSecs)
	{
		// new Timer(String) runs a non-daemon thread, so it keeps the JVM alive until stop() is
		// called.
		checkTimer = new Timer("TriggerRecoverAgent timer");
		storeSupport = null;
		delegate = null;
		acquired = new HashMap<TriggerKey, Date>();
		this.scheduler = scheduler;
		this.timerDelaySecs = timerDelaySecs;
		this.timerIntervalSecs = timerIntervalSecs;
	}

	/**
	 * Stop the timer.
	 */
	public void stop()
	{
		// A cancelled Timer cannot take new tasks, so calling start() after stop() throws
		// IllegalStateException.
		checkTimer.cancel();
	}

	/**
	 * Obtain the job store's driver delegate and start the timer. If it is not
	 * able to do so, do not activate the timer.
	 */
	public void start()
	{
		// Reads the private "sched" field by reflection. If it is absent, the agent stays
		// inactive.
		QuartzScheduler quartzScheduler = (QuartzScheduler)getFieldValue(scheduler, "sched");
		if (quartzScheduler == null)
		{
			return;
		}
		QuartzSchedulerResources resources = (QuartzSchedulerResources)getFieldValue(quartzScheduler, "resources");
		if (resources == null)
		{
			return;
		}
		if (resources.getJobStore() instanceof JobStoreSupport)
		{
			storeSupport = (JobStoreSupport)resources.getJobStore();
		}
		if (storeSupport == null)
		{
			// Should always be executing in a jdbc-connected application; if
			// not, print a message in the logs.
			logWarn(LogMessages.CHECK_TRIGGERS_NON_PERSISTENT_STORE);
			return;
		}
		// getDelegate is invoked by reflection on JobStoreSupport itself, because
		// getDeclaredMethod does not search superclasses of the runtime class.
		delegate = (DriverDelegate)getMethodValue(storeSupport, JobStoreSupport.class, "getDelegate", new Class[0], new Object[0]);
		if (delegate == null)
		{
			return;
		}
		checkTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Catches Throwable because an exception escaping TimerTask.run would end the
				// timer thread and stop all later checks.
				try
				{
					checkTriggers();
				}
				catch (Throwable e)
				{
					logWarn(LogMessages.CHECK_TRIGGERS_UNEXPECTED_EXCEPTION, e);
				}
			}
		}, timerDelaySecs, timerIntervalSecs);
	}

	/**
	 * Checks the triggers of every scheduled APE job. A trigger that is found
	 * in the acquired state on two consecutive checks with an unchanged
	 * previous fire time is reset.
	 */
	void checkTriggers() throws SchedulerException
	{
		// Jobs that are not currently scheduled are skipped.
		for (JobType job : SchedulableAPEJobs.values())
		{
			if (getScheduler().getJobDetail(job.getName(), job.getGroup()) == null)
			{
				// Since there is no point in checking for a trigger that does
				// not exist...
				continue;
			}
			Trigger[] triggers = getScheduler().getTriggersOfJob(job.getName(), job.getGroup());
			for (Trigger trigger : triggers)
			{
				checkTrigger(trigger);
			}
		}
	}

	void checkTrigger(Trigger trigger) throws SchedulerException
	{
		TriggerKey triggerKey = TriggerKey.triggerKey(trigger.getName(), trigger.getGroup());
		if (!isTriggerBlocked(triggerKey))
		{
			// Also reached when the state lookup failed, which discards any earlier sighting.
			acquired.remove(triggerKey);
			return;
		}
		if (!acquired.containsKey(triggerKey))
		{
			acquired.put(triggerKey, trigger.getPreviousFireTime());
			return;
		}
		Date previousFired = acquired.get(triggerKey);
		// Resets only if the stored and current previous fire times are equal or both null.
		// Example: stored 10:00 and still 10:00 means reset. A current 10:05 is stored instead,
		// and the check waits one more interval.
		if ((previousFired == null || previousFired.equals(trigger.getPreviousFireTime())) && (trigger.getPreviousFireTime() == null || trigger.getPreviousFireTime().equals(previousFired)))
		{
			resetTrigger(trigger);
		}
		else
		{
			acquired.put(triggerKey, trigger.getPreviousFireTime());
		}
	}

	void resetTrigger(Trigger trigger) throws SchedulerException
	{
		logWarn(LogMessages.CHECK_TRIGGERS_RESET_TRIGGER, getScheduler().getSchedulerName(), trigger.getJobName(), trigger.getGroup());
		trigger.setMisfireInstruction(1);
		TriggerKey triggerKey = TriggerKey.triggerKey(trigger.getName(), trigger.getGroup());
		try
		{
			getScheduler().rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
		}
		finally
		{
			// Always clears the entry, even if rescheduling throws, so the next check starts over
			// from a first sighting.
			acquired.remove(triggerKey);
		}
	}

	boolean isTriggerBlocked(TriggerKey triggerKey)
	{
		Connection conn = null;
		try
		{
			conn = DBConnectionManager.getInstance().getConnection(storeSupport.getDataSource());
			String state = delegate.selectTriggerState(conn, triggerKey.getName(), triggerKey.getGroup());
			// Only the ACQUIRED state counts as blocked.
			return Arrays.asList(new String[]{ "ACQUIRED" }).contains(state);
		}
		catch (Exception e)
		{
			logWarn(LogMessages.CHECK_TRIGGERS_UNEXPECTED_EXCEPTION, e);
			// A failed lookup counts as not blocked, so no reset can follow from a database error.
			return false;
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
				logWarn(LogMessages.CHECK_TRIGGERS_UNEXPECTED_EXCEPTION, e);
			}
		}
	}

	/**
	 * Gets the value in the field fieldName of the object. Should be used with
	 * caution, since if applied on fields of private classes/objects, there is
	 * never guarantees that they will exist in future versions.
	 */
	private <T> T getFieldValue(Object object, String fieldName)
	{
		try
		{
			// getDeclaredField looks only at the runtime class, not its superclasses.
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return (T)field.get(object);
		}
		catch (Exception e)
		{
			logWarn(LogMessages.METHOD_NOT_EXISTS, object.getClass(), "field", fieldName);
			return null;
		}
	}

	/**
	 * Obtains the executed value of methodName in the class, if it exists. This
	 * has to be used if there is no other alternative, since it breaks
	 * encapsulation and if future versions of the API is changed in a major
	 * way, functionalities breaks.
	 */
	private <T> T getMethodValue(Object object, Class clazz, String methodName, Class[] parameters, Object[] args)
	{
		try
		{
			Class found = getClassFromHierarchy(object, clazz);
			if (found == null)
			{
				logWarn(LogMessages.METHOD_NOT_EXISTS, object.getClass(), "method", methodName);
				return null;
			}
			Method method = found.getDeclaredMethod(methodName, parameters);
			method.setAccessible(true);
			return (T)method.invoke(object, args);
		}
		catch (Exception e)
		{
			logWarn(LogMessages.METHOD_NOT_EXISTS, object.getClass(), "method", methodName);
			return null;
		}
	}

	/**
	 * Attempts to find clazz exists in the object's type hierarchy. Returns the
	 * class if found and null otherwise.
	 */
	private Class getClassFromHierarchy(Object obj, Class clazz)
	{
		Class myClass = obj.getClass();
		// Walks superclasses only, so an interface never matches. Returns null when clazz is not
		// an ancestor.
		while (myClass != null && !myClass.equals(clazz))
			myClass = myClass.getSuperclass();

		return myClass;
	}

	private StdScheduler getScheduler()
	{
		return scheduler;
	}
}
