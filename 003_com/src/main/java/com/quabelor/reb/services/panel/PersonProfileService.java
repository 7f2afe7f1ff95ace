/*
 * Declares reading the person profiles of an organization, all of them or only the active ones,
 * and looking one up by UUID or by name. It also declares checking name uniqueness, saving and
 * deleting by UUID.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.personprofile.PersonProfile;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.List;

/**
 * The person profiles of an organization.
 */
public interface PersonProfileService
{
    List<PersonProfile> retrievePersonProfilesByOrgId(long orgId);

    List<PersonProfile> retrieveActivePersonProfilesByOrgId(long orgId);

    boolean isPersonProfileNameUnique(PersonProfile personProfile);

    /**
     * The only operation here that can fail with a ValidationException.
     */
    void save(PersonProfile personProfile) throws ValidationException;

    void deletePersonProfileByUuid(GwtFriendlyUuid personProfileUuid);

    PersonProfile getPersonProfileByUuid(GwtFriendlyUuid personProfileUuid);

    /**
     * Returns a single PersonProfile, matched by org id and name.
     */
    PersonProfile retrievePersonProfilesByOrgIdAndName(long orgId, String personProfileName);
}
