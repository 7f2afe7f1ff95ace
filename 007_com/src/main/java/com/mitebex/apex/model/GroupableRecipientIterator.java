/*
 * Walks a team's member list forward, yielding only members whose category equals the one given at
 * construction and skipping the rest. hasNext scans ahead by index without moving the wrapped list
 * iterator, while next advances that iterator past skipped members. Backward movement is not
 * supported.
 */
package com.mitebex.apex.model;

import java.util.List;
import java.util.ListIterator;

/**
 * Iterator to iterate a specific type of member of a team's member List
 * 
 */
class GroupableRecipientIterator implements ListIterator<GroupableRecipient> {
    private final RecipientCategory category;
    final TeamImpl team;
    private final ListIterator<GroupableRecipient> iterator;

    GroupableRecipientIterator(TeamImpl team, RecipientCategory category) {
        super();
        this.team = team;
        this.category = category;
        iterator = team.getMembers().listIterator();
    }

    public boolean hasNext() {
        // Scans from the wrapped iterator's position without consuming anything. For example, with
        // categories [A, B, A] and category A, after one next() the scan starts at index 1 and
        // finds A at index 2.
        for (int i = iterator.nextIndex(), il = team.getMembers().size(); i < il; i++) {
            if (team.getMembers().get(i).getCategory().equals(category)) {
                return true;
            }
        }
        return false;
    }

    public GroupableRecipient next() {
        return getNext();
    }

    public void remove() {
        iterator.remove();
    }

    public void add(GroupableRecipient o) {
        iterator.add(o);
    }

    public void set(GroupableRecipient o) {
        iterator.set(o);
    }

    /**
     * @return always false
     */
    public boolean hasPrevious() {
        return false;
    }

    /**
     * @return always null
     */
    public GroupableRecipient previous() {
        return null;
    }

    public int nextIndex() {
        // This is a position in the full member list, not a count of matching members.
        return iterator.nextIndex();
    }

    /**
     * @return always -1
     */
    public int previousIndex() {
        return -1;
    }

    /**
     * Returns the next indexed element of the desired type.
     */
    private GroupableRecipient getNext() {
        // Non-matching members are consumed as it goes. When no match remains it returns null
        // rather than throwing, and the iterator is left at the end.
        for (GroupableRecipient member; iterator.hasNext();) {
            if ((member = iterator.next()).getCategory().equals(category)) {
                return member;
            }
        }
        return null;
    }
}
