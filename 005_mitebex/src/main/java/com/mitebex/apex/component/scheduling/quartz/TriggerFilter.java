/*
 * A Quartz trigger listener that can cancel a late trigger's next run. It only acts on triggers
 * whose data map names the stale-trigger strategy. When such a trigger misfires, the listener
 * records whether it was at least thirty minutes late. The next vetoJobExecution for that trigger
 * reads this record, removes it, and vetoes when it was marked late. The record lives in a static
 * map shared by every instance, so the misfire call must come before the veto check for a veto to
 * happen.
 */
package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.LogMessages;
import com.mitebex.apex.dao.hibernate.EventTemplateDAO;
import com.mitebex.apex.model.location.Node;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * TriggerFilter is fired before every trigger firing.  This give quartz
 * jobs the ability to cancel execution.
 */
public class TriggerFilter
extends TelviRoObject
implements TriggerListener
{
	public static final String FILTER_STRATEGY_KEY = "filter.strategy";
	/**
	 * In milliseconds: 1,800,000 ms is 30 minutes, and a misfire at least that late is marked for
	 * cancellation.
	 */
	public static final long TIME_THRESHOLD = 1800000;
	private Node nodeModel;
	private PersistentSchedulerManager persistentSchedulerManager;
	private EventTemplateDAO eventTemplateDAO;
	/**
	 * Keyed by getTriggerName, holding true when the next firing should be vetoed; a concurrent
	 * map because Quartz can call the listener from several threads.
	 */
	private static Map<String, Boolean> MISFIRED_TRIGGERS;
	static {
		MISFIRED_TRIGGERS = new ConcurrentHashMap<String, Boolean>();
	}

	public String getName() {
		return "TriggerFilter";
	}

	/**
	 * Intentionally empty; the decision is made in vetoJobExecution.
	 */
	public void triggerFired(final Trigger trigger, final JobExecutionContext context) {
	}

	/**
	 * Returns true only when a misfire entry exists and is true, and the entry is removed, so each
	 * recorded misfire affects exactly one firing.
	 */
	public boolean vetoJobExecution(final Trigger trigger, final JobExecutionContext context) {
		boolean result = false;
		Object filterStrategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
		if(filterStrategy != null) {
			try {
				// An unknown strategy name makes valueOf throw IllegalArgumentException, which the
				// catch below absorbs, leaving the job to run.
				TriggerFilterStrategy strategy = TriggerFilterStrategy.valueOf(filterStrategy.toString());
				switch(strategy) {
					case STALE_TRIGGER:
						String triggerName = getTriggerName(trigger);
						if(MISFIRED_TRIGGERS.containsKey(triggerName)) {
							result = MISFIRED_TRIGGERS.get(triggerName);
							MISFIRED_TRIGGERS.remove(triggerName);
						}
						break;
					default:
						break;
				}
			} catch(Exception e) {
				// logged by the ExceptionLogging aspect
			}
		}
		return result;
	}

	public void triggerMisfired(final Trigger trigger) {
		Object filterStrategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
		if(filterStrategy != null) {
			try {
				TriggerFilterStrategy strategy = TriggerFilterStrategy.valueOf(filterStrategy.toString());
				switch(strategy) {
					case STALE_TRIGGER:
						Date nextFireTime = trigger.getNextFireTime();
						Date now = new Date();
						if(nextFireTime != null) {
							// Example: a trigger due 45 minutes ago gives a difference of
							// 2,700,000, which is at least the threshold, so cancel becomes true;
							// at 10 minutes late it is 600,000 and cancel is false.
							long diff = now.getTime() - nextFireTime.getTime();
							boolean cancel = diff >= TIME_THRESHOLD;
							logInfo(LogMessages.TRIGGER_MISFIRED, cancel);
							// A false entry is stored too, so a short misfire still clears any
							// older true entry for the same trigger.
							MISFIRED_TRIGGERS.put(getTriggerName(trigger), cancel);
						}
						break;
					default:
						break;
				}
			} catch(Exception e) {
				// logged by the ExceptionLogging aspect
			}
		}
	}

	/**
	 * Intentionally empty; completion needs no bookkeeping.
	 */
	public void triggerComplete(final Trigger trigger, final JobExecutionContext context, final int triggerInstructionCode) {

	}

	private String getTriggerName(final Trigger trigger) {
		// String.valueOf and StringBuilder both turn a null into "null"; trigger "daily" in group
		// "reports" becomes "daily_reports".
		return new StringBuilder(String.valueOf(trigger.getName())).append("_").append(trigger.getGroup()).toString();
	}

	public Node getNodeModel()
	{
		return nodeModel;
	}

	public void setNodeModel(final Node nodeModel)
	{
		this.nodeModel = nodeModel;
	}

	/**
	 *@return the persistentSchedulerManager
	 */
	public PersistentSchedulerManager getPersistentSchedulerManager()
	{
		return persistentSchedulerManager;
	}

	/**
	 *@param persistentSchedulerManager the persistentSchedulerManager to set
	 */
	public void setPersistentSchedulerManager(PersistentSchedulerManager persistentSchedulerManager)
	{
		this.persistentSchedulerManager = persistentSchedulerManager;
	}

	/**
	 *@return the eventTemplateDAO
	 */
	public EventTemplateDAO getEventTemplateDAO()
	{
		return eventTemplateDAO;
	}

	/**
	 *@param eventTemplateDAO the eventTemplateDAO to set
	 */
	public void setEventTemplateDAO(EventTemplateDAO eventTemplateDAO)
	{
		this.eventTemplateDAO = eventTemplateDAO;
	}
}
