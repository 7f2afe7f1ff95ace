/*
 * Builds report data for the web layer by combining results from the event, notification, node and
 * audit services. Component status walks the node list and keeps only NodeViewImpl entries. For
 * each one it splits the URL into protocol, host and port, records heartbeat or activity status
 * and component data in a NodeStatus, and then sorts the list. Company throughput and domain
 * summaries gather totals and per-protocol and per-subscription breakdowns for a date range, one
 * service call per figure. The synchronization audit methods fetch audit rows, turn them into
 * arrays and sort them. The four services are injected through the setters, and every query
 * dereferences them.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.web.reports.CompanyThroughput;
import com.mitebex.apex.web.reports.NodeStatus;
import com.mitebex.apex.web.view.NodeViewImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportingServiceImpl implements ReportingService {
    /**
     * None of these is created here, so a query run before the matching setter fails with a
     * NullPointerException.
     */
    private EventService eventService;
    private NotificationService notificationService;
    private NodeService nodeService;
    private AuditService auditService;
    
    /**
     * Returns one NodeStatus per kept node, ordered by NodeStatus.sort using nodeSortOrder.
     * componentSortOrder is only passed on to each node's component processing. An empty node list
     * gives an empty array.
     */
    public NodeStatus[] queryComponentStatus(String[] nodeSortOrder, String[] componentSortOrder) throws Exception {
        ArrayList<NodeStatus> results = new ArrayList<NodeStatus>();
        
        // Loop Nodes
        List<Node> nodes = getNodeService().getAllNodes();
        for(Node node : nodes) {
            // Only NodeViewImpl instances are listed
            if (!(node instanceof NodeViewImpl)) {
                // Nodes of any other type are dropped here and never show up in the report.
                continue;
            }
        	
            NodeStatus item = new NodeStatus();
            
            // Parse the URL
            String[] parsedNodeURL = parseURL(node.getURL());
            // parseURL never returns null: on a URL it cannot match it returns three nulls, so
            // these entries are stored as null rather than throwing.
            String protocol = parsedNodeURL[0];
            String host = parsedNodeURL[1];
            String port = parsedNodeURL[2];

            // Set Node Information
            item.put("IP", node.getHostIP());
            item.put("NodeName", node.getName());
            item.put("NodeType", node.getType().getFormattedName());
            item.put("Version", node.getVersion());
            item.put("Protocol", protocol);
            item.put("Host", host);
            item.put("Port", port);
            item.put("LastHeartbeat", (node.getLastAlive() == null) ? null : node.getLastAlive());

            // Determine the Status of the Node
            boolean heartbeatOk = node.getHeartbeatStatus().isAlive();

            // Is the node alive?
            if(heartbeatOk) {
                // A live heartbeat reports the activity status name, and a failed heartbeat
                // reports the heartbeat status name instead. A dead node never shows an activity
                // state. The same heartbeatOk flag is handed to the component processing below.
                item.put("Status", node.getActivityStatus().getName());
            } else {
                item.put("Status", node.getHeartbeatStatus().getName());
            }
            
            // Processing Component Model
            item.processComponentModel(node.getComponents(), componentSortOrder, heartbeatOk);

            // Nodes are added whatever their status, so dead nodes are still listed.
            results.add(item);
        }
        
        // Sort the results
        return NodeStatus.sort(results.toArray(new NodeStatus[]{}), nodeSortOrder);
    }

    /**
     * Makes six separate service calls, all with the same timeRange and orgId: three totals and
     * three sorted breakdown lists. The sort arguments only affect the breakdowns. orgId is a
     * boxed Long and is passed through unchanged.
     */
    public CompanyThroughput queryCompanyThroughput(
    		EventCountBySender.SortType eventCountsSortType, EventCountBySender.SortOrder eventCountsSortOrder,
    		SendCountByProtocol.SortType sendCountSortType, SendCountByProtocol.SortOrder sendCountSortOrder,
    		ReplyCountByProtocol.SortType replyCountSortType, ReplyCountByProtocol.SortOrder replyCountSortOrder,
    		DateRange timeRange, Long orgId)
    {
        CompanyThroughput results = new CompanyThroughput();
        results.setEventCount( eventService.getEventCount(timeRange, orgId) );
        results.setSendCount( notificationService.getSendCount(timeRange, orgId) );
		results.setReplyCount( notificationService.getReplyCount(timeRange, orgId) );
        
        // Set the eventCountBySender
		results.setEventCountBySender( eventService.getEventCountBySender(eventCountsSortType, eventCountsSortOrder, timeRange, orgId) );
        
        // Set sendCountByProtocol
        results.setSendCountByProtocol( notificationService.getSendCountByProtocol(sendCountSortType, sendCountSortOrder, timeRange, orgId) );
        
        // Set replyCountByProtocol
        results.setReplyCountByProtocol( notificationService.getReplyCountByProtocol(replyCountSortType, replyCountSortOrder, timeRange, orgId) );
        
        return results;
    }
    
    public CompanyDomainSummary[] queryCompanyDomainSummary(
    		CompanyDomainSummary.SortType domainSortType,
    		CompanyDomainSummary.SortOrder domainSortOrder,
    		/* By Protocol */ SendCountByProtocol.SortType sendCountSortTypeBP,
    		/* By Protocol */ SendCountByProtocol.SortOrder sendCountSortOrderBP,
    		/* By Subscription */ SendCountBySubscription.SortType sendCountSortTypeBS,
    		/* By Subscription */ SendCountBySubscription.SortOrder sendCountSortOrderBS,
    		/* Subscription By Protocol */ SendCountByProtocol.SortType sendCountSortTypeSBP,
    		/* Subscription By Protocol */ SendCountByProtocol.SortOrder sendCountSortOrderSBP,
    		ReplyCountByProtocol.SortType replyCountSortType,
    		ReplyCountByProtocol.SortOrder replyCountSortOrder,
    		DateRange timeRange,
    		long orgId)
    {
    	// orgId is used only to pick the domains. Every per-domain query inside the loop filters
    	// by domain name and time range alone.
    	CompanyDomainSummary[] domains = getEventService().getDomains(timeRange, orgId);
    	
    	for (CompanyDomainSummary domain: domains) {
    		String name = domain.getDomain();
    		
    		// Indicator
			domain.setEventCount( eventService.getDomainEventCount(name, timeRange) );
			// Send and reply totals use the name-based overloads, unlike the organization-based
			// calls in queryCompanyThroughput.
			domain.setSendCount( notificationService.getSendCount(name, timeRange) );
    		domain.setReplyCount( notificationService.getReplyCount(name, timeRange) );
    		
    		// By Protocol
    		domain.setSendCountByProtocol(
    				notificationService.getSendCountByProtocol(name, sendCountSortTypeBP, sendCountSortOrderBP, timeRange) );
    		
    		
    		// By Subscription
    		domain.setSendCountBySubscription(
    				notificationService.getSendCountBySubscription(name, sendCountSortTypeBS, sendCountSortOrderBS, timeRange) );
    		
    		// Subscription By Protocol
    		for (SendCountBySubscription subscription: domain.getSendCountBySubscription()) {
    			// This loop must run after setSendCountBySubscription, because it walks the list
    			// just stored. Each subscription's protocol list is always ordered by protocol,
    			// ascending. A domain with n subscriptions therefore costs 6 + n service calls.
    			subscription.setSendCountByProtocol(
    					notificationService.getSendCountByProtocol(name, subscription.getName(), SendCountByProtocol.SortType.Protocol, SendCountByProtocol.SortOrder.Ascending, timeRange) );
    		}
    		
    		// Reply Count
    		domain.setReplyCountByProtocol(
    				notificationService.getReplyCountByProtocol(name, replyCountSortType, replyCountSortOrder, timeRange) );
    	}
    	
    	// Sorting runs last, on the fully populated array.
    	return CompanyDomainSummary.sort(domains, domainSortType, domainSortOrder);
    }
    
    public SynchronizerAuditRow[] getSynchronizationEvents(SynchronizerAuditRow.SortType sortType, SynchronizerAuditRow.SortOrder sortOrder, String organization) {
    	// Fetches the organization's rows as a list, copies them into an array and returns them in
    	// the requested order.
    	return SynchronizerAuditRow.sort(
    			getAuditService().getSynchronizationEvents(organization).toArray(new SynchronizerAuditRow[]{}), sortType, sortOrder);
    }
    
    public SynchronizerTableAuditRow[] getSynchronizationTableCounts(String synchronizationName, SynchronizerTableAuditRow.SortType sortType, SynchronizerTableAuditRow.SortOrder sortOrder) {
    	// Same fetch, copy and sort sequence, keyed by synchronization name.
    	return SynchronizerTableAuditRow.sort(
    			getAuditService().getSynchronizationTableCounts(synchronizationName).toArray(new SynchronizerTableAuditRow[]{}), sortType, sortOrder);
    }
    
    public SynchronizerFailureAuditRow[] getSynchroniationTableFailures(String synchronizationName, String organization, String tableName, SynchronizerFailureAuditRow.SortType sortType, SynchronizerFailureAuditRow.SortOrder sortOrder) {
    	// Failure rows are narrowed by synchronization name, organization and table name before
    	// sorting.
    	return SynchronizerFailureAuditRow.sort(
    			getAuditService().getSynchroniationTableFailures(synchronizationName, organization, tableName).toArray(new SynchronizerFailureAuditRow[]{}), sortType, sortOrder);
    }
    
    /**
     * Handle parsing the URL
     * 
     * @param url
     * @return a String array with the protocol at 0, host at 1, and port at 2.
     */
    private String[] parseURL(String url) {
    	// Group 1 takes the letters before "://". Group 2 takes the host, made of word characters,
    	// hyphens and dots. Group 3 takes the digits after the final colon. For example, scheme
    	// "tcp", host "node-1.lan" and port "7000", joined by "://" and ":", yield {"tcp",
    	// "node-1.lan", "7000"}.
    	String patternStr = "([a-zA-Z]+)://((?:[-\\w\\.]+)+):([0-9]+)";
        // The pattern is compiled again on every call.
        Pattern pattern  = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(url);
        // matches() must cover the whole string, so a URL with a trailing path, no port or a
        // non-numeric port fails here.
        if (!matcher.matches()) {
            return new String[] { null, null, null };
        }
        String protocol = matcher.group(1);
        String host = matcher.group(2);
        String port = matcher.group(3);

        return new String[] { protocol, host, port };
    }
    
    // <editor-fold defaultstate="collapsed" desc="Service Getters/Setters">

    public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public NodeService getNodeService() {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
    
    // </editor-fold>
}
