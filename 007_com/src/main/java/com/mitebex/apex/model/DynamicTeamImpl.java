package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomAttributeSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaContainerImpl;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * A dynamic team implementation.  Because we have both basic and custom field search criteria, we need to reform/reformat the include and
 * exclude search criteria so that we end up with an AND group of now optional basic search criteria as the left child of a single top-level
 * HibernateSearchCriteria object that may consist of criteria of OR containers within AND containers, etc. morphed with all of the custom
 * field search criteria as additional elements/leaves of the top level HibernateSearchCriteria.
 */
@Configurable("dynamicTeam")
public class DynamicTeamImpl extends SupervisableTeamImpl implements DynamicTeam {

    private static final String DESCRIPTION_NAME = "".intern();

    private String description;

    private boolean useEmergencyDevice;

    // the acutal user level criteria
    private SearchCriteria criteria;

    // used for executing searches
    private DynamicTeamDomainService service;

    /**
     * Constructs an object of this type.
     */
    public DynamicTeamImpl() {
    }

    /**
     * Sets the category for this object to DYNAMIC_TEAM. 
     */
    @Override
    public void setCategory(RecipientCategory category) {

        if (category != RecipientCategory.DYNAMIC_TEAM) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_CAT_MOD));
        }
        super.setCategory(RecipientCategory.DYNAMIC_TEAM);
    }

    /**
     * Returns the category for this object, which is always DYNAMIC_TEAM.
     * 
     * @return The category.
     */
    @Override
    public RecipientCategory getCategory() {
        return RecipientCategory.DYNAMIC_TEAM;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean hasMember(GroupableRecipient recipient) {
        ensureValid();
        ensureValidParameter(recipient);

        // IMPL: update this to the correct implementation
        return getService().hasMember(this, recipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<GroupableRecipient> getMemberIterator() {

        ensureValid();

        // IMPL: return iterator for collection from getMembers()
        Collection<GroupableRecipient> members = getMembers();
        if (members == null) {
            members = new TreeSet<GroupableRecipient>();
        }
        return members.iterator();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Collection<GroupableRecipient> getMembers() {
        ensureValid();

        // IMPL: return the appropriate collection
        return getService().getMembers(getReformedCriteria(), getCustomFieldCriteria(), super.getOrganization());
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfMembers() {

        ensureValid();

        // IMPL: return the appropriate collection
        return getService().getNumberOfMembers(getReformedCriteria(), getCustomFieldCriteria(), super.getOrganization());
    }

    @Override
    public List<GroupableRecipient> getNotifiableMembers(long messageId, long gatewayId) {

        // IMPL: retrieve the proper collection of notifiable members
        List<GroupableRecipient> notify = new ArrayList<GroupableRecipient>();

        // since no additional election criteria is needed other than what is in the search criteria, go with all members

        // look at the basic search criteria and on duty search criteria
        notify.addAll(getMembers());

        return notify;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUseEmergencyDevice() {
        return useEmergencyDevice;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUseEmergencyDevice(boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    ;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        checkLength(DESCRIPTION_NAME, description, null, 200);
        this.description = description;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addCriterion(SearchCriterion criterion) {
        getCriteria().addSearchCriterion(criterion);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllCriterion() {
        java.util.Iterator   _criteria = getCriterion().iterator();
        
        while(_criteria.hasNext())
        {
        	_criteria.next();
        	
        	_criteria.remove();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Collection<SearchCriterion> getCriterion() {
        return getCriteria().getSearchCriterion();
    }

    @Override
    public SearchCriterion getCriterion(long criteriaId)
    {
    	return getCriteria().getSearchCriterion(criteriaId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriterion getCustomFieldCriterion(long customFieldId) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly
        java.util.Collection<SearchCriterion> cp1 = getCustomFieldCriterion();

        for (SearchCriterion crit : cp1) {
            CustomFieldSearchCriterionImpl sc = (CustomFieldSearchCriterionImpl) crit;

            if (sc.getCustomFieldId() == customFieldId)
            {
                return sc;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriterion getCustomAttributeCriterion(long customAttributeId) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly

        java.util.Collection<SearchCriterion> cp0 = getCustomAttributeCriterion();

        for (SearchCriterion crit : cp0) {
            CustomAttributeSearchCriterionImpl sc = (CustomAttributeSearchCriterionImpl) crit;

            if (sc.getCustomAttributeId() == customAttributeId) {
                return sc;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriterion getBasicCriterion(String searchFieldName) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly

        java.util.Collection<SearchCriterion> cp2 = getBasicCriterion();

        for (SearchCriterion crit : cp2) {
            BasicSearchCriterionImpl sc = (BasicSearchCriterionImpl) crit;

            if ((sc.getSearchFieldName().equals(searchFieldName))) {
                return sc;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<SearchCriterion> getCustomFieldCriterion() {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly


        Collection<SearchCriterion> cp4 = new HashSet<SearchCriterion>();
        cp4.addAll(getCriteria().getCriterionOfType(SearchCriterionType.CUSTOM_FIELD));

        return cp4;
    }

    @Override
    public SearchCriteria getCustomFieldCriteria() {
        SearchCriteria cp2 = new HibernateSearchCriteriaImpl();
        cp2.setSearchCriteriaLogic(getCriteria().getSearchCriteriaLogic());

        Collection<SearchCriterion> cp3 = new HashSet<SearchCriterion>();
        cp3.addAll(getCriteria().getCriterionOfType(SearchCriterionType.CUSTOM_FIELD));

        for (SearchCriterion crit : cp3) {
            cp2.addSearchCriterion(crit);
        }

        return cp2;
    }

    @Override
    public Collection<SearchCriterion> getCustomAttributeCriterion() {
        SearchCriteria search = getCriteria();
        
        HashSet<SearchCriterion>  returnCollection = new HashSet<SearchCriterion>();
        
        getCustomAttributeCriterionFromContainer(search, returnCollection);
        
        return returnCollection;
    }

    /*
     * Recursively collects the custom attribute criteria of the given criteria, descending into criteria containers.
     */
    public void getCustomAttributeCriterionFromContainer(SearchCriteria criteria, Collection<SearchCriterion> container)
    {
        java.util.Iterator<SearchCriterion> subCriterion = criteria.getSearchCriterion().iterator();

        while (subCriterion.hasNext()) {
            SearchCriterion theCriterion = subCriterion.next();

            if (theCriterion.getClass().equals(SearchCriteriaContainerImpl.class)) {
            	SearchCriteriaContainerImpl contianer = (SearchCriteriaContainerImpl)theCriterion;
            	getCustomAttributeCriterionFromContainer((SearchCriteria)contianer.getValue(), container );
            }
            else if (theCriterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_ATTRIBUTE))
            {
                container.add(theCriterion);
            }
        }
        
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<SearchCriterion> getBasicCriterion() {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly
        Collection<SearchCriterion> cp3 = new HashSet<SearchCriterion>();
        cp3.addAll(getCriteria().getCriterionOfType(SearchCriterionType.BASIC));

        return cp3;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCriterion(Collection<SearchCriterion> criterion) {

        getCriteria().setSearchCriterion(criterion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriteria getCriteria() {

        if (criteria == null) {
            setCriteria(new HibernateSearchCriteriaImpl());
        }

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly
        return criteria;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriteria getCriteria(boolean reform) {
        if (reform) {
            return getReformedCriteria();
        }

        return getCriteria();
    }

    /**
     * Accessor for the service in charge of handling persistence to and from this team.
     * @return the service set against this team
     */
   public DynamicTeamDomainService getService() {
        return service;
    }
   
   /**
     * {@inheritDoc}
     */
    @Override
    public void setService(DynamicTeamDomainService service) {
        this.service = service;
    }
    
    /*//////////////////////////////////////////////
    ///////// UTILITY HELPER METHODS ///////////////
    //////////////////////////////////////////////*/
    private SearchCriteria getReformedCriteria() {
        Collection<SearchCriterion> ensureBasic = new HashSet<SearchCriterion>(getCriteria().getSearchCriterion().size());
        SearchCriteria reformedSearchCriteria = new HibernateSearchCriteriaImpl();
        reformedSearchCriteria.setSearchCriteriaLogic(getCriteria().getSearchCriteriaLogic());

        // we're reconstructing the hierarchy/criteria here be ensuring a-the basic search criteria are top-level children of the new (return) criteria object
        //  and b-that all of custom field search criteria are also top-level (or children thereof) and not within an another "complicated" criteria object
        // find all basic search criteria, and the container criteria objects
        // then add those to the search criteria
        // the custom field search criteria ends up in the right place (as-is) in order to preserve the hierarchy.
        // Any criteria container will do since we will then re-order it properly.  So rely
        // on it to catch all the custom field criteria
        ensureBasic.addAll(getBasicCriterion());

        java.util.Iterator<SearchCriterion> subCriterion = getCriteria().getSearchCriterion().iterator();

        // find all the container-based criterion and add them to the search criterion
        while (subCriterion.hasNext()) {
            SearchCriterion theCriterion = subCriterion.next();

            if (theCriterion.getSearchCriterionType().equals(SearchCriterionType.CRITERIA_CONTAINER)) {
                ensureBasic.add(theCriterion);
            }
        }

        reformedSearchCriteria.getSearchCriterion().addAll(ensureBasic);

        return reformedSearchCriteria;
    }

    @Override
    public void setSearchLogic(SearchCriteriaLogic logic) {
        getCriteria().setSearchCriteriaLogic(logic);
    }

    @Override
    public SearchCriteriaLogic getSearchLogic() {
        return getCriteria().getSearchCriteriaLogic();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCustomAttributeCriterion(long customAttributeId) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly

        java.util.Collection<SearchCriterion> cp5 = getCustomAttributeCriterion();

        for (SearchCriterion crit : cp5) {
            CustomAttributeSearchCriterionImpl sc = (CustomAttributeSearchCriterionImpl) crit;

            if (sc.getCustomAttributeId() == customAttributeId) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCustomFieldCriterion(long customFieldId) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly
        java.util.Collection<SearchCriterion> cp6 = getCustomFieldCriterion();
        for (SearchCriterion crit : cp6) {
            CustomFieldSearchCriterionImpl sc = (CustomFieldSearchCriterionImpl) crit;
            if (sc.getCustomFieldId() == customFieldId) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBasicFieldCriterion(String searchFieldName) {

        // IMPL: if this object contains a non-reformed criteria (i.e., getCriteria(false)), if not then use the criteria collection directly
        java.util.Collection<SearchCriterion> cp7 = getBasicCriterion();

        for (SearchCriterion crit : cp7) {
            BasicSearchCriterionImpl sc = (BasicSearchCriterionImpl) crit;

            if ((sc.getSearchFieldName().equals(searchFieldName))) {
                return true;
            }
        }

        return false;
    }

    public List<Object> registerRequired() {
        return createRequiredList(new Object[]{getTargetName(), getCriteria()});
    }

    @Override
    public List<Object> registerMyEquates() {
        List<Object> equates = super.registerMyEquates();
        equates.addAll(createEquatesList(new Object[]{getCriteria()}));

        return equates;
    }

    @Override
    public boolean isNotifiable() {

        boolean notifiable = (getOrganization().isActive() || getOrganization().isTest());

        return notifiable;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer msg, Map<String, Recipient> destinations) {
        
        boolean reachable = isNotifiable();

        if (reachable) {

            //assume not reachable until proven otherwise
            reachable = false;

            Collection<GroupableRecipient> members = getMembers();
            Iterator<GroupableRecipient> iter = members.iterator();

            // run through all the members until a reachable one is found
            while (iter.hasNext() && !(reachable = iter.next().isNotificationReachable(msg, destinations))) {
                continue;
            }
        }

        if (!reachable) {
            msg.setLength(0);
            msg.append(logString(LogMessages.DYTEAM_INVALID_NOW));
        }

        return reachable;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer msg, Map<String, Recipient> destinations, Date now) {

        boolean reachable = isNotifiable();

        if (reachable) {

            //assume not reachable until proven otherwise
            reachable = false;

            Collection<GroupableRecipient> members = getMembers();
            Iterator<GroupableRecipient> iter = members.iterator();

            // run through all the members until a reachable one is found
            while (iter.hasNext() && !(reachable = iter.next().isNotificationReachable(msg, destinations, now))) {
                continue;
            }
        }

        if (!reachable) {
            msg.setLength(0);
            msg.append(logString(LogMessages.DYTEAM_INVALID_NOW));
        }

        return reachable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIsDeleted(boolean isDeleted) {

        super.setIsDeleted(isDeleted);

        if (isDeleted) {
            getCriteria().purgeCriterion();
        }
    }

    @Override
    public boolean isAllowedDuplicates() {
        return false;
    }

    /**
     * Returns a comparator ordering dynamic teams by display name.
     */
    public static Comparator<DynamicTeam> getDefaultComparator() {
        return new DefaultDynamicTeamComparator();
    }

    /**
     * Implementation of a comparator for {@code DynamicTeam} objects using display name.
     */
    public static class DefaultDynamicTeamComparator implements Comparator<DynamicTeam> {

        @Override
        public int compare(DynamicTeam left, DynamicTeam right) {

            if (left == null || right == null) {
                LogProxy proxy = new LogProxy(DefaultDynamicTeamComparator.class);
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }

            return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
        }
    }
}
