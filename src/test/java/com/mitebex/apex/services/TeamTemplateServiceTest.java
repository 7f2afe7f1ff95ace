/*
 * Uses the node's Spring beans on a fresh schema to exercise the team template service in two
 * ways. The first test creates an organisation through Hibernate, writes three persons straight
 * into RECIPIENTS and PERSONS, and builds a template holding two of them. It then has the service
 * replace the members with a reordered list plus the third, and reads TEAM_TEMPLATE_MEMBERS by
 * POSITION to check the order. The second creates a person, loads it in a session closed again,
 * saves a new template for it, and counts members in a fresh session.
 */
package com.mitebex.apex.services;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.TeamTemplate;
import com.mitebex.apex.model.TeamTemplateImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.TeamTemplateService;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The node's team template service (bean teamTemplateService of NodeBeanFactory, shipped schema) replaces a template's persons with
 * the ones the user picked, in that order. The persons go in by SQL: RecipientImpl.setTargetName stops at a hidden
 * string (:88). A new template is saved with its members.
 */
public class TeamTemplateServiceTest {

    @Test
    public void savingReorderedAndNewPersonsKeepsThemInTheirOrder() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        // Each tx.execute runs its callback in its own transaction on the wired manager, which
        // gives getCurrentSession a session bound to that transaction.
        TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        JdbcTemplate jdbc = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        SessionFactory sessionFactory = (SessionFactory) beans.getBean("sessionFactory");
        TeamTemplateService service = (TeamTemplateService) beans.getBean("teamTemplateService");

        Organization org = new Organization();
        org.setName("Templates");
        // The organisation is saved and committed first because its generated id goes into every
        // recipient row below.
        tx.execute(status -> sessionFactory.getCurrentSession().save(org));
        // Fixed ids 9611 to 9613 let the persons be loaded by id later; each recipient row and its
        // person row share the same id.
        for (long id = 9611; id <= 9613; id++) {
            jdbc.update("INSERT INTO RECIPIENTS (RECIPIENT_ID, CLASS_TYPE, WHEN_UPDATED, TARGET_NAME, TARGET_NAME_LOWER, ORG_ID,"
                + " RECIPIENT_CAT, EXTERNALLY_OWNED, DELETED_ID) VALUES (?, 'PersonImpl', now(), ?, ?, ?, 'PERSON', 'N', -1)",
                id, "p" + id, "p" + id, org.getId());
            jdbc.update("INSERT INTO PERSONS (PERSON_ID, FIRST_NAME, HAS_MOBILE_ACCESS, LOCK_OUT_COUNTER) VALUES (?, ?, 'N', 0)", id, "p" + id);
        }
        long templateId = tx.execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            // Person 9611 is both the constructor argument and the first member, then 9612 is
            // added, so the stored order starts as 9611, 9612.
            TeamTemplateImpl template = new TeamTemplateImpl((PersonImpl) session.get(PersonImpl.class, 9611L));
            template.getMembers().add((PersonImpl) session.get(PersonImpl.class, 9611L));
            template.getMembers().add((PersonImpl) session.get(PersonImpl.class, 9612L));
            session.save(template);
            // The id is read after the save inside the transaction and returned as the callback's
            // result for the following transactions.
            return template.getId();
        });

        tx.execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            // Reloading in a new transaction hands the service a persistent template whose member
            // list was read from the database.
            TeamTemplate template = (TeamTemplate) session.get(TeamTemplateImpl.class, templateId);
            // The new list swaps the first two persons and adds 9613, so keeping the old positions
            // or only appending would not give 9612, 9611, 9613.
            service.saveOrUpdateTeamTemplate(template, Arrays.<GroupableRecipient>asList((PersonImpl) session.get(PersonImpl.class, 9612L),
                (PersonImpl) session.get(PersonImpl.class, 9611L), (PersonImpl) session.get(PersonImpl.class, 9613L)), RecipientCategory.PERSON);
            return null;
        });
        // Reading the join table by SQL after the commit checks what was written, not what a
        // session holds in memory.
        assertEquals(Arrays.asList(9612L, 9611L, 9613L), jdbc.queryForList(
            "SELECT RECIPIENT_ID FROM TEAM_TEMPLATE_MEMBERS WHERE TEAM_TEMPLATE_ID = ? ORDER BY POSITION", Long.class, templateId));
    }

    @Test
    public void aNewTeamTemplateIsSavedWithItsMembers() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        SessionFactory sessionFactory = (SessionFactory) beans.getBean("sessionFactory");
        // A hand-opened session commits the organisation and person, so both are in the database
        // before the service runs in its own transactions.
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        Organization org = new Organization();
        org.setName("Templates " + System.nanoTime());
        session.save(org);
        PersonImpl person = new PersonImpl();
        person.setOrganization(org);
        session.save(person);
        session.getTransaction().commit();
        session.close();
        // as a screen holds it: loaded by an earlier request
        session = sessionFactory.openSession();
        // The session that loaded the person is closed at once, so the service receives a detached
        // instance.
        person = (PersonImpl) session.get(PersonImpl.class, person.getId());
        session.close();

        TeamTemplateService templates = (TeamTemplateService) beans.getBean("teamTemplateService");
        // createTeamTemplate builds the template for the person, and saveOrUpdateTeamTemplate
        // stores it with that person as the only member; the returned template carries the id read
        // below.
        TeamTemplate saved = templates.saveOrUpdateTeamTemplate(templates.createTeamTemplate(person),
                Collections.<GroupableRecipient>singletonList(person));
        session = sessionFactory.openSession();
        try {
            // A separate session reads the template from the database, so one member here means
            // the membership was persisted and not merely set on the returned object.
            assertEquals(1, ((TeamTemplate) session.get(TeamTemplateImpl.class, saved.getId())).getMembers().size());
        } finally {
            session.close();
        }
    }
}
