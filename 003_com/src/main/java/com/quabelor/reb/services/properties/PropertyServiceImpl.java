/*
 * Provides the business logic for properties. Reads and deletes go to the injected PropertyDAO.
 * persist and setPropertyName first run a validator chosen by the property's base type. Each
 * validator is built with this service passed back to it, so it can call the name-uniqueness and
 * regular-expression checks defined here. The four DAOs arrive through setters and are used
 * without null checks, so each must be set before any method that reads it runs. Deleting a
 * property is refused while any message panel or person profile uses it, and hierarchy lookups
 * merge in values stored for a scenario.
 */
package com.quabelor.reb.services.properties;

import com.mitebex.apex.exceptions.PropertyInUseException;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.properties.HierarchyListItemDTO;
import com.quabelor.reb.client.properties.HierarchyProperty;
import com.quabelor.reb.client.properties.HierarchyPropertyDTO;
import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.PropertyThinDTO;
import com.quabelor.reb.client.properties.RecordingDTO;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.TextPropertyValue;
import com.quabelor.reb.client.scenario.RebScenarioPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.personprofile.PersonProfileDAO;
import com.quabelor.reb.services.personprofile.PersonPropertyValueDAO;
import com.quabelor.reb.services.scenario.RebScenarioDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Service class to provide business logic for Properties.
 * Handles all validation of Property objects.
 */
public class PropertyServiceImpl implements PropertyService {

    /**
     * Used by almost every method here; set through setPropertyDAO.
     */
    private PropertyDAO propertyDao;
    private PersonPropertyValueDAO personPropertyValueDao;
    /**
     * Read only by isInUseByPersonProfile.
     */
    private PersonProfileDAO personProfileDao;
    /**
     * Read only by retrieveHierarchyValues, to fetch the value a scenario stored for a panel and
     * property.
     */
    private RebScenarioDAO rebScenarioDAO;

    /**
     * Retrieves a list of all of the Properties associated with the Application.
     */
    @Override
    public List<Property> retrievePropertiesByApplicationId(long applicationId) {
        return propertyDao.retrievePropertiesByApplicationId(applicationId);
    }

    @Override
    public List<Property> retrieveFullPropertiesByApplicationId(long applicationId) {
        return propertyDao.retrieveFullPropertiesByApplicationId(applicationId);
    }

    /**
     * Retrieves a list of all of the Properties associated with the PersonProfile.
     */
    @Override
    public List<Property> retrievePropertiesByProfileId(GwtFriendlyUuid personProfileUuid) {
        return propertyDao.retrievePropertiesByPersonProfileId(personProfileUuid);
    }

    /**
     * @param propertyDao the propertyDao to set
     */
    public void setPropertyDAO(PropertyDAO propertyDao) {
        this.propertyDao = propertyDao;
    }

    /**
     * @param personPropertyValueDao the personPropertyValueDao to set
     */
    public void setPersonPropertyValueDAO(PersonPropertyValueDAO personPropertyValueDao) {
        this.personPropertyValueDao = personPropertyValueDao;
    }

    /**
     * @param personProfileDao the personProfileDao to set
     */
    public void setPersonProfileDAO(PersonProfileDAO personProfileDao) {
        this.personProfileDao = personProfileDao;
    }

