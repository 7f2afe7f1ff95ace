/*
 * Hibernate DAO for person profiles: HQL lookups by organization, by name ignoring case, and by
 * active state, plus a save that inserts or merges. For an existing profile, save first deletes
 * the sections and items that the incoming copy dropped and flushes, then merges. After the merge
 * it deletes, through PropertyDAO, the properties the loaded profile had but the merged result
 * lacks. The name-uniqueness check reuses the by-name lookup. PropertyDAO has to be set before an
 * existing profile with dropped properties is saved.
 */
package com.quabelor.reb.services.personprofile;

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
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate-backed implementation of the DAO layer for <code>PersonProfile</code>
 * 
 */
public class PersonProfileDAO extends HibernateDaoSupport {

	/**
	 * Profiles come back sorted by name, ignoring case.
	 */
	private final static String HQL_ACTIVE_PERSON_PROFILE_BY_ORG_ID = "FROM PersonProfile pp where pp.orgId=:orgId and pp.isActive = true order by lower(pp.name)";

	private final static String HQL_PERSON_PROFILE_BY_ORG_ID = "FROM PersonProfile pp where pp.orgId=:orgId order by lower(pp.name)";

	/**
	 * The name compare ignores case, so "Sales" and "sales" in the same organization match each
	 * other.
	 */
	private final static String HQL_GET_PERSON_PROFILE_BY_ORG_ID_AND_NAME = "FROM PersonProfile pp where lower(pp.name) = lower(:name) and pp.orgId=:orgId";
	
	/**
	 * Selects a constant, so callers only test whether any row came back.
	 */
	private final static String HQL_IS_PROFILE_ACTIVE = "select 1 FROM PersonProfile pp where pp.isActive = true and pp.uuid = :personProfileId ";
	
	/**
	 * This is the name of a named query; isPersonProfileWithProperty binds its first positional
	 * parameter.
	 */
	private final static String IS_PERSON_PROFILE_WITH_PROPERTY = "IS_PERSON_PROFILE_WITH_PROPERTY";
	
	/**
	 * The bulk HQL delete matches on PropertyValue uuid values, though the parameter is named
	 * propertyIds.
	 */
	private final static String DELETE_PROPERTY_VALUE_BY_PROPERTY_ID = "delete from PropertyValue pv where pv.uuid in (:propertyIds)";

	private PropertyDAO propertyDAO;

	public PropertyDAO getPropertyDAO() {
		return propertyDAO;
	}

	public void setPropertyDAO(PropertyDAO propertyDAO) {
		this.propertyDAO = propertyDAO;
	}
	
	public void deletePropertyValues(final List<GwtFriendlyUuid> propertyValueIds) {

		// A bulk HQL delete runs straight against the database and does not update entities
		// already loaded in the session.
		Query query = getSession().createQuery(DELETE_PROPERTY_VALUE_BY_PROPERTY_ID);
		query.setParameterList("propertyIds", propertyValueIds);
		query.executeUpdate();
	}


	/**
	 * Returns all Person Profiles by a given organization Id.
	 * 
	 * @param orgId - The organization Id.
	 * @return A <code>List</code> of PersonProfile in the organization.
	 */
	public List<PersonProfile> retrievePersonProfilesByOrgId(final long orgId) {

	    
		Query query = getSession().createQuery(HQL_PERSON_PROFILE_BY_ORG_ID);
		query.setLong("orgId", orgId);
		return query.list();
	}

    /**
     * Returns all Active Person Profiles by a given organization Id.
     * 
     * @param orgId - The organization Id.
     * @return A <code>List</code> of Active Person Profiles in the organization.
     */
    public List<PersonProfile> retrieveActivePersonProfilesByOrgId(final long orgId) {

        
        Query query = getSession().createQuery(HQL_ACTIVE_PERSON_PROFILE_BY_ORG_ID);
        query.setLong("orgId", orgId);
        return query.list();
    }

	public PersonProfile retrievePersonProfilesByOrgIdAndName(final long orgId, final String profileName) {

		Query query = getSession().createQuery(HQL_GET_PERSON_PROFILE_BY_ORG_ID_AND_NAME);
		query.setString("name", profileName);
		query.setLong("orgId", orgId);
		// Returns null when nothing matches; uniqueResult throws if more than one profile in the
		// organization shares the name ignoring case.
		return (PersonProfile) query.uniqueResult();
	}

	public boolean isPersonProfileNameUnique(final PersonProfile personProfile) {

		NullUtil.assertNotNull(personProfile, "personProfile");

		boolean isUnique = true;

		// For example, if "Sales" exists in org 5 as profile A, saving a different profile B named
		// "sales" in org 5 finds A. That is not equal to B, so the method returns false; saving A
		// itself returns true.
		PersonProfile personProfileRetrieved = retrievePersonProfilesByOrgIdAndName(personProfile.getOrgId(), personProfile.getName());
		if (personProfileRetrieved != null) {
			if (!personProfileRetrieved.equals(personProfile)) {
				isUnique = false;
			}
		}
		return isUnique;
	}

