package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.Person;

/**
 * Looks up the persons and web logins of the organization a user import runs for.
 */
interface ImportPersonDAO {

    /**
     * @return the person with the given target name (user id), ignoring case, or null
     */
    Person getByTargetName(String targetName);

    /**
     * @return true when some person of the organization already has the given web login
     */
    boolean webLoginExists(String webLogin);
}
