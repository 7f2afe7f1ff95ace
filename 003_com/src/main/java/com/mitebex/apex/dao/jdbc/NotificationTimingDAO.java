/*
 * Stores one timing-statistics row per notification: the durations passed in are copied into
 * NOTIFICATION_TIMING, and company, event, provider, domain and device type come from joining the
 * notification to its event, live-notification and device rows. The JdbcTemplate comes from the
 * JdbcDaoSupport base, so a DataSource must be set before saveStatistics is called.
 */
package com.mitebex.apex.dao.jdbc;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class NotificationTimingDAO extends JdbcDaoSupport {

	public void saveStatistics(Long notificationId,
			Long resolutionNodeId,
			Long deliveryNodeId,
			long totalWallTime,
			long totalEventSuspensionTime,
			long injectToStartResolutionTime,
			long totalResolutionTime,
			long totalEscalationDelay,
			long totalDeviceDelay,
			long totalTimeframeWait,
			long deviceEngineQueueTime,
			long totalDeliveryDelay,
			long individualDeliveryTime, 
			long unaccountedTime,
			long overlappingTimeline){
		// Bind order must follow the placeholders: twelve durations in insert-column order (not
		// parameter order), the two node ids, then notificationId. If the notification lacks a
		// matching row in any joined table, no row is inserted and no error is raised.
		this.getJdbcTemplate().update("insert into NOTIFICATION_TIMING " +
				"(        LIVE_NTFN_ID, TOTAL_WALL_TIME, INJECTION_TO_RESOLUTION_TIME, TOTAL_RESOLUTION_TIME, DEVICE_ENGINE_QUEUE_TIME, " +
				"        TOTAL_DELIVERY_TIME, INDIVIDUAL_DELIVERY_TIME, TOTAL_EV_SUSPENSION_DELAY, TOTAL_TIMEFRAME_DELAY, " +
				"        TOTAL_DEVICE_DELAY, TOTAL_ESCALATION_DELAY, UNNACOUNTED_TIME, OVERLAPPED_TIME, ORG_ID, EV_ID, " +
				"        EV_RESOLUTION_NODE_ID, DELIVERY_NODE_ID, PROVIDER_ID, EV_DMN_ID, DVC_TYPE)  " +
				"select NTFN.NTFN_ID, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EVS.COMPANY_ID, EVS.EV_ID, ?, ?, " +
				"          LIVE_NTFN.DELIVERY_PROV_ID, EVS.EV_DMN_ID, LIVE_NTFN.DVC_TYPE " + 
				" from NTFN " +
				"    inner join EVS on NTFN.EV_ID = EVS.EV_ID" +
				"    inner join LIVE_NTFN on LIVE_NTFN.NTFN_ID = NTFN.NTFN_ID" +
				"    inner join DVC on DVC.DVC_ID = LIVE_NTFN.DVC_ID " +
				" where NTFN.NTFN_ID = ?", 
			new Object[] { totalWallTime, injectToStartResolutionTime, totalResolutionTime, deviceEngineQueueTime, 
						totalDeliveryDelay, individualDeliveryTime, totalEventSuspensionTime, 
						totalTimeframeWait, totalDeviceDelay, totalEscalationDelay, unaccountedTime,
						overlappingTimeline, resolutionNodeId, deliveryNodeId,
						notificationId });
	}
}
