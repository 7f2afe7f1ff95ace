/*
 * Declares the reporting queries for company throughput, domain summaries, synchronizer audit data
 * and node component status. Most of them take a sort type and sort order pair for each report
 * section.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.web.reports.CompanyThroughput;
import com.mitebex.apex.web.reports.NodeStatus;

public interface ReportingService {
	
	/**
	 * Each of the three count sections has its own sort type and order pair, and all share a
	 * single date range and company id.
	 */
	public CompanyThroughput queryCompanyThroughput( EventCountBySender.SortType eventCountSortType, 
													 EventCountBySender.SortOrder eventCountSortOrder,
													 SendCountByProtocol.SortType sendCountProtocolSortType, 
													 SendCountByProtocol.SortOrder sendCountProtocolSortOrder,
													 ReplyCountByProtocol.SortType replyCountProtocolSortType, 
													 ReplyCountByProtocol.SortOrder replyCountProtocolSortOrder,
													 DateRange dateRange,
													 Long companyId )
    ;

	/**
	 * Reply ordering appears twice: one pair is typed as SendCountByProtocol and the other as
	 * ReplyCountByProtocol.
	 */
	public CompanyDomainSummary[] queryCompanyDomainSummary( CompanyDomainSummary.SortType domainSortType, 
															 CompanyDomainSummary.SortOrder domainSortOrder,
															 SendCountByProtocol.SortType sendCountProtocolSortType, 
															 SendCountByProtocol.SortOrder sendCountProtocolSortOrder,
															 SendCountBySubscription.SortType sendCountSubscriptionSortType,
															 SendCountBySubscription.SortOrder sendCountSubscriptionSortOrder,
															 SendCountByProtocol.SortType replyCountProtocolSortType, 
															 SendCountByProtocol.SortOrder replyCountProtocolSortOrder,
															 ReplyCountByProtocol.SortType replySortType, 
															 ReplyCountByProtocol.SortOrder replySortOrder,
															 DateRange dateRange,
															 long numberOfDomains )
    ;
	
	public SynchronizerAuditRow[] getSynchronizationEvents( SynchronizerAuditRow.SortType sortType, 
															SynchronizerAuditRow.SortOrder sortOrder,
															String syncTable ) 
	;
	
	public SynchronizerTableAuditRow[] getSynchronizationTableCounts( String syncTable,
																	  SynchronizerTableAuditRow.SortType sortType, 
																	  SynchronizerTableAuditRow.SortOrder sortOrder )
	;
	
	/**
	 * The sync table, group and connection are passed as plain strings, together with a sort type
	 * and order.
	 */
	public SynchronizerFailureAuditRow[] getSynchroniationTableFailures( String syncTable, String group, String connection, 
																		 SynchronizerFailureAuditRow.SortType sortType, 
																		 SynchronizerFailureAuditRow.SortOrder sortOrder )
	;

    /**
     * This is the only method here that declares a checked exception; node and component types are
     * passed as arrays of strings.
     */
    NodeStatus[] queryComponentStatus(String[] nodeTypes, String[] componentTypes) throws Exception;
}
