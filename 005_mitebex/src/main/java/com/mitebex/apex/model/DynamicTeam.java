package com.mitebex.apex.model;

import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.model.DynamicTeamDomainService;

import java.util.Collection;
import java.util.Iterator;

/**
 * Dynamic Team represents a value for dynamic teams within
 * the Global system.
 */
public interface DynamicTeam extends SupervisableTeam, GroupableRecipient, ContactableTeam 
{
    /**
     * Returns the object's Description
     *
     * @return                  the Description
     */
    public String getDescription();

    /**
     * Sets the object's Description
     *
     * @param   description     the Description to set
     */
    public void setDescription(String description);

    /**
     * Method <code>getMemberIterator</code> gets the iterator for the list of Recipient
     * objects contained in the Dynamic Team.
     *
     * @return iterator for the member list of {@link GroupableRecipient}
     */
    public Iterator<GroupableRecipient> getMemberIterator();

    /**
     * Method <code>getMembers</code> returns the member list of the team
     * @see #getMemberIterator()
     *
     * @return the member list
     */
    public Collection<GroupableRecipient> getMembers();

    /**
     * Method <code>getNumberOfMembers</code> returns the total users in the dynamic team
     *
     * @return the total number of member in the team
     */
    public int getNumberOfMembers();

    /**
     * Method <code>addSupervisor</code> adds a supervisor to the team
     * @param supervisor person added to the supervisor list
     */
    @Override
    public void addSupervisor(Person supervisor);

    /**
     * Method <code>removeSupervisor</code> removes a supervisor from the team
     * @param supervisor person removed from the supervisor list
     */
    @Override
    public void removeSupervisor(Person supervisor);

    /**
     * Method <code>hasSupervisor</code> returns true if the person is a supervisor
     * of the object and false if not.
     *
     * @return boolean for true if the person is a supervisor and false if not
     */
    @Override
    public boolean hasSupervisor(Person supervisor);

    /**
     * Domain service attached to this team.
     */
    public void setService(DynamicTeamDomainService svc);

    /**
     * Criteria come in three kinds: basic ones looked up by name, custom attribute ones and custom
     * field ones looked up by id.
     */
    public void addCriterion(SearchCriterion crit);

    public void removeAllCriterion();

    public Collection<SearchCriterion> getCriterion();

    /**
     * Looks up by the criterion's own id, unlike the attribute and field overloads below that take
     * the attribute or field id.
     */
    public SearchCriterion getCriterion(long criterionId);

    public SearchCriterion getCustomFieldCriterion(long id);

    public SearchCriterion getCustomAttributeCriterion(long id);

    public Collection<SearchCriterion> getBasicCriterion();

    public Collection<SearchCriterion> getCustomAttributeCriterion();

    public Collection<SearchCriterion> getCustomFieldCriterion();

    public SearchCriteria getCustomFieldCriteria();

    public SearchCriterion getBasicCriterion(String name);

    public SearchCriteria getCriteria();

    /**
     * Variant of getCriteria that takes a forDB flag.
     */
    public SearchCriteria getCriteria(boolean forDB);

    public boolean hasCustomAttributeCriterion(long attrID);

    public boolean hasCustomFieldCriterion(long fieldID);

    public boolean hasBasicFieldCriterion(String critType);

    /**
     * Sets the whole criterion collection at once, where addCriterion adds one and
     * removeAllCriterion clears them.
     */
    public void setCriterion(Collection<SearchCriterion> criterion);

    public void setCriteria(SearchCriteria criteria);

    /**
     * Logic object kept with the team's criteria.
     */
    public void setSearchLogic(SearchCriteriaLogic logic);

    public SearchCriteriaLogic getSearchLogic();

    /**
     * Method <code>hasMember</code> checks the Dynamic Team to see if it has a specific recipient as a member.
     * 
     * @param recipient to check for.
     * @return <code>boolean</code> representing if the recipient is a member.
     */
    public boolean hasMember(GroupableRecipient recipient);
}
