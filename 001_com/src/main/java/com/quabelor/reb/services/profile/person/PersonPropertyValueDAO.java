/*
 * Reads and writes the property values stored for a person and returns them keyed by property
 * name. Password values are encrypted with the injected cipher before they are saved. When they
 * are read for a given profile they are decrypted, and those results are evicted so the plaintext
 * is not flushed back. List-text values are written by replacing the items of the managed instance
 * when one exists. setSymmetricCipher has to be called before any non-empty password value is read
 * for a profile or saved.
 */
package com.quabelor.reb.services.profile.person;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.quabelor.reb.client.properties.value.ListTextPropertyValue;
import com.quabelor.reb.client.properties.value.PasswordPropertyValue;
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

/**
 * Provides access to Property Values in the database
 */
public class PersonPropertyValueDAO extends GenericDAOImpl {

	private static final String HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID_AND_PERSON_PROFILE_UUID = "FROM PersonPropertyValue ppv where ppv.personId=:personId and ppv.personProfileSectionItem.personProfileSection.personProfile.uuid=:personProfileUuid";
	private static final String HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID = "FROM PersonPropertyValue ppv where ppv.personId=:personId";
	private static final String HQL_PERSON_PROPERTY_VALUE_BY_PROPERTY_ID = "FROM PersonPropertyValue ppv where ppv.personId = :personId AND ppv.propertyValue.property.id = :propertyId";

	/**
	 * The result is keyed by property name, so if two values have properties with the same name,
	 * only the later row is kept. Unlike the profile-scoped overload, password values come back as
	 * stored and stay attached to the session.
	 */
	public Map<String, PersonPropertyValue> retrieveValues(long personId) {
		Query query = getSession().createQuery(HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID);
		query.setParameter("personId", personId);
		
		@SuppressWarnings("unchecked")
		List<PersonPropertyValue> queryResult = HibernateCastUtil.list(query);
		Map<String, PersonPropertyValue> returnValue = new HashMap<String, PersonPropertyValue>();
		for (PersonPropertyValue personPropertyValue : queryResult) {
			returnValue.put(personPropertyValue.getPropertyValue().getProperty().getName(), personPropertyValue);
		}
		return returnValue;
	}
	
	public Map<String, PersonPropertyValue> retrieveValues(long personId, GwtFriendlyUuid personProfileUuid) {
		Query query = getSession().createQuery(HQL_PERSON_PROPERTY_VALUES_BY_PERSON_ID_AND_PERSON_PROFILE_UUID);
		query.setParameter("personId", personId);
		query.setParameter("personProfileUuid", GwtFriendlyUuidServerSideHelper.convertToBigInteger(personProfileUuid));
		
		@SuppressWarnings("unchecked")
		List<PersonPropertyValue> queryResult = HibernateCastUtil.list(query);
		Map<String, PersonPropertyValue> returnValue = new HashMap<String, PersonPropertyValue>();
		for (PersonPropertyValue personPropertyValue : queryResult) {
		    if (personPropertyValue.getPropertyValue() instanceof PasswordPropertyValue) {
                PasswordPropertyValue propertyValue = ((PasswordPropertyValue) personPropertyValue.getPropertyValue());
                // Empty passwords are left as they are and never reach the cipher.
                if (!personPropertyValue.getPropertyValue().getValueAsString().isEmpty()) {
                    try {
                        propertyValue.setValue(symmetricCipher.decrypt(propertyValue.getValue()));
                    } catch (SymmetricCipherException e) {
                        throw new IllegalStateException("Unable to decrypt password property value", e);
                    }
                }
            }
		    // Returned values are detached and hold plaintext. If they are passed back to
		    // saveValues, the decrypted password is encrypted again before saveOrUpdate reattaches
		    // it.
		    returnValue.put(personPropertyValue.getPropertyValue().getProperty().getName(), personPropertyValue);
		    //evict so we don't save this value later with the decrypted value
		    getSession().evict(personPropertyValue);
		}
		return returnValue;
	}
	
	/**
	 * Values are handled in list order. A cipher failure stops the loop with an
	 * IllegalStateException after the earlier values have already been handed to the session.
	 */
	public void saveValues(List<PersonPropertyValue> propertyValues) throws ValidationException {
		for (PersonPropertyValue value : propertyValues) {
			PropertyValue propertyValue = value.getPropertyValue();
			if (propertyValue instanceof ListTextPropertyValue) {
				saveOrUpdateList(value, (ListTextPropertyValue) propertyValue);
			} else {
			    if (propertyValue instanceof PasswordPropertyValue) {
			        String valueAsString = propertyValue.getValueAsString();
                    if (!valueAsString.isEmpty()) {
                        PasswordPropertyValue pval = (PasswordPropertyValue) propertyValue;
                        try {
                            // The password is encrypted in place, so after this call the caller's
                            // object holds the ciphertext instead of the text it passed in.
                            pval.setValue(symmetricCipher.encrypt(pval.getValue()));
                        } catch (SymmetricCipherException e) {
                            throw new IllegalStateException("Unable to encrypt password property value", e);
                        }
                    }
                }
				getSession().saveOrUpdate(value);
			}
		}
	}

	private void saveOrUpdateList(PersonPropertyValue value, ListTextPropertyValue propertyValue) {
	    // Looks up the persisted value by uuid under the base PropertyValue type. When one is
	    // found, only that managed instance is updated, and the PersonPropertyValue wrapper is not
	    // passed to the session in this branch.
	    ListTextPropertyValue managedPropValue = (ListTextPropertyValue) getSession().get(PropertyValue.class, propertyValue.getUuid());
        if (managedPropValue != null) {
            // replace the managed items with the submitted ones
            managedPropValue.getValue().clear();
            for (PropertyValueItem valueItem : propertyValue.getValue()) {
                // Each submitted item is stamped with the owning value's uuid before it joins the
                // managed set. For example, three submitted items replace whatever items were
                // stored.
                valueItem.setPropertyValueId(propertyValue.getUuid());
                managedPropValue.getValue().add(valueItem);
            }
            getSession().update(managedPropValue);
        } else {
            Set<PropertyValueItem> items = propertyValue.getValue();
            for (PropertyValueItem valueItem : items) {
                valueItem.setPropertyValueId(propertyValue.getUuid());
            }
            // When no stored value exists yet, the wrapper is saved after its items already carry
            // the owner uuid.
            getSession().save(value);
        }
    }

	public PersonPropertyValue getByPropertyId(long personId, long propertyId) {
		final Query q = getSession().createQuery(HQL_PERSON_PROPERTY_VALUE_BY_PROPERTY_ID);
		q.setParameter("personId", personId);
		q.setParameter("propertyId", propertyId);
		// At most one value is expected per person and property. If none exists the result is
		// null, and if more than one exists uniqueResult throws.
		return (PersonPropertyValue) q.uniqueResult();
	}
	
	private SymmetricCipher symmetricCipher;

    public void setSymmetricCipher(SymmetricCipher symmetricCipher) {
        this.symmetricCipher = symmetricCipher;
    }

}
