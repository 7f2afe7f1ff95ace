/*
 * One test seeds a chain of rows inside a Spring transaction: an organization, an event of that
 * company, an event commodity holding a status-callback URL field, and an audit row recording the
 * event's termination. It then calls retrieveReportStatus(910000L, 10) and expects exactly one
 * status back. All seeded ids are 910001, just above the first argument.
 */
package com.quabelor.reb.services.report;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * From the node's wiring (AC bean reportStatusDAO): an event sent without a message panel
 * (no MESSAGE_PANEL_ID) has no panel properties to include, and its status is still reported.
 */
public class ReportStatusDAOTest {

    @Test
    public void eventWithoutMessagePanelIsReported() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        ReportStatusDAO dao = (ReportStatusDAO) beans.getBean("reportStatusDAO");

        // the rows go in and are rolled back in the DAO's transaction, so the scheduled job of other tests never sees them
        int reported = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager")).execute(status -> {
            db.update("INSERT INTO ORGS (ORG_ID, WHEN_UPDATED, NAME, NUM_RS_CALLBACK, RS_CALLBACK_THROTTLE) VALUES (910001, now(), 'Acme', 5, 'N')");
            db.update("INSERT INTO EVS (EV_ID, COMPANY_ID) VALUES (910001, 910001)");
            db.update("INSERT INTO COMM (COMM_ID, CLASS_TYPE, COMM_EV_ID) VALUES (910001, 'EventCommodity', 910001)");
            // The field named eventstatuscallbackurl gets one value at IDX 0, a URL on the local
            // host.
            db.update("INSERT INTO COMM_FLDS (COMM_FLD_ID, NAME, COMM_ID) VALUES (910001, 'eventstatuscallbackurl', 910001)");
            db.update("INSERT INTO COMM_VALUES (COMM_FLD_ID, VALUE, IDX) VALUES (910001, 'http://127.0.0.1:1/status', 0)");
            // The audit row marks event 910001 as EVENT_TERMINATED, with 'Terminated' and 'alice'
            // as its two parameters. Leaving out MESSAGE_PANEL_ID is the case under test.
            db.update("INSERT INTO AUDIT_EVS_ALL (AUDIT_EV_ID, AUDIT_EV_DISCRIMINATOR, AP_AUDIT_EV_TYPE, EV_ID, PARAM_1, PARAM_2, PROC_DATE, CREATION_DATE, INSERT_ORDER)"
                + " VALUES (910001, 'TelviRoAuditEvent', 'EVENT_TERMINATED', 910001, 'Terminated', 'alice', now(), now(), 910001)");
            // Marking the transaction rollback-only only sets a flag. The query on the next line
            // still runs inside the same open transaction, and the rollback happens when execute
            // returns.
            status.setRollbackOnly();
            // Only the count leaves the callback, so the assertion runs after the rows are gone.
            return dao.retrieveReportStatus(910000L, 10).size();
        });
        assertEquals(1, reported);
    }
}
