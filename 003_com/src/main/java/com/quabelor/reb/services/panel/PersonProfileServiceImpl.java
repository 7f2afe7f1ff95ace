/*
 * Handles person-profile requests by passing reads, name checks and deletes straight to an
 * injected PersonProfileDAO, and adds validation only on the save path. Save first runs the field
 * validator, then the DAO's name-uniqueness check, and gathers both outcomes into one
 * ValidationResults before deciding whether to persist. The DAO field starts null, so
 * setPersonProfileDAO has to be called before any service method is used.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.validation.PersonProfileValidator;
import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.personprofile.PersonProfileDAO;

import java.util.List;

/**
 * The implementation of the PersonProfileService interface.
 */
public class PersonProfileServiceImpl implements PersonProfileService {

	private PersonProfileDAO personProfileDAO;
	/**
	 * One validator instance is created with the service and shared by every save call on it.
	 */
	private final PersonProfileValidator validator = new PersonProfileValidator();

	public void setPersonProfileDAO(PersonProfileDAO personProfileDAO) {
		this.personProfileDAO = personProfileDAO;
	}

	/**
	 * @see PersonProfileService#retrievePersonProfilesByOrgId(long)
	 */
	public List<PersonProfile> retrievePersonProfilesByOrgId(long orgId) {
		return personProfileDAO.retrievePersonProfilesByOrgId(orgId);
	}

    /**
     * @see PersonProfileService#retrieveActivePersonProfilesByOrgId(long)
     */
    public List<PersonProfile> retrieveActivePersonProfilesByOrgId(long orgId) {
        return personProfileDAO.retrieveActivePersonProfilesByOrgId(orgId);
    }

	/**
	 * @see PersonProfileService#isPersonProfileNameUnique(PersonProfile)
	 */
	public boolean isPersonProfileNameUnique(PersonProfile personProfile) {
		return personProfileDAO.isPersonProfileNameUnique(personProfile);
	}

	/**
	 * @see PersonProfileService#save(PersonProfile)
	 */
	public void save(PersonProfile personProfile) throws ValidationException {
		// The validator's results become the collection that the uniqueness error is added to, so
		// a single exception can carry both kinds of error.
		ValidationResults validationResults = validator.validatePersonProfile(personProfile);
		// The name check runs even when the validator has already found errors, so the caller gets
		// every problem at once. A profile whose only name match is itself still passes.
		if (!isPersonProfileNameUnique(personProfile)) {
			// The error is attached under the key "panelNameId" with the message key
			// "nameAlreadyInUse"; the client uses these literal keys to place and word the error.
			ValidationResult uniqueNameValidation = new ValidationResult("panelNameId");
			uniqueNameValidation.addErrorMessage("nameAlreadyInUse");
			validationResults.addResult(uniqueNameValidation);
		}
		// Nothing is persisted when any error was gathered: for example, a valid profile with a
		// duplicate name still throws here.
		if (validationResults.hasErrors()) {
			throw new ValidationException(validationResults);
		}
		// The instance the DAO returns is not kept, so after an update the caller still holds the
		// object it passed in, not the merged one.
		personProfileDAO.save(personProfile);
	}

	/**
	 * @see PersonProfileService#deletePersonProfileByUuid(GwtFriendlyUuid)
	 */
	public void deletePersonProfileByUuid(GwtFriendlyUuid personProfileUuid) {
		this.personProfileDAO.deletePersonProfileByUuid(personProfileUuid);
	}

	/**
	 * @see PersonProfileService#getPersonProfileByUuid(GwtFriendlyUuid)
	 */
	public PersonProfile getPersonProfileByUuid(GwtFriendlyUuid personProfileUuid) {
		return personProfileDAO.getPersonProfileByUuid(personProfileUuid);
	}

	/**
	 * @see PersonProfileService#retrievePersonProfilesByOrgIdAndName(long, String)
	 */
	public PersonProfile retrievePersonProfilesByOrgIdAndName(long orgId, String personProfileName) {
		return personProfileDAO.retrievePersonProfilesByOrgIdAndName(orgId, personProfileName);
	}

}
