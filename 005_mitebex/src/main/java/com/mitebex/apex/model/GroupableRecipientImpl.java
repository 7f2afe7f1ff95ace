package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.time.Group;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Recipient and GroupableRecipient - implementation classes representing a physical
 * person or device.  These classes will have attributes that contain contact information
 * and optional activation has-a's.
 *
 */
public class GroupableRecipientImpl
    extends RecipientImpl
    implements GroupableRecipient
{

	private Set<Team> groupMemberships;

	/**
	 * Returns a Collection of the Groups that this GroupableRecipient is a 
	 * member of.  
	 * @return The collection of associated groups or an empty collection, never null.
	 */
	public Set<Team> getGroupMemberships() {
		// Because this is a TreeSet, Team must be Comparable. Ordering, contains and remove then
		// follow compareTo rather than equals.
		if (groupMemberships == null)
		{
			// Make a new placeholder to hang the Teams on.
			groupMemberships = new TreeSet<Team>();
		}
		return groupMemberships;
	}

	/**
	 * Replaces the set with whatever set is given, so the TreeSet ordering only holds for the
	 * lazily created one.
	 */
	public void setGroupMemberships( Set<Team> groupMemberships )
	{
		this.groupMemberships = groupMemberships;
	}

	public boolean isActive()
	{
		return true;
	}

	public boolean isComplete()
	{
		return true;
	}

	/**
	 * Add a Team to this GroupableRecipient
	 */
	public void addGroupMembership(Team g) {
		// Null is rejected with an exception rather than being ignored.
		if (g==null)
			throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_REC));

		getGroupMemberships().add( g );
	}

	/**
	 * Remove a Team from this Recipient
	 */
	public void removeGroupMembership( Team membership ) {
		if (null==membership)
			throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_REMOVE_TM));

		getGroupMemberships().remove(membership);
	}

	/**
	 * Determine if this GroupableRecipient belongs to the given Team.
	 * @param team The Team object to compare.
	 * @return True if this belongs to the Team, false if it doesn't.
	 */
	public boolean hasGroupMembership(Team team) {
		Set<Team> teams = getGroupMemberships();
		return teams.contains(team);
	}

	/**
	 * Get a collection of the Coverage scheme memberships associated with 
	 * the groupings this GroupableRecipient belongs to.
	 * @return the owners of the teams this recipient belongs to.
	 */
	public Set<Group> getCoverageMemberships() {
		Set<Team> teams = getGroupMemberships();
		// A coverage that owns several of this recipient's teams appears only once.
		Set<Group> coverages = new HashSet<Group>(teams.size());
		for (Team team:teams) {
			coverages.add(team.getOwner());
		}
		return coverages;
	}
    
    /**
     * Return the coverage scheme with the given id that this recipient is a member
     * of through one of its teams, or null if there is none.
     */
    
    public Group getCoverageIBelongTo( Long id )
    {
        Set<Team> teams = getGroupMemberships();
        for ( Team team : teams )
        {
        	// The id is unboxed, so a null id throws. The first team whose owner has that id wins.
        	if ( team.getOwner().getId() == id.longValue() )
    		{
				return team.getOwner();
    		}
        }
        
        return null;
    }    	

	/**
	 * Determine if this GroupableRecipient belongs to the given Group.
	 * @param cov The Group object to compare to.
	 * @return True if this belongs to the Group, false if it doesn't.
	 */
	public boolean hasCoverageMembership(Group cov) {
		// The coverage set is rebuilt on every call.
		Set<Group> coverages = getCoverageMemberships();
		return coverages.contains(cov);
	}

	/**
	 * Invoke the visitor with this Recipient object.  
	 */
	public void accept(RecipientVisitor visitor){
		visitor.visit(this);
	}

	/**
	 * doNotificationReachableCheck
	 * We are always reachable for a notify.
	 */
	protected boolean doNotificationReachableCheck(StringBuffer reason,
			Map<String, Recipient> checkedRecipients) 
	{

		// Always reachable. The reason buffer and checked map are never used.
		return true;

	}
	
	protected boolean doNotificationReachableCheck(StringBuffer reason,
			Map<String, Recipient> checkedRecipients, Date checkTime) 
	{
		
		return true;
		
	}

	/**
	 * When the GroupableRecipientImpl object is deleted, be sure to clean up the groups.
	 */
	public void setIsDeleted(boolean isDeleted) {
		// The superclass handles deletion first. Memberships are then cleared, and undeleting does
		// not restore them.
		super.setIsDeleted(isDeleted);
		if (isDeleted)
		{
			getGroupMemberships().clear();
		}
	}	
}
