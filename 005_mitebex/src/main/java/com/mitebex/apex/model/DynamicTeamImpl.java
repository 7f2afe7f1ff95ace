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
 * An object representing a dynamic team
 */
@Configurable("dynamicTeam")
public class DynamicTeamImpl extends SupervisableTeamImpl implements DynamicTeam{
    /** Description of the team */
    private String description;

    /**
     * Stored and returned as is; nothing in this class reads it when choosing members or checking
     * reachability.
     */
    private boolean useEmergencyDevice;
    
    /** Search criteria for the team */
    private SearchCriteria criteria;
    
    /**
     * Every member lookup goes through this service, and the class never creates one. hasMember,
     * getMembers and getNumberOfMembers throw NullPointerException until setService has supplied
     * it.
     */
    private DynamicTeamDomainService service;
  
    /**
     * The type that is used as the default comparator 
     */
    public static class DefaultDynamicTeamComparator implements Comparator<DynamicTeam>{

        @Override
        public int compare(DynamicTeam dynamicTeam1,
                           DynamicTeam dynamicTeam2) {
            // A null team raises ClassCastException, not NullPointerException.
            if(dynamicTeam1 == null || dynamicTeam2 == null){
                throw new ClassCastException(new LogProxy(DefaultDynamicTeamComparator.class)
                        .logString(LogMessages.INVALID_PER_NULL_COMPARE));
            } else {
                // Display names compare ignoring case, so "Ops" and "OPS" give 0, and a TreeSet
                // using this comparator keeps only one of them. A null display name throws
                // NullPointerException.
                return dynamicTeam1.getDisplayName().compareToIgnoreCase(dynamicTeam2.getDisplayName());
            }
        }
    }

    public DynamicTeamImpl() {
        super();
    }
    
    /**
     * Sets the category.
     * 
     * @param category
     *            the category to set
     */
    public void setCategory(final RecipientCategory category) {
        // Only DYNAMIC_TEAM is accepted. Any other category, null included, is rejected, so the
        // category can never change.
        if (category != RecipientCategory.DYNAMIC_TEAM) {
            throw new TelviRoInvalidArgumentException(
                    logString(LogMessages.INVALID_CAT_MOD));
        }
        super.setCategory(RecipientCategory.DYNAMIC_TEAM);
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@inheritDoc}
     */
    public RecipientCategory getCategory() {
        // Always DYNAMIC_TEAM, whatever the superclass holds.
        return RecipientCategory.DYNAMIC_TEAM;
    }

    /**
     * Returns a value indicating whether or not this Team has a member.
     * 
     * @param recipient The member to check for
     * @return A value indicating whether or not this Team has a member.
     */
    public boolean hasMember(final GroupableRecipient recipient){
        // Validity and parameter checks run before the service is asked, so an invalid team or
        // recipient never reaches the lookup.
        ensureValid();
        ensureValidParameter(recipient);
        return getService().hasMember(this, recipient);
    }

    public Iterator<GroupableRecipient> getMemberIterator() {
        ensureValid();
        Collection<GroupableRecipient> members = getMembers();
        // A null from the service becomes an empty iterator instead of a NullPointerException; the
        // TreeSet is never filled.
        if (members == null){
            members = new TreeSet<GroupableRecipient>();
        }
        return members.iterator();
    }

    /**
     * {@inheritDoc}
     *
     * @return all members within this team.
     */
    public Collection<GroupableRecipient> getMembers() {
        // Members are not stored on the team. The service works them out on every call from the
        // current criteria, with custom field criteria passed apart from the rest.
        ensureValid();
        return getService().getMembers(getReformedCriteria(), getCustomFieldCriteria(), super.getOrganization());
    }
    
    /**
     * Uses the same split of criteria as getMembers, so the count matches the member collection
     * for the same state.
     */
    public int getNumberOfMembers() {
    	ensureValid();
    	return getService().getNumberOfMembers(getReformedCriteria(), getCustomFieldCriteria(), super.getOrganization());
    }
    
