/*
 * Checks the person DAO's lookups by lower-cased target name within one organisation.
 * Organisations are saved through Hibernate so they get generated ids. Persons are inserted by
 * JDBC with both the target name and its lower-case copy, and the DAO calls run in a transaction.
 * Of the names ann, cid and dan, only ann is both present and in Acme: cid belongs to Other, and
 * dan has no row.
 */
package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The plain HQL of the person DAO that the bulk user import runs (AC bean personDAO, shipped schema): which of
 * the file's lower-cased target names are already persons of the organisation (FormatValidator) and those persons
 * (ImportJobServiceImpl). The persons go in by SQL: RecipientImpl.setTargetName stops at a hidden string (:88).
 */
public class RecipientsOrganisationsDAOTest {

    private static TransactionTemplate tx;
    private static JdbcTemplate jdbc;
    private static SessionFactory sessionFactory;
    private static PersonDAO personDAO;

    @BeforeClass
    public static void wiring() throws Exception {
        TestDatabase.create();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        tx = new TransactionTemplate((PlatformTransactionManager) beans.getBean("transactionManager"));
        jdbc = new JdbcTemplate((DataSource) beans.getBean("telviRoDataSource"));
        sessionFactory = (SessionFactory) beans.getBean("sessionFactory");
        personDAO = (PersonDAO) beans.getBean("personDAO");
    }

    /**
     * Saves in a transaction of its own and returns the instance, whose id the save filled in, so
     * person can use it as ORG_ID.
     */
    private static Organization organization(String name) {
        Organization org = new Organization();
        org.setName(name);
        tx.execute(status -> sessionFactory.getCurrentSession().save(org));
        return org;
    }

    /**
     * Writes a RECIPIENTS row and a PERSONS row with the same id; TARGET_NAME_LOWER gets the
     * lower-cased copy, e.g. 'Ann' becomes 'ann'.
     */
    private static void person(long id, String targetName, Organization org) {
        jdbc.update("INSERT INTO RECIPIENTS (RECIPIENT_ID, CLASS_TYPE, WHEN_UPDATED, TARGET_NAME, TARGET_NAME_LOWER, ORG_ID,"
            + " RECIPIENT_CAT, EXTERNALLY_OWNED, DELETED_ID) VALUES (?, 'PersonImpl', now(), ?, ?, ?, 'PERSON', 'N', -1)",
            id, targetName, targetName.toLowerCase(), org.getId());
        jdbc.update("INSERT INTO PERSONS (PERSON_ID, FIRST_NAME, HAS_MOBILE_ACCESS, LOCK_OUT_COUNTER) VALUES (?, ?, 'N', 0)", id, targetName);
    }

    @Test
    public void theImportFindsTheOrganisationsPersonsByLowerCaseTargetName() {
        Organization acme = organization("Acme");
        Organization other = organization("Other");
        person(9501, "Ann", acme);
        person(9502, "Bob", acme);
        person(9503, "Cid", other);
        Set<String> names = new HashSet<String>(Arrays.asList("ann", "cid", "dan"));

        tx.execute(status -> {
            // Returns the stored target name with its case, 'Ann', not the searched 'ann'.
            assertEquals(Collections.singleton("Ann"), personDAO.getPersonTargetNamesInList(acme, names));
            Set<Person> persons = personDAO.getPersonsInList(acme, names);
            assertEquals(1, persons.size());
            // The one person found is 9501, Ann of Acme.
            assertEquals(9501, persons.iterator().next().getId());
            return null;
        });
    }
}
