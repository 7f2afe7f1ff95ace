/*
 * Declares the queries behind dynamic teams, whose members come from search criteria within an
 * organization: the matching recipients, their count, and whether a given team includes a given
 * recipient.
 */
package com.mitebex.apex.services.model;

import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import java.util.Collection;

public interface DynamicTeamDomainService {

    Collection<GroupableRecipient> getMembers(SearchCriteria criteria, SearchCriteria customCriteria, Organization organization);

    int getNumberOfMembers(SearchCriteria criteria, SearchCriteria customCriteria, Organization organization);

    boolean hasMember(DynamicTeam dynamicTeam, GroupableRecipient recipient);
}

