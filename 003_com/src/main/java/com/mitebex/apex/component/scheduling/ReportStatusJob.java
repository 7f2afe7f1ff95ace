/*
 * Quartz job that sends report status callbacks over HTTP. It reads status rows in insert order
 * from ReportStatusService and resumes from the insert order saved in the job's data map. Each run
 * takes a row budget from the trigger's cron expression, with optional overrides from
 * maxReportSizes, and splits it into pages of at most REPORT_PAGE_SIZE rows. For each row it
 * applies the per-event throttle, picks a sender by DTO type and advances the saved insert order;
 * after each page the per-event sent counts are written back. As a StatefulJob, changes to its
 * data map persist between runs, and runs of the same job do not overlap.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.StatusCallbackAuditEvent;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuditService;
import com.quabelor.reb.services.report.ReportStatusService;
import com.quabelor.reb.services.reportstatus.AbstractHttpReportStatusSender;
import com.quabelor.reb.services.reportstatus.HttpReportDeliveryStatusSender;
import com.quabelor.reb.services.reportstatus.HttpReportEventStatusSender;
import com.quabelor.reb.services.reportstatus.HttpReportResponseStatusSender;
import com.quabelor.webservices.HttpDeliveryStatusDTO;
import com.quabelor.webservices.HttpEventStatusDTO;
import com.quabelor.webservices.HttpReportStatusDTO;
import com.quabelor.webservices.HttpResponseStatusDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class ReportStatusJob extends TelviRoObject implements StatefulJob {
	
	/**
	 * Job data map key for the highest insert order handled so far; execute reads it first and
	 * updates it after every row.
	 */
	private static final String LAST_PROCESSED_INSERT_ORDER_KEY = "lastProcessedInsertOrder";
	
	/**
	 * Cron expressions compared against the trigger in getMaxReportSize. The first two must be
	 * equal to the trigger's expression. The others are regular expressions that must match the
	 * whole expression, so an hourly trigger needs two-digit minutes, e.g. "0 05 * ? * *".
	 */
	private static final String QUARTZ_15SEC_SCHEDULE = "0/15 * * * * ? *";
	private static final String QUARTZ_1MIN_SCHEDULE = "0 * * ? * *";
	private static final String QUARTZ_1HOUR_SCHEDULE = "0 [0-9][0-9] \\* \\? \\* \\*";
	private static final String QUARTZ_1DAY_SCHEDULE = "0 [0-9][0-9] [0-9][0-9] \\? \\* \\*";
	private static final String QUARTZ_1WEEK_SCHEDULE = "0 [0-9][0-9] [0-9][0-9] \\? \\* .*";

	/**
	 * Keys looked up in maxReportSizes to override the matching default row budget below.
	 */
	private static final String QUARTZ_15SEC_FREQUENCY = "15s";
	private static final String QUARTZ_1MIN_FREQUENCY = "1m";
	private static final String QUARTZ_1HOUR_FREQUENCY = "1h";
	private static final String QUARTZ_1DAY_FREQUENCY = "1d";
	private static final String QUARTZ_1WEEK_FREQUENCY = "1w";
	private static final String QUARTZ_DEFAULT_FREQUENCY = "default";
  
	/**
	 * Default number of rows handled per run for each schedule, used when maxReportSizes has no
	 * entry for the key.
	 */
	private static final int DEFAULT_MAX_REPORT_SIZE_15SEC = 30;
	private static final int DEFAULT_MAX_REPORT_SIZE_1MIN = 120;
	private static final int DEFAULT_MAX_REPORT_SIZE_1HOUR = 7200;
	private static final int DEFAULT_MAX_REPORT_SIZE_1DAY = 10000;
	private static final int DEFAULT_MAX_REPORT_SIZE_1WEEK = 10000;
	private static final int DEFAULT_MAX_REPORT_SIZE_DEFAULT = 500;
	
	/**
	 * Largest page fetched in one retrieveReportStatus call; larger budgets are split into several
	 * pages.
	 */
	private static final int REPORT_PAGE_SIZE = 500;

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout of the shared
	 * client.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	private static final int CONNECTION_TIMEOUT = SOCKET_TIMEOUT;
	public static final int MAX_CONNECTIONS_PER_HOST = 10;
	public static final int MAX_TOTAL_CONNECTIONS = 200;

	private ReportStatusService reportStatusService;
	private AuditService auditService;
	
	/**
	 * One client shared by every sender this instance creates, backed by a pooled multi-threaded
	 * connection manager.
	 */
	private final HttpClient httpClient;

	private Map<String, Integer> maxReportSizes;

	/**
	 * Builds the pooled HTTP client once per job instance: at most 200 connections in total, 10
	 * per host, and 5-second connect and read timeouts.
	 */
	public ReportStatusJob() {
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		params.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
		params.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
		params.setConnectionTimeout(CONNECTION_TIMEOUT);
		params.setSoTimeout(SOCKET_TIMEOUT);
		httpClient = new HttpClient(connectionManager);
	}
    
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
    	JobDataMap jobMap = context.getJobDetail().getJobDataMap();
    	
    	// Start point for this run. On the first run nothing is stored, so it falls back to the
    	// last delivered insert order, then the current maximum insert order, then 0, and saves
    	// that choice so later runs resume from it.
    	Long lastProcessedInsertOrder = (Long)jobMap.get(LAST_PROCESSED_INSERT_ORDER_KEY);
    	if (lastProcessedInsertOrder == null) {
    		lastProcessedInsertOrder = reportStatusService.retrieveLastDeliveredInsertOrder();
    		if (lastProcessedInsertOrder == null) {
    			lastProcessedInsertOrder = reportStatusService.retrieveMaxInsertOrder();
    		}
    		if (lastProcessedInsertOrder == null) {
    			lastProcessedInsertOrder = 0L;
    		}
    		jobMap.put(LAST_PROCESSED_INSERT_ORDER_KEY, lastProcessedInsertOrder);
    	}
    	
        // Paging plan: a budget above 500 is split into ceil(budget / 500) pages. Example: an
        // hourly budget of 7200 gives 15 pages, the first 14 of 500 rows and the last of 7200 -
        // 14*500 = 200. A one-minute budget of 120 stays one page of 120.
        double numberOfLoop = 1;
    	int maxReportSize = getMaxReportSize(context);
    	int pageSize = maxReportSize;

        // Read once before paging and used only when a page comes back empty, to move the saved
        // position up to this value.
        long currentMaxInsertOrder = reportStatusService.retrieveMaxInsertOrder();

    	if (maxReportSize > REPORT_PAGE_SIZE) {
    		numberOfLoop = Math.ceil(maxReportSize/(REPORT_PAGE_SIZE * 1.0));
    		pageSize = numberOfLoop > 1 ? REPORT_PAGE_SIZE : maxReportSize;
    	}
    	
    	for (double i = 0; i < numberOfLoop; i++) {
    		long startTime = System.currentTimeMillis();
    		
    		// From the second page on, subtract the rows already allowed; the final page shrinks
    		// to whatever is left of the budget.
    		if (i > 0) {
    			maxReportSize -= pageSize;
    			
    			if (maxReportSize < pageSize) {
    				pageSize = maxReportSize;
    			}
    		}
    		
        	// Each page is requested from lastProcessedInsertOrder, which the rows of the previous
        	// page have already advanced.
        	List<HttpReportStatusDTO> results = reportStatusService.retrieveReportStatus(lastProcessedInsertOrder, pageSize);
        	
        	logDebug(LogMessages.REPORTSTATUS_RETRIEVE_DATA_TIMING_LOG, new Object[]{results.size(), (System.currentTimeMillis() - startTime)});
        	
        	// No rows returned: if the maximum read before paging is ahead, move the saved
        	// position up to it, then stop paging early.
        	if (results.size() == 0) {
        		if (currentMaxInsertOrder > lastProcessedInsertOrder) {
        			jobMap.put(LAST_PROCESSED_INSERT_ORDER_KEY, currentMaxInsertOrder);
        		}
        		break;
        	}
        	
        	// Sent counts per event for this page. The first row seen for an event seeds its count
        	// from the DTO's stored count, and later rows for the same event use the running
        	// count, so the throttle holds within a page.
        	Map<Long, Long> callbackSentMap = new HashMap<Long, Long>();
        	for (HttpReportStatusDTO dto : results) {
                try {
                	boolean sendCallback = false;
                	Long eventId = dto.getEventId();
                	Long maxNumOfCallbacks = dto.getMaxNumOfCallbacks();
                	if (maxNumOfCallbacks == null) {
                		// Sanity
                		maxNumOfCallbacks = 0L;
                	}
                	if (!callbackSentMap.containsKey(eventId)) {
                    	Long numOfCallbacksSent = dto.getNumOfCallbacksSent();
                    	if (numOfCallbacksSent == null) {
                    		// Sanity
                    		numOfCallbacksSent = 0L;
                    	}
                		callbackSentMap.put(eventId, numOfCallbacksSent);
                	}
                	// Throttled events get a callback only while the running count is below the
                	// maximum; unthrottled ones always do. Example: with a maximum of 3 and a
                	// stored count of 2, the first row sends, the count becomes 3 and the audit
                	// fires. A second row for that event finds 3 < 3 false and is skipped.
                	Boolean isThrottle = dto.getIsThrottle();
                	if (isThrottle) {
                		Long numOfCallbacksSent = callbackSentMap.get(eventId);
                		if (numOfCallbacksSent < maxNumOfCallbacks) {
                			sendCallback = true;
                		}
                	} else {
                		sendCallback = true;
                	}
                	
                	// The count grows only when sendCallback reports delivery; a post that is not
                	// delivered leaves it unchanged.
                	if (sendCallback && sendCallback(dto)) {
                		Long numOfCallbacksSent = callbackSentMap.get(eventId);
                		callbackSentMap.put(eventId, ++numOfCallbacksSent);
                		
                		// Audits once, when a delivery brings a throttled event exactly to its
                		// maximum.
                		if (isThrottle && maxNumOfCallbacks.equals(numOfCallbacksSent)) {
                            StatusCallbackAuditEvent auditEvent = new StatusCallbackAuditEvent(eventId, dto
                                    .getSourceNotificationId(), null, Organization.DEFAULT_ORG_ID);
                            auditEvent.setAuditMessage(String.format(
                                    "Reached Report Status Callback Throttle maximum of %s", maxNumOfCallbacks));
                            auditService.saveOrUpdateAuditEvent(auditEvent);
                		}
                	}
                } catch (Exception ex) {
                    // A failure on one row, including an unsupported DTO type, is logged and the
                    // page continues with the next row.
                    logThrowable(ex, LogMessages.REPORTSTATUS_EXCEPTION, new Object[]{ex.getMessage()});
                } finally {
                    // Runs whether the row was sent, skipped or failed, so the saved position
                    // moves past every row that was read.
                    if (dto.getInsertOrder() > lastProcessedInsertOrder) {
                        lastProcessedInsertOrder = dto.getInsertOrder();
                        jobMap.put(LAST_PROCESSED_INSERT_ORDER_KEY, lastProcessedInsertOrder);
                    }
                }
        	}
        	
        	startTime = System.currentTimeMillis();
        	// Writes the page's counts back once per page, including events whose count did not
        	// change.
        	reportStatusService.updateNumOfCallbacksSent(callbackSentMap);
        	logDebug(LogMessages.REPORTSTATUS_SAVE_SENT_COUNT_TIMING_LOG, new Object[]{callbackSentMap.size(), (System.currentTimeMillis() - startTime)});
    	}
    }
    
    /**
     * Maps the trigger's cron expression to a row budget. The checks run in order, and the daily
     * pattern must come before the weekly one because the weekly pattern's last field .* also
     * matches the daily form. A null or unmatched expression gets the default key and 500.
     */
    private Integer getMaxReportSize(JobExecutionContext context) {
    	CronTrigger trigger = (CronTrigger)context.getTrigger();
    	
    	String cronExpression = trigger.getCronExpression();
    	if(cronExpression == null) {
    		return getMaxReportSizeFromConfig(QUARTZ_DEFAULT_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_DEFAULT);
    	}

		if(QUARTZ_15SEC_SCHEDULE.equals(cronExpression)) {
			return getMaxReportSizeFromConfig(QUARTZ_15SEC_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_15SEC);
		}
		else if(QUARTZ_1MIN_SCHEDULE.equals(cronExpression)) {
			return getMaxReportSizeFromConfig(QUARTZ_1MIN_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_1MIN);
		}
		else if(cronExpression.matches(QUARTZ_1HOUR_SCHEDULE)) {
			return getMaxReportSizeFromConfig(QUARTZ_1HOUR_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_1HOUR);
		}
		else if(cronExpression.matches(QUARTZ_1DAY_SCHEDULE)) {
			return getMaxReportSizeFromConfig(QUARTZ_1DAY_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_1DAY);
		}
		else if(cronExpression.matches(QUARTZ_1WEEK_SCHEDULE)) {
			return getMaxReportSizeFromConfig(QUARTZ_1WEEK_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_1WEEK);
		}
		else {
			return getMaxReportSizeFromConfig(QUARTZ_DEFAULT_FREQUENCY, DEFAULT_MAX_REPORT_SIZE_DEFAULT);
		}
    }
    
    /**
     * Returns the configured value for key when maxReportSizes is set and contains that key;
     * otherwise returns defaultValue.
     */
    public Integer getMaxReportSizeFromConfig(String key, int defaultValue) {
    	if (maxReportSizes != null && maxReportSizes.containsKey(key)) {
    		return maxReportSizes.get(key);
    	} else {
    		return defaultValue;
    	}
    }
    
    public void setMaxReportSizes(Map<String, Integer> reportSizes) {
    	this.maxReportSizes = reportSizes;
    }

    /**
     * Chooses the sender by DTO subtype. Any other type throws, and the caller logs it. Returns
     * whether the callback was delivered; only delivered callbacks are counted.
     */
    private boolean sendCallback(HttpReportStatusDTO dto) {
        AbstractHttpReportStatusSender sender;
        if (dto instanceof HttpEventStatusDTO) {
            sender = new HttpReportEventStatusSender((HttpEventStatusDTO)dto, httpClient);
        } else if (dto instanceof HttpDeliveryStatusDTO) {
            sender = new HttpReportDeliveryStatusSender((HttpDeliveryStatusDTO)dto, httpClient);
        } else if (dto instanceof HttpResponseStatusDTO) {
            sender = new HttpReportResponseStatusSender((HttpResponseStatusDTO)dto, httpClient);
        } else {
            // Should never get here
            throw new RuntimeException("Cannot send callback to " + dto);
        }
        
        // The sender receives the job's audit service before posting.
        sender.setAuditService(this.auditService);
        return sender.doPost();
    }
    
    public void setReportStatusService(ReportStatusService reportStatusService) {
        this.reportStatusService = reportStatusService;
    }
    
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }
}
