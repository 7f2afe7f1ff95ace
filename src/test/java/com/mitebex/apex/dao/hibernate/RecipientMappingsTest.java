/*
 * Saves a small object graph through the node's Hibernate session factory in one transaction, then
 * reads the person back in a fresh session and follows its mapped associations. The save order
 * follows the references: the organisation first, then the device name and person that refer to
 * it, the device that refers to the person, and the group and team built on both. Reading in a
 * second session means every asserted value comes from the database and not from the first
 * session's cache.
 */
package com.mitebex.apex.dao.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.GroupImpl;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The node's session factory (applicationContext.xml through NodeBeanFactory) saves a person with
 * an organisation, an e-mail device and a team of a group, and loads them back on PostgreSQL.
 * Target names are left unset: RecipientImpl.setTargetName stops at a hidden string (:88).
 */
public class RecipientMappingsTest {

    @Test
    public void personWithOrganisationDeviceAndGroupRoundTrips() throws Exception {
        ApplicationContext context = NodeBeanFactory.getInstance().getApplicationContext();
        TestDatabase.create();
        SessionFactory sessionFactory = (SessionFactory) context.getBean("sessionFactory");

        Session session = sessionFactory.openSession();
        session.beginTransaction();
        Organization org = new Organization();
        org.setName("Acme");
        session.save(org);
        OrgDeviceName workEmail = new OrgDeviceName(org, "EMAIL");
        workEmail.setName("Work Email");
        session.save(workEmail);
        PersonImpl person = new PersonImpl();
        person.setOrganization(org);
        person.setFirstName("John");
        person.setLastName("Doe");
        session.save(person);
        EmailDevice device = new EmailDevice();
        device.setOrganization(org);
        device.setOwner(person);
        device.setDeviceName(workEmail);
        device.setAddress("jdoe@example.com");
        session.save(device);
        GroupImpl group = new GroupImpl(person);
        session.save(group);
        TeamImpl team = new TeamImpl();
        team.setOwner(group);
        team.setOrganization(org);
        // The team holds both the person and the person's device, so the loaded team must have two
        // members.
        team.getMembers().add(person);
        team.getMembers().add(device);
        session.save(team);
        // Commit and close before reading so the second session cannot reuse the first one's
        // instances.
        session.getTransaction().commit();
        session.close();

        session = sessionFactory.openSession();
        try {
            PersonImpl loaded = (PersonImpl) session.get(PersonImpl.class, person.getId());
            assertEquals("Acme", loaded.getOrganization().getName());
            // Only one device was saved, so the first element is that device.
            Device loadedDevice = loaded.getOwnedDevices().iterator().next();
            // An exact class match shows the mapping restored the EmailDevice subclass itself and
            // not a base type or proxy.
            assertSame(EmailDevice.class, loadedDevice.getClass());
            assertEquals(DeviceType.EMAIL, loadedDevice.getType());
            assertEquals("Work Email", loadedDevice.getDeviceName().getName());
            // Reaches the team from the person's side of the membership.
            Team loadedTeam = loaded.getGroupMemberships().iterator().next();
            assertEquals(group.getId(), loadedTeam.getOwner().getId());
            assertEquals(2, loadedTeam.getMembers().size());
            // The group, loaded in this same session, must be among the coverages the person
            // supervises, since GroupImpl was constructed with that person.
            assertTrue(loaded.getCoveragesSupervised().contains(session.get(GroupImpl.class, group.getId())));
        } finally {
            session.close();
        }
    }
}