	public PersonProfile save(PersonProfile personProfile) {

		NullUtil.assertNotNull(personProfile, "personProfile");

		// The uuid lookup decides between insert and merge.
		PersonProfile existingProfile = this.getPersonProfileByUuid(personProfile.getUuid());
		if(existingProfile == null) {
			this.getHibernateTemplate().save(personProfile);
		} else {
		
			// merge copies onto the loaded instance, so keep its properties as they were loaded
			Set<Property> originalProperties = new HashSet<Property>(existingProfile.getProperties());
			
			//have we removed any sections and items? 
			removeDeletedItems(existingProfile, personProfile);
		
			// merge the person profile
			personProfile = this.getHibernateTemplate().merge(personProfile);
						
			// clean up the any deleted properties
			removeDeletedProperties(originalProperties, personProfile);
		}
		
		// After an update this is the merged instance Hibernate returns, not the argument.
		return personProfile;
	}
	
	private void removeDeletedProperties(Set<Property> originalProperties, PersonProfile personProfile) {
		
		// The set difference keeps properties that the loaded profile had and the incoming one
		// lacks. It relies on Property equals and hashCode.
		Set<Property> propertiesToDelete = new HashSet<Property>(originalProperties);
		propertiesToDelete.removeAll(personProfile.getProperties());
		
		for(Property property : propertiesToDelete) {
			// Each dropped property is deleted through PropertyDAO, so a null propertyDAO fails
			// here.
			propertyDAO.delete(property);
		}
	}
	
	/**
	 * transientProfile is the loaded copy and personProfile is the incoming one; sections are
	 * matched with contains, that is by equals. Dropped sections are deleted, and kept sections
	 * have their items compared.
	 */
	private void removeDeletedItems(PersonProfile transientProfile,  PersonProfile personProfile) {

		List<PersonProfileSection> transientSections = transientProfile.getSections();
		List<PersonProfileSection> sectionsToBeRemoved = new ArrayList<PersonProfileSection>();
		if(!transientSections.isEmpty()) {
			for(PersonProfileSection transientSection : transientSections) {
				
				if(!personProfile.getSections().contains(transientSection)) {
					super.getHibernateTemplate().delete(transientSection);
					sectionsToBeRemoved.add(transientSection);
				} else {
					removeDeletedSectionItems(personProfile,transientSection);
				}
			}
			if( !sectionsToBeRemoved.isEmpty()) {
				// Removal waits until the loop ends, because changing the section list while
				// iterating it would throw ConcurrentModificationException.
				transientProfile.removeAllSections(sectionsToBeRemoved);
			}
			
		}		
		// Flushing sends the deletes before the caller's merge runs.
		this.getHibernateTemplate().flush();
	}
	
	/**
	 * Each item of the loaded section is kept only if the incoming section equal to it still
	 * contains the item; otherwise it is deleted.
	 */
	private void removeDeletedSectionItems(PersonProfile personProfile, PersonProfileSection transientSection) {
		
		List<PersonProfileSectionItem> itemsToBeRemoved = new ArrayList<PersonProfileSectionItem>();
		
		for(PersonProfileSectionItem transientItem : transientSection.getItems()) {
			for(PersonProfileSection section : personProfile.getSections()) {
				if(section.equals(transientSection) && !section.getItems().contains(transientItem)) {
					super.getHibernateTemplate().delete(transientItem);
					itemsToBeRemoved.add(transientItem);
				}
			}
		}
		if(!itemsToBeRemoved.isEmpty()) {
			// Items are removed after both loops, so the list being iterated is never changed
			// during iteration.
			transientSection.removeAllSectionItems(itemsToBeRemoved);
		}
	}

	public PersonProfile getPersonProfileByUuid(final GwtFriendlyUuid personProfileUuid) {

		// Returns null when no profile has this uuid.
		return this.getHibernateTemplate().get(PersonProfile.class, personProfileUuid);
	}

	public void deletePersonProfileByUuid(final GwtFriendlyUuid personProfileUuid) {
		

		PersonProfile personProfileToDelete = this.getPersonProfileByUuid(personProfileUuid);
		// A uuid with no profile is quietly ignored.
		if(personProfileToDelete != null) {
			this.getHibernateTemplate().delete(personProfileToDelete);
		}
	}
	public boolean isPersonProfileActive(GwtFriendlyUuid personProfileUuid) {
		
        Query q = getSession().createQuery(HQL_IS_PROFILE_ACTIVE);
        // The uuid is bound as a BigInteger through the helper's conversion.
        q.setBigInteger("personProfileId", GwtFriendlyUuidServerSideHelper.convertToBigInteger(personProfileUuid));
        return (!q.list().isEmpty());
	}
 
	public boolean isPersonProfileWithProperty(Property property) {

		Query query = getSession().getNamedQuery(IS_PERSON_PROFILE_WITH_PROPERTY);
		// Binds the property id to the named query's first positional parameter; any row counts as
		// a match.
		query.setParameter(0, property.getId());
		
		return (!query.list().isEmpty());
	}
}
