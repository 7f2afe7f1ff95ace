package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Implementation of the {@link TeamTemplate} interface.
 */
public class TeamTemplateImpl extends TelviRoModelObject implements TeamTemplate {
	/**
	 * Encoded strings, decoded when the class is loaded.
	 */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Default constructor.
	 */
	public TeamTemplateImpl() {}

	/**
	 * Additional constructor for when the owner is known.
	 * 
	 * @param owner the owner of the template being created
	 */
	public TeamTemplateImpl(Person owner) {
		this.setOwner(owner);
		this.setMembers(new ArrayList<GroupableRecipient>());
	}

	@Override
	public void copyToTeam(Team team) {
		final String thisDescription = this.getDescription();
		final String otherDescription = team.getDescription();

		// only if the original is non-null and the new is empty, copy also
		if (thisDescription != null && (otherDescription == null || otherDescription.length() == 0)) {
			team.setDescription(thisDescription);
		}

		team.setUseEmergencyDevice(this.isUseEmergencyDevice());
		team.addMembers(this.getMembers());
		team.setEscalationList(new ArrayList<TeamEscalation>(this.getEscalationList()));
	}

	@Override
	public void replaceAllMembersOfOneType(List<GroupableRecipient> newMembers) {
		if (newMembers == null || newMembers.size() < 1) {return;}

		// determine the category
		final RecipientCategory category = newMembers.get(0).getCategory();

		// get the full current member list, and collect those of the same category to remove
		final List<GroupableRecipient> currentMembers = this.getMembers();
		final List<GroupableRecipient> recipientsForRemoval = new ArrayList<GroupableRecipient>(currentMembers.size());

		for (GroupableRecipient member : currentMembers) {
			// only consider the member if it matches the type of the input list
			if (category.equals(member.getCategory())) {
				// if it is not in the new list, then it should be deleted
				if (!newMembers.contains(member)) {
					recipientsForRemoval.add(member);
				}
			}
		}

		// for each new member, if not in the list, add it
		for (GroupableRecipient recipient : newMembers) {
			if (!currentMembers.contains(recipient)) {
				currentMembers.add(recipient);
			}
		}

		// actually remove the members marked for removal
		for (GroupableRecipient recipient : recipientsForRemoval) {
			currentMembers.remove(recipient);
		}

		// clean up the escalations
		this.sanitizeEscalationScheduleDelays();
	}

	@Override
	public void replaceAllMembersOfOneType(List<GroupableRecipient> newMembers, RecipientCategory type) {
		final GroupableRecipientIterator iterator = new GroupableRecipientIterator(type);

		for (GroupableRecipient newMember : newMembers) {
			if (iterator.hasNext()) {
				final GroupableRecipient current = iterator.next();
				final int slot = iterator.nextIndex() - 1;
				final int index = this.members.indexOf(newMember);
				if (current.equals(newMember) || (index >= 0 && index <= slot)) {
					continue;
				}

				// a later member moves here, and the member it displaces takes its old place
				if (index > slot) {
					this.members.set(index, current);
				}
				iterator.set(newMember);
				continue;
			}

			iterator.next();
			if (!this.members.contains(newMember)) {
				iterator.add(newMember);
			}
		}

		while (iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}

		// clean up the escalations
		this.sanitizeEscalationScheduleDelays();
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		checkLength(STRINGS[0], name, null, 100);
		if (name.indexOf("") != -1) {throw new TelviRoIncompleteInitializationException(this.logString(LogMessages.INVALID_NAME_ST));}
		this.name = name;
	}

	@Override
	public String getDisplayName() {
		return this.name;
	}

	@Override
	public void setDisplayName(String name) {
		this.name = name;
	}

	@Override
	public List<GroupableRecipient> getMembers() {
		if (members == null) {
			members = new ArrayList<GroupableRecipient>();
		}
		return members;
	}

	@Override
	public void setMembers(List<GroupableRecipient> members) {
		this.members = members;
	}

	@Override
	public void addMember(GroupableRecipient member) {
		this.getMembers().add(member);

		this.sanitizeEscalationScheduleDelays();
	}

	@Override
	public void removeMember(GroupableRecipient member) {
		this.getMembers().remove(member);

		this.sanitizeEscalationScheduleDelays();
	}
	
	@Override
	public boolean hasMember(GroupableRecipient member) {
		return this.getMembers().contains(member);
	}
	
