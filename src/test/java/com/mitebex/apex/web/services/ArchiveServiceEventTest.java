package com.mitebex.apex.web.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.EventDAO;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job 24: the archive service (getEvent, getEventsByIncidentId) asks the node's eventDAO for events under
 * their runtime entity name first. Unknown ones are none there; a stored one is read until EventImpl's
 * static initialiser stops at a hidden string (EventImpl.java:567).
 */
public class ArchiveServiceEventTest {

    @Test
    public void runtimeEventsAreLookedUpUnderTheRuntimeName() throws Exception {
        NodeWiring.context();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        EventDAO eventDAO = (EventDAO) beans.getBean("eventDAO");
        TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        String runtime = ArchiveServiceImpl.getRuntimeOnlyEntityNames().get("EventImpl");
        new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource")).update("INSERT INTO EVS (EV_ID, STATUS) VALUES (920001, 'ACTIVE')");

        assertNull(tx.execute(status -> eventDAO.getEventFromEntity(runtime, 920002)));
        assertTrue(tx.execute(status -> eventDAO.getEventsByIncidentId(runtime, "none")).isEmpty());
        NodeWiring.assertStopsAt("EventImpl.java:567", () -> tx.execute(status -> eventDAO.getEventFromEntity(runtime, 920001)));
    }
}
