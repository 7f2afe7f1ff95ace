/*
 * Walks a team's member list from its start and yields only members whose category equals the
 * given one. hasNext looks ahead by index without moving the cursor, while next advances the
 * underlying iterator past non-matching members. Other edits and nextIndex act on the underlying
 * full-list position.
 */
package com.mitebex.apex.model;

import java.util.List;
import java.util.ListIterator;

/**
 * Forward-only iterator over the members of a team that belong to one
 * recipient category.
 */
class TeamImpl$GroupableRecipientIterator implements ListIterator<GroupableRecipient> {
	private final ListIterator<GroupableRecipient> iterator;

	private final RecipientCategory category;

	TeamImpl$GroupableRecipientIterator(TeamImpl team, RecipientCategory category) {
		this.team = team;
		this.category = category;
		iterator = team.getMembers().listIterator();
	}

	public boolean hasNext() {
		List<GroupableRecipient> members = team.getMembers();
		// The scan starts at the cursor, so members that next has already passed are not checked
		// again.
		for (int index = iterator.nextIndex(); index < members.size(); index++) {
			if (members.get(index).getCategory().equals(category))
				return true;
		}
		return false;
	}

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
		while (iterator.hasNext()) {
			GroupableRecipient member = iterator.next();
			if (member.getCategory().equals(category))
				return member;
		}

		// Returns null when nothing further matches, after the cursor has reached the end of the
		// list.
		return null;
	}

	public int previousIndex() {
		// Backward movement is not tracked, so -1 is always reported.
		return -1;
	}

	public boolean hasPrevious() {
		return false;
	}

	public GroupableRecipient previous() {
		return null;
	}

	final TeamImpl team;

}
