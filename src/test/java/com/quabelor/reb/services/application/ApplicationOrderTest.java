/*
 * Three tests run against the node's Spring beans, and each one starts by rebuilding the test
 * database with TestDatabase.create(). Each test seeds its rows with plain SQL on
 * telviRoDataSource, calls one service method, and reads the result back with SQL rather than
 * through the service. The first test reorders two applications. The second grants a form to a
 * person who was created through Hibernate. The third moves a panel section past the last one.
 */
package com.quabelor.reb.services.application;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.services.panel.MessagePanelService;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * From the node's wiring: the applicationService bean orders an organization's applications
 * by list position (ORDER_NUM, the short order property); the messagePanelService bean lists the forms
 * a person may send and moves a form's sections.
 */
public class ApplicationOrderTest {

    @Test
    public void applicationsTakeTheirListPositions() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        // Both rows of organization 7 start at the same ORDER_NUM of 5, so the assertion can only
        // pass if the update rewrites each of them.
        db.update("INSERT INTO APPLICATION (APPLICATION_ID, ORG_ID, NAME, ORDER_NUM) VALUES (700001, 7, 'a', 5), (700002, 7, 'b', 5)");

        ((ApplicationService) beans.getBean("applicationService")).updateApplicationOrder(Arrays.asList(700002L, 700001L), 7);

        List<Integer> orders = db.queryForList("SELECT ORDER_NUM FROM APPLICATION WHERE ORG_ID = 7 ORDER BY APPLICATION_ID", Integer.class);
        // Ordering by APPLICATION_ID puts 700001 first and 700002 second. The ids were passed as
        // [700002, 700001], so each row's expected ORDER_NUM is its index in that list: 700001
        // gets 1 and 700002 gets 0.
        assertEquals(Arrays.asList(1, 0), orders);
    }

    @Test
    public void personWithoutAdministrativeGroupsGetsDirectlyPermittedForm() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        // The organization and the person are saved through Hibernate so that their generated ids
        // can be used in the SQL inserts below. The transaction is committed before those inserts
        // so the rows are written before the JdbcTemplate uses them.
        Session session = ((SessionFactory) beans.getBean("sessionFactory")).openSession();
        session.beginTransaction();
        Organization org = new Organization();
        org.setName("Forms");
        session.save(org);
        PersonImpl person = new PersonImpl();
        person.setOrganization(org);
        person.setFirstName("Jane");
        person.setLastName("Roe");
        session.save(person);
        session.getTransaction().commit();
        session.close();
        // The application belongs to the new organization, is active, and sits at position 0. The
        // panel below hangs from it. The FORM_PERMISSION row links the panel to this person alone,
        // with no group involved.
        db.update("INSERT INTO APPLICATION (APPLICATION_ID, ORG_ID, NAME, ORDER_NUM, IS_ACTIVE) VALUES (710001, ?, 'app', 0, 'Y')", org.getId());
        db.update("INSERT INTO MESSAGE_PANEL (MESSAGE_PANEL_ID, NAME, IS_ACTIVE, IS_REST, IS_SEND_REST, IS_ENABLE_SEND_REST, APPLICATION_ID, ORDER_NUM)"
                + " VALUES (710011, 'form', 'Y', 'N', 'N', 'N', 710001, 0)");
        db.update("INSERT INTO FORM_PERMISSION (ID, PANEL_ID, PERSON_ID) VALUES (710021, 710011, ?)", person.getId());

        // 710001 is the application inserted above, and the test expects exactly the one panel
        // granted directly, 710011.
        List<MessagePanel> panels = ((MessagePanelService) beans.getBean("messagePanelService")).getPermittedPanelsFor(person, 710001);

        assertEquals(1, panels.size());
        assertEquals(710011L, panels.get(0).getId());
    }

    @Test
    public void sectionMovesToTheLastPosition() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        JdbcTemplate db = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        // Two sections of panel 710111 are inserted: 'a' at position 0 and 'b' at position 1. No
        // MESSAGE_PANEL row is inserted for this panel.
        db.update("INSERT INTO PANEL_SECTION (SECTION_ID, MESSAGE_PANEL_ID, ORDER_NUM, SECTION_TYPE, TITLE, COLLAPSED, VISIBLE)"
                + " VALUES (710101, 710111, 0, 0, 'a', 'N', 'Y'), (710102, 710111, 1, 0, 'b', 'N', 'Y')");
        MessagePanelService service = (MessagePanelService) beans.getBean("messagePanelService");
        PanelSection first = service.getPanelSections(null, 710111).get(0);

        // Position 2 is one past the last index of the two sections, which sit at 0 and 1. Read
        // back by ORDER_NUM, the titles must come out as 'b' then 'a', so the moved section ends
        // up last.
        service.saveOrUpdateSection(first, (short) 2);

        List<String> titles = db.queryForList("SELECT TITLE FROM PANEL_SECTION WHERE MESSAGE_PANEL_ID = 710111 ORDER BY ORDER_NUM", String.class);
        assertEquals(Arrays.asList("b", "a"), titles);
    }
}
