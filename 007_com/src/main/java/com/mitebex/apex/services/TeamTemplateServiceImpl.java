/*
 * Service layer over team templates. It creates, loads, saves and deletes them through a
 * TeamTemplateDAO, resolves members by user name or id through PersonService and RecipientDAO, and
 * rewrites a template's member list. The write paths that take members first merge the template
 * and each member through the DAOs, change the merged copy, then save that copy and return it, so
 * callers should keep the returned object. The collaborators are set through setters and must be
 * set before the methods that use them are called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamTemplate;
import com.mitebex.apex.model.TeamTemplateImpl;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamTemplateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TeamTemplateServiceImpl implements TeamTemplateService {

    private TeamTemplateDAO teamTemplateDAO;
    private PersonService personService;
    private RecipientDAO recipientDAO;

    @Override
    public TeamTemplate createTeamTemplate(final Person owner) {
        return new TeamTemplateImpl(owner);
    }

    @Override
    public void deleteTeamTemplate(final long teamTemplateId) {
        // Loads the template first and hands the loaded object to the DAO delete, so the delete
        // works on whatever getTeamTemplateById returns for that id.
        getTeamTemplateDAO().deleteTeamTemplate(getTeamTemplateById(teamTemplateId));
    }

    @Override
    public TeamTemplate getTeamTemplateById(final long teamTemplateId) {
        return getTeamTemplateDAO().getTeamTemplate(teamTemplateId);
    }

    @Override
    public TeamTemplate saveOrUpdateTeamTemplate(final TeamTemplate teamTemplate) {
        getTeamTemplateDAO().saveOrUpdateTeamTemplate(teamTemplate);
        // Returns the same instance it was given, unlike the member-aware overloads, which return
        // the merged copy.
        return teamTemplate;
    }

    @Override
    public TeamTemplate saveOrUpdateTeamTemplate(final TeamTemplate teamTemplate,
                                                 final List<GroupableRecipient> members) {
        // The category for the whole list is taken from its first element. For example, if the
        // first recipient is of category C, all C members are replaced. A null or empty list only
        // saves the template and leaves its members untouched.
        if (members != null && members.size() > 0) {
            return saveOrUpdateTeamTemplate(teamTemplate, members, members.get(0).getCategory());
        }

        return saveOrUpdateTeamTemplate(teamTemplate);
    }

    @Override
    public TeamTemplate saveOrUpdateTeamTemplate(final TeamTemplate teamTemplate,
                                                 final List<GroupableRecipient> members,
                                                 final RecipientCategory memberCategory) {
        final TeamTemplate dirtyTeamTemplate = getTeamTemplateDAO().mergeTeamTemplate(teamTemplate);
        // members must not be null here, because its size is read before the loop.
        final List<GroupableRecipient> mergedMembers = new ArrayList<GroupableRecipient>(members.size());
        for (final GroupableRecipient member : members) {
            // merge the members to make sure they are part of the current hibernate session
            mergedMembers.add(getRecipientDAO().mergeGroupableRecipient(member));
        }
        // Replace all members of the given category with the merged ones.
        dirtyTeamTemplate.replaceAllMembersOfOneType(mergedMembers, memberCategory);

        // A template left with no escalations gets a single escalation built with 0, so a template
        // saved through this method has at least one escalation.
        if ((dirtyTeamTemplate.getEscalationList() == null) || (dirtyTeamTemplate.getEscalationList().isEmpty())) {
            // Add the default level 0 escalation.
            final List<TeamEscalation> defaultEscalations = new ArrayList<TeamEscalation>();
            defaultEscalations.add(new TeamEscalation(0));
            dirtyTeamTemplate.setEscalationList(defaultEscalations);
        }
        getTeamTemplateDAO().saveOrUpdateTeamTemplate(dirtyTeamTemplate);
        return dirtyTeamTemplate;
    }

    @Override
    public Set<TeamTemplate> getTeamTemplatesForUser(final Person user) {
        Set<TeamTemplate> teamTemplates = null;
        try {
            // If reading the owned templates throws, the user is fetched again by id and the
            // templates are read from that fresh copy; a failure there propagates to the caller.
            teamTemplates = user.getOwnedTeamTemplates();
        } catch (Exception e) {
            // Reading the owned templates failed, so reload the user and take his teams
            teamTemplates = getPersonService().getPerson(user.getId()).getOwnedTeamTemplates();
        }

        return teamTemplates;
    }

    @Override
    public void addMembers(final TeamTemplate teamTemplate, final Collection<String> members) {
        for (final String teamMemberUserName : members) {
            // Each user name is resolved through PersonService and added in the collection's
            // iteration order.
            final Person teamMember = getPersonService().getPerson(teamMemberUserName);
            teamTemplate.addMember(teamMember);
        }
    }

    @Override
    public void removeMembers(final TeamTemplate teamTemplate, final Collection<String> members) {
        for (final String teamMemberUserName : members) {
            final GroupableRecipient teamMember = getRecipientDAO().getGroupableRecipient(teamMemberUserName);
            // Names with no matching recipient are skipped silently.
            if (teamMember != null) {
                teamTemplate.removeMember(teamMember);
            }
        }
    }


    /**
     * @return the teamTemplateDAO
     */
    public TeamTemplateDAO getTeamTemplateDAO() {
        return teamTemplateDAO;
    }

    /**
     * @param teamTemplateDAO the teamTemplateDAO to set
     */
    public void setTeamTemplateDAO(final TeamTemplateDAO teamTemplateDAO) {
        this.teamTemplateDAO = teamTemplateDAO;
    }

    /**
     * @return the personService
     */
    public PersonService getPersonService() {
        return personService;
    }

    /**
     * @param personService the personService to set
     */
    public void setPersonService(final PersonService personService) {
        this.personService = personService;
    }

    /**
     * @return the recipientDAO
     */
    public RecipientDAO getRecipientDAO() {
        return recipientDAO;
    }

    /**
     * @param recipientDAO the recipientDAO to set
     */
    public void setRecipientDAO(final RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    @Override
    public GroupableRecipient getMemberById(final long id) {
        // The cast throws ClassCastException if the recipient with this id is not a
        // GroupableRecipient.
        return (GroupableRecipient) getRecipientDAO().getRecipient(id);
    }

    @Override
    public void setOrderForTeamMembers(final TeamTemplate teamTemplate, final String[] orderedValues) {
        // The new member list holds exactly the ids in orderedValues, in that order; for example,
        // {"7","3"} gives member 7 then member 3. A value that is not a decimal long makes
        // Long.valueOf throw NumberFormatException before the template is saved.
        final TeamTemplate dirtyTeamTemplate = getTeamTemplateDAO().mergeTeamTemplate(teamTemplate);
        final List<GroupableRecipient> orderedMemberList = new LinkedList<GroupableRecipient>();
        for (final String anOrderedValue : orderedValues) {
            orderedMemberList.add(getMemberById(Long.valueOf(anOrderedValue).longValue()));
        }
        dirtyTeamTemplate.setMembers(orderedMemberList);
        getTeamTemplateDAO().saveOrUpdateTeamTemplate(dirtyTeamTemplate);
    }

    @Override
    public boolean checkIfTeamTemplateNameInUse(final long ownerId, final String name, final long excludedId) {
        return getTeamTemplateDAO().checkIfTeamTemplateNameInUse(ownerId, name, excludedId);
    }
}
