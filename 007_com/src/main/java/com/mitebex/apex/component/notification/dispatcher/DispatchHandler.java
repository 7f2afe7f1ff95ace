/*
 * Turns a work request into up to its available-resource count of engine jobs, each sent to the
 * node component context as a device-engine payload message. For SIP requests when the MSP flag is
 * set, it first builds a reserved-capacity calculator from the active outbound line count and
 * every organization's quota totals. Before each job it asks the calculator which organizations
 * still have outbound capacity, and an empty answer posts a misconfiguration message and stops the
 * loop. When creating or posting a job throws, the job's notifications are reset in the database
 * with bounded retries. Services arrive through setters, and initialize needs the organization
 * service set first.
 */
package com.mitebex.apex.component.notification.dispatcher;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.utils.OrgReservedCapacity;
import com.mitebex.apex.services.utils.ReservedCapacityCalculator;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;

/**
 * Component responsible for handling incoming WorkRequests. Creates engine
 * jobs and posts them to the node component context for the device engines
 * to handle.
 * 
 */
public class DispatchHandler extends TelviRoObject {

	private NodeComponentContext nodeComponentContext;
	private NotificationService notificationService;
	private ContactSessionService contactSessionService;
	/**
	 * Stays false until initialize or the setter runs, so quotas are skipped before then.
	 */
	private boolean isMSPinstalled = false; 
	private long nodeId;
    private OrganizationService organizationService;
    
	/** Strings held in encoded form, decoded at class load. */
	private static final String[] STRINGS = { decode(""), decode("") };
	
	/**
	 * Retry pause in milliseconds; with RESET_RETRY_TIMES at 12, a reset that keeps failing sleeps
	 * 12 times, about 120 seconds.
	 */
	private static int RESET_RETRY_INTERVAL = 10000;
	private static int RESET_RETRY_TIMES = 12;
	
    public void initialize() {
        // The flag is read once here and later requests reuse it; a null organization service
        // raises a NullPointerException.
        setMSPinstalled( getOrganizationService().isMSPInstalled() );
    }
	
	public void handlerWorkRequest(WorkRequest workRequest) {

		// A null request is logged and dropped instead of reaching process.
		if (workRequest == null) {
			logWarn(LogMessages.PROCESS_WORK_FAILED);
			return;
		}

		process(workRequest);
	}
	
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	
	public ContactSessionService getContactSessionService() {
		// Fails fast with an uninitialized exception rather than handing callers null.
		if (contactSessionService == null) {
		    throw new TelviRoUninitializedException(logString(LogMessages.CON_SESSION_UNINITIAL));
		}
		return contactSessionService;
	}

