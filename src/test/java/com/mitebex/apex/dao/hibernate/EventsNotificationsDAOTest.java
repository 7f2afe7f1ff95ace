/*
 * Runs event, process and subscription queries of the node's DAOs and subscription service against
 * PostgreSQL rows inserted by JDBC. The beans are fetched once in wiring. Each call then runs
 * inside a TransactionTemplate callback so Hibernate has a current session, and an assertion
 * failure inside the callback rolls the transaction back. The first test covers continuations,
 * interpreters and event owners for one node. The second counts a domain's related subscriptions
 * as plain rows, as a distinct page and filtered by recipients.
 */
package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.services.view.SubscriptionService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The plain HQL of the event and process DAOs the node runs (AC beans eventDAO and processDAO, shipped schema):
 * the start clears its node's continuations (NodeManager.start), the process broker picks the incidents whose
 * interpreter is due and has no continuation (ProcessBrokerImpl) and the interpreters its node owns
 * (ProcessManagerImpl), the message bus asks an event's node (NodeConsumerComparator). The rows go in by SQL:
 * EventImpl's static initialiser stops at a hidden string (EventImpl.java:567, prepare :529).
 */
public class EventsNotificationsDAOTest {

    private static TransactionTemplate tx;
    private static JdbcTemplate jdbc;
    private static EventDAO eventDAO;
    private static ProcessDAO processDAO;
    private static SessionFactory sessionFactory;
    private static SubscriptionService subscriptionService;

    @BeforeClass
    public static void wiring() throws Exception {
        // Creates the schema before any bean queries it.
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        jdbc = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        eventDAO = (EventDAO) beans.getBean("eventDAO");
        processDAO = (ProcessDAO) beans.getBean("processDAO");
        sessionFactory = (SessionFactory) beans.getBean("sessionFactory");
        subscriptionService = (SubscriptionService) beans.getBean("subscriptionService");
    }

    @Test
    public void continuationsInterpretersAndOwnersOfANodesEvents() {
        jdbc.update("INSERT INTO NODES (NODE_ID, CLASS_TYPE, ACTIVITY_STATUS) VALUES (9001, 'ApplicationServerNodeImpl', 'STARTED')");
        // Two active events of node 9001, for incidents 'due' and 'running'.
        jdbc.update("INSERT INTO EVS (EV_ID, NODE_ID, INCIDENT_ID, STATUS) VALUES (9101, 9001, 'due', 'ACTIVE'), (9102, 9001, 'running', 'ACTIVE')");
        // Wake-up rows keyed by generator id: 'due' and 'running' are a day overdue, 'later' is a
        // day ahead, so only the first two are due.
        jdbc.update("INSERT INTO SCS (ID, GENERATOR_ID, START_NOW, WAKEUP_TIME) VALUES (9201, 'due', 'N', now() - interval '1 day'),"
            + " (9202, 'running', 'N', now() - interval '1 day'), (9203, 'later', 'N', now() + interval '1 day')");
        // 'running' already has a continuation on the node, which keeps it out of the inactive
        // list.
        jdbc.update("INSERT INTO CONTINUATION (ID, INCIDENT_ID, NODE_ID) VALUES (9301, 'running', 9001)");
        // Process 9401 ties interpreter 'interpreter' to event 9101, which lives on node 9001.
        jdbc.update("INSERT INTO PROCES (PROC_ID, INTERPRETER_ID, EV_ID) VALUES (9401, 'interpreter', 9101)");

        tx.execute(status -> {
            // Of the two overdue incidents only 'due' lacks a continuation, so it is the only one
            // listed.
            assertEquals(Collections.singletonList("due"), eventDAO.getInactiveContinuationsByNode(9001, 0));
            // 'other' has no process row, so only 'interpreter' is owned by node 9001.
            assertEquals(Collections.singletonList("interpreter"),
                processDAO.getNodeOwnedInterpreters(Arrays.asList("interpreter", "other"), 9001));
            // Node 9002 owns no events, so the same interpreter does not belong to it.
            assertEquals(Collections.emptyList(), processDAO.getNodeOwnedInterpreters(Arrays.asList("interpreter"), 9002));
            assertEquals(Long.valueOf(9001), eventDAO.getEventOwner(9101));
            // An unknown event id gives null rather than an exception.
            assertNull(eventDAO.getEventOwner(-1));
            // Deletes inside the transaction; the count below runs after the commit to confirm the
            // delete.
            eventDAO.removeAllActiveContinuations(9001);
            return null;
        });
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM CONTINUATION WHERE NODE_ID = 9001", Integer.class));
    }

