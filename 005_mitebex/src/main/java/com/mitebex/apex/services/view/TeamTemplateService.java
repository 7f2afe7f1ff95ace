/*
 * Declares team template operations for creating a template for an owning Person, fetching, saving
 * and deleting it by id, changing and ordering its members, listing the templates visible to a
 * user, and checking name uniqueness within an organization.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.TeamTemplate;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@SuppressWarnings("JavaDoc")
public interface TeamTemplateService {
    TeamTemplate createTeamTemplate(Person owner);

    void deleteTeamTemplate(long id);

    TeamTemplate getTeamTemplateById(long id);

    TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate);

    /**
     * These overloads mirror TeamService: membership is given as GroupableRecipient objects,
     * optionally with a RecipientCategory.
     */
    TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate, List<GroupableRecipient> selected);

    TeamTemplate saveOrUpdateTeamTemplate(TeamTemplate teamTemplate, List<GroupableRecipient> selected, RecipientCategory category);

    Set<TeamTemplate> getTeamTemplatesForUser(Person person);

    void addMembers(TeamTemplate teamTemplate, Collection<String> groupableRecipientIdsToAdd);

    void removeMembers(TeamTemplate teamTemplate, Collection<String> groupableRecipientIdsToRemove);

    GroupableRecipient getMemberById(long id);

    /**
     * The member order is conveyed by each id's position in the String array.
     */
    void setOrderForTeamMembers(TeamTemplate team, String[] teamMemberIds);
    boolean checkIfTeamTemplateNameInUse(long teamTemplateId, String name, long organizationId);
}