	public void setContactSessionService(
			ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

    private NotificationService getNotificationService() {
        if (notificationService== null) {
            throw new TelviRoUninitializedException(STRINGS[1]);
        }
        return notificationService;
    }
    
	@SuppressExceptionLogging
	private void process(WorkRequest workRequest) {
	    ensureValidParameter(workRequest);
	    int availableResources = workRequest.getAvailableResources();
	    MessageProtocol protocol = workRequest.getProtocol();
	    long clusterId = workRequest.getClusterId();
	    boolean success = true;
	    
	    logInfo(
	        LogMessages.WORK_REQUEST_PROCESSING, 
	        protocol, clusterId, workRequest.getPoster().getMessageBusId()
	    );
	    
	    // Quotas apply only when the protocol is SIP and the MSP flag is set.
	    boolean applyQuotas = applyCompanyQuotas(protocol);
	    ReservedCapacityCalculator calculator = null;
	    if (applyQuotas) {
	    	long totalActiveLines = getNotificationService().getCountOfActiveSIPOutboundThreads();
	        logInfo(LogMessages.APPLYING_COMPANY_QUOTAS, protocol, totalActiveLines);
	    	
	    	List<OrgReservedCapacity> orgsCapacity = new ArrayList<OrgReservedCapacity>();
	    	for (OrgQuotas quotas: getNotificationService().getAllOrgQuotaTotals()) {
	    		// Quota values are narrowed with intValue before being widened to long.
	    		long reservedInbound = quotas.getMinVoiceLinesInbound().intValue();
	    		long reservedOutbound = quotas.getMinVoiceLinesOutbound().intValue();
	    		long orgId = quotas.getOrganization().getId();
	    		orgsCapacity.add(new OrgReservedCapacity(orgId, reservedInbound, reservedOutbound));
	    	}
	    	// Built once per request, so the total active line count is a snapshot taken before
	    	// the loop.
	    	calculator = new ReservedCapacityCalculator(totalActiveLines, orgsCapacity);
	    }
	    
	    // Ends after availableResources slots or at the first slot that sets success to false.
	    // With 3 resources and a null job on the second slot, only one job is posted.
	    for (int count = 0; success && count < availableResources; count++) {
	    	Job engineJob = null;
	    	
	        try {
	        	List<Long> orgsToUse = null;
	        	
	        	if (applyQuotas) {
	        		// Per-organization session counts are read again on every slot, not cached for
	        		// the request.
	        		Map<Long, Long> outboundActiveByOrgId = getContactSessionService().getCountOfSessionsByOrg(SessionType.OUTBOUND);
	        		Map<Long, Long> inboundActiveByOrgId = getContactSessionService().getCountOfSessionsByOrg(SessionType.INBOUND);

	        		if (calculator != null) {
	        			orgsToUse = calculator.calculateOrgsWithOutboundCapacity(outboundActiveByOrgId, inboundActiveByOrgId);
	        		}
	        		
	        		// orgsToUse only chooses among these branches and is logged. It is not passed
	        		// to createEngineJob, so a null result still lets the job be created.
	        		if (orgsToUse == null) {
	        			if (calculator.getTotalReservedLines() > 0) {
			        		logDebug(LogMessages.AVAILABLE_CAPACITY_BELOW_CONFIGURED_QUOTAS, 
	        				            calculator.getTotalActiveLines(), calculator.getTotalReservedLines());
	        			} else {
	        				logDebug(LogMessages.NO_CONFIGURED_QUOTAS, protocol.toString());
	        			}
	        		} else if (orgsToUse.isEmpty()) {
		        		logWarn(LogMessages.NO_AVAILABLE_CAPACITY, protocol.toString());
		        		String message = logString(LogMessages.NO_AVAILABLE_CAPACITY, protocol.toString());
		        		ComponentMisconfigurationMessage misConfiguredMessage = new ComponentMisconfigurationMessage(message, ComponentType.NOTIFICATION_DISPATCHER);
		        		getNodeComponentContext().post(misConfiguredMessage);
		        		
		        		//active lines is also now known to be at capacity.
		        		success = false;
		        		continue;
	        		} else {
	        			logDebug(LogMessages.DISPATCHING_TO_ORGS, orgsToUse);
	        		}
	        	}
	        	
	        	// A null job means there is nothing to dispatch, and the loop ends.
	        	engineJob = getNotificationService().createEngineJob(getNodeId(), protocol);
	        	if (engineJob == null) {
	        		success = false;
	        		continue;
	        	}
	        	// The message starts with the request's cluster id and is then given the job's.
	        	// clusterId keeps the last job's value for the closing log.
	        	DeviceEnginePayloadMessage message = new DeviceEnginePayloadMessage(clusterId, protocol);
	        	clusterId = engineJob.getClusterId();
	        	message.setJob(engineJob);
	        	message.setClusterId(clusterId);
	        	// flush runs before post, so if flush throws, the message is never posted and the
	        	// catch resets the job.
	        	getNotificationService().flush();
	            getNodeComponentContext().post(message);
	
	            logInfo(LogMessages.SENDING_WORK, workRequest.getClusterId(), message.toPrintableString());
	        } catch (HibernateOptimisticLockingFailureException e) {
                resetDispatchToDatabase(engineJob);
	        } catch (Exception e) {
	        	logError(LogMessages.UNHANDLED_EXCEPTION, e);
                resetDispatchToDatabase(engineJob);
	        }
	    }	
	    
	    logInfo(LogMessages.WORK_REQUEST_PROCESSED, protocol, clusterId, workRequest.getPoster().getMessageBusId());
	}
	
	@SuppressExceptionLogging
    private void resetDispatchToDatabase(Job engineJob) {
        // Does nothing when there is no job or the job has no notification ids.
        if (engineJob != null && !engineJob.getNotificationIds().isEmpty()) {
            List<Long> notificationIds = engineJob.getNotificationIds();
            int count = 0;
            boolean success = false;
            // Each attempt counts toward the limit. It stops at the first success or after
            // RESET_RETRY_TIMES attempts, and if every attempt fails it gives up without throwing.
            while (!success && count < RESET_RETRY_TIMES) {
                try {
                    logWarn(LogMessages.RESET_WORK, getIdString(notificationIds));
                    getNotificationService().resetNotificationDispatch(notificationIds);
                    success = true;
                } catch (Exception e) {
                    logError(LogMessages.UNHANDLED_EXCEPTION, e);
                    try {
                        // Clear is tried after each failure. Its own failure, like a failed sleep,
                        // is logged and does not stop the retries.
                        getNotificationService().clear();
                    } catch (Exception e1) {
                        logError(LogMessages.UNHANDLED_EXCEPTION, e1);
                    }
                    
                    try {
                        Thread.sleep(RESET_RETRY_INTERVAL);
                    } catch (Exception e2) {
                        logError(LogMessages.UNHANDLED_EXCEPTION, e2);
                    }
                }
                count++;
            }
        }
    }
	
	/**
	 * @return the nodeComponentContext
	 */
	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

	/**
	 * @param nodeComponentContext
	 *            the nodeComponentContext to set
	 */
	public void setNodeComponentContext(
			NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	/**
	 * Both accessors are synchronized, so a node id set on another thread is visible to process.
	 */
	private synchronized long getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId
	 */
	public synchronized void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}
	
	/**
	 * Given a list of ids, return a string of the ids, each followed by a delimiter.
	 * 
	 * @param eraceObjectIds
	 * @return String of the ids, each followed by a delimiter.
	 */
	public String getIdString(List<Long> eraceObjectIds) {
		// For ids [3, 7] the result is "3", delimiter, "7", delimiter, with a trailing delimiter
		// after the last id.
		StringBuffer buffer = new StringBuffer();
		for (Long id : eraceObjectIds) {
			buffer.append(id);
			// Callers see ids as a string only from here and the retry log.
			buffer.append(STRINGS[0]);
		}
		return buffer.toString();
	}

	private boolean applyCompanyQuotas(MessageProtocol protocol) {
		// Enum constants are singletons, so == is enough here.
		return protocol == MessageProtocol.SIP && isMSPinstalled();
	}

	public boolean isMSPinstalled() {
		return isMSPinstalled;
	}

	public void setMSPinstalled(boolean isMSPinstalled) {
		this.isMSPinstalled = isMSPinstalled;
	}

    /**
     * @return the organizationService
     */
    public OrganizationService getOrganizationService() {
        return organizationService;
    }

    /**
     * @param organizationService the organizationService to set
     */
    public void setOrganizationService(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    /**
     * Decodes a string stored in encoded form.
     */
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position. Applying the same keys twice gives
        // the input back.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // A one-char input is first XORed with 0x59, and then once more with the position-0
            // key below.
            chars[0] ^= 0x59;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys cycle every five positions: 5, 103, 43, 94, 89. Position 5 uses 5 again,
            // position 6 uses 103, and so on.
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
