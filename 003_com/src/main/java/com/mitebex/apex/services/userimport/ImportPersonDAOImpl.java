/*
 * Serves both lookups from one of two sources, fixed by the constructor used: preloaded
 * collections, or the person DAO with an organization. Each constructor leaves the other source's
 * fields null, and each method branches on the preloaded field.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Looks up persons and web logins either in maps preloaded for a batch of rows or, without a
 * batch, in the database through the person DAO.
 */
class ImportPersonDAOImpl implements ImportPersonDAO {

    /** Preloaded persons keyed by their lower-case target name, or null when not preloaded. */
    private Map<String, Person> personsByTargetName;

    /** Preloaded web logins that already exist, or null when not preloaded. */
    private Set<String> existingWebLogins;

    private PersonDAO personDAO;

    private Organization org;

    /**
     * Both collections must be non-null. If they are not, the lookups fall back to the DAO, which
     * this constructor leaves null.
     */
    ImportPersonDAOImpl(Map<String, Person> personsByTargetName, Set<String> existingWebLogins) {
        this.personsByTargetName = personsByTargetName;
        this.existingWebLogins = existingWebLogins;
    }

    ImportPersonDAOImpl(PersonDAO personDAO, Organization org) {
        this.personDAO = personDAO;
        this.org = org;
    }

    @Override
    public Person getByTargetName(String targetName) {
        if (personsByTargetName != null) {
            // The key is lower-cased here, which is why the map keys must be lower case; a null
            // targetName throws.
            return personsByTargetName.get(targetName.toLowerCase());
        }
        return personDAO.getPersonByTargetName(org, targetName);
    }

    @Override
    public boolean webLoginExists(String webLogin) {
        Set<String> found = existingWebLogins;
        if (found == null) {
            found = personDAO.checkIfWebLoginsExistForOrg(Collections.singleton(webLogin), org.getId());
        }
        // The match ignores case, so neither the preloaded set nor the DAO result needs
        // normalizing. Example: an existing JDoe matches a lookup for jdoe.
        for (String existing : found) {
            if (existing.equalsIgnoreCase(webLogin)) {
                return true;
            }
        }
        return false;
    }
}
