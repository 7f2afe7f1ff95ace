/*
 * Checks EventDAO lookups under the entity names that ArchiveServiceImpl maps for runtime and
 * archived events. Each test starts the node context, takes beans from the NodeBeanFactory
 * singleton, seeds one row into EVS or EVS_ARC with plain JDBC, and wraps each DAO call in its own
 * TransactionTemplate.execute. Ids that were never seeded prove the empty results; the seeded id
 * proves the lookup reaches EventImpl.
 */
package com.mitebex.apex.web.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.RecipientNotificationDAO;

import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The archive service (getEvent, getEventsByIncidentId) asks the node's eventDAO for events under
 * their runtime entity name first. Unknown ones are none there; a stored one is read until EventImpl's
 * static initialiser stops at a hidden string (EventImpl.java:567).
 */
public class ArchiveServiceEventTest {

    @Test
    public void runtimeEventsAreLookedUpUnderTheRuntimeName() throws Exception {
        // Called only to start the context; NodeBeanFactory.getInstance() is used after this
        // point.
        NodeWiring.context();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        EventDAO eventDAO = (EventDAO) beans.getBean("eventDAO");
        TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        // EventImpl maps to the name runtime events are registered under; every DAO call below
        // passes that name, not a class.
        String runtime = ArchiveServiceImpl.getRuntimeOnlyEntityNames().get("EventImpl");
        // Written with JDBC, not Hibernate: id 920001 exists, while 920002 is never inserted and
        // serves as the missing id.
        new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource")).update("INSERT INTO EVS (EV_ID, STATUS) VALUES (920001, 'ACTIVE')");

        // A missing id gives null and an unmatched incident id gives an empty list, neither an
        // exception.
        assertNull(tx.execute(status -> eventDAO.getEventFromEntity(runtime, 920002)));
        assertTrue(tx.execute(status -> eventDAO.getEventsByIncidentId(runtime, "none")).isEmpty());
        // Only the seeded row gets as far as EventImpl, where the read is expected to stop.
        NodeWiring.assertStopsAt("EventImpl.java:567", () -> tx.execute(status -> eventDAO.getEventFromEntity(runtime, 920001)));
    }

    /** Also the "Archive" data source: every name the archive services pass is an entity of both
     *  session factories, and an archived event (EVS_ARC) is read under its archive name. */
    @Test
    public void archivedEventsAreLookedUpUnderTheArchiveName() throws Exception {
        NodeWiring.context();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        EventDAO eventDAO = (EventDAO) beans.getBean("eventDAO");
        RecipientNotificationDAO notifications = (RecipientNotificationDAO) beans.getBean("recipientNotificationDAO");
        TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        // The archive map is taken once and reused for the EventImpl and RecipientNotification
        // names below.
        Map<String, String> archive = ArchiveServiceImpl.getArchiveOnlyEntityNames();
        new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource")).update("INSERT INTO EVS_ARC (EV_ID, STATUS) VALUES (920101, 'ACTIVE')");

        // Every name from the runtime and archive maps of both archive services must have
        // Hibernate class metadata in both session factories; getClassMetadata gives null for an
        // unknown name, and the message then names the factory and entity.
        for (String factory : new String[] {"sessionFactory", "archiveSessionFactory"}) {
            for (Map<String, String> names : Arrays.asList(archive, ArchiveServiceImpl.getRuntimeOnlyEntityNames(),
                    ArchiveNotificationServiceImpl.getArchiveOnlyEntityNames(), ArchiveNotificationServiceImpl.getRuntimeOnlyEntityNames())) {
                for (String name : names.values()) {
                    assertNotNull(factory + ": " + name, ((SessionFactory) beans.getBean(factory)).getClassMetadata(name));
                }
            }
        }
        // 920102 has no EVS_ARC row, so the archive lookup gives null and the recipient check
        // gives false.
        assertNull(tx.execute(status -> eventDAO.getEventFromEntity(archive.get("EventImpl"), 920102)));
        assertFalse(tx.execute(status -> notifications.isRecipientRelated(
                archive.get("com.mitebex.apex.model.notifications.RecipientNotification"), 920102, null)));
        // The seeded archive row, read under the archive name, reaches the same EventImpl location
        // as the runtime one.
        NodeWiring.assertStopsAt("EventImpl.java:567", () -> tx.execute(status -> eventDAO.getEventFromEntity(archive.get("EventImpl"), 920101)));
    }
}
