package com.mitebex.apex.model;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.exceptions.TelviRoCircularReferenceException;
import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.DateUtil;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

@SuppressWarnings("serial")

@Configurable("team")

public class TeamImpl extends GroupableRecipientImpl implements Team {


	/**
	 * Orders teams by display name, ignoring case.
	 */
	public static class DefaultGroupComparator implements Comparator<Team> {
	
		
		public int compare(Team g1, Team g2) {
	
			if(g1 != null && g2 != null) {
				return g1.getDisplayName().compareToIgnoreCase(g2.getDisplayName());	
			} else {
				// Null teams cannot be ordered, which the comparator reports as a
				// ClassCastException.
				throw new ClassCastException(new LogProxy(DefaultGroupComparator.class).logString(LogMessages.INVALID_GROUP_NULL_COMPARE));
			}
		}
	}
	
	/**
	 * A cursor over members of one category only. remove, set and add act on the underlying list
	 * at its position. nextIndex is the position in the full list, not a count of matches.
	 */
	private class GroupableRecipientIterator implements ListIterator<GroupableRecipient> {
		
		private final RecipientCategory category;
		private final ListIterator<GroupableRecipient> iterator;
		
		GroupableRecipientIterator(RecipientCategory category) {
			this.category = category;
			this.iterator = getMembers().listIterator();
		}
		
