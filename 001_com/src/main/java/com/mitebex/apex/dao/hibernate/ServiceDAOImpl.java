/*
 * Maintains service data through native SQL. For each organization it counts the distinct service
 * names recorded on incidents that have no linked service id. For a single organization it deletes
 * the oldest of those names. It also purges deleted services past a retention period, then removes
 * service recipients left without a services row. The purge runs its two statements in that order
 * on the same session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ServiceDAO;
import com.mitebex.apex.model.time.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Query;
import org.hibernate.SQLQuery;

public class ServiceDAOImpl extends GenericDAOImpl implements ServiceDAO {

	/**
	 * Names are grouped case-insensitively per organization uuid, so "Mail" and "mail" count once;
	 * the uuid is matched to orgs.customer_id, and each result row holds an org id and its
	 * distinct-name count.
	 */
	private static final String EXTRACT_UNKNOWN_SERVICE =
		"SELECT o.org_id, count(1) counter\n" +
		"FROM (\n" +
		"         SELECT lower(service_name), org_uuid\n" +
		"         FROM incident_services\n" +
		"         WHERE service_name IS NOT NULL\n" +
		"           AND service_id IS NULL\n" +
		"         GROUP BY lower(service_name), org_uuid\n" +
		"     ) uservice\n" +
		"INNER JOIN orgs o ON o.customer_id = uservice.org_uuid\n" +
		"GROUP BY o.org_id\n";

	/**
	 * Takes one organization's distinct lower-cased unlinked names, orders them by newest creation
	 * time with the oldest first, keeps the first :servicesToBeDeleted, and deletes every matching
	 * row for those names; with a limit of 2, where "db" has 3 rows and "api" has 1, 4 rows go.
	 */
	private static final String DELETE_UNKNOWN_SERVICE =
		"DELETE\n" +
		"FROM incident_services cs1\n" +
		"    USING (\n" +
		"        SELECT lower(cs.service_name) AS lower_name,\n" +
		"               max(cs.when_created)   AS most_recent,\n" +
		"               org_uuid\n" +
		"        FROM incident_services cs\n" +
		"                 INNER JOIN orgs o ON o.customer_id = cs.org_uuid AND o.org_id = :orgId\n" +
		"        WHERE cs.service_name IS NOT NULL\n" +
		"          AND cs.service_id IS NULL\n" +
		"        GROUP BY lower(cs.service_name), org_uuid\n" +
		"        ORDER BY most_recent ASC\n" +
		"        LIMIT :servicesToBeDeleted) AS candidates\n" +
		"WHERE candidates.lower_name = lower(cs1.service_name)\n" +
		"  AND cs1.org_uuid = candidates.org_uuid\n" +
		"  AND cs1.service_name IS NOT NULL\n" +
		"  AND cs1.service_id IS NULL";

	/**
	 * Selects SERVICE recipients whose DELETED_ID is not -1 and that were last updated at or
	 * before :date, keeps only those with no matching row in any joined table whose key the WHERE
	 * clause requires to be null, and deletes their services rows.
	 */
	private static final String PURGE_DELETED_SERVICES =
		"DELETE\n" +
		"FROM services\n" +
		"WHERE service_id IN (SELECT r.RECIPIENT_ID\n" +
		"                     FROM RECIPIENTS r\n" +
		"                              LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID)\n" +
		"                              LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID)\n" +
		"                              LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID)\n" +
		"                              LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER)\n" +
		"                              LEFT JOIN GRP_TF ON (r.recipient_id = GRP_TF.TM_ID)\n" +
		"                              LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID)\n" +
		"                              LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID)\n" +
		"                              LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID)\n" +
		"                              LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID)\n" +
		"                              LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID)\n" +
		"                              LEFT JOIN TM ON (r.recipient_id = TM.TM_ID AND TM.deleted_id = -1)\n" +
		"                     WHERE r.DELETED_ID != -1\n" +
		"                       AND r.RECIPIENT_CAT = 'SERVICE'\n" +
		"                       AND r.WHEN_UPDATED <= :date\n" +
		"                       AND AEA1.RECIPIENT_ID IS NULL\n" +
		"                       AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL\n" +
		"                       AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL\n" +
		"                       AND EVS_TML.OWNER IS NULL\n" +
		"                       AND GRP_TF.TM_ID IS NULL\n" +
		"                       AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL\n" +
		"                       AND RECIP_RESP_STATS.RECIP_ID IS NULL\n" +
		"                       AND RECIPIENT_NTFN.RECIPIENT_ID IS NULL)\n";

	/**
	 * Removes SERVICE recipients that no longer have a services row, regardless of update date.
	 */
	private static final String PURGE_ORPHANED_RECIPIENTS =
		"DELETE\n" +
		"FROM RECIPIENTS\n" +
		"WHERE recipient_id IN (SELECT R.RECIPIENT_ID\n" +
		"                       FROM RECIPIENTS R\n" +
		"                                LEFT JOIN services ON (R.RECIPIENT_ID = services.service_id)\n" +
		"                       WHERE RECIPIENT_CAT = 'SERVICE'\n" +
		"                         AND services.service_id IS NULL)";


	@Override
	public List<Pair<Long, Integer>> extractUnknownServices() {
		List<Pair<Long,Integer>> result = new ArrayList<>();
		final SQLQuery query = getSession().createSQLQuery(EXTRACT_UNKNOWN_SERVICE);

		List<Object[]> queryResult = (List<Object[]>) query.list();
		for (Object[] data : queryResult) {
			// Casting through Number accepts whatever numeric types the driver returns for the id
			// and the count.
			result.add(Pair.of(((Number)data[0]).longValue(),((Number)data[1]).intValue()));
		}
		return result;
	}

	@Override
	public int purgeUnknownServices(long orgId, long numberServicesToBeDeleted) {
		final Query query = getSession().createSQLQuery(DELETE_UNKNOWN_SERVICE)
			.setParameter("orgId", orgId).setParameter("servicesToBeDeleted", numberServicesToBeDeleted);
		// Returns the number of incident rows deleted, not the number of names.
		return query.executeUpdate();
	}

	@Override
	public long purgeDeletedServices(long retentionPeriod) {
		final SQLQuery query = getSession().createSQLQuery(PURGE_DELETED_SERVICES);
		// The cutoff is the current GMT time minus retentionPeriod in milliseconds; a period of
		// 86400000 puts it one day back.
		Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
		query.setParameter("date", date);
		int updateResult = query.executeUpdate();
		// Runs after the services delete, so recipients of just-purged services are orphaned and
		// removed in the same call; its row count is discarded, so the return value counts
		// services only.
		final SQLQuery query2 = getSession().createSQLQuery(PURGE_ORPHANED_RECIPIENTS);
		query2.executeUpdate();
		return updateResult;
	}
}
