/*
 * Purges rows with native SQL on the current session: signals older than a day count, and trigger
 * suppressions whose root request matches no remaining signal.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SignalDAO;

import org.hibernate.SQLQuery;

public class SignalDAOImpl extends GenericDAOImpl implements SignalDAO {
	  
    @Override
    public void purgeExpiredSignals(long archivePeriodDays) {
        // The absolute value keeps the cutoff in the past, so -30 and 30 both delete signals
        // received over 30 days ago.
        archivePeriodDays = Math.abs(archivePeriodDays);
        final String query = 
            "DELETE FROM signals WHERE received_at < (CURRENT_TIMESTAMP - INTERVAL '" + archivePeriodDays + " DAYS') ";       
        SQLQuery q = getSession().createSQLQuery(query);
        q.executeUpdate();
    }

    @Override
    public void purgeTriggerSuppression() {
        final String query = 
                "DELETE FROM trigger_suppressions ts USING ( " + 
                "SELECT trigger_suppression_id FROM trigger_suppressions " +  
                "LEFT JOIN signals ON signal_id = root_request_uuid " + 
                "WHERE signal_id IS NULL) t WHERE ts.trigger_suppression_id = t.trigger_suppression_id ";    
        SQLQuery q = getSession().createSQLQuery(query);
        q.executeUpdate();
    }
}
