/*
 * Vetoes Quartz job runs for triggers that misfired long ago, but only for triggers whose job data
 * map selects the STALE_TRIGGER strategy. triggerMisfired judges staleness and records the verdict
 * in a static map keyed by trigger name and group, and vetoJobExecution later reads and removes
 * that verdict. The misfire callback must come before the veto check for a cancellation to happen;
 * without a recorded verdict the job runs.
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

public class TriggerFilter  extends TelviRoObject implements TriggerListener {
    
	public static final String FILTER_STRATEGY_KEY = ""; //$NON-NLS-1$
	/**
	 * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
	 */
	public static final long TIME_THRESHOLD = 1000 * 60 * 30; 
	
    private Node nodeModel;
    private PersistentSchedulerManager persistentSchedulerManager;
    private EventTemplateDAO eventTemplateDAO;
    /**
     * Static, so all instances share it; an entry lives from a misfire until the next veto check
     * for the same trigger.
     */
    private static Map<String, Boolean> MISFIRED_TRIGGERS;
    
    static {
        MISFIRED_TRIGGERS = new ConcurrentHashMap<String, Boolean>();
    }
    
    @Override
    public String getName() {
        return "";
    }

    public void triggerFired(Trigger trigger, JobExecutionContext context) {
    
    }

    /**
     * Returns true only when a recorded misfire verdict says cancel; a missing strategy or an
     * unknown enum name (valueOf throws and is caught) leaves the result false.
     */
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
    	
    	boolean cancelJob = false;
    	
    	Object strategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
        if (strategy != null) {
        	try {
	    	TriggerFilterStrategy filterStrategy = TriggerFilterStrategy.valueOf(strategy.toString());
	    	
	    	switch (filterStrategy) {
			case STALE_TRIGGER:
			{
				String triggerName = getTriggerName(trigger);
				if (MISFIRED_TRIGGERS.containsKey(triggerName)) {
					cancelJob = MISFIRED_TRIGGERS.get(triggerName);
					// Removing the entry makes the verdict apply to one firing only; later firings
					// run unless a new misfire is recorded.
					MISFIRED_TRIGGERS.remove(triggerName);
				}
				break;
			}
	    	}
        	} catch (Exception e) {
        		// reported by the exception logging aspect
        	}
        }
    	
        return cancelJob;
    }
    
    public void triggerMisfired(Trigger trigger) {

    	Object strategy = trigger.getJobDataMap().get(FILTER_STRATEGY_KEY);
        if (strategy != null) {
        	try {
	    	TriggerFilterStrategy filterStrategy = TriggerFilterStrategy.valueOf(strategy.toString());
	    	
	    	switch (filterStrategy) {
			case STALE_TRIGGER:
			{
		    	Date nextScheduled = trigger.getNextFireTime();
		    	Date current = new Date();
		    	
		    	// When there is no next fire time, nothing is recorded, so the later veto check
		    	// lets the job run.
		    	if (nextScheduled != null) {
		        	// For example, a next fire time 40 minutes past gives 2,400,000 >= 1,800,000,
		        	// so cancel; 10 minutes past, or a time in the future (negative difference),
		        	// gives false.
		        	boolean cancelJob = ((current.getTime() - nextScheduled.getTime()) >= TIME_THRESHOLD);
		        	this.logInfo(LogMessages.TRIGGER_MISFIRED, cancelJob);
		        	
		        	// We'll store the information about whether or not the job should be canceled on the trigger
		        	// name and group, so we can retrieve it when the veto request method is called.
		        	MISFIRED_TRIGGERS.put(getTriggerName(trigger), cancelJob);
		    	}
		    	break;
			}
	    	}
        	} catch (Exception e) {
        		// reported by the exception logging aspect
        	}
        }
    }

    public void triggerComplete(Trigger trigger, JobExecutionContext context, int status)
    {       
    }
    
    /**
     * Must build the same key in both callbacks so the veto check finds the verdict stored at
     * misfire time.
     */
    private String getTriggerName(Trigger trigger) {
    	return new StringBuilder(String.valueOf(trigger.getName()))
    		.append("")
    		.append(trigger.getGroup()).toString();
    }

    /**
     * @return the nodeModel
     */
    public Node getNodeModel() {
        return nodeModel;
    }

    /**
     * @param nodeModel the nodeModel to set
     */
    public void setNodeModel(Node nodeModel) {
        this.nodeModel = nodeModel;
    }

    /**
     * @return the persistentSchedulerManager
     */
    public PersistentSchedulerManager getPersistentSchedulerManager() {
        return persistentSchedulerManager;
    }

    /**
     * @param persistentSchedulerManager 
     * the persistentSchedulerManager to set
     */
    public void setPersistentSchedulerManager(
            PersistentSchedulerManager persistentSchedulerManager) {
        this.persistentSchedulerManager = persistentSchedulerManager;
    } 

    /**
     * @return the eventTemplateDAO
     */
    public EventTemplateDAO getEventTemplateDAO() {
        return eventTemplateDAO;
    }

    /**
     * @param eventTemplateDAO the eventTemplateDAO to set
     */
    public void setEventTemplateDAO(EventTemplateDAO eventTemplateDAO) {
        this.eventTemplateDAO = eventTemplateDAO;
    }
}
