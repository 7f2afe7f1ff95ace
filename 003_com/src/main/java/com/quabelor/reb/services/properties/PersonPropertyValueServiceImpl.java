/*
 * Validates and stores the property values a person entered in profile sections, delegating reads
 * and writes to the DAOs. Before any save, validatePersonPropertyValues checks that each profile
 * the values belong to is still active. Only if all are active does it check each value with a
 * validator chosen by its runtime type, and it throws every error found at once in a
 * ValidationException. Because validation runs before any DAO write, a failing batch changes
 * nothing. The three collaborators are set through setters and must be in place before the service
 * methods are called.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.properties.validation.BooleanPropertyValidator;
import com.quabelor.reb.client.properties.validation.NumberPropertyValidator;
import com.quabelor.reb.client.properties.value.BooleanPropertyValue;
import com.quabelor.reb.client.properties.value.MultiSelectListTextPropertyValue;
import com.quabelor.reb.client.properties.value.NumberPropertyValue;
import com.quabelor.reb.client.properties.value.PersonPropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.SimpleTextPropertyValue;
import com.quabelor.reb.client.properties.value.SingleSelectListTextPropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.personprofile.PersonProfileDAO;
import com.quabelor.reb.services.personprofile.PersonPropertyValueDAO;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonPropertyValueServiceImpl implements
        PersonPropertyValueService {
    /**
     * Reads and writes the stored values; personProfileDAO is used separately for the activity
     * check and for deleting old values.
     */
    private PersonPropertyValueDAO personPropertyValueDAO;
    private PersonProfileDAO personProfileDAO;
    private PropertyService propertyService;

    @Override
    public Map<String, PersonPropertyValue> retrieveValues(long personId) {
        return personPropertyValueDAO.retrieveValues(personId);
    }
    
    @Override
    public Map<String, PersonPropertyValue> retrieveValues(long personId, GwtFriendlyUuid personProfileUuid) {
        return personPropertyValueDAO.retrieveValues(personId, personProfileUuid);
    }

    @Override
    public void saveValues(List<PersonPropertyValue> propertyValues)
            throws ValidationException {
        // Throws before the DAO call, so an invalid list is never partly saved.
        validatePersonPropertyValues(propertyValues);
        personPropertyValueDAO.saveValues(propertyValues);
    }

    private void validatePersonPropertyValues(
            List<PersonPropertyValue> propertyValues) throws ValidationException {
        ValidationResults validationResults = new ValidationResults();
        // A set, so values sharing a profile trigger only one activity lookup as far as
        // PersonProfile equality identifies them; each inactive profile adds its own error.
        Set<PersonProfile> personProfiles = new HashSet<PersonProfile>();
        for (PersonPropertyValue personPropertyValue : propertyValues) {
            personProfiles.add(personPropertyValue.getPersonProfileSectionItem().getPersonProfileSection().getPersonProfile());
        }
        for (PersonProfile personProfile : personProfiles) {
            if (!personProfileDAO.isPersonProfileActive(personProfile.getUuid())) {
                ValidationResult errorResult = new ValidationResult();
                errorResult
                        .addErrorMessage("applicationOrProfileDisabled");
                validationResults.addResult(errorResult);
            }
        }       
        // Per-value checks are skipped once any profile is inactive, so the caller then sees only
        // the disabled-profile errors.
        if (!validationResults.hasErrors()) {
            for (PersonPropertyValue personPropertyValue : propertyValues) {
                boolean isRequired = personPropertyValue.getPersonProfileSectionItem().isRequired();
                PropertyValue propertyValue = personPropertyValue.getPropertyValue();
                // Copies the section item's required flag onto the value so the validators below
                // see the requirement set for this form position.
                propertyValue.setRequired(isRequired);
                ValidationResult singleResult;
                ValidationResults singleResults;

                // Boolean and number values use the shared client validators directly, which
                // return a single result. The text and list kinds go through server-side
                // validators built with the property service and return a set of results. Only
                // failing results are kept, and a value of none of these types passes unchecked.
                if (propertyValue instanceof BooleanPropertyValue) {
                    BooleanPropertyValidator validator = new BooleanPropertyValidator();
                    singleResult = validator.validateValue(propertyValue);
                    if (singleResult.isError()) {
                        validationResults.addResult(singleResult);
                    }
                } else if (propertyValue instanceof NumberPropertyValue) {
                    NumberPropertyValidator validator = new NumberPropertyValidator();
                    singleResult = validator.validateValue((NumberPropertyValue)propertyValue);
                    if (singleResult.isError()) {
                        validationResults.addResult(singleResult);
                    }
                } else if (propertyValue instanceof TextPropertyValue) {
                    TextPropertyServerSideValidator validator = new TextPropertyServerSideValidator(propertyService);
                    singleResults = validator.validateValue(propertyValue);
                    if (singleResults.hasErrors()) {
                        validationResults.addResults(singleResults);
                    }
                            
                } else  if (propertyValue instanceof SimpleTextPropertyValue) {
                    TextPropertyServerSideValidator validator = new TextPropertyServerSideValidator(propertyService);
                    singleResults = validator.validateValue(propertyValue);
                    if (singleResults.hasErrors()) {
                        validationResults.addResults(singleResults);
                    }
                } else  if (propertyValue instanceof MultiSelectListTextPropertyValue) {
                    MultiSelectListTextPropertyServerSideValidator validator = new MultiSelectListTextPropertyServerSideValidator(propertyService);
                    singleResults = validator.validateValue(propertyValue);
                    if (singleResults.hasErrors()) {
                        validationResults.addResults(singleResults);
                    }
                } else  if (propertyValue instanceof SingleSelectListTextPropertyValue) {
                    SingleSelectListTextPropertyServerSideValidator validator = new SingleSelectListTextPropertyServerSideValidator(propertyService);
                    singleResults = validator.validateValue(propertyValue);
                    if (singleResults.hasErrors()) {
                        validationResults.addResults(singleResults);
                    }
                } 
            }
        }
        // All collected errors travel together in the exception, so the caller can show every
        // problem from one call.
        if (validationResults.hasErrors()) {
            ValidationException validationException = new ValidationException();
            validationException.setValidationResults(validationResults);
            throw validationException;
        }
    }

    public void setPersonPropertyValueDAO(
            PersonPropertyValueDAO personPropertyValueDAO) {
        this.personPropertyValueDAO = personPropertyValueDAO;
    }

    public void setPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }
    
    public void setPersonProfileDAO(PersonProfileDAO personProfileDAO) {
        this.personProfileDAO = personProfileDAO;
    }

    /**
     * Replaces values in one call. Validation comes first, so a rejected batch leaves the old
     * values in place; only then are the listed old values deleted by UUID and the new ones saved.
     */
    @Override
    public void saveValuesAndCleanup(List<PersonPropertyValue> newValues,
            List<GwtFriendlyUuid> oldValues) throws ValidationException {

        // Validate all new/updated values
        validatePersonPropertyValues(newValues);
        
        // A null or empty list means nothing to remove, and the DAO delete is skipped.
        if (oldValues != null && !oldValues.isEmpty()) {
            // remove old values
            personProfileDAO.deletePropertyValues(oldValues);
        }
        
        // Save all new/updated values
        personPropertyValueDAO.saveValues(newValues);
    }
}
