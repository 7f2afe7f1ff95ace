/*
 * Loads a person's property values either all together or narrowed to one profile, and saves
 * values in bulk. The narrowed query reaches the profile through the value's section item and
 * section. Both loaders return a map keyed by property name. Saving sends list-text values through
 * their own path, which replaces the items on the stored value if one exists and otherwise saves
 * the wrapper after linking each item to the value's uuid. Any other value is saved or updated
 * directly.
 */
package com.quabelor.reb.services.personprofile;

import com.quabelor.reb.client.properties.value.ListTextPropertyValue;
import com.quabelor.reb.client.properties.value.PersonPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValueItem;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate-backed implementation of the DAO layer for <code>PersonPropertyValue</code>
 * 
 */
public class PersonPropertyValueDAO extends HibernateDaoSupport {

	/**
	 * The path expression walks section item, section and profile to filter on the profile uuid.
	 */
	private static final String HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID_AND_PERSON_PROFILE_UUID = "FROM PersonPropertyValue ppv where ppv.personId=:personId and ppv.personProfileSectionItem.personProfileSection.personProfile.uuid=:personProfileUuid";

	private static final String HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID = "FROM PersonPropertyValue ppv where ppv.personId=:personId";
	
	/**
	 * Returns all existing PersonPropertyValues for a given person.
	 * 
	 * @param personId the person to filter
	 * @return the Person Property Values.
	 */
	public Map<String, PersonPropertyValue> retrieveValues(final long personId) {

		Query query = getSession().createQuery(HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID);
		query.setLong("personId", personId);
		List<PersonPropertyValue> queryResult = query.list();

		Map<String, PersonPropertyValue> returnValue = new HashMap<String, PersonPropertyValue>();
		for (PersonPropertyValue personPropertyValue : queryResult) {
			// Values are keyed by property name; if two share a name, the later one in query order
			// replaces the earlier.
			returnValue.put(personPropertyValue.getPropertyValue().getProperty().getName(), personPropertyValue);
		}

		return returnValue;
	}
	
	/**
	 * Returns all existing PersonPropertyValues for a given person belonging to a Person Profile.
	 * 
	 * @param personId the person to filter
	 * @param personProfileUuid the person profile to filter
	 * @return the Person Property Values.
	 */
	public Map<String, PersonPropertyValue> retrieveValues(final long personId, final GwtFriendlyUuid personProfileUuid) {

		Query query = getSession().createQuery(HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID_AND_PERSON_PROFILE_UUID);
		query.setLong("personId", personId);
		// The profile uuid is bound as a BigInteger, as in the profile DAO.
		query.setBigInteger("personProfileUuid", GwtFriendlyUuidServerSideHelper.convertToBigInteger(personProfileUuid));
		List<PersonPropertyValue> queryResult = query.list();

		Map<String, PersonPropertyValue> returnValue = new HashMap<String, PersonPropertyValue>();
		for (PersonPropertyValue personPropertyValue : queryResult) {
			// Keying works as in the overload above, so same-named properties collapse to the last
			// one.
			returnValue.put(personPropertyValue.getPropertyValue().getProperty().getName(), personPropertyValue);
		}

		return returnValue;
	}
	
	/**
	 * Saves the Person Property Values
	 */
	public void saveValues(final List<PersonPropertyValue> propertyValues) throws ValidationException {
        
        // The branch depends on the runtime type of each wrapped PropertyValue.
        for(PersonPropertyValue value : propertyValues){
            PropertyValue propertyValue = value.getPropertyValue();
            // List-text values need the item handling in saveOrUpdateList; every other type goes
            // to saveOrUpdate.
            if(propertyValue instanceof ListTextPropertyValue){
                saveOrUpdateList(value, (ListTextPropertyValue) propertyValue);
            }else{
                this.getHibernateTemplate().saveOrUpdate(value);
            }
            
        }
	}

    private void saveOrUpdateList(PersonPropertyValue value, ListTextPropertyValue propertyValue) {
        // If an update is required, we load the property value and manually update
        // the property value items.
        ListTextPropertyValue managedPropValue = (ListTextPropertyValue) this.getHibernateTemplate().get(PropertyValue.class, propertyValue.getUuid());
        if(managedPropValue != null){
            // The loaded item set is cleared and refilled, so items missing from the incoming
            // value are dropped from it.
            managedPropValue.getValue().clear();
            for(PropertyValueItem valueItem : propertyValue.getValue()){
                // Each item is linked to the value's uuid before it is added, for example making
                // items x and y both point to uuid U.
                valueItem.setPropertyValueId(propertyValue.getUuid());
                managedPropValue.getValue().add(valueItem);
            }
            // In this branch only the loaded list value is updated; the PersonPropertyValue
            // wrapper itself is not saved.
            this.getHibernateTemplate().update(managedPropValue);
        }else{
            Set<PropertyValueItem> items = propertyValue.getValue();
            for(PropertyValueItem valueItem : items){
                valueItem.setPropertyValueId(propertyValue.getUuid());
            }
            // A new list value gets its items linked first, then the wrapper is saved.
            this.getHibernateTemplate().save(value);   
        }
        
    }
}
