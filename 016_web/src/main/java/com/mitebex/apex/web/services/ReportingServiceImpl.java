/*
 * Builds report results for the web layer by combining calls to the injected event, notification,
 * node and audit services. The component status report walks every node and keeps only those that
 * are NodeViewImpl instances. For each, it fills a NodeStatus from the node's own fields and its
 * parsed URL, chooses a status from heartbeat or activity, and finally sorts at node level. The
 * company throughput and domain summary reports run a series of count queries for a date range and
 * attach each result to a report object. The synchronization reports fetch audit rows, turn the
 * list into an array and sort it. All four services must be set through the setters before any
 * query runs.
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

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReportingServiceImpl implements ReportingService
{
    /**
     * Collaborators supplied only through the setters below; nothing here creates them, so a query
     * made before injection fails on the first service call.
     */
    private EventService eventService;
    private NotificationService notificationService;
    private NodeService nodeService;
    private AuditService auditService;
    
    // Component status report
    @Override
    public NodeStatus[] queryComponentStatus(final String[] nodeSortOrder, final String[] componentSortOrder) throws Exception
    {
        ArrayList<NodeStatus> results;
        List<Node> nodes;
        boolean heartbeatOk;
        NodeStatus item;
        URL url;
        
        // Initialize results
        results = new ArrayList<NodeStatus>();
        // Every known node is fetched, but the loop below only reports nodes that are NodeViewImpl
        // instances.
        nodes = this.getNodeService().getAllNodes();
        for (Node node  : nodes)
        {
            // Only return nodes that have views
            if (!(node instanceof NodeViewImpl)) continue;
            
            // Create item
            item = new NodeStatus();
            
            
            // Parse URL
            url = new URL(node.getURL());
            
            // Populate node
            item.put("IP", node.getHostIP());
            // Keys written here are the column names the NodeStatus sort and display work with, so
            // renaming one changes what nodeSortOrder can refer to.
            item.put("NodeName", node.getName());
            item.put("NodeType", node.getType().getFormattedName());
            item.put("Version", node.getVersion());
            item.put("Protocol", url.getProtocol());
            item.put("Host", url.getHost());
            item.put("Port", String.valueOf(url.getPort()));
            item.put("LastHeartbeat", (node.getLastAlive() == null ? null : node.getLastAlive()));
            
            // The heartbeat check decides both the Status text and how components are processed: a
            // live node shows its activity status name, while a node whose heartbeat is not alive
            // shows the heartbeat status name instead.
            heartbeatOk = node.getHeartbeatStatus().isAlive();
            if (heartbeatOk)
            {
                item.put("Status", node.getActivityStatus().getName());
            }
            else
            {
                item.put("Status", node.getHeartbeatStatus().getName());
            }

            // Process components            
            item.processComponentModel(node.getComponents(), componentSortOrder, heartbeatOk);
            
            // Record result
            results.add(item);
        }
        
        // Sort at node level only
        return NodeStatus.sort(results.toArray(new NodeStatus[0]), nodeSortOrder);
    }

    /**
     * Runs six independent queries for the same range and orgId and gathers them into one
     * CompanyThroughput; each SortType/SortOrder pair applies only to its own breakdown.
     */
    @Override
    public CompanyThroughput queryCompanyThroughput(final EventCountBySender.SortType eventSortType, final EventCountBySender.SortOrder eventSortOrder,
                                                    final SendCountByProtocol.SortType sendSortType, final SendCountByProtocol.SortOrder sendSortOrder,
                                                    final ReplyCountByProtocol.SortType replySortType, final ReplyCountByProtocol.SortOrder replySortOrder,
                                                    final DateRange range, final Long orgId)
    {
        CompanyThroughput results;
        
        // Initialize results for company
        results = new CompanyThroughput();
        
        // Simple item components
        results.setEventCount(this.eventService.getEventCount(range, orgId));
        // Send and reply totals both come from the notification service, while the event total
        // comes from the event service.
        results.setSendCount(this.notificationService.getSendCount(range, orgId));
        results.setReplyCount(this.notificationService.getReplyCount(range, orgId));

        // Aggregated component
        results.setEventCountBySender(this.eventService.getEventCountBySender(eventSortType, eventSortOrder, range, orgId));
        
        // Send and reply breakdowns
        results.setSendCountByProtocol(this.notificationService.getSendCountByProtocol(sendSortType, sendSortOrder, range, orgId));
        // No sorting is applied here beyond what each service returns for its given sort type and
        // order.
        results.setReplyCountByProtocol(this.notificationService.getReplyCountByProtocol(replySortType, replySortOrder, range, orgId));

        // Returns a new object on each call, with every part filled from the queries above.
        return results;
    }
    
    /**
     * The domain list comes from getDomains(range, orgId), and each returned element is filled in
     * place. The per-domain queries are keyed by domain name and range, not by orgId. Calls grow
     * with the data: one for the list, six per domain and one per subscription, so 3 domains with
     * 2 subscriptions each make 1 + 3 × (6 + 2) = 25 service calls.
     */
    @Override
    public CompanyDomainSummary[] queryCompanyDomainSummary(final CompanyDomainSummary.SortType domainSortType, final CompanyDomainSummary.SortOrder domainSortOrder,
                                                            final SendCountByProtocol.SortType sendSortTypeBP, final SendCountByProtocol.SortOrder sendSortOrderBP,
                                                            final SendCountBySubscription.SortType sendSortTypeBS, final SendCountBySubscription.SortOrder sendSortOrderBS,
                                                            final SendCountByProtocol.SortType sendSortTypeSBP, final SendCountByProtocol.SortOrder sendSortOrderSBP,
                                                            final ReplyCountByProtocol.SortType replySortType, final ReplyCountByProtocol.SortOrder replySortOrder,
                                                            final DateRange range, final long orgId)
    {
        CompanyDomainSummary[] domains;
        String name;
        
        // Get the list of domains
        domains = this.getEventService().getDomains(range, orgId);

        // Populate domain result with simple items
        for (CompanyDomainSummary domain : domains)
        {
            // Get domain, should be unique
            name = domain.getDomain();
            
            // Simple items
            domain.setEventCount(this.eventService.getDomainEventCount(name, range));
            // Domain-name overloads of the counting methods, separate from the orgId versions used
            // by queryCompanyThroughput.
            domain.setSendCount(this.notificationService.getSendCount(name, range));
            domain.setReplyCount(this.notificationService.getReplyCount(name, range));
            
            // Aggregated items
            domain.setSendCountByProtocol(this.notificationService.getSendCountByProtocol(name, sendSortTypeBP, sendSortOrderBP, range));
            // The subscription breakdown must be stored before the loop below, because the loop
            // reads it back through getSendCountBySubscription to attach each subscription's
            // protocol counts.
            domain.setSendCountBySubscription(this.notificationService.getSendCountBySubscription(name, sendSortTypeBS, sendSortOrderBS, range));
            for (SendCountBySubscription subscription : domain.getSendCountBySubscription())
            {
                // Each subscription's protocol breakdown is always ordered by protocol, ascending,
                // whatever sort arguments the caller passed.
                subscription.setSendCountByProtocol(this.notificationService.getSendCountByProtocol(name, subscription.getName(), SendCountByProtocol.SortType.Protocol, 
                                                                                                    SendCountByProtocol.SortOrder.Ascending, range));
            }
            // The reply breakdown uses the caller's reply sort type and order.
            domain.setReplyCountByProtocol(this.notificationService.getReplyCountByProtocol(name, replySortType, replySortOrder, range));
        }

        // Return sorted list
        return CompanyDomainSummary.sort(domains, domainSortType, domainSortOrder);
    }
    
    // Synchronization Report
    @Override
    public SynchronizerAuditRow[] getSynchronizationEvents(final SynchronizerAuditRow.SortType sortType, final SynchronizerAuditRow.SortOrder sortOrder, final String organization)
    {
        // The audit service returns a list, which is copied into an array because the row type's
        // sort works on arrays.
        return SynchronizerAuditRow.sort(this.getAuditService().getSynchronizationEvents(organization).toArray(new SynchronizerAuditRow[0]), sortType, sortOrder);
    }
    
    @Override
    public SynchronizerTableAuditRow[] getSynchronizationTableCounts( final String synchronizationName, final SynchronizerTableAuditRow.SortType sortType, final SynchronizerTableAuditRow.SortOrder sortOrder)
    {
        // Same pattern as above, with rows selected by synchronization name only.
        return SynchronizerTableAuditRow.sort(this.getAuditService().getSynchronizationTableCounts(synchronizationName).toArray(new SynchronizerTableAuditRow[0]), sortType, sortOrder);
    }
    
    @Override
    public SynchronizerFailureAuditRow[] getSynchroniationTableFailures( final String synchronizationName, final String organization, final String tableName, 
                                    final SynchronizerFailureAuditRow.SortType sortType, final SynchronizerFailureAuditRow.SortOrder sortOrder)
    {
        // Failure rows are narrowed by synchronization, organization and table name before
        // sorting.
        return SynchronizerFailureAuditRow.sort(this.getAuditService().getSynchroniationTableFailures( synchronizationName, organization, tableName).toArray(new SynchronizerFailureAuditRow[0]), sortType, sortOrder);
    }

    /**
     * Plain accessors for the injected services. The query methods read the fields both through
     * these getters and directly, so both ways see the same instance.
     */
    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }

    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }

    public NodeService getNodeService()
    {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }
    

}