    /**
     * Returns a list of all members of the team that can receive the event
     * @param eventId The ID of the event.
     * @param notificationId The ID of the notification.
     * @return all members of the team.
     */
    @SuppressWarnings("unchecked") // !NON-NLS-1
    public List<GroupableRecipient> getNotifiableMembers(long eventId, long notificationId){
        // A fresh list on each call, so callers may change it without touching the collection the
        // service returned.
        List<GroupableRecipient> selectedRecipients = new ArrayList<GroupableRecipient>();
            selectedRecipients.addAll(getMembers());
        return selectedRecipients;
    }
        
    /**
     * {@inheritDoc}
     *
     * @return this.useEmergencyDevice.
     */
    public boolean isUseEmergencyDevice() {
        return useEmergencyDevice;
    }
    
    /**
     * {@inheritDoc}
     *
     * @param useEmergencyDevice {@inheritDoc}
     */
    public void setUseEmergencyDevice(final boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }
    
    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * {@inheritDoc}
     *
     * @param description {@inheritDoc}
     */
    public void setDescription(final String description) {
        // The 200 character check runs before the assignment, so a value it rejects leaves the
        // previous description in place.
        checkLength("Description", description, null, 200); // !NON-NLS-1 !NON-NLS-2
        this.description = description;
    }
    
    /**
     * Adds a criterion to the set
     * 
     * @param criterion The criterion being added
     */
    public void addCriterion(final SearchCriterion criterion){
        // Goes through getCriteria, which creates an empty criteria object on first use, so adding
        // works on a new team.
        getCriteria().addSearchCriterion(criterion);
    }
    
    /**
     * Removes all criteria from the DynamicTeam
     */
    public void removeAllCriterion(){
       // Removing through the iterator, not the collection, avoids the
       // ConcurrentModificationException that standard collections raise when changed during a
       // loop.
       Iterator<SearchCriterion> iter = getCriterion().iterator();
       while(iter.hasNext()){
           iter.next();
           // First encountered, remove it.
           iter.remove();
      }
    }
    
        /**
     * Get the collection of criterion for the team.
     * @return The criterion.
     */
    public Collection<SearchCriterion> getCriterion(){
        return getCriteria().getSearchCriterion();
    }
    
    /**
     * Get a criterion for the team given the criterion's ID.
     * @param id The criterion's ID
     * @return The criterion.
     */
    public SearchCriterion getCriterion(long id){
        return getCriteria().getSearchCriterion(id);
    }
    
    /**
     * Get a custom field criterion for the team.
     * @param customFieldId The customFieldId of the criterion to find.
     * @return Null if none; otherwise, the criterion.
     */
    public SearchCriterion getCustomFieldCriterion(long customFieldId){
        // Every custom field criterion is cast to CustomFieldSearchCriterionImpl, so another
        // implementation of that type would throw ClassCastException. The set searched is a
        // HashSet, so when two criteria share an id, which one is returned is not fixed.
        for (SearchCriterion criterion : getCustomFieldCriterion()){
            CustomFieldSearchCriterionImpl custFieldCriterion = (CustomFieldSearchCriterionImpl)criterion;
            if (custFieldCriterion.getCustomFieldId() == customFieldId)
                return custFieldCriterion;
        }
        
        return null;
    }
    
    /**
     * Get a custom attribute criterion for the team.
     * @param customAttributeId The customAttributeId of the criterion to find.
     * @return Null if none; otherwise, the criterion.
     */
    public SearchCriterion getCustomAttributeCriterion(long customAttributeId){
        // Also searches criteria nested in containers, because getCustomAttributeCriterion
        // descends into them. The first match in HashSet order wins.
        for (SearchCriterion criterion : getCustomAttributeCriterion()){
            CustomAttributeSearchCriterionImpl custAttrCriterion = (CustomAttributeSearchCriterionImpl)criterion;
            if (custAttrCriterion.getCustomAttributeId() == customAttributeId)
                return custAttrCriterion;
        }
        
        return null;
    }
    
    /**
     * Get a basic criterion for the team.
     * @param name The name of the criterion to find.
     * @return Null if none; otherwise, the criterion.
     */
    public SearchCriterion getBasicCriterion(String name){
        for (SearchCriterion criterion : getBasicCriterion()){
            BasicSearchCriterionImpl basicCriterion = (BasicSearchCriterionImpl)criterion;
            // Matching is case sensitive. A criterion with a null field name throws
            // NullPointerException here, while a null name simply matches nothing.
            if (basicCriterion.getSearchFieldName().equals(name))
                return basicCriterion;
        }
        
        return null;
    }