    /** A subscription domain's related subscriptions (subscriptionService, as the web service's subscription
     *  search asks them): the total counts the rows listed, one per subscription and recipient (a subscription
     *  without recipients has none), and the distinct page counts a subscription with two recipients once; a search
     *  by both recipients finds it. */
    @Test
    public void relatedSubscriptionTotalsMatchTheListedRows() {
        // One domain, 9601, whose two subscriptions follow: 9611 with no recipients and 9612 with
        // both persons 9621 and 9622.
        jdbc.update("INSERT INTO SUB_DMN (SUB_DMN_ID, WHEN_UPDATED, NAME, DELETED_ID, FYI, SELF_MANAGED, MANAGED, TIMEFRAME_SUPPRESSED,"
            + " GROUP_ESCALATION_SUPPRESSED, NOTIFICATION_DELAY_SUPPRESSED, OVERRIDE_TIMEFRAME_SUPPRESSED, IGNORE_DVC_DELAYS_SUPPRESSED,"
            + " OVERRIDE_DVC_SEV_SUPPRESSED, OVERRIDE_TIMEFRAME_DEFAULT, IGNORE_DEVICE_DELAYS_DEFAULT, OVERRIDE_DVC_SEVERITY_DEFAULT)"
            + " VALUES (9601, now(), 'outages', -1, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
        jdbc.update("INSERT INTO SUBS (SUB_ID, WHEN_UPDATED, NAME, SUB_DMN_ID, DELETED_ID, OVERRIDE_DEVICE_TIMEFRAMES, IGNORE_DEVICE_DELAYS,"
            + " OVERRIDE_DEVICE_SEVERITIES, NOTIFICATION_DELAY) VALUES (9611, now(), 'none', 9601, -1, 'N', 'N', 'N', 0),"
            + " (9612, now(), 'two', 9601, -1, 'N', 'N', 'N', 0)");
        jdbc.update("INSERT INTO RECIPIENTS (RECIPIENT_ID, CLASS_TYPE, WHEN_UPDATED, TARGET_NAME, RECIPIENT_CAT, EXTERNALLY_OWNED, DELETED_ID)"
            + " VALUES (9621, 'PersonImpl', now(), 'ann', 'PERSON', 'N', -1), (9622, 'PersonImpl', now(), 'bob', 'PERSON', 'N', -1)");
        // The person rows reuse the recipient ids.
        jdbc.update("INSERT INTO PERSONS (PERSON_ID, HAS_MOBILE_ACCESS, LOCK_OUT_COUNTER) VALUES (9621, 'N', 0), (9622, 'N', 0)");
        jdbc.update("INSERT INTO SUB_RECIPIENTS (SUB_ID, RECIPIENT_ID) VALUES (9612, 9621), (9612, 9622)");

        tx.execute(status -> {
            SubscriptionDomain domain = (SubscriptionDomain) sessionFactory.getCurrentSession().get(SubscriptionDomainImpl.class, 9601L);
            // An empty filter map and default pagination list every row: two, both from 9612 with
            // one per recipient, while 9611 adds none.
            SubscriptionsPage rows = subscriptionService.getPageOfRelatedSubscriptions(domain, new HashMap<>(), new PaginationSettings());
            assertEquals(2, rows.getSubscriptions().size());
            assertEquals(2, rows.getNumberOfSubscriptions());
            // The trailing true asks for the distinct page; it also holds two entries, 9611 and
            // 9612 once each.
            SubscriptionsPage distinct = subscriptionService.getPageOfRelatedSubscriptions(domain, new HashMap<>(),
                new PaginationSettings(), null, null, true);
            assertEquals(2, distinct.getSubscriptions().size());
            assertEquals(2, distinct.getNumberOfSubscriptions());
            // Both recipients are loaded in the callback's session so the service gets the
            // persisted entities.
            List<Recipient> both = Arrays.asList((Recipient) sessionFactory.getCurrentSession().get(RecipientImpl.class, 9621L),
                (Recipient) sessionFactory.getCurrentSession().get(RecipientImpl.class, 9622L));
            SubscriptionsPage byRecipients = subscriptionService.getPageOfRelatedSubscriptions(domain, new HashMap<>(),
                new PaginationSettings(), both, null, true);
            // Only 9612 has these recipients, and the distinct search counts it once though both
            // match.
            assertEquals(1, byRecipients.getSubscriptions().size());
            assertEquals(1, byRecipients.getNumberOfSubscriptions());
            return null;
        });
    }
}