	@Override
	public boolean hasMemberTraversed(GroupableRecipient member) {
		for(GroupableRecipient recipient :  this.getMembers()) {
			if(recipient.equals(member)) return true;
			switch(recipient.getCategory()) {
			case TEAM :
				if(((Team)recipient).hasMemberTraversed(member)) return true;
				else continue;
			case GROUP :
				if(((Group)recipient).hasWorkerTraversed(member)) return true;
				else continue;
			}
		}
		
		return false;
	}

	@Override
	public void moveTeamMemberUp(int id) {
		final List<GroupableRecipient> members = this.getMembers();

		final GroupableRecipient member = this.getMemberById(id);

		if (member != null) {
			final int index = members.indexOf(member);

			if (index < 1 || index >= members.size()) {
				return; // invalid index, bail out
			}

			java.util.Collections.swap(members, index, index - 1);
		}
	}

	@Override
	public void moveTeamMemberDown(int id) {
		final List<GroupableRecipient> members = this.getMembers();

		final GroupableRecipient member = this.getMemberById(id);

		if (member != null) {
			final int index = members.indexOf(member);

			if (index < 0 || index >= members.size() - 1) {
				return; // invalid index, bail out
			}

			java.util.Collections.swap(members, index, index + 1);
		}
	}

	@Override
	public void moveTeamMemberFirst(int id) {
		final List<GroupableRecipient> members = this.getMembers();

		final GroupableRecipient member = this.getMemberById(id);

		if (member != null) {
			int index = members.indexOf(member);

			while (index >= 1 && index < members.size()) {
				java.util.Collections.swap(members, index, index - 1);
				index--;
			}
		}
	}

	@Override
	public void moveTeamMemberLast(int id) {
		final List<GroupableRecipient> members = this.getMembers();

		final GroupableRecipient member = this.getMemberById(id);

		if (member != null) {
			int index = members.indexOf(member);

			while (index >= 0 && index < members.size() - 1) {
				java.util.Collections.swap(members, index, index + 1);
				index++;
			}
		}
	}

	@Override
	public List<GroupableRecipient> getMembersForCategory(RecipientCategory category) {
		final List<GroupableRecipient> membersForCategory = new ArrayList<GroupableRecipient>();

		for (GroupableRecipient member : this.getMembers()) {
			if (member.getCategory().equals(category)) {
				membersForCategory.add(member);
			}
		}

		return membersForCategory;
	}

	@Override
	public Person getOwner() {
		return this.owner;
	}

	@Override
	public void setOwner(Person owner) {
		this.owner = owner;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		checkLength(STRINGS[3], description, null, 200);
		this.description = description;
	}

	@Override
	public String getEscalationSchedule() {
		String result = "";

		for (TeamEscalation escalation : this.getEscalationList()) {
			if (!StringUtility.isEmptyString(result)) {
				result += "";
			}

			result += escalation.getDelay().toString();
		}

		return result;
	}

	@Override
	public void setEscalationSchedule(String escalationSchedule) {
		// first validate
		if (!StringUtility.isEmptyString(escalationSchedule)) {
			checkRegex(STRINGS[2], escalationSchedule, STRINGS[1]);
		}

		// nothing is the default string
		if (StringUtility.isEmptyString(escalationSchedule)) {
			return;
		}

		final List<TeamEscalation> delays = new ArrayList<TeamEscalation>();

		if (escalationSchedule != null) {
			for (String time : escalationSchedule.split("")) {
				final Integer timeInt = Integer.valueOf(time);
				delays.add(new TeamEscalation(timeInt));
			}
		}

		this.setHibernateEscalationList(delays);
	}

	public List<TeamEscalation> getHibernateEscalationList() {
		if (this.escalationList == null) {
			return new ArrayList<TeamEscalation>();
		}
		return this.escalationList;
	}

	public void setHibernateEscalationList(List<TeamEscalation> escalationList) {
		if (escalationList == null || escalationList.isEmpty()) {
			if (this.escalationList != null) {
				return;
			}
		}

		this.escalationList = escalationList;
	}

	@Override
	public List<TeamEscalation> getEscalationList() {
		if (this.escalationList == null) {
			return new ArrayList<TeamEscalation>();
		}
		return this.escalationList;
	}

	@Override
	public void setEscalationList(List<TeamEscalation> escalationList) {
		this.escalationList = escalationList;

		// clean up after any changes
		this.sanitizeEscalationScheduleDelays();
	}

	public String getEscalationString() {
		return null;
	}

