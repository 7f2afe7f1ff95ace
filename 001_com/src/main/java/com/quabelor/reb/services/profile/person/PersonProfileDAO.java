package com.quabelor.reb.services.profile.person;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.personprofile.PersonProfileSection;
import com.quabelor.reb.client.personprofile.PersonProfileSectionItem;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;
import com.quabelor.reb.services.properties.PropertyDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

/**
 * Provides access to Person Profiles in the database
 */
public class PersonProfileDAO extends GenericDAOImpl {

    /**
     * Profile lists are sorted by name case-insensitively.
     */
    private static final String HQL_ACTIVE_PERSON_PROFILE_BY_ORG_ID = "FROM PersonProfile pp where pp.orgId=:orgId and pp.isActive = true order by lower(pp.name)";
    private static final String HQL_PERSON_PROFILE_BY_ORG_ID = "FROM PersonProfile pp where pp.orgId=:orgId order by lower(pp.name)";
    /**
     * Names are compared case-insensitively within one org.
     */
    private static final String HQL_GET_PERSON_PROFILE_BY_ORG_ID_AND_NAME = "FROM PersonProfile pp where lower(pp.name) = lower(:name) and pp.orgId=:orgId";

    /**
     * Selects a constant, so only existence is checked and no profile is loaded.
     */
    private static final String HQL_IS_PROFILE_ACTIVE = "select 1 FROM PersonProfile pp where pp.isActive = true and pp.uuid = :personProfileId ";
    
    private static final String IS_PERSON_PROFILE_WITH_PROPERTY = "IS_PERSON_PROFILE_WITH_PROPERTY";
    
    private static final String DELETE_PROPERTY_VALUE_BY_PROPERTY_ID = "delete from PropertyValue pv where pv.uuid in (:propertyIds)";

    private PropertyDAO propertyDAO;

    public PropertyDAO getPropertyDAO() {
        return propertyDAO;
    }

    public void setPropertyDAO(PropertyDAO propertyDAO) {
        this.propertyDAO = propertyDAO;
    }

    /**
     * Bulk HQL delete by uuid. PropertyValue instances already in the session are not updated by
     * it.
     */
    public void deletePropertyValues(List<GwtFriendlyUuid> propertyValueIds) {
        Query query = getSession().createQuery(DELETE_PROPERTY_VALUE_BY_PROPERTY_ID);
        query.setParameterList("propertyIds", propertyValueIds);
        query.executeUpdate();
    }

    /**
     * Returns the list of Person Profiles for the given org id
     *
     * @param orgId
     * @return
     */
    public List<PersonProfile> retrievePersonProfilesByOrgId(long orgId) {
        Query query = getSession().createQuery(HQL_PERSON_PROFILE_BY_ORG_ID);
        query.setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }
    
