package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.ProcessDAO;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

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

    @BeforeClass
    public static void wiring() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        jdbc = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        eventDAO = (EventDAO) beans.getBean("eventDAO");
        processDAO = (ProcessDAO) beans.getBean("processDAO");
    }

    @Test
    public void continuationsInterpretersAndOwnersOfANodesEvents() {
        jdbc.update("INSERT INTO NODES (NODE_ID, CLASS_TYPE, ACTIVITY_STATUS) VALUES (9001, 'ApplicationServerNodeImpl', 'STARTED')");
        jdbc.update("INSERT INTO EVS (EV_ID, NODE_ID, INCIDENT_ID, STATUS) VALUES (9101, 9001, 'due', 'ACTIVE'), (9102, 9001, 'running', 'ACTIVE')");
        jdbc.update("INSERT INTO SCS (ID, GENERATOR_ID, START_NOW, WAKEUP_TIME) VALUES (9201, 'due', 'N', now() - interval '1 day'),"
            + " (9202, 'running', 'N', now() - interval '1 day'), (9203, 'later', 'N', now() + interval '1 day')");
        jdbc.update("INSERT INTO CONTINUATION (ID, INCIDENT_ID, NODE_ID) VALUES (9301, 'running', 9001)");
        jdbc.update("INSERT INTO PROCES (PROC_ID, INTERPRETER_ID, EV_ID) VALUES (9401, 'interpreter', 9101)");

        tx.execute(status -> {
            assertEquals(Collections.singletonList("due"), eventDAO.getInactiveContinuationsByNode(9001, 0));
            assertEquals(Collections.singletonList("interpreter"),
                processDAO.getNodeOwnedInterpreters(Arrays.asList("interpreter", "other"), 9001));
            assertEquals(Collections.emptyList(), processDAO.getNodeOwnedInterpreters(Arrays.asList("interpreter"), 9002));
            assertEquals(Long.valueOf(9001), eventDAO.getEventOwner(9101));
            assertNull(eventDAO.getEventOwner(-1));
            eventDAO.removeAllActiveContinuations(9001);
            return null;
        });
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM CONTINUATION WHERE NODE_ID = 9001", Integer.class));
    }
}
