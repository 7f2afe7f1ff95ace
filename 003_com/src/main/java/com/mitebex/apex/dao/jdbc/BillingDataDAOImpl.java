/*
 * Fills billing data by running named Hibernate update queries on the session obtained from the
 * injected SessionFactory. Notification billing always runs the incoming query and then the
 * outgoing one. Voice billing first detects the database type from the session's connection and
 * picks the matching pair of call-in and call-out queries. Both methods return the sum of rows
 * changed by their two updates, and setSessionFactory must be called before either runs.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.BillingDataDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

public class BillingDataDAOImpl implements BillingDataDAO
{
    /**
     * Injected through setSessionFactory. getSession asserts it is set, but only when assertions
     * are enabled.
     */
    private SessionFactory sessionFactory;

    @Override
    public int populateBillingData()
    {
        Query inQuery, outQuery;

        inQuery = getSession().getNamedQuery("POPULATE_INCOMING_BILLING_NTFN");
        outQuery = getSession().getNamedQuery("POPULATE_OUTGOING_BILLING_NTFN");

        // Incoming runs before outgoing, because Java evaluates the operands of + left to right.
        return (inQuery.executeUpdate() + outQuery.executeUpdate());
    }

    @Override
    public int populateVoiceBilling()
    {
        Query callInQuery, callOutQuery;

        TelviRoSupportedDBMS dbType = TelviRoSupportedDBMS
                .getDBType(getSession().connection());

        // Oracle and Postgres share one query pair. Any other detected type throws
        // TelviRoUnsupportedDatabaseException before any update runs.
        if (dbType.equals(TelviRoSupportedDBMS.SQLSERVER))
        {
            callInQuery = getSession().getNamedQuery("sqlServerInsertNonProcessedCallInEvents");
            callOutQuery = getSession().getNamedQuery("sqlServerInsertNonProcessedCallOutEvents");
        }
        else if (dbType.equals(TelviRoSupportedDBMS.ORACLE)
                || dbType.equals(TelviRoSupportedDBMS.POSTGRES))
        {
            callInQuery = getSession().getNamedQuery("oracleInsertNonProcessedCallInEvents");
            callOutQuery = getSession().getNamedQuery("oracleInsertNonProcessedCallOutEvents");
        }
        else if (dbType.equals(TelviRoSupportedDBMS.DB2))
        {
            callInQuery = getSession().getNamedQuery("db2InsertNonProcessedCallInEvents");
            callOutQuery = getSession().getNamedQuery("db2InsertNonProcessedCallOutEvents");
        }
        else
        {
            throw new TelviRoUnsupportedDatabaseException(
                    "Unsupported DB. No voice billing queries available for current DB.");
        }

        return (callInQuery.executeUpdate() + callOutQuery.executeUpdate());
    }

    public void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    private Session getSession()
    {
        assert (sessionFactory != null);
        // Passing true lets SessionFactoryUtils create a new session when none is bound to the
        // current transaction.
        return SessionFactoryUtils.doGetSession(sessionFactory, true);
    }
}
