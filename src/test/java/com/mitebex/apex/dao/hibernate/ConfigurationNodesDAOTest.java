/*
 * Checks two event-reassignment queries of the event DAO against PostgreSQL rows inserted directly
 * with JDBC. The test inserts three nodes and four events. It runs adoptOrphanedEvents for the
 * started application node, then reposessEvents from the notification node to it, and reads each
 * node's events back after each step. The DAO calls run inside TransactionTemplate so Hibernate
 * has a current session. The JDBC reads run after each callback returns and its transaction
 * commits.
 */
package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The plain HQL with which nodes take over events (AC bean eventDAO, shipped schema): a node adopts the active
 * events of stopped nodes and events left in CREATE past the timeout (NodeManager.java:695, NodeServiceImpl.adoptOrphans),
 * and the events of a failed node move to the adopter (NodeServiceImpl.failoverIfNecessary/reposessEvents).
 * The node and configuration DAOs' own queries are hidden strings (NodeDAOImpl.java:285-303, ConfigurationDAOImpl.java:177,
 * NodeComponentDAOImpl.java:152, ServiceProviderDAOImpl.java:517), so they are not run here.
 */
public class ConfigurationNodesDAOTest {

    /**
     * Set once in wiring and shared by the tests; the template wraps each DAO call in a
     * transaction that commits when the callback returns.
     */
    private static TransactionTemplate tx;
    private static JdbcTemplate jdbc;
    private static SessionFactory sessionFactory;
    private static EventDAO eventDAO;

    @BeforeClass
    public static void wiring() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        // Plain JDBC for setup and reads, bypassing the Hibernate mappings.
        jdbc = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        sessionFactory = (SessionFactory) beans.getBean("sessionFactory");
        eventDAO = (EventDAO) beans.getBean("eventDAO");
    }

    /**
     * Event ids of a node in ascending order, so the assertions can compare against fixed lists.
     */
    private static List<Long> eventsOf(long nodeId) {
        return jdbc.queryForList("SELECT EV_ID FROM EVS WHERE NODE_ID = ? ORDER BY EV_ID", Long.class, nodeId);
    }

    @Test
    public void anAdopterTakesOrphanedAndFailedNodesEvents() {
        jdbc.update("INSERT INTO NODES (NODE_ID, CLASS_TYPE, ACTIVITY_STATUS) VALUES (9701, 'ApplicationServerNodeImpl', 'STARTED'),"
            + " (9702, 'ApplicationServerNodeImpl', 'STOPPED'), (9703, 'NotificationServerNodeImpl', 'STARTED')");
        // 9801 belongs to the stopped node. 9802 has no node and was created a day ago, past the
        // 60,000 ms timeout. 9803 and 9804 belong to the started notification node, and 9804 is
        // dated a day ahead.
        jdbc.update("INSERT INTO EVS (EV_ID, NODE_ID, STATUS, CREATION_DATE) VALUES (9801, 9702, 'ACTIVE', now()),"
            + " (9802, NULL, 'CREATE', now() - interval '1 day'), (9803, 9703, 'ACTIVE', now()), (9804, 9703, 'CREATE', now() + interval '1 day')");

        tx.execute(status -> {
            // Adopts into node 9701: 9801 through its stopped node and 9802 through the timeout,
            // while 9803 and 9804 stay with 9703.
            eventDAO.adoptOrphanedEvents(9701, 60000);
            return null;
        });
        assertEquals(Arrays.asList(9801L, 9802L), eventsOf(9701));

        tx.execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            // Both nodes are loaded in the session the DAO call uses; all of 9703's events, the
            // ACTIVE and the CREATE one alike, move to 9701.
            eventDAO.reposessEvents((Node) session.get(NodeImpl.class, 9703L), (Node) session.get(NodeImpl.class, 9701L));
            return null;
        });
        assertEquals(Arrays.asList(9801L, 9802L, 9803L, 9804L), eventsOf(9701));
    }
}