    /**
     * @param rebScenarioDAO the rebScenarioDAO to set
     */
    public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
        this.rebScenarioDAO = rebScenarioDAO;
    }

    @Override
    public Property getById(long propertyId) {
        return propertyDao.getById(propertyId);
    }

    @Override
    public void deleteById(long propertyId) throws PropertyInUseException {
        // Both usage lookups run before the check, so the exception can name every panel and every
        // profile that holds the property, not just the first one found.
        List<MessagePanel> panels = propertyDao.getPanelsByProperty(propertyId);
        List<PersonProfile> personProfiles = propertyDao.getPersonProfilesByProperty(propertyId);
        
        // Deletion goes ahead only when both lists are empty. For example, one panel named "A" and
        // no profiles gives a PropertyInUseException carrying ["A"] and an empty profile list, and
        // nothing is deleted.
        if(panels.size() > 0 || personProfiles.size() > 0){
            List<String> panelNames = new ArrayList<String>();
            for(MessagePanel messagePanel : panels) {
                panelNames.add(messagePanel.getName());
            }
            
            List<String> profileNames = new ArrayList<String>();
            for(PersonProfile personProfile : personProfiles) {
                profileNames.add(personProfile.getName());
            }
                
            throw new PropertyInUseException(panelNames, profileNames);
        }
        
        propertyDao.deleteById(propertyId);
    }

    @Override
    public void persist(Property property) throws ValidationException {

        // The DTO forms are rejected before validation starts, so only full Property objects get
        // validated and stored; the message names the rejected class by its canonical name.
        if (property instanceof HierarchyPropertyDTO || property instanceof PropertyThinDTO) {
            String msg = String.format("%s not a valid property type for this method", property.getClass()
                    .getCanonicalName());
            throw new IllegalArgumentException(msg);
        }

        // Validate the Property object.
        ValidationResults results = this.validateProperty(property);

        // Any error stops the save. The whole result set is attached to the exception, so the
        // caller can show every message, not just the first.
        if (results.hasErrors()) {
            ValidationException ex = new ValidationException();
            ex.setValidationResults(results);
            throw ex;

        }

        // Hierarchy properties are stored through their own DAO method; all other types use the
        // generic persist.
        if (property instanceof HierarchyProperty) {
            (propertyDao).persistHierarchyProperty((HierarchyProperty) property);
        } else {
            propertyDao.persist(property);
        }
    }

    @Override
    public ValidationResults validateProperties(List<PropertyValue> propertyValues) {
        // Passes null for the language set, which the text validator then receives as its
        // languages.
        return validateProperties(propertyValues, null);
    }

    /**
     * A null list gives empty results, and null entries are skipped. Each value's results are
     * appended in list order, and each value gets a newly built validator.
     */
    @Override
    public ValidationResults validateProperties(List<PropertyValue> propertyValues, Set<String> languages) {
        ValidationResults validationResults = new ValidationResults();

        if (propertyValues != null) {
            for (PropertyValue propertyValue : propertyValues) {
                if (propertyValue != null) {
                    validationResults.addResults(validateValue(propertyValue, languages));
                }
            }
        }
        return validationResults;
    }

    private ValidationResults validateValue(PropertyValue propertyValue, Set<String> languages) {
        PropertyServerSideValidator validator;

        // The validator is chosen from the base type of the value's property. Base types not
        // listed here fall back to the generic PropertyServerSideValidator.
        switch (propertyValue.getProperty().getBaseType()) {
            case TEXT:
                // A TEXT value must be a TextPropertyValue for this cast to work; its recording,
                // if any, supplies the languages that recording covers.
                TextPropertyValue textPropertyValue = (TextPropertyValue) propertyValue;
                RecordingDTO recording = textPropertyValue.getRecording();
                // With no recording, the recording-language set passed to the validator is null.
                Set<String> recordingLanguages = recording != null ? recording.getTranslations() : null;

                validator = new TextPropertyServerSideValidator(this, recordingLanguages, languages);
                break;
            case NUMBER:
                validator = new NumberPropertyServerSideValidator(this);
                break;
            case HIERARCHY:
                validator = new HierarchyPropertyServerSideValidator(this);
                break;
            case LIST_TEXT_SINGLE_SELECT:
                validator = new SingleSelectListTextPropertyServerSideValidator(this);
                break;
            case LIST_TEXT_MULTI_SELECT:
                validator = new MultiSelectListTextPropertyServerSideValidator(this);
                break;
            default:
                validator = new PropertyServerSideValidator(this);
                break;
        }

        return validator.validateValue(propertyValue);
    }

    /**
     * Picks the validator for a property definition rather than a value. The list types have no
     * case here, so they fall to the generic validator.
     */
    private ValidationResults validateProperty(Property property) {

        if (property instanceof HierarchyPropertyDTO) {
            throw new IllegalArgumentException("HierarchyPropertyDTO is not a valid property type for this method");
        }

        PropertyServerSideValidator validator;

        switch (property.getBaseType()) {
            case TEXT:
                validator = new TextPropertyServerSideValidator(this);
                break;

            case NUMBER:
                validator = new NumberPropertyServerSideValidator(this);
                break;
                
            case HIERARCHY:
                validator = new HierarchyPropertyServerSideValidator(this);
                break;
            default:
                validator = new PropertyServerSideValidator(this);
                break;
        }

        return validator.validateProperty(property);
    }

    /**
     * The uniqueness scope depends on ownership: a property with a person-profile id is checked
     * within that profile, otherwise within its application.
     */
    @Override
    public boolean isPropertyNameUnique(Property property) {
        if (property.getPersonProfileId() != null) {
            return propertyDao.isPropertyNameUniqueForProfile(property);
        }
        
        return propertyDao.isPropertyNameUniqueForApplication(property);
        
    }

    /**
     * A null pattern counts as valid because nothing is compiled. Any exception from
     * Pattern.compile, such as the syntax error for "[a", gives false.
     */
    @Override
    public boolean isValidRegularExpression(String regex) {
        boolean isValid = true;
        try {
           
            if(regex != null) {
                  Pattern.compile(regex);
            }
           
        } catch (Exception ignore) {
            isValid = false;
        } 
        
        return isValid;
    }

    @Override
    public boolean isMatchRegularExpression(List<String> values, String regex) {
        // The result starts at true, so a null pattern, a null list or an empty list all report a
        // match.
        boolean isValid = true;
        try{
            if(regex != null && values != null) {
                    // Stops at the first value that does not match. Pattern.matches needs the
                    // whole value to match: "aa" matches "a+", but "ab" does not.
                    for(String value : values) {
                        isValid = Pattern.matches(regex, value);
                        if(!isValid) {
                            break;
                        }
                    }
            }
        }catch(Exception ignore) {
            
        }
        return isValid;
    }

    @Override
    public void setPropertyName(long propertyId, String newName) throws ValidationException {
        // Loads the property and applies the new name before validating, because the name check
        // reads it from the property object. If the check passes, the new name stays on the loaded
        // object; no DAO save call is made here.
        Property property = propertyDao.getById(propertyId);
        String currentName = property.getName();
        property.setName(newName);

        // The generic validator is used whatever the base type, since only the name is checked.
        PropertyServerSideValidator validator = new PropertyServerSideValidator(this);

        ValidationResult result = validator.validateName(property);

        if (result.isError()) {
            // On failure the old name is restored, so the loaded object is left unchanged before
            // the exception is thrown.
            property.setName(currentName);

            ValidationResults results = new ValidationResults();
            results.addResult(result);

            ValidationException ex = new ValidationException();
            ex.setValidationResults(results);

            throw ex;
        }
    }

    @Override
    public List<String> retrieveHierarchyCategories(long propertyId) {
        return propertyDao.retrieveHierarchyCategories(propertyId);
    }

    @Override
    public List<HierarchyListItemDTO> retrieveHierarchyValues(Long parentNodeId, long propertyId, long messagePanelId,
            GwtFriendlyUuid scenarioId) {
        // Fetches the value stored for this panel, property and scenario; null means the scenario
        // stored nothing.
        RebScenarioPropertyValue propertyValue = rebScenarioDAO.getPropertyValue(messagePanelId, propertyId, scenarioId);

        List<String> scenarioValues = new ArrayList<String>();
        boolean scenarioOverWrite = false;

        if (propertyValue != null) {
            String hierarchValue = propertyValue.getHierarchyValue();
            if (hierarchValue != null) {
                // A stored value of exactly "\n" sets the overwrite flag and leaves the value list
                // empty. Any other value is split on newlines, so "A\nB" becomes ["A", "B"]. A
                // null value keeps the empty list with the flag off.
                if (hierarchValue.equals("\n")) {
                    scenarioOverWrite = true;
                } else {
                    scenarioValues = Arrays.asList(hierarchValue.split("\n"));
                }
            }
        }

        // The DAO receives the scenario values and the overwrite flag along with the parent node;
        // a null parentNodeId is passed through unchanged.
        return propertyDao.retrieveHierarchyValues(parentNodeId, propertyId, scenarioValues, scenarioOverWrite);
    }

    @Override
    public HierarchyTreeNode retrieveHierarchyTree(long propertyId) {
        return propertyDao.retrieveHierarchyTree(propertyId);
    }

    @Override
    public boolean isInUseByPersonProfile(Property property) {
        return personProfileDao.isPersonProfileWithProperty(property);
    }

    @Override
    public Property getByIdNoCache(long propertyId) {
        return propertyDao.getByIdNoCache(propertyId);
    }

}