	public void setEscalationString(String escalationString) {
		if (this.escalationList == null || this.escalationList.isEmpty()) {
			this.setEscalationSchedule(escalationString);
		}
	}

	@Override
	public boolean hasEscalationSchedule() {
		return this.getEscalationList() != null && !this.getEscalationList().isEmpty();
	}

	@Override
	public String getDelayTimeForMember(GroupableRecipient member) {
		int index = this.members.indexOf(member);
		if (this.getEscalationList().size() > index) {
			return this.getEscalationList().get(index).toString();
		} else {
			return this.getEscalationList().get(this.getEscalationList().size() - 1).toString();
		}
	}

	@Override
	public String getDelayTimeForPosition(int position) {
		final List<TeamEscalation> escalationList = this.getEscalationList();

		if (position < escalationList.size()) {
			return escalationList.get(position).getDelay().toString();
		}

		// just send back an empty string
		return "";
	}

	@Override
	public String getEscalationTypeForPosition(int position) {
		final List<TeamEscalation> escalationList = this.getEscalationList();

		if (position < escalationList.size()) {
			return escalationList.get(position).getType().toString();
		}

		// just send back the default
		return TeamEscalation.ESCALATION_TYPE_PEER.toString();
	}

	@Override
	public String getCumulativeDelayForPosition(int position) {
		final List<TeamEscalation> escalationList = this.getEscalationList();

		int cumulativeTime = 0;

		// escalations up to and including the position
		final List<TeamEscalation> checkEscalations = position < escalationList.size()
				? escalationList.subList(0, position + 1)
				: escalationList;

		for (TeamEscalation escalation : checkEscalations) {
			cumulativeTime += escalation.getDelay();
		}

		return Integer.toString(cumulativeTime);
	}

	/**
	 * Cleans up the escalation list so that it fits the current members.
	 */
	private void sanitizeEscalationScheduleDelays() {
		final List<TeamEscalation> escalationList = this.getEscalationList();
		int lastIndex = escalationList.size() - 1;

		// remove any repeating zeros from the end
		while (lastIndex > 0) {
			if (escalationList.get(lastIndex).getDelay().intValue() == 0
					&& escalationList.get(lastIndex - 1).getDelay().intValue() == 0) {
				escalationList.remove(lastIndex);
				lastIndex--;
			} else {
				break;
			}
		}

		TeamEscalationType type = TeamEscalation.DEFAULT_TYPE;

		// give each zero delay the type of the last non-zero delay before it
		for (int i = 1; i < escalationList.size(); i++) {

			// if this item has a zero delay
			if (escalationList.get(i).getDelay().intValue() == 0) {
				// assume the type of the preceding non-zero element
				escalationList.get(i).setType(type);
			}
			// use the current element for the next check
			else {
				type = escalationList.get(i).getType();
			}

		}

		// drop escalations beyond the number of members
		if (escalationList.size() > this.getMembers().size()) {
			this.setEscalationList(escalationList.subList(0, this.getMembers().size()));
			return;
		}

		// ensure the last delay length is zero when there are fewer escalations than members
		if (escalationList.size() < this.getMembers().size()) {
			if (escalationList.isEmpty()) {
				escalationList.add(new TeamEscalation(0, TeamEscalation.DEFAULT_TYPE));
			}

			if (escalationList.get(escalationList.size() - 1).getDelay() != 0) {
				escalationList.add(new TeamEscalation(0, escalationList.get(escalationList.size() - 1).getType()));
			}
		}
	}

	@Override
	public void removeMemberByIndex(int memberIndex) {
		this.getMembers().remove(memberIndex);

		this.sanitizeEscalationScheduleDelays();
	}

	@Override
	public void removeMembersByIndex(Collection<String> indexes) {
		final List<Integer> indexesInt = this.getIntegers(indexes);

		// sort the list of integerObjects in descending order
		Collections.sort(indexesInt);
		Collections.reverse(indexesInt);

		// remove each in order
		for (Integer index : indexesInt) {
			this.removeMemberByIndex(index);
		}
	}

	private ArrayList<Integer> getIntegers(Collection<String> indexes) {
		final ArrayList<Integer> indexesInt = new ArrayList<Integer>(indexes.size() + 3);

		// parse each value into an integerObject
		for (String index : indexes) {
			indexesInt.add(Integer.valueOf(index));
		}

		return indexesInt;
	}
	
	@Override
	public boolean isUseEmergencyDevice() {
		return this.useEmergencyDevice;
	}