    /**
     * Get the collection of custom field criterion for the team.
     * @return The criterion.
     */
    public Collection<SearchCriterion> getCustomFieldCriterion(){
        // A copy into a new HashSet: changing it does not change the team's criteria, and criteria
        // equal to each other collapse into one entry.
        Collection<SearchCriterion> customFieldCriterion = new HashSet<SearchCriterion>();
        customFieldCriterion.addAll(getCriteria().getCriterionOfType(SearchCriterionType.CUSTOM_FIELD));
        return customFieldCriterion;
    }

    /**
     * Get a criteria set wrapper around the custom field criterion hierarchy of the team.
     * @return The criteria wrapper itself.
     */
    public SearchCriteria getCustomFieldCriteria(){
        // A new wrapper on every call, holding only the custom field criteria. It keeps the team's
        // search logic, so those criteria combine the same way they do in the full criteria.
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();

        // Set the logic from the current criteria.
        criteria.setSearchCriteriaLogic(getCriteria().getSearchCriteriaLogic());

        Collection<SearchCriterion> customFieldCriterion = new HashSet<SearchCriterion>();
        customFieldCriterion.addAll(getCriteria().getCriterionOfType(SearchCriterionType.CUSTOM_FIELD));
        for (SearchCriterion criterion : customFieldCriterion){
            criteria.addSearchCriterion(criterion);
        }

        return criteria;
    }

   /**
     * Get the collection of custom attribute criterion for the team.
     * @return The criterion.
     */
    public Collection<SearchCriterion> getCustomAttributeCriterion(){
        Collection<SearchCriterion> customAttributeCriterion = new HashSet<SearchCriterion>();
        // Collects custom attribute criteria at every nesting depth, not just the top level.
        getCustomAttributeCriterionFromContainer(getCriteria(), customAttributeCriterion);
        return customAttributeCriterion;
    }

    /**
     * Results are added to the caller's collection rather than returned. Containers are recognised
     * by exact class, so a subclass of SearchCriteriaContainerImpl is not descended into and is
     * judged by its criterion type instead. A container's value must be a SearchCriteria, or the
     * cast throws ClassCastException.
     */
    public void getCustomAttributeCriterionFromContainer(SearchCriteria criteria, Collection<SearchCriterion> customAttributeCriterions){
        Iterator<SearchCriterion> iter = criteria.getSearchCriterion().iterator();
        while(iter.hasNext()) {
            SearchCriterion criterion = iter.next();
            if (criterion.getClass().equals(SearchCriteriaContainerImpl.class)){
                SearchCriteria containerCriteria = (SearchCriteria)criterion.getValue();
                getCustomAttributeCriterionFromContainer(containerCriteria, customAttributeCriterions);
            }
            else if (criterion.getSearchCriterionType().equals(SearchCriterionType.CUSTOM_ATTRIBUTE)){
                customAttributeCriterions.add(criterion);
            }
        }
    }

    /**
     * Get the collection of basic criterion for the team.
     * @return The criterion.
     */
    public Collection<SearchCriterion> getBasicCriterion(){
        Collection<SearchCriterion> basicCriterion = new HashSet<SearchCriterion>();
        basicCriterion.addAll(getCriteria().getCriterionOfType(SearchCriterionType.BASIC));
        return basicCriterion;
    }
    
    /**
     * Set the criterion for the team.
     *
     * @param criterion The criterion to set.
     */
    public void setCriterion(final Collection<SearchCriterion> criterion){
        // Replaces only the criterion list; the criteria object and its search logic stay.
        getCriteria().setSearchCriterion(criterion);
    }