		/**
		 * Looks ahead without moving the cursor.
		 */
		public boolean hasNext() {
			List<GroupableRecipient> members = getMembers();
			for(int i = iterator.nextIndex(); i < members.size(); i++) {
				if(members.get(i).getCategory().equals(category)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Skips non-matching members and returns null when none are left.
		 */
		public GroupableRecipient next() {
			return getNext();
		}

		public void remove() {
			iterator.remove();
		}
		
		public void add(GroupableRecipient recipient) {
			iterator.add(recipient);
		}
		
		public void set(GroupableRecipient recipient) {
			iterator.set(recipient);
		}
		
		public int nextIndex() {
			return iterator.nextIndex();
		}
		
		private GroupableRecipient getNext() {
			GroupableRecipient recipient;
			while(iterator.hasNext()) {
				recipient = iterator.next();
				if(recipient.getCategory().equals(category)) {
					return recipient;
				}
			}
			return null;
		}

		/**
		 * Previous methods are not implemented.
		 */
		
		public int previousIndex() {
			// Backward traversal is not supported and always reports no previous element.
			return -1;
		}

		public boolean hasPrevious() {
			return false;
		}

		public GroupableRecipient previous() {
			return null;
		}
	}
	
	/**
	 * The ordered members of this team.
	 */
	private List<GroupableRecipient>	members;
	
	
	private Group	owner;
	
	// The team template this team originates from.
	private TeamTemplate origTeamTemplate;
	
		
	/**
	 * An extra long description for this group.
	 */
	private String description;
	
	/**
	 * This specifies the team type: BASIC, TIME_BASED_ROUND_ROBIN or EVENT_BASED_ROUND_ROBIN. 
	 */
	private TeamType type;
	
	/**
	 * Should this group order notifications to the emergency only devices.
	 */
	private boolean	useEmergencyDevice = true;
	
	/**
	 * Has the team notification been escalated?
	 */
	private boolean escalated = false;
	
	/**
	 * Is this team visible in the UI?
	 */
	private boolean visible = true;
	
	/**
	 * The list that contains the escalation schedule.
	 */
	private List<TeamEscalation>	escalationList;
	
	/**
	 * Index of the member contacted last in round robin order, -1 if none.
	 */
	private int lastContactedIndex = -1;
	
	/**
	 * The time that this object was lasted saved by the web.
	 */
	private Long	webUpdated;
	
	private AuditService auditService;
	
	/**
	 * The value to be used in conjunction with the rotationIntervalUnits to denote how frequently the group should rotate
	 */
	private Integer rotationIntervalValue;
	
	/**
	 * The units to be used in conjunction with the rotationIntervalValue to denote how frequently the group should rotate
	 */
	private TimeUnit rotationIntervalUnits;
	
	/**
	 * The date that rotation will commence
	 */
	private Date rotationStart;
	
	/**
	 * The last date that the team was rotated or null if rotation has not occured
	 */
	private Date lastRotated;
	
	/**
	 * The next date that the team will be / should have been rotated
	 */
	private Date nextRotation;
	
	/**
	 * A list of flags to determine if a member/team is in rotation or not
	 */
	private List<Boolean> inRotationList;
	
	private int inRotationCount = 0;
	
	
	public TeamImpl() {
		super();
		setCategory(RecipientCategory.TEAM);
		setType(TeamType.BASIC);
	}	
	
	/**
	 * The owner group is required. The team registers itself with it and takes its organization
	 * and target name.
	 */
	public TeamImpl(Group cov) {
		super();
		setCategory(RecipientCategory.TEAM);
		setOwner(cov);
		cov.addOwnedTeam(this);
		setOrganization(cov.getOrganization());
		setTargetName(owner.getTargetName());
		setType(TeamType.BASIC);
	}
	
	public TeamImpl(Team teamToCopy) {
		super();
		boolean copyMemberDetailsOnly = false;
		
		/* Setup general stuff */
		Group cov = teamToCopy.getOwner();
		
		setCategory(RecipientCategory.TEAM);
		setOwner(cov);
		cov.addOwnedTeam(this);
		setOrganization(cov.getOrganization());
		setTargetName(owner.getTargetName());
		setType(TeamType.BASIC);
		setEscalated(teamToCopy.isEscalated());
		
		/* Setup members and escalation */
		setMembers(new ArrayList<GroupableRecipient>());
		
		// Added one by one so cycle checks, duplicate rules and back-references apply to the copy.
		List copyableMembers = teamToCopy.getMembers();
		addMembers(copyableMembers);
		
		// Copied after addMembers so these copies replace the lists built during adding.
		setInRotationList(new ArrayList<Boolean>(teamToCopy.getInRotationList()));
		setEscalationList(new ArrayList<TeamEscalation>(teamToCopy.getEscalationList()));
		
		/* Setup User data */
		if (!copyMemberDetailsOnly) {
			// Always runs, because the local flag above is false. The owner's target name set
			// earlier is overwritten.
			setTargetName(teamToCopy.getTargetName());
			setDescription(teamToCopy.getDescription());
			setUseEmergencyDevice(teamToCopy.isUseEmergencyDevice());
			setVisible(teamToCopy.isVisible());
			setType(teamToCopy.getType_2());
			setRotationIntervalUnits(teamToCopy.getRotationIntervalUnits());
			setRotationIntervalValue(teamToCopy.getRotationIntervalValue());
			setRotationStart(teamToCopy.getRotationStart());
			setNextRotation(teamToCopy.getNextRotation());
			
		}
	}
	
	public TeamImpl(Team teamToCopy, boolean copyMemberDetailsOnly) {
		super();
		
		/* Setup general stuff */
		Group cov = teamToCopy.getOwner();
		
		setCategory(RecipientCategory.TEAM);
		setOwner(cov);
		cov.addOwnedTeam(this);
		setOrganization(cov.getOrganization());
		setTargetName(owner.getTargetName());
		setType(TeamType.BASIC);
		setEscalated(teamToCopy.isEscalated());
		
		/* Setup members and escalation */
		setMembers(new ArrayList<GroupableRecipient>());
		
		List copyableMembers = teamToCopy.getMembers();
		addMembers(copyableMembers);
		
		setInRotationList(new ArrayList<Boolean>(teamToCopy.getInRotationList()));
		setEscalationList(new ArrayList<TeamEscalation>(teamToCopy.getEscalationList()));
		
		/* Setup User data */
		if (!copyMemberDetailsOnly) {
			setTargetName(teamToCopy.getTargetName());
			setDescription(teamToCopy.getDescription());
			setUseEmergencyDevice(teamToCopy.isUseEmergencyDevice());
			setVisible(teamToCopy.isVisible());
			setType(teamToCopy.getType_2());
			setRotationIntervalUnits(teamToCopy.getRotationIntervalUnits());
			setRotationIntervalValue(teamToCopy.getRotationIntervalValue());
			setRotationStart(teamToCopy.getRotationStart());
			setNextRotation(teamToCopy.getNextRotation());
			
		}
	}
	
	public boolean isAllowedDuplicates() {
		return getOwner().isAllowedDuplicates();
	}
	
	/**
	 * The flag lives on the owner group, so changing it affects every team of that group.
	 */
	public void setAllowDuplicated(boolean allowDuplicated) {
		getOwner().setAllowedDuplicates(allowDuplicated);
	}
	
	/**
	 * Gets a list of the members that should be notified. Person members are replaced
	 * by their active vacation replacements.
	 * @param eventId Event ID to use in auditing
	 * @param notificationId Notification Id to use in auditing
	 * @return List of recipients to be notified
	 */
	@SuppressWarnings("unused")
	public List<GroupableRecipient> getNotifiableMembers(long eventId, long notificationId) {
		// The result may hold the same person more than once when several members lead to them.
		List<GroupableRecipient> selectedRecipients = new ArrayList<GroupableRecipient>();
		for(Object element : getMembers()) {
			GroupableRecipient member;
			// Members may be hibernate proxies; unwrap them
			if(element instanceof HibernateProxy) {
				HibernateProxy proxy = (HibernateProxy)element;
				LazyInitializer initializer = proxy.getHibernateLazyInitializer();
				member = (GroupableRecipient) initializer.getImplementation();
			} else {
				member = (GroupableRecipient)element;			
			}
			
			if(member.getCategory()==RecipientCategory.PERSON) {
				Person person = (Person) member;
				Date now = new Date();

				// A fresh chain per member, so cycle detection does not carry over between
				// members.
				Set<Person> replacementChain = new HashSet<Person>();
				Set<Person> actualCoverageRecipients = getActualRecipient(replacementChain, person, now, eventId, notificationId, true);
				selectedRecipients.addAll(actualCoverageRecipients);
			} else {
				selectedRecipients.add(member);
			}
		}
		
		return selectedRecipients;
	}
	
	/**
	 * Reorders the recipient list based on the last contacted field.
	 */
	public int orderAvailableRecipients(List<GroupableRecipient> availableRecipients) {
		
		// Lists of 0 or 1 recipients are left as they are and 0 is returned. The return value is
		// the original index of the new first element.
		if (availableRecipients.size() > 1) {
			int lastIndex = getLastContactedIndex();
			// Starts after the last contacted member and wraps around. Example: 4 recipients,
			// lastContactedIndex 1, gives initialIndex 2, so a,b,c,d becomes c,d,a,b. With -1, the
			// list is left unrotated.
			int initialIndex = (lastIndex + 1) % availableRecipients.size();
			if (initialIndex > 0) {
				Collections.rotate(availableRecipients, availableRecipients.size()-initialIndex);
			}
			return initialIndex;
		
		} 		
		return 0;
	}
	
	
	@SuppressWarnings("unused")
	public Collection<Team> populateChildrenList(Team g, Collection<Team> childrenList) {
		Collection groupMemberships = g.getMembers();
		for (GroupableRecipient m : (Collection<GroupableRecipient>) groupMemberships)  {
			if (m.getCategory().equals(RecipientCategory.TEAM) ) {
				Team aChild = (Team) m;
				// Nested teams are added before the team that contains them. A team reached
				// through two branches is added twice if the collection allows it.
				populateChildrenList(aChild, childrenList);
				childrenList.add(aChild);	
			}
		}
		return childrenList;
	}
	
	/** 
	 * Moves a member up a single position unless already at the top
	 * @param memberId is the ID of the GroupableRecipient to be moved.
	 */
	public void moveTeamMemberUp(int memberId) {
		List teamMembers = getMembers();
		GroupableRecipient member = getMemberById(memberId);
		if (member == null) return; // Nothing to do!
		// indexOf finds the first occurrence when duplicates are allowed.
		int position = teamMembers.indexOf(member);
		if (position < 1 || position >= teamMembers.size()) return; // Nothing to move
		Collections.swap(teamMembers, position, position - 1);
	}
	
	/**
	 * Moves a member down a single position unless already at the bottom
	 * @param memberId is the ID of the GroupableRecipient to be moved.
	 */
	public void moveTeamMemberDown(int memberId) {
		List teamMembers = getMembers();
		GroupableRecipient member = getMemberById(memberId);
		if (member == null) return; // Nothing to do!
		int position = teamMembers.indexOf(member);
		if (position < 0 || position >= teamMembers.size() - 1) return; // Nothing to move
		Collections.swap(teamMembers, position, position + 1);
	}
	
	/**
	 * Move a member to the top of the team list
	 * @param memberId is the ID of the GroupableRecipient to be moved
	 */
	public void moveTeamMemberFirst(int memberId) {
		List teamMembers = getMembers();
		GroupableRecipient member = getMemberById(memberId);
		if (member == null) return; // Nothing to do!
		int position = teamMembers.indexOf(member);
		// Adjacent swaps keep the order of the members it passes. Only the first occurrence of the
		// member is moved.
		while (position > 0) {
			if (position < 1 || position >= teamMembers.size()) return; // Nothing to move
			Collections.swap(teamMembers, position, position - 1);
			--position;
		}
	}
	
	/**
	 * Method moves a team member to the last position of the team
	 * @param memberId is the ID of the GroupableRecipient to be moved.
	 */
	public void moveTeamMemberLast(int memberId) {
		List teamMembers = getMembers();
		GroupableRecipient member = getMemberById(memberId);
		if (member == null) return; // Nothing to do!
		int position = teamMembers.indexOf(member);
		// Bubbles the member to the end one swap at a time, leaving the others in order.
		while (position < teamMembers.size()) {
			if (position < 0 || position >= teamMembers.size() - 1) return; // Nothing to move
			Collections.swap(teamMembers, position, position + 1);
			++position;
		}
	}
	
	
	public List<GroupableRecipient> getMembers() { 
		if (members == null) {
			members = new ArrayList<GroupableRecipient>();
		}
		
		return members; 
	}
	
	public ListIterator<GroupableRecipient> getMemberIterator() {
		return getMembers().listIterator();
	}
	
	public void setMembers(final List<GroupableRecipient> memberships) {
		if ( memberships != null ) {
			if ( hasRecursion(memberships) ) {
				throw new TelviRoCircularReferenceException(logString(LogMessages.INVALID_ADD_R2T));
			}
		}
		// The given list is stored as is, and no back-references are added to the members.
		members = memberships;
		
		// The member count may have changed, so adjust the escalation list
		sanitizeEscalationScheduleDelays();
	}
	
	/**
	 * Get the member count.
	 */
	public int getMemberCount() {
		List members = getMembers();
		if(members != null) {
			return members.size();
		}
		return 0;
	}

	public List<GroupableRecipient> getRoundRobinMembers() {

		// Returns the live list when the team is not EVENT_BASED_ROUND_ROBIN or nothing valid was
		// contacted yet. Otherwise it returns a new list.
		if (!isRoundRobin() || getLastContactedIndex() == -1 || getLastContactedIndex() >= getMembers().size()) return getMembers();
		
		ArrayList rrList = new ArrayList<GroupableRecipient>();
		
		// Example: members a,b,c,d and lastContactedIndex 1 give c,d,a,b.
		List partA = getMembers().subList(0, getLastContactedIndex()+1);
		List partB = getMembers().subList(getLastContactedIndex()+1, getMembers().size());
		
		rrList.addAll(partB);
		rrList.addAll(partA);
		
		return rrList;
	}
	
	public void removeRoundRobinMemberByIndex(int index) {
		if (getMembers().size() <= index) return;
		// Maps an index in the round-robin view back to the stored list. Example: 4 members,
		// lastContactedIndex 1, view index 0 gives real index 2. Only the upper bound is checked.
		int realIndex = (index + getLastContactedIndex()+1 ) % getMembers().size();
		getMembers().remove(realIndex);
		sanitizeEscalationScheduleDelays();
	}
	
	public void removeRoundRobinMembersByIndex(Collection<String> indices) {
		if (!isRoundRobin() || getLastContactedIndex() == -1) {
			// This will also remove escalations appropriately
			removeMembersByIndex(indices);
			return;
		}
		// Each index must parse as an int, or NumberFormatException is thrown.
		ArrayList<Integer> list = getIntegers(indices);
		// Map every view index to its stored position before anything is removed.
		int size = getMembers().size();
		ArrayList<Integer> realList = new ArrayList<Integer>(list.size());
		for (int index : list) {
			if (index < size) realList.add((index + getLastContactedIndex()+1 ) % size);
		}
		Collections.sort(realList);
		Collections.reverse(realList);
		for (int index : realList) removeMemberByIndex(index);
	}
	
	/**
	 * Tests the supplied list for recursive team membership: a member that is this team
	 * itself, or a team or group that contains this team somewhere below it.
	 * @param memberships: The list of objects (presumably to become the list of the members.)
	 * @return true if adding these objects to my memberships would give me recursion.
	 */
	@SuppressWarnings("unused")
	private boolean hasRecursion(final List<GroupableRecipient> memberships) {

		boolean recursion = false;

		for (GroupableRecipient newMember : memberships) {
			if (newMember != null
					&& (newMember.getCategory().equals(RecipientCategory.TEAM) || newMember.getCategory().equals(RecipientCategory.GROUP))) {
				if (equals(newMember)) {
					recursion = true;
				} else if (newMember.getCategory().equals(RecipientCategory.TEAM)) {
					Team grp = (Team) newMember;
					if (grp.hasMemberTraversed(this)) {
						recursion = true;
					}
				} else if (newMember.getCategory().equals(RecipientCategory.GROUP)) {
					Group cov = (Group) newMember;
					if (cov.hasWorkerTraversed(this)) {
						recursion = true;
					}
				}
			}
		}

		return recursion;
	}
	
	public void addMember(GroupableRecipient newMember) {
		ensureValidParameter(newMember);

		/* Check for recursion */	
		if (newMember.getCategory().equals(RecipientCategory.TEAM) || newMember.getCategory().equals(RecipientCategory.GROUP)) {

			boolean recursion = false;

			if (equals(newMember)) {
				recursion = true;
			} else if (newMember.getCategory().equals(RecipientCategory.TEAM)) {
				Team grp = (Team) newMember;
				if (grp.hasMemberTraversed(this)) {
					recursion = true;
				}
			} else if (newMember.getCategory().equals(RecipientCategory.GROUP)) {
				Group cov = (Group) newMember;
				if (cov.hasWorkerTraversed(this)) {
					recursion = true;
				}
			}

			if (recursion) {
				throw new TelviRoCouldNotAddException(logString(LogMessages.CYCLE_TEAM));
			}

		}

		/* Do the add */
		List lmembers = getMembers();
		// Duplicates are added only when the owner group allows them. The back-reference is added
		// only when the member really goes in.
		if (!lmembers.contains(newMember) || getOwner().isAllowedDuplicates()) { 
			lmembers.add(newMember);
			// Keep the member's back-reference to this team
			newMember.addGroupMembership(this);
		}
		
		// The member count may have changed, so adjust the escalation list
		sanitizeEscalationScheduleDelays();
	
	}
	
	public void addMembers(Collection<GroupableRecipient> recipients) {

		for(GroupableRecipient r: recipients) {
			addMember(r);
		}
		
		sanitizeEscalationScheduleDelays();
	}
	
	public void removeMember(GroupableRecipient newMember)  {
		Collection lmembers = getMembers();
		if(lmembers != null) {
			// Removes every occurrence, in case duplicates were allowed.
			while (lmembers.contains(newMember)) {
				lmembers.remove(newMember);
			}		
			// The member count may have changed, so adjust the escalation list
			sanitizeEscalationScheduleDelays();
		}
			

		// Called even when the recipient was not a member.
		newMember.removeGroupMembership(this);
	}
	
	/**
	 * This removes members from the Team. The member IDs are listed as Strings.
	 *  
	 * @param memberIds The Collection of member IDs that need to be removed from the Team.
	 */
	public void removeMembers(Collection<String> memberIds) {
		
		for(String s : memberIds) {
			/*
			 * find the member of the given id
			 */
			ListIterator<GroupableRecipient> iter = this.getMemberIterator();
			while(iter.hasNext()){
				// Every member with that id is removed. Member back-references are not changed
				// here, unlike removeMember. An id that is not numeric throws
				// NumberFormatException.
				if(iter.next().getId() == Long.parseLong(s)) 
					iter.remove();
			}
		}
		
		sanitizeEscalationScheduleDelays();
	}
	
	
	/**
	 * Removes all person members from the team
	 */
	public void removeAllPersonMembers() {
		removeAllMembersOfType(RecipientCategory.PERSON);
	}
	
	/**
	 * Removes all groups members from the team
	 */
	public void removeAllGroupMembers() {
		// Removes TEAM members only; GROUP members stay.
		removeAllMembersOfType(RecipientCategory.TEAM);
	}
	
	/**
	 * Removes all devices members from the team
	 */
	public void removeAllDeviceMembers() {
		removeAllMembersOfType(RecipientCategory.DEVICE);
	}
	
	/**
	 * Removes all members of a certain type from the team
	 * @param type
	 */
	public void removeAllMembersOfType(RecipientCategory type) {
		// Collected first because removeMember changes the list being iterated.
		List<GroupableRecipient> toBeRemoved = new ArrayList<GroupableRecipient>();
		
		List clubMembers = getMembers();
		for(GroupableRecipient member: (List<GroupableRecipient>)clubMembers) {
			if(member.getCategory().equals(type)) {
				toBeRemoved.add(member);
			}
		}
		for(GroupableRecipient droppedMember: toBeRemoved) {
			removeMember(droppedMember);
		}
		
		sanitizeEscalationScheduleDelays();
	}


	/**
	 * This will replace all the recipients of one category, leaving the rest unchanged
	 * @param workers A list of recipients. All should be of a single category. 
	 */
	public void replaceAllMembersOfOneType(List<GroupableRecipient> workers) {
		if(workers == null || workers.size() < 1)
			return;
		
		GroupableRecipient recipient = workers.get(0);
		replaceAllMembersOfOneType(workers, recipient.getCategory());
	}

	/**
	 * This will replace all the recipients of one category, leaving the rest unchanged
	 * @param workers A list of recipients. All should be of a single category. 
	 */
	public void replaceAllMembersOfOneType(List<GroupableRecipient> workers, RecipientCategory category) {
		// Walks the existing members of the category in order and replaces them position by
		// position with the workers.
		GroupableRecipientIterator memberIterator = new GroupableRecipientIterator(category);
		for(GroupableRecipient worker: workers) {
			if(memberIterator.hasNext()) {
				GroupableRecipient member = memberIterator.next();
				if(member.equals(worker)) {
					//If the two are already the same use this rather than a copy
				} else if(!members.contains(worker) || members.indexOf(worker) > memberIterator.nextIndex() - 1 || getOwner().isAllowedDuplicates()) {
					//The worker is not already earlier in the list, so we can safely set here
					memberIterator.set(worker);
				}
			} else  {
				memberIterator.next();
				if(!members.contains(worker) || getOwner().isAllowedDuplicates()) {
					memberIterator.add(worker);
				}
			}
		}
		
		// Members of the category left over after the workers run out are removed.
		while(memberIterator.hasNext()) {
			memberIterator.next();
			memberIterator.remove();
		}
		
		sanitizeEscalationScheduleDelays();
	}
	
	@SuppressWarnings("unused")
	public boolean hasMember(GroupableRecipient member) {
		this.ensureValidParameter(member);
		List lmember = getMembers();
		return lmember.contains(member);
	}
	
	
	@SuppressWarnings("unused")
	/**
	 * Tests whether the recipient is a member of this team, directly or through any
	 * nested team or group.
	 * @param recipient The recipient to check
	 * @return True if the recipient is found.
	 */
	public boolean hasMemberTraversed(GroupableRecipient recipient) {
		
		Iterator iterator = this.getMembers().iterator();
		while ( iterator.hasNext() ) {
			GroupableRecipient testMember = (GroupableRecipient) iterator.next();
			if ( testMember.equals(recipient) ) {
				return true;
			}
			
			// Searches depth-first through nested teams and groups.
			switch (testMember.getCategory()) {
			
			case TEAM:
				Team grp = (Team)testMember;
				if ( grp.hasMemberTraversed(recipient) ) {
					return true;
				}
				break;
				
			case GROUP:
				Group cov = (Group)testMember;
				if ( cov.hasWorkerTraversed(recipient) ) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		
		return false;

	}
	
	public boolean hasTeamMembers() {
		List lmembers = getMembers();

		return lmembers.isEmpty() == false;
	}
	
	
	public List<GroupableRecipient> getMembersForCategory(RecipientCategory category) {
		
		List<GroupableRecipient> categoryMembers = new ArrayList<GroupableRecipient>();	
		
		GroupableRecipientIterator memberIterator = new GroupableRecipientIterator(category);
		while(memberIterator.hasNext()) {
			categoryMembers.add(memberIterator.next());
		}

		return categoryMembers;
	}
	
	public Set<GroupableRecipient> getUniqueMembersForCategory(RecipientCategory category) {
		
		// Drops duplicate members and their order.
		Set<GroupableRecipient> categoryMembers = new HashSet<GroupableRecipient>();
		
		GroupableRecipientIterator memberIterator = new GroupableRecipientIterator(category);
		while(memberIterator.hasNext()) {
			categoryMembers.add(memberIterator.next());
		}

		return categoryMembers;
	}
	
	
	@SuppressWarnings("unused")
	public List<Long> getMemberIds() {
		List currMembers = this.getMembers();
		if(currMembers == null)
			throw new TelviRoNotFoundException(this.logString(LogMessages.INVALID_ITER));
		
		List<Long> memberIds = new ArrayList<Long>();
		
		for(GroupableRecipient r : (List<GroupableRecipient>)currMembers) {
			memberIds.add(r.getId());
		}
		
		return memberIds;
	}
	
	@SuppressWarnings("unused")
	public Collection<String> getMemberIdStrs() {
		// Ids are sorted as strings, so "10" comes before "9", and duplicates collapse.
		Collection idStrs = new TreeSet();
		
		List currMembers = this.getMembers();
		for (GroupableRecipient m : (List<GroupableRecipient>) currMembers) {
			idStrs.add(Long.toString(m.getId()));
		}
		
		return idStrs;
	}

	/**
	 * Gets the string that will indicate the display list. This method will basically provide a reasonable
	 * substitute for the full toString function.
	 * @return A String representing the object in list form.
	 */
	public String getDisplayName() {
		// Example: owner "Ops" and sub-target "Night" give "Ops - Night". A null name prints as
		// "null".
		return new StringBuilder(String.valueOf(getOwner().getTargetName())).append(" - ").append(getSubTargetName()).toString();
	}
	
	/**
	 * Gets the string that will indicate the recipient name to the external system.
	 * @return A String representing the recipient target for internal communications.
	 */
	public String getNotificationTargetName() {
		// Uses this team's target name with a "|" separator, e.g. "Ops|Night".
		return new StringBuilder(String.valueOf(getTargetName())).append("|").append(getSubTargetName()).toString();
	}
	
	/**
	 * Accessor for the description.
	 * @return the description field of this object.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Mutator for the description.
	 * @param description the new description for this object.
	 */
	public void setDescription(String description) {
		checkLength("Description", description, null, 200);
		this.description = description;
	}
	
	public Group getOwner() {
		return owner;
	}

	public void setOwner(Group owner) {
		this.owner = owner;
	}
	
	public TeamTemplate getOrigTeamTemplate() {
		return origTeamTemplate;
	}

	public void setOrigTeamTemplate(TeamTemplate origTeamTemplate) {
		this.origTeamTemplate = origTeamTemplate;
	}
	
	public TeamType getType_2() {
		return type;
	}

	public void setType(TeamType type) {
		this.type = type;
	}
	
	/**
	 * Gets the comma separated list of escalation delays
	 */
	public String getEscalationSchedule() {
		String escalationString = "";
		
		for (TeamEscalation delay : getEscalationList()) {
			if (!StringUtility.isEmptyString(escalationString)) escalationString += ",";
			escalationString += delay.getDelay().toString();			
		}
		return escalationString;
	}
	
	/**
	 * Sets the escalation schedule. Valid strings are a list of numbers seperated by a comma.
	 * Calling this method resets all the escalation types and timers.
	 * @param escalationSchedule String of timer values separated by commas
	 */
	@SuppressWarnings("unused")
	public void setEscalationSchedule(String escalationSchedule) {
		if(!StringUtility.isEmptyString(escalationSchedule)) {
			// Digits separated by commas. A trailing comma passes, and split drops the empty last
			// piece, so "5,10," gives delays 5 and 10.
			checkRegex("Escalation Schedule", escalationSchedule, "(?:[0-9]+,)*(?:[0-9]+,?)" );    // The regex also allows a trailing comma
		}
		
		List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
		if (!StringUtility.isEmptyString(escalationSchedule)) {
			String[] delays = escalationSchedule.split(",");
			for (String delay : delays) {
				escalationList.add(new TeamEscalation(Integer.valueOf(delay)));
			}
		}
		// An empty or null schedule leaves an existing list in place, so it cannot clear the
		// schedule. The new list is not sanitized here.
		setHibernateEscalationList(escalationList);
	}
	
	/**
	 * This provides access to the hibernate field which drives the escalation list.
	 * @return
	 */
	public List<TeamEscalation> getHibernateEscalationList() {
		if (escalationList == null) return new ArrayList<TeamEscalation>();
		return escalationList;
	}

	public void setHibernateEscalationList(List<TeamEscalation> escalationList) {
		// A null or empty list is ignored once a list exists.
		if ((escalationList == null || escalationList.isEmpty()) && this.escalationList != null) return; 
		this.escalationList = escalationList;
	}
	
	/**
	 * This provides access to the hibernate field which drives the escalation list. 
	 * @return
	 */
	public List<TeamEscalation> getEscalationList() {
		// When the field is null, this is a new list each call, so changes to it are not kept.
		if (escalationList == null) return new ArrayList<TeamEscalation>();
		return escalationList;
	}

	/**
	 * This provides a way to set the entire list once.
	 * @param escalationList list of team escalations
	 */
	public void setEscalationList(List<TeamEscalation> escalationList) {
		this.escalationList = escalationList;
		sanitizeEscalationScheduleDelays();
	}

	/**
	 * Dummy stub; the getter always returns null.
	 * @return Returns null. 
	 */
	public String getEscalationString() { return null; }
	
	/**
	 * Method is a setter for the escalation list, however it only works when there is no list currently
	 * set.
	 * @param escalationSchedule String of timer values separated by commas
	 */
	public void setEscalationString(String escalationSchedule) {
		// Only takes effect when there is no schedule yet.
		if (escalationList == null || escalationList.isEmpty()) {
			List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
			if (!StringUtility.isEmptyString(escalationSchedule)) {
				String[] delays = escalationSchedule.split(",");
				for (String delay : delays) {
					escalationList.add(new TeamEscalation(Integer.valueOf(delay)));
				}
			}	
			setHibernateEscalationList(escalationList);
		}
	}
	
    /**
     * Accessor for use-emergency device filter parameter. 
     * @return The user-emergency device filter parameter.
     */
    public boolean isUseEmergencyDevice() {
    	return useEmergencyDevice;
    }
    
    /**
     * Mutator for use-emergency device filter parameter.
     * @param useEmergencyDevice The new use-emergency device filter parameter.
     */
    public void setUseEmergencyDevice(boolean useEmergencyDevice) {
    	this.useEmergencyDevice = useEmergencyDevice;
    }

    public boolean isEscalated() {
    	return escalated;
    }
    
    /**
     * This method sets the escalated state of the team.
     * @param escalated
     */
    public void setEscalated(boolean escalated) {
    	this.escalated = escalated;
    }
    
    
    /**
     * This method returns the delay time in minutes for the member at the given position of the team.
     * Note that the time is returned as a string so that it can be easily displayed in UI code. 
     */
    public String getDelayTimeForPosition(int order) {
    	List<TeamEscalation> escalation = this.getEscalationList();
    	// Positions beyond the schedule have no delay and read as "0".
    	if (order < escalation.size()) {
    		return escalation.get(order).getDelay().toString();
    	}

    	return "0";
    }
    
    /**
     * This method returns the delay time for each team member
     * Note that the times are returned as strings so that they can be easily displayed in UI code. 
     */
    public String[] getDelayTimes() {
    	// One entry per member, including members beyond the schedule.
    	String[] delays = new String[getMembers().size()];
    	@SuppressWarnings("unchecked")
		Iterator<GroupableRecipient> iterator = getMembers().iterator();
    	int index = 0;
    	while (iterator.hasNext()) {
    		iterator.next();
    		delays[index] = getDelayTimeForPosition(index);
    		index++;
    	}
    	return delays;
    }
    
    
    /**
     * This method returns the escalation type for a given member of the team
     */
    public String getEscalationTypeForPosition(int order) {
    
    	List<TeamEscalation> escalation = this.getEscalationList();
    	if (order < escalation.size()) {
    		return escalation.get(order).getType().toString();
    	}

    	// Positions beyond the schedule default to a PEER type.
    	return TeamEscalation.ESCALATION_TYPE_PEER.toString();
    }
    

    /** 
     * This method returns the cumulative delay from the time of notification until that team member is notified
     * @param order of the team member for who we need the cumulative notification time
     * @return total delay until we notify the team member in qestion
     */
    public String getCumulativeDelayForPosition(int order) {
    	// Sums delays up to and including the position. Example: delays 5,10,0 at order 1 give 15.
    	// An order past the end sums the whole schedule.
    	int waitTime = 0;
    	List<TeamEscalation> escalation = this.getEscalationList();
    	if (order < escalation.size()) {
    		escalation = escalation.subList(0, order+1);
    	} 

    	for (TeamEscalation delay : escalation) {
    		waitTime += delay.getDelay().intValue();
    	}
    	
    	return Integer.toString(waitTime);
    }
    
    
    /** 
     * This method removes a member by their index in the team. Indices out of range are ignored.
     */
    public void removeMemberByIndex(int index) {
    	
    	if (getMembers().size() <= index) return;
    	getMembers().remove(index);
    	
    	sanitizeEscalationScheduleDelays();
    }
    
    
    /**
     * This method removes members from the team based on their index.
     * @param indices a collection of the indicies to remove. Note that indices are 0 based.
     */
    public void removeMembersByIndex(Collection<String> indices) {
    	// Removing from highest to lowest keeps the positions still to be removed from shifting.
    	// For example, 1,3 removes 3 first. A negative index reaches List.remove, which throws
    	// IndexOutOfBoundsException.
    	ArrayList<Integer> list = getIntegers(indices);
    	Collections.sort(list);
    	//Do it in reverse order
    	Collections.reverse(list);
    	for (int index : list) removeMemberByIndex(index);
    }
    
    private ArrayList<Integer> getIntegers(Collection<String> values) {
    	ArrayList<Integer> list = new ArrayList<Integer>(values.size() + 3);
    	for(String value : values) {
    		list.add(Integer.valueOf(value));
    	}
    	return list;
    }

 
    /**
     * This method is used to ensure that the escalation schedule is always sane and matches
     * the number of members.
     */
    private void sanitizeEscalationScheduleDelays() {
    	// Keeps the schedule in step with the member count. It first trims trailing zero delays
    	// down to a single zero, e.g. delays 5,10,0,0,0 become 5,10,0, because one trailing zero
    	// already stands for every later member.
    	List<TeamEscalation> escalation = this.getEscalationList();
   
    	/*
    	 * remove trailing entries which are duplicated zeros, keeping at least one zero
    	 */
		for (int i = escalation.size() - 1;
		     i > 0 && escalation.get(i).getDelay().intValue() == 0 && escalation.get(i - 1).getDelay().intValue() == 0;
		     --i)
		{
			escalation.remove(i);
		}
		
		/*
		 * make sure every zero has the escalation type of the previous non-zero entry.
		 * The type on each existing delay is maintained
		 */
		TeamEscalationType parentEscalationType = TeamEscalation.DEFAULT_TYPE;
		// Index 0 is neither changed nor used as the source type. From index 1 on, a zero delay
		// takes the type of the nearest earlier non-zero entry, or DEFAULT_TYPE if there is none.
		for (int i = 1; i < escalation.size(); ++i)
		{
			if (escalation.get(i).getDelay().intValue() == 0) {
				escalation.get(i).setType(parentEscalationType);
			} else {
				parentEscalationType = escalation.get(i).getType();
			}
		}
    	
    	/*
    	 * If there are more escalation entries than members remove the extra ones from the end.
    	 * If there are fewer, add a zero entry based on the last entry's type (or the default type
    	 * if the list is empty) unless the last entry is already zero.
    	 */
    	if (escalation.size() > getMembers().size()) {
    		// setEscalationList runs this method again on the shortened view. The sizes then
    		// match, so the nested call only trims and re-types before returning.
    		setEscalationList(escalation.subList(0, getMembers().size()));
    	} else if (escalation.size() < getMembers().size())  {
    		// Only one zero entry is ever added, since positions past the end of the schedule
    		// already read as delay "0". For example, 3 members with delays 5 become 5,0.
    		if (escalation.isEmpty()) {
    			escalation.add(new TeamEscalation(Integer.valueOf(0), TeamEscalation.DEFAULT_TYPE));
    		} else if (escalation.get(escalation.size()-1).getDelay().intValue() != 0){
    			escalation.add(new TeamEscalation(Integer.valueOf(0), escalation.get(escalation.size()-1).getType()));
    		}
    	}

    	// Sanitize in rotation list because the member size may have changed
    	sanitizeInRotationList();
	}

	    
    public boolean isVisible() {
    	return visible;
    }
    
    /**
     * This tells the UI whether or not this team should show up in the list
     */
    public void setVisible(boolean visible) {
    	this.visible = visible;
    }
    
	
	/**
     * Get the actual recipients for a member, following active vacation replacements.
     */
    private Set<Person> getActualRecipient(Set<Person> replacementChain, Person member, Date when, long eventId, long notificationId, boolean firstTime) {
    	
    	// Follows active vacation replacements recursively. replacementChain is shared across the
    	// whole walk, so each person is expanded at most once.
    	Set<Person> actualRecipients = new HashSet<Person>();
    	
    	Group owner = getOwner();
    	
    	// Added before the replacements are visited, so two people replacing each other stop after
    	// one step instead of recursing forever.
    	replacementChain.add(member);
    	
    	for(CoverageVacationReplacement groupVR : owner.getVacationReplacements()) {
    		if (  (groupVR.getVacationer().getId() == member.getId()) && groupVR.isActive(when) ) { 
        		Person actualRecipient = groupVR.getReplacement();
        		/*
        		 * This looks for circular references in the replacement chain, e.g. two people
        		 * replacing each other. Already visited replacements are skipped so the chain
        		 * does not go full circle.
        		 */
            	if ( replacementChain.contains(actualRecipient) ) {
                	continue;
            	}
            	
            	Set<Person> actualReplacements = getActualRecipient(replacementChain, actualRecipient, when, eventId, notificationId, false);		
    			actualRecipients.addAll(actualReplacements);
    			
    			// -1 for either id turns auditing off. One REPLACEMENT event is saved per active
    			// replacement of this member.
    			if((eventId != -1L) && (notificationId != -1L)) {
    				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(eventId, notificationId, TelviRoAuditEventType.REPLACEMENT);
    				auditEvent.setRecipientId(member.getId());
    				
    				// The message lists every recipient gathered so far for this member, not only
    				// this replacement's, with the trailing ", " cut off.
    				Iterator<Person> actualIter = actualRecipients.iterator();
    				StringBuilder sb = new StringBuilder();
    				while(actualIter.hasNext()) {
    					sb.append(actualIter.next().getDisplayName());
    					sb.append(", ");
    				}
    				String auditMsg = sb.toString();
    				if(auditMsg.endsWith(", ")) {
    					auditMsg = sb.substring(0, sb.length() - 2);
    				}
    				
    				auditEvent.setAuditMessage(auditMsg);
    				
    				getAuditService().saveOrUpdateAuditEvent(auditEvent);
    			}
    		}
    	}
    	
    	// A member with no usable replacement, including one whose replacements were all already
    	// visited, is notified directly.
    	if(actualRecipients.isEmpty()) {
    		actualRecipients.add(member); //If none were found put this user in as a result
    	}
    	
    	return actualRecipients;
    }


	@Override
	public List<Object> registerMyEquates() {
		List<Object> myEquates = super.registerMyEquates();
		myEquates.addAll(createEquatesList(getSubTargetName()));
		return myEquates;
	}

	@Override
	public int getLastContactedIndex() {
		return lastContactedIndex;
	}

	@Override
	public void setLastContactedIndex(int lastContactedIndex) {
		this.lastContactedIndex = lastContactedIndex;
		
	}

	/**
	 * An inactive organization still notifies when it is a test organization. A team with no
	 * members is never notifiable.
	 */
	@Override
	public boolean isNotifiable() {
		
		//if the org is not active, but is a test org, then allow notifications
		
		if (( getOrganization().isActive() || getOrganization().isTest() ) 
				&& getMembers().size() > 0 && getOwner().isNotifiable() ) {
			return true;
		}
		
		return false;
	}

	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
		
	}
	
	/**
	 * Test if any this group can be reached from a notification.
	 * @param reason The buffer to fill with a failure reason.
	 * @param checkedRecipients A map of already known GroupableRecipients and their status.
	 * @return true if a person can be reached
	 */
	@SuppressWarnings("unused")
	protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients) {
		boolean result = isNotifiable();
		if ( result ) {
			result = false;
			List members = getMembers();
			for ( GroupableRecipient member : (List<GroupableRecipient>) members ) {
				if ( member.isNotificationReachable(reason, checkedRecipients) ) {
					result = true;
					break;
				}
			}
		}
		if ( ! result ) {
			// Any member-specific reason is discarded and replaced with the generic message.
			reason.setLength(0);
			reason.append(logString(LogMessages.GROUP_INVALID_NOW));
		}
		return result;
	}
	
	/**
	 * Test if any this group can be reached from a notification.
	 * @param reason The buffer to fill with a failure reason.
	 * @param checkedRecipients A map of already known GroupableRecipients and their status.
	 * @param checkTime The time to check reachability for.
	 * @return true if a person can be reached
	 */
	@SuppressWarnings("unused")
	protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date checkTime) {
		boolean result = isNotifiable();
		if ( result ) {
			result = false;
			List members = getMembers();
			for ( GroupableRecipient member : (List<GroupableRecipient>) members ) {
				if ( member.isNotificationReachable(reason, checkedRecipients, checkTime) ) {
					result = true;
					break;
				}
			}
		}
		if ( ! result ) {
			reason.setLength(0);
			reason.append(logString(LogMessages.GROUP_INVALID_NOW));
		}
		return result;
	}

	/**
	 * Sets the deleted flag. When the team is deleted, its template reference, members and
	 * escalation list are cleared.
	 */
	public void setIsDeleted(boolean isDeleted) {
		
		super.setIsDeleted(isDeleted);
		if(isDeleted) {
			setOrigTeamTemplate(null);
			// Members are cleared without removing their back-references to this team.
			getMembers().clear();
			getEscalationList().clear();
		}
	}
	
	public static Comparator<Team> getDefaultComparator() {
		return new DefaultGroupComparator();
	}
	
	public AuditService getAuditService() {
		return auditService;
	}
	
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	
	private GroupableRecipient getMemberById(int memberId) {
		List teamMembers = getMembers();
		for(Iterator iterator = teamMembers.iterator(); iterator.hasNext();) {
			GroupableRecipient tempMember = (GroupableRecipient)iterator.next();
			// The long id is compared with an int memberId.
			if(tempMember.getId() == memberId) {
				return tempMember;
			}
		}
		return null;
	}
	
	@Override
	public boolean isRoundRobin() {
		if (getType_2().equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	@Override
	public boolean isBasic() {
		if (getType_2().equals(TeamType.BASIC)) {
			return true;
		} else {
			return false;
		}
		
	}

	@Override
	public boolean isRotation() {
		if (getType_2().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Date getLastRotated() {
		return lastRotated;
	}

	@Override
	public void setLastRotated(Date lastRotated) {
		this.lastRotated = lastRotated;
	}
	
	@Override
	public Date getRotationStart() {
		return rotationStart;
	}

	public void setRotationStart(Date rotationStart) {
		this.rotationStart = rotationStart;
	}

	@Override
	public TimeUnit getRotationIntervalUnits() {
		return rotationIntervalUnits;
	}

	@Override
	public void setRotationIntervalUnits(TimeUnit rotationIntervalUnits) {
		this.rotationIntervalUnits = rotationIntervalUnits;
	}

	@Override
	public Integer getRotationIntervalValue() {
		return rotationIntervalValue;
	}

	@Override
	public void setRotationIntervalValue(Integer rotationIntervalValue) {
		this.rotationIntervalValue = rotationIntervalValue;
	}

	@Override
	public List<Boolean> getInRotationList() {
		if (this.inRotationList == null) {
			this.inRotationList = new ArrayList<Boolean>();
		}
		return inRotationList;
	}

	@Override
	public void setInRotationList(List<Boolean> inRotationList) {
		this.inRotationList = inRotationList;
		// inRotationCount is only recomputed here, so edits made to the list returned by
		// getInRotationList must be followed by a call to this setter. A null list, or a null
		// element, throws on unboxing.
		this.inRotationCount = 0;
		for(Boolean inRotation : inRotationList) {
			if(inRotation)
				inRotationCount++;
		}
	}

	@Override
	public void sanitizeInRotationList() {
		List<Boolean> inRotationList = getInRotationList();
		if (inRotationList.size() > getMembers().size()) {
    		// The list is truncated to a subList view of the old list.
    		setInRotationList(inRotationList.subList(0, getMembers().size()));
    	} else if (inRotationList.size() < getMembers().size())  {
    		// New users will by default be set in rotation
    		for (int i = inRotationList.size(); i < getMemberCount(); i++) {
    			inRotationList.add(true);
    		}
    		// Re-set after appending so that inRotationCount includes the added true entries.
    		setInRotationList(inRotationList);
    	}
	}
	
	@Override
	public Date getNextRotation() {
		// Computed lazily, only for TIME_BASED_ROUND_ROBIN teams.
		if (isRotation() && nextRotation == null) {
			updateNextRotation();
		}
		return nextRotation;
	}

	@Override
	public void setNextRotation(Date nextRotation) {
		this.nextRotation = nextRotation;
	}
	
	@Override
	public void updateNextRotation() {
		updateNextRotation(false);
	}
	
	@Override
	public void updateNextRotation(boolean useStartDate) {
		// Computed in the owner's timezone so month and day steps follow local calendar dates.
		// Example: WEEKS with interval 2 lands 14 days after lastRotated, or after rotationStart
		// if the team has not rotated yet.
		Calendar cal = Calendar.getInstance(getOwner().getTimezone().getTimeZone());
		if (useStartDate || getLastRotated() == null) {
			cal.setTime(getRotationStart());	
		} else {
			cal.setTime(getLastRotated());	
		}
		incrementCalendarBasedOnRotationInterval(cal);
		this.setNextRotation(cal.getTime());
	}
	
	private Calendar incrementCalendarBasedOnRotationInterval(Calendar cal) {
		// The interval units and value must be set. A null unit fails in the switch.
		switch (getRotationIntervalUnits()) {
		case MONTHS:
			cal.add(Calendar.MONTH, getRotationIntervalValue());
			break;
		case WEEKS:
			cal.add(Calendar.WEEK_OF_YEAR, getRotationIntervalValue());
			break;
		case DAYS:
			cal.add(Calendar.DAY_OF_YEAR, getRotationIntervalValue());
			break;
		case HOURS:
			cal.add(Calendar.HOUR_OF_DAY, getRotationIntervalValue());
			break;
		case MINUTES:
			cal.add(Calendar.MINUTE, getRotationIntervalValue());
			break;		
		}
		return cal;
	}
	
	@Override
	public void rotateTeam() {
		rotateTeam(getInRotationList(), getMembers());
	}
	
	@Override
	public void rotateTeam(List<Boolean> inRotationList, List<GroupableRecipient> members) {
		// Moves the first in-rotation member to the last in-rotation slot and shifts the other
		// in-rotation members up one. Members not in rotation keep their positions. Example:
		// members a,b,c,d with flags T,F,T,T give c,b,d,a.
		Integer startSwapPosition = null;
		for (int i = 0; i < inRotationList.size() && i < members.size(); i++) {
			if (inRotationList.get(i)) {
				if (startSwapPosition != null) {
					Collections.swap(members, startSwapPosition, i);
					startSwapPosition = i;
				} else {
					startSwapPosition = i;
				}
			}
		}
	}
	
	@Override
	public List<GroupableRecipient> getMembers(Date date) {
		// Returns the live member list, not a copy, when no rotation applies or the date is before
		// the next rotation.
		if (!isRotation() || getInRotationCount() == 0 || date.before(getNextRotation())) return getMembers();
		// Rotating inRotationCount times restores the original order, so only the remainder is
		// applied. With 3 members in rotation, 7 rotations act as 1.
		int numRotations = getNumRotations(date) % getInRotationCount();
		ArrayList<GroupableRecipient> futureMembers = new ArrayList<GroupableRecipient>(getMembers());	
		for (int i = 0; i < numRotations; i++) {
			rotateTeam(getInRotationList(), futureMembers);
		}
		return futureMembers;
	}

	/**
	 * Calculates the number of rotations between nextRotation and the supplied date
	 * @param date - date to find the next rotation for
	 * @return number of rotations ahead of next rotation of this team
	 */
	private int getNumRotations(Date date) {
		Calendar dateCal = Calendar.getInstance(getOwner().getTimezone().getTimeZone());
		dateCal.setTime(date);
		Calendar nextRotCal = Calendar.getInstance(getOwner().getTimezone().getTimeZone());
		nextRotCal.setTime(getNextRotation());
		switch (getRotationIntervalUnits()) {
		case MONTHS:
			// The rotation at nextRotation itself counts as one, hence the 1 plus whole intervals
			// after it. Example: DAYS with interval 2, 5 days after nextRotation, gives 1 + 5/2 =
			// 3. HOURS and MINUTES reach the default branch and throw here.
			return 1 + DateUtil.getMonthPeriodDiff(nextRotCal, dateCal) / getRotationIntervalValue();
		case WEEKS:
			return 1 + DateUtil.getDayPeriodDiff(nextRotCal, dateCal) / (getRotationIntervalValue() * 7);
		case DAYS:
			return 1 + DateUtil.getDayPeriodDiff(nextRotCal, dateCal) / getRotationIntervalValue();
		default:
			throw new TelviRoInvalidStateException(logString(LogMessages.UNEXPECTED_ROTATION_INTERVAL_UNITS, getRotationIntervalUnits()));
		}
	}
	
	private int getInRotationCount() {
		return inRotationCount;
	}

	@Override
	public void resetEscalationType(TeamEscalationType escalationType) {
		for (int i = 0; i < this.getEscalationList().size(); i++) {
			this.getEscalationList().get(i).setType(escalationType);
		}
	}
	
}