    /**
     * Returns the list of active Person Profiles for the given org id
     *
     * @param orgId
     * @return
     */
    public List<PersonProfile> retrieveActivePersonProfilesByOrgId(long orgId) {
        Query query = getSession().createQuery(HQL_ACTIVE_PERSON_PROFILE_BY_ORG_ID);
        query.setParameter("orgId", orgId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Returns the Person Profile for the given org id and name
     *
     * @param orgId
     * @param profileName
     * @return
     */
    public PersonProfile retrievePersonProfilesByOrgIdAndName(long orgId, String profileName) {
        Query query = getSession().createQuery(HQL_GET_PERSON_PROFILE_BY_ORG_ID_AND_NAME);
        query.setParameter("name", profileName);
        query.setParameter("orgId", orgId);
        // Returns null when nothing matches. uniqueResult throws if two profiles in the org have
        // names equal apart from case.
        return (PersonProfile)query.uniqueResult();
    }

    /**
     * Returns whether no other profile in the same org has this profile's name
     *
     * @param personProfile
     * @return
     */
    public boolean isPersonProfileNameUnique(PersonProfile personProfile) {
        boolean isUnique = true;
        NullUtil.assertNotNull(personProfile, "personProfile");
                
        PersonProfile personProfileRetrieved = retrievePersonProfilesByOrgIdAndName(personProfile.getOrgId(), personProfile.getName());
        // The profile's own row counts as unique, as decided by PersonProfile.equals. Saving
        // "Oncall" while another profile in the org is named "ONCALL" gives false.
        if (personProfileRetrieved != null && personProfileRetrieved.equals(personProfile) == false) {
            isUnique = false;
        }
        return isUnique;
    }
    
    /**
     * Save a new Person Profile or update an existing one.
     *
     * @param personProfile {@link PersonProfile} to save.
     * @return returns the {@link PersonProfile} that was passed in.
     */
    public PersonProfile save(PersonProfile personProfile) {
        NullUtil.assertNotNull(personProfile, "personProfile");
        
        // The persisted profile is loaded into the session and is the baseline the submitted
        // profile is compared against.
        PersonProfile existingProfile = getPersonProfileByUuid(personProfile.getUuid());
        
        // new person profile
        if (existingProfile == null) {
            getSession().save(personProfile);
        // existing person profile
        } else {
            // merge copies onto the loaded instance, so keep its properties as they were loaded
            Set<Property> originalProperties = new HashSet<Property>(existingProfile.getProperties());
            
            // look for deleted items in the persisted profile that should be removed.
            removeDeletedItems(existingProfile, personProfile);
            
            // merge creates a copy instead of keeping originally saved object
            getSession().merge(personProfile);
            
            // need to remove property domain objects
           removeDeletedProperties(originalProperties, personProfile);
        }
        return personProfile;
    }

    /*
     * Remove properties that were deleted from the Person Profile
     */
    private void removeDeletedProperties(Set<Property> originalProperties, PersonProfile personProfile) {
        // get set of properties that should be deleted.
        Set<Property> propertiesToDelete = new HashSet<Property>(originalProperties);
        // Relies on Property equals and hashCode. Only properties absent from the submitted
        // profile remain to be deleted.
        propertiesToDelete.removeAll(personProfile.getProperties());
        
        // delete these properties
        for (Property property: propertiesToDelete) {
            propertyDAO.delete(property);
        }
    }
        
    /**
     * transientProfile is the persisted profile loaded in save. Sections missing from
     * personProfile are deleted, and kept sections lose their missing items. The session is
     * flushed even when nothing was removed.
     */
    private void removeDeletedItems(PersonProfile transientProfile, PersonProfile personProfile) {
        List<PersonProfileSection> transientSections = transientProfile.getSections();
        List<PersonProfileSection> sectionsToBeRemoved = new ArrayList<PersonProfileSection>();
        
        if (transientSections.isEmpty() == false) {
            for (PersonProfileSection transientSection: transientSections) {
                if (personProfile.getSections().contains(transientSection) == false) {
                    getSession().delete(transientSection);
                    sectionsToBeRemoved.add(transientSection);
                // remove the deleted section items from a section that is kept
                } else {
                    removeDeletedSectionItems(personProfile, transientSection);
                }
            }
            if (sectionsToBeRemoved.isEmpty() == false) {
                // Removed only after the loop, so the list being iterated is not changed during
                // iteration.
                transientProfile.removeAllSections(sectionsToBeRemoved);
            }
        }
        getSession().flush();
    }
    
    private void removeDeletedSectionItems(PersonProfile personProfile, PersonProfileSection transientSection) {
        List<PersonProfileSectionItem> itemsToBeRemoved = new ArrayList<PersonProfileSectionItem>();
        
        for (PersonProfileSectionItem transientItem: transientSection.getItems()) {
            // Finds the submitted section equal to the persisted one and deletes the items it no
            // longer holds.
            for (PersonProfileSection section: personProfile.getSections()) {
                if (section.equals(transientSection)) {
                    if (section.getItems().contains(transientItem) == false) {
                        getSession().delete(transientItem);
                        itemsToBeRemoved.add(transientItem);
                    }
                }
            }
        }
        if (itemsToBeRemoved.isEmpty() == false) {
            // Removed after iteration for the same reason as the sections.
            transientSection.removeAllSectionItems(itemsToBeRemoved);
        }
    }

    /**
     * Will retrieve the {@link PersonProfile} based on the uuid
     *
     * @return {@link PersonProfile}
     */
    public PersonProfile getPersonProfileByUuid(GwtFriendlyUuid personProfileUuid) {
        // Returns null when no profile has this uuid.
        return (PersonProfile)getSession().get(PersonProfile.class, personProfileUuid);
    }

    /**
     * Will delete the {@link PersonProfile} based on the uuid
     */
    public void deletePersonProfileByUuid(GwtFriendlyUuid personProfileUuid) {
        PersonProfile personProfileToDelete = getPersonProfileByUuid(personProfileUuid);
        
        // Deleting an unknown uuid does nothing.
        if (personProfileToDelete != null) {
            getSession().delete(personProfileToDelete);
        }
    }
    
    public boolean isPersonProfileActive(GwtFriendlyUuid personProfileUuid) {
        // The uuid is bound in its BigInteger form. One row is enough to answer.
        Query query = getSession().createQuery(HQL_IS_PROFILE_ACTIVE).setParameter("personProfileId", GwtFriendlyUuidServerSideHelper.convertToBigInteger(personProfileUuid)).setFetchSize(1).setMaxResults(1);
        return (HibernateCastUtil.list(query).isEmpty() == false);
    }
    
    public boolean isPersonProfileWithProperty(Property property) {
        // The named query must declare a propertyId parameter. Any row means some profile uses the
        // property.
        Query query = getSession().getNamedQuery(IS_PERSON_PROFILE_WITH_PROPERTY).setParameter("propertyId", property.getId()).setFetchSize(1).setMaxResults(1);
        return query.list().isEmpty() == false;
    }
    
}