    /**
     * Sets the criteria object representing the team.
     *
     * @param criteria The criteria to set.
     */
    public void setCriteria(final SearchCriteria criteria){
        // Null is accepted; the next getCriteria call then creates a fresh, empty criteria object.
        this.criteria = criteria;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public SearchCriteria getCriteria(){
        // Created lazily so this never returns null.
        if(this.criteria == null){
            setCriteria(new HibernateSearchCriteriaImpl());
        }
        return this.criteria;
    }

    /**
     * This method returns the criteria of the team, but with the ability to exclude the custom
     * field criterion.
     * @param excludeCustomFieldCriteria True to exclude; otherwise false for normal criteria.
     * @return The criteria
     */
    public SearchCriteria getCriteria(boolean excludeCustomFieldCriteria) {
        // The excluded form is a new object built on each call, so editing its criterion list does
        // not change the team.
        if (excludeCustomFieldCriteria){
            // Return the criteria without the custom field criterion.
            return getReformedCriteria();
        }

        // Return the whole criteria just as normal.
        return getCriteria();
    }
    
    public DynamicTeamDomainService getService() {
        return this.service;
    }

    public void setService(final DynamicTeamDomainService service) {
        this.service = service;
    }

    /**
     * Sets the SearchLogic for this team
     *
     * @param logic The search logic to set.
     */
    public void setSearchLogic(SearchCriteriaLogic logic) {
        getCriteria().setSearchCriteriaLogic(logic);
    }

    /**
     * Gets the SearchLogic for this team.
     *
     * @return The search logic of the team's criteria.
     */
    public SearchCriteriaLogic getSearchLogic() {
        return getCriteria().getSearchCriteriaLogic();
    }

    /**
     * Find out if this dynamic team has a specific custom attribute criteria. 
     * @param customAttributeId The customAttributeId to check for.
     * @return Yes if contains the criterion; otherwise, no.
     */
    public boolean hasCustomAttributeCriterion(long customAttributeId){
        // Includes custom attribute criteria nested in containers.
        Collection<SearchCriterion> customAttributeCriterion = getCustomAttributeCriterion();
        for (SearchCriterion criterion : customAttributeCriterion){
            CustomAttributeSearchCriterionImpl custAttrCriterion = (CustomAttributeSearchCriterionImpl)criterion;
            if (custAttrCriterion.getCustomAttributeId() == customAttributeId)
                return true;
        }
        
        return false;
    }
    
    /**
     * Find out if this dynamic team has a specific custom field criteria. 
     * @param customFieldId The customFieldId to check for.
     * @return Yes if contains the criterion; otherwise, no.
     */
    public boolean hasCustomFieldCriterion(long customFieldId){
        // Sees only what getCriterionOfType returns for CUSTOM_FIELD.
        Collection<SearchCriterion> customFieldCriterion = getCustomFieldCriterion();
        for (SearchCriterion criterion : customFieldCriterion){
            CustomFieldSearchCriterionImpl custFieldCriterion = (CustomFieldSearchCriterionImpl)criterion;
            if (custFieldCriterion.getCustomFieldId() == customFieldId)
                return true;
        }
        
        return false;
    }

    /**
     * Find out if this dynamic team has a specific basic field criteria. 
     * @param basicFieldName The name of the basic field to check for.
     * @return Yes if contains the criterion; otherwise, no.
     */
    public boolean hasBasicFieldCriterion(String basicFieldName){
        Collection<SearchCriterion> basicFieldCriterion = getBasicCriterion();
        for (SearchCriterion criterion : basicFieldCriterion){
            BasicSearchCriterionImpl basicCriterion = (BasicSearchCriterionImpl)criterion;
            if (basicCriterion.getSearchFieldName().equals(basicFieldName)){
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public List<Object> registerRequired() {
        // getCriteria here creates an empty criteria object if none was set, so the list never
        // holds a null criteria.
        return createRequiredList(new Object[] { getTargetName(), getCriteria() });
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public List<Object> registerMyEquates() {
        // Adds the criteria to the superclass equates instead of replacing them.
        final List<Object> myEquates = super.registerMyEquates();
        myEquates.addAll(createEquatesList(new Object[] { getCriteria() }));
        return myEquates;
    }
    
    /**
     * This method returns whether or not this team can be notified.
     * @return <code>true</code> if the team's organization is active or a test
     * organization, <code>false</code> otherwise.
     */
    public boolean isNotifiable() {
        boolean result;
        
        result = true;
        // The team is unnotifiable only when its organization is neither active nor a test one;
        // either flag alone is enough. A null organization throws NullPointerException.
        if(!getOrganization().isActive() && !getOrganization().isTest()){
            result = false;
        }

        return result;
    }
    
    /**
     * Checks to see if the Team is notification reachable. A DynamicTeam is not notification reachable if
     * a) it is not notifiable
     * b) none of its members is notification reachable.
     *
     * @param reason if team can't be notified, the reason why
     * @param checkedRecipients group's checked members
     * @return boolean
     */
    protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients) {
        // Members are fetched only when the organization allows notification, and the loop stops
        // at the first reachable member. A team with no members is not reachable.
        boolean result = isNotifiable();

        if (result) {
            result = false;
            Collection<GroupableRecipient> recipients = getMembers();

            for (GroupableRecipient g : recipients) {

                if (g.isNotificationReachable(reason, checkedRecipients)) {
                    result = true;
                    break;
                }
            }
        }

        // On failure, any reasons members wrote are cleared and replaced with one team-level
        // message. On success, the buffer may still hold text from members checked before the
        // reachable one.
        if (!result) {
            reason.setLength(0);
            reason.append(logString(LogMessages.DYTEAM_INVALID_NOW));

        }
        return result;
    }

    /**
     * Same rules as the other doNotificationReachableCheck, with each member checked at checkTime.
     */
    protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date checkTime) {
        boolean result = isNotifiable();

        if (result) {
            result = false;
            Collection<GroupableRecipient> recipients = getMembers();

            for (GroupableRecipient g : recipients) {

                if (g.isNotificationReachable(reason, checkedRecipients, checkTime)) {
                    result = true;
                    break;
                }
            }
        }

        if (!result) {
            reason.setLength(0);
            reason.append(logString(LogMessages.DYTEAM_INVALID_NOW));

        }
        return result;
    }



    /**
     * Override default implementation.  Delete all criterion on this dynamic team.
     *
     * {@inheritDoc}
     *
     * @param isDeleted {@inheritDoc}
     */
    public void setIsDeleted(boolean isDeleted) {
        // The superclass flag is set first. Criteria are purged only on delete, and setting the
        // flag back to false does not restore them.
        super.setIsDeleted(isDeleted);
        if (isDeleted){
            SearchCriteria criteria = getCriteria();
            criteria.purgeCriterion();
        }
    }

    /**
     * This returns the criteria for this dynamic team with the basic criterion and the
     * top-level criteria containers, but without the custom field criterion.
     * @return The criteria, but without custom field criterion.
     */
    private SearchCriteria getReformedCriteria(){

        // Keeps top-level basic criteria and top-level containers whole. Any other top-level
        // criterion, custom field or custom attribute, is left out, so custom attribute criteria
        // come through only inside containers. The set is sized from the top-level count.
        Collection<SearchCriterion> searchCriterions = new HashSet<SearchCriterion>(getCriteria().getSearchCriterion().size());

        SearchCriteria criteria = new HibernateSearchCriteriaImpl();

        // Set the logic from the current criteria.
        criteria.setSearchCriteriaLogic(getCriteria().getSearchCriteriaLogic());

        // Add all basic criterion found in these criteria
        searchCriterions.addAll(getBasicCriterion());

        // Add the criteria containers of the current criteria.
        for (Iterator<SearchCriterion> iter = getCriteria().getSearchCriterion().iterator(); iter.hasNext();) {
            SearchCriterion criterion = iter.next();

            if (criterion.getSearchCriterionType().equals(SearchCriterionType.CRITERIA_CONTAINER)) {
                searchCriterions.add(criterion);
            }
        }
        
        criteria.getSearchCriterion().addAll(searchCriterions);
        return criteria;     
    }
    
    /**
     * Always false for a dynamic team.
     */
    public boolean isAllowedDuplicates() {
        return false;
    }
	
	 /**
	  * A new comparator on every call, ordering by display name ignoring case.
	  */
	 public static Comparator<DynamicTeam> getDefaultComparator(){
        final Comparator<DynamicTeam> comp = new DefaultDynamicTeamComparator();
        return comp;
    }
        
    
}
