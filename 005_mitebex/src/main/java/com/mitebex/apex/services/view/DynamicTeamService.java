/*
 * Declares the contract for creating, loading, storing, deleting, listing, filtering and paging
 * dynamic teams. A team is built from an organization, or from an organization and a person, and
 * is then passed to attach, persist, saveOrUpdate or saveOrUpdateWithSupervisors. Single lookups
 * and deletes take a long id, while bulk lookups and deletes take ids as strings.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.dao.DynamicTeamPage;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public interface DynamicTeamService {

    public void attachDynamicTeam(DynamicTeam dynamicTeam);
    
    public void persistDynamicTeam(DynamicTeam dynamicTeam);

    public DynamicTeam createDynamicTeam(Organization organization);

    public DynamicTeam createDynamicTeam(Organization organization, Person person);

    public DynamicTeam getDynamicTeam(long id);

    public void deleteDynamicTeam(DynamicTeam dynamicTeam);

    public void deleteDynamicTeam(long id);

    /**
     * Bulk deletion takes the ids as strings, unlike the single-id overload above, which takes a
     * primitive long.
     */
    public void deleteDynamicTeam(Collection<String> ids);

    public void saveOrUpdateDynamicTeam(DynamicTeam dynamicTeam);
    
    public DynamicTeam saveOrUpdateWithSupervisors(DynamicTeam dynamicTeam, Collection<Person> supervisors);

    public Collection<DynamicTeam> getDynamicTeams(Organization organization);

    public Collection<DynamicTeam> getDynamicTeamMemberships(Person person);

    public List<DynamicTeam> filterDynamicTeams(Person logged, SearchCriteriaLogic logic, Collection<SearchCriterion> criteria);

    /**
     * Paging takes both a comparator and a sort field name with an ascending flag, plus
     * organization ids as strings. pageNum and pageSize are plain ints with no range fixed by this
     * signature.
     */
    public DynamicTeamPage getPageofDynamicTeams(Person person,
            Organization organization, SearchCriteria searchCriteria, Collection<String> orgIds, int pageNum, int pageSize, 
            Comparator<DynamicTeam> comparator, String sortField, boolean ascending);
    
    public Collection<DynamicTeam> getDynamicTeams(List<String> ids);

    public void setServiceOnDynamicTeam(DynamicTeam dynamicTeam);
}
