/*
 * Quartz trigger listener that can veto a job run after a misfire, for triggers whose data map
 * names the STALE_TRIGGER strategy under filter.strategy. triggerMisfired records, per trigger
 * name and group, whether the trigger's next fire time already lies 30 minutes or more behind now,
 * and vetoJobExecution consumes that record once to decide. Triggers without a strategy or without
 * a recorded misfire are not vetoed.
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
 * Trigger listener used to determine if a trigger will fire or not.  This will allow the 
 * control of misfired and stale jobs.
 */
public class TriggerFilter extends TelviRoObject implements TriggerListener {

	public static final String FILTER_STRATEGY_KEY = "filter.strategy";

	/**
	 * Misfire age, 1,800,000 ms, from which a trigger counts as stale.
	 */
	public static final long TIME_THRESHOLD = 1000 * 60 * 30; // 30 minutes

	private Node nodeModel;
	
	private SchedulerManager persistentSchedulerManager;
	
	private EventTemplateDAO eventTemplateDAO;

	/*
	 * There is no way to attach misfired data back to the veto decision.  This
	 * map keeps track of what determination was made regarding the triggers.  A 
	 * concurrent hash is used since it is accessed by several scheduler threads.
	 */
	private static Map<String, Boolean> MISFIRED_TRIGGERS = new ConcurrentHashMap<String, Boolean>();

	public String getName() {
		return "TriggerFilter";
	}

	public void triggerFired(Trigger trigger, JobExecutionContext context) {}
	
	/**
	 * Returns true only for a STALE_TRIGGER trigger with a recorded decision of true, and removes
	 * the record so it affects a single execution. An unknown strategy name makes valueOf throw;
	 * the exception is logged and the job is allowed to run.
	 */
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context){
		boolean result = false;
	
		Object filterStrategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
	
		if(filterStrategy != null) {
	
			try {
	
				switch(TriggerFilterStrategy.valueOf(filterStrategy.toString())){
					case STALE_TRIGGER:
	
						String triggerName = this.getTriggerName(trigger);
	
						if(MISFIRED_TRIGGERS.containsKey(triggerName)){
							result = MISFIRED_TRIGGERS.get(triggerName);
							MISFIRED_TRIGGERS.remove(triggerName);
						}
						
						break;
		            default:
		                // return false
		                break;
				}
			}
			catch(Exception e){
				getLogger().error(e.toString(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * Example: a STALE_TRIGGER trigger whose next fire time is 45 minutes behind now stores true,
	 * so its next execution is vetoed; at 10 minutes behind it stores false. A null next fire time
	 * records nothing. The STALE_TRIGGER case falls through to default, which only breaks.
	 */
	public void triggerMisfired(Trigger trigger){
		
		Object filterStrategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
		
		if(filterStrategy != null){
			
			try{
				
				switch(TriggerFilterStrategy.valueOf(filterStrategy.toString())){
					
					case STALE_TRIGGER:
						
						Date nextFireTime = trigger.getNextFireTime();
						
						Date now = new Date();
						
						if(nextFireTime != null){
							
							boolean stopMisfiredJob = (now.getTime() - nextFireTime.getTime()) >= TIME_THRESHOLD;
							
							logInfo(LogMessages.TRIGGER_MISFIRED, new Object[]{stopMisfiredJob});
							
							MISFIRED_TRIGGERS.put(this.getTriggerName(trigger), stopMisfiredJob);
						}
	
                    default:
                        // do nothing
                        break;
				}
				
			}
			catch(Exception e){
				getLogger().error(e.toString(), e);
			}
		}
	}

	public void triggerComplete(Trigger trigger, JobExecutionContext context, int triggerInstructionCode) {
	}
	
	/**
	 * Key into the misfire map, which is static and so shared by all instances: the trigger name
	 * and group joined with an underscore.
	 */
	private String getTriggerName(Trigger trigger){
		return trigger.getName() + "_" + trigger.getGroup();
	}
	
	public Node getNodeModel() {
		return nodeModel;
	}

	public void setNodeModel(Node nodeModel) {
		this.nodeModel = nodeModel;
	}

	public SchedulerManager getPersistentSchedulerManager() {
		return persistentSchedulerManager;
	}

	public void setPersistentSchedulerManager(SchedulerManager psm) {
		this.persistentSchedulerManager = psm;
	}
	
	public EventTemplateDAO getEventTemplateDAO() {
		return eventTemplateDAO;
	}

	public void setEventTemplateDAO(EventTemplateDAO etdao) {
		this.eventTemplateDAO = etdao;
	}
}
