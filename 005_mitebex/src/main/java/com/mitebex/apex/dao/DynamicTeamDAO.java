package com.mitebex.apex.dao;

import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Holds methods used by controllers to store and retrieve DynamicTeam DB entities.
 *
 */
public interface DynamicTeamDAO {

    /**
     * Attach and existing {@link DynamicTeam} object with the persistence context.
     * 
     * @param dt {@link DynamicTeam} object.
     * @return attached {@link DynamicTeam} object.
     */
    public DynamicTeam attachDynamicTeam(DynamicTeam dt);
    
    /**
     * Save or update ({@link DynamicTeam}.
     *
     * @param dt entity to persist.
     */
    public void persistDynamicTeam(DynamicTeam dt);

    /**
     * Get a DynamicTeam entity by its id.
     *
     * @param dtid Id of the database entity.
     * @return Instance of the entity found by the id.
     */
    public DynamicTeam getDynamicTeam(long dtid);

    /**
     * Update the persisted state of dynamic team and merge with session.
     *
     * @param dtToMerge dynamic team to be merged.
     * @return dtToMerge - attached dynamic team.
     */
    public DynamicTeam mergeDynamicTeam(DynamicTeam dtToMerge);

    /**
     * Delete a dynamic team from the database.
     *
     * @param team Team to delete.
     */
    public void deleteDynamicTeam(DynamicTeam team);

    /**
     * Save or update ({@link DynamicTeam}.
     *
     * @param team Team to save.
     */
    public void saveOrUpdateDynamicTeam(DynamicTeam team);

    /**
     * Get the dynamic teams for an organization.
     *
     * @param organization Organization to get dynamic teams for.
     * @return Collection of dynamic teams for an organization.
     */
    Collection<DynamicTeam> getDynamicTeams(Organization organization);

    /**
     * Return only the memberships for a person.
     *
     * @param currentPerson The current person making the request.
     * @return A collection of dynamic teams this person is associated with.
     */
    public Collection<DynamicTeam> getDynamicTeamMemberships(Person currentPerson);

    /**
     * This method will return multiple teams to filter schedules.
     *
     * @param organization The organization that the filter will search teams within.
     * @param criteria the filterable criteria to determine which teams.
     * @return A list of dynamic teams that power the select screen.
     */
    public List<DynamicTeam> filterDynamicTeam(Organization organization, SearchCriteria criteria);

    /**
     * Return a page of dynamic teams, filtered, sorted and paged as requested.
     *
     * @param person The owner of the dynamic teams. Person may be null if a listadmin
     * @param organization The organization the dynamic teams listed within.
     * @param sqlSearchStatementAnd Contains the search string that is chunked by words. Every word must be found in one of the fields searched for a match.
     * @param colFilter The column filters by columnName, and values
     * @param page The page to retrieve. 0 based.
     * @param pageSize The number of elements per page.
     * @param scheduleOrdering The schedule comparator ot use for ordering.
     * @param sortColumn Field to sort by
     * @param ascending Whether sort is ascending or not
     * @return A DynamicTeamPage with the matching dynamic teams in it.
     */
    public DynamicTeamPage getPageofDynamicTeams(Person person,
            Organization organization,
            SearchCriteria sqlSearchStatementAnd,
            Collection<String> colFilter,
            int page,
            int pageSize, Comparator<DynamicTeam> scheduleOrdering,
            String sortColumn,
            boolean ascending);

    /**
     * Get the Dynamic Teams for a list of ids from the selection screen.
     *
     * @param selectedTeams The list of selections.
     * @return A collection of assigned teams to return to the UI or process.
     */
    public Collection<DynamicTeam> getDynamicTeams(Collection<String> selectedTeams);

}