	@Override
	public void setUseEmergencyDevice(boolean nowUseEmergency) {
		this.useEmergencyDevice = nowUseEmergency;
	}
	
	@Override
	public Long getWebUpdated() {
		return this.webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	/**
	 * Load the default Comparator to sort an array of {@link TeamTemplate} by name
	 *
	 * @return the default comparator for {@link TeamTemplate}s
	 */
	public static Comparator<TeamTemplate> getDefaultComparator() {
		return new DefaultTeamTemplateComparator();
	}

	/** 
	 * Convenience method to find a group member by its id.
	 *
	 * @param id of the member to find.
	 * @return The groupable recipient with matching id or null.
	 */
	private GroupableRecipient getMemberById(int id) {
		for (GroupableRecipient member : this.getMembers()) {
			if (member.getId() == id) {
				return member;
			}
		}

		return null;
	}

	/**
	 * Decodes one of the encoded strings of this class.
	 *
	 * @param encoded the encoded text
	 * @return the decoded, interned string
	 */
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= 4;
		}

		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 108;
				break;
			case 1:
				mask = 4;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 61;
				break;
			default:
				mask = 4;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}

		return new String(chars).intern();
	}

	/**
	 * Basic implementation of the comparator interface, ordering team templates
	 * by display name, ignoring case.
	 */
	public static class DefaultTeamTemplateComparator implements Comparator<TeamTemplate> {
		@Override
		public int compare(TeamTemplate first, TeamTemplate second) {

			if (first == null || second == null) {
				throw new ClassCastException(new LogProxy(DefaultTeamTemplateComparator.class).logString(LogMessages.INVALID_GROUP_NULL_COMPARE));
			}

			return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
		}
	}

	/**
	 * Iterates the members of this template that belong to one
	 * RecipientCategory.
	 *
	 * This ListIterator does not implement the optional .previous() methods.  Calls to
	 * these methods do nothing. Accordingly, the .hasPrevious() will always return
	 * false, and .previousIndex() will always return -1.
	 */
	class GroupableRecipientIterator implements ListIterator<GroupableRecipient> {

		private final ListIterator<GroupableRecipient> iterator;
		private final RecipientCategory category;

		GroupableRecipientIterator(RecipientCategory type) {
			this.category = type;
			this.iterator = TeamTemplateImpl.this.getMembers().listIterator();
		}

		@Override
		public boolean hasNext() {
			final List<GroupableRecipient> members = TeamTemplateImpl.this.getMembers();
			for (int i = this.iterator.nextIndex(); i < members.size(); i++) {
				if (members.get(i).getCategory().equals(this.category)) {
					return true;
				}
			}

			return false; // could not find subsequent element of correct type
		}

		@Override
		public GroupableRecipient next() {
			return this.getNext();
		}

		@Override
		public void remove() {
			this.iterator.remove();
		}

		@Override
		public void add(GroupableRecipient e) {
			this.iterator.add(e);
		}

		@Override
		public void set(GroupableRecipient e) {
			this.iterator.set(e);
		}

		@Override
		public int nextIndex() {
			return this.iterator.nextIndex();
		}

		/**
		 * Get the next element of appropriate category.
		 *
		 * @return next element of the correct type, or null if none exist
		 */
		private GroupableRecipient getNext() {
			while (this.iterator.hasNext()) {
				final GroupableRecipient next = this.iterator.next();
				if (next.getCategory().equals(this.category)) {
					return next;
				}
			}

			return null; // could not find subsequent element of correct type
		}

		//
		// unimplemented optional operations that will return invalid values
		//
		@Override
		public int previousIndex() {
			return -1;
		}

		@Override
		public boolean hasPrevious() {
			return false;
		}

		@Override
		public GroupableRecipient previous() {
			return null;
		}
	}
	
	/**
	 * The internal long identifier of this group.
	 */
	private long id;


	/**
	 * The name of this group.
	 */
	private String name;

	/**
	 * The members of this team.
	 */
	private List<GroupableRecipient> members;

	/**
	 * The owner of this template.
	 */
	private Person owner;

	/**
	 * The description of this group.
	 */
	private String description;

	/**
	 * The escalations, one per member position.
	 */
	private List<TeamEscalation> escalationList;

	/**
	 * True if this team will include an emergency device.
	 */
	private boolean useEmergencyDevice;
	
	/**
	 * The timestamp for the last update.
	 */
	private Long webUpdated;
}
