/*
 * Holds a team template as an ordered member list plus a parallel escalation list, where the entry
 * at position i gives the delay and escalation type used for the member at position i. Every
 * method that adds or removes members ends by calling sanitizeEscalationScheduleDelays, which
 * trims trailing zero delays, carries escalation types across zero delays and fits the list to the
 * member count. The reorder methods do not call it, so an entry stays with its position rather
 * than with the member who moved. copyToTeam pushes the description, emergency-device flag,
 * members and escalation entries onto a Team. A private filtered ListIterator lets the
 * two-argument replaceAllMembersOfOneType rewrite the slots of one category in place while members
 * of other categories keep their positions.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Team template model object. It contains: members, a name, description, owner of the team, and
 * escalation delays.
 */
public class TeamTemplateImpl extends TelviRoModelObject implements TeamTemplate {

    private String name;
    private long id;
    private String description;
    /**
     * Escalation entries indexed by member position; may be null until set, in which case
     * getEscalationList hands out a fresh empty list that is not stored.
     */
    private List<TeamEscalation> escalationList;
    /**
     * Ordered team members; the order decides which escalation entry applies to whom and is what
     * the move methods change.
     */
    private List<GroupableRecipient> members;
    private Person owner;
    private boolean useEmergencyDevice;
    private Long webUpdated;

    public TeamTemplateImpl() {
    }

    /**
     * Starts with an empty member list and no escalation entries, so the first getEscalationList
     * call returns an unstored empty list.
     */
    public TeamTemplateImpl(Person owner) {
        this.setOwner(owner);
        this.setMembers(new ArrayList<>());
    }

    /**
     * The description is copied only when the target's is null or empty, so an existing target
     * description wins; the emergency flag is always overwritten.
     */
    @Override
    public void copyToTeam(final Team targetTeam) {
        String ourDescription = this.getDescription();
        String theirDescription = targetTeam.getDescription();
        if (ourDescription != null
                && (theirDescription == null || theirDescription.length() == 0)) {
            targetTeam.setDescription(ourDescription);
        }
        boolean useEmergencyDevice = this.isUseEmergencyDevice();
        targetTeam.setUseEmergencyDevice(useEmergencyDevice);
        List members = this.getMembers();
        targetTeam.addMembers(members);
        // A new ArrayList is passed, so the target does not share this template's escalation list
        // object.
        targetTeam.setEscalationList(new ArrayList<TeamEscalation>(this.getEscalationList()));
    }

    /**
     * Replaces all members of the type of the first member in the list with the list of workers
     * passed in. Keeps existing records with the same member, but replaces different records.
     *
     * @param workers The list of workers that will be used to replace entries
     */
    @Override
    public void replaceAllMembersOfOneType(final List<GroupableRecipient> workers) {
        if (workers == null || workers.size() < 1) {
            return;
        }

        // The category of the first worker picks which members get replaced; workers of other
        // categories later in the list are still added but never cause removals.
        final GroupableRecipient recipient = workers.get(0);
        RecipientCategory category = recipient.getCategory();
        List members = this.getMembers();
        List membersToBeRemoved = new ArrayList(members.size());

        for (GroupableRecipient member : (List<GroupableRecipient>) members) {
            if (category.equals(member.getCategory()) && !workers.contains(member)) {
                membersToBeRemoved.add(member);
            }
        }

        // New workers are appended before old ones are removed. Example: members [A, B, T] with A
        // and B of category P, workers [B, C] of P: A is marked, C is appended giving [A, B, T,
        // C], then A goes, leaving [B, T, C].
        for (GroupableRecipient newWorker : workers) {
            if (!members.contains(newWorker)) {
                members.add(newWorker);
            }
        }

        for (GroupableRecipient markedWorker : (List<GroupableRecipient>) membersToBeRemoved) {
            members.remove(markedWorker);
        }

        // Member count changed, so the escalation list is refitted.
        this.sanitizeEscalationScheduleDelays();
    }

    /**
     * Replaces all members of the <code>category</code> with the list of workers passed in. Keeps
     * existing records with the same member, but replaces different records.
     *
     * @param workers  The list of workers that will be used to replace entries
     * @param category The RecipientCategory of the entries to operate on
     */
    @Override
    public void replaceAllMembersOfOneType(final List<GroupableRecipient> workers, final RecipientCategory category) {
        // The field members is non-null from here on because this constructor reads it through
        // getMembers().
        GroupableRecipientIterator memberIterator = new GroupableRecipientIterator(category);

        // Each worker is written into the next slot of the category, so the category's members end
        // up in the order of workers. Example with persons P1, P2, P3 and team T1: members [P1,
        // T1, P2], workers [P2, P3]. P2 is found at index 2 after slot 0, so P1 moves there and P2
        // takes slot 0: [P2, T1, P1]. Slot 2 then gets P3: [P2, T1, P3].
        for (GroupableRecipient worker : workers) {
            if (memberIterator.hasNext()) {
                GroupableRecipient member = memberIterator.next();
                // A slot is overwritten when the worker is not on the team, or when the worker's
                // first occurrence lies after the slot just returned (nextIndex() - 1), in which
                // case the displaced member takes the worker's old place.
                if (!member.equals(worker)) {
                    int slot = memberIterator.nextIndex() - 1;
                    int workerIndex = members.indexOf(worker);
                    if (workerIndex > slot) {
                        // For an ArrayList, set is not a structural change, so the iterator stays
                        // usable after writing to another index.
                        members.set(workerIndex, member);
                    }
                    if (workerIndex < 0 || workerIndex > slot) {
                        memberIterator.set(worker);
                    }
                }
            } else {
                // With no category slot left, next() runs the underlying iterator to the end and
                // returns null, so add appends the worker at the end of the whole list.
                memberIterator.next();
                if (!members.contains(worker)) {
                    memberIterator.add(worker);
                }
            }
        }
        // Any category members left after the last worker's slot are dropped; remove acts on the
        // member that next() just returned, and members of other categories are skipped by next().
        while (memberIterator.hasNext()) {
            memberIterator.next();
            memberIterator.remove();
        }

        this.sanitizeEscalationScheduleDelays();
    }


    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(final long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A name containing "|" is refused with an exception, after the length check.
     */
    @Override
    public void setName(final String name) {
        checkLength("Name", name, null, 100);
        if (name.indexOf("|") != -1) {
            // "|" cannot be part of the name
            throw new TelviRoIncompleteInitializationException(
              logString(LogMessages.INVALID_NAME_ST));
        }
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    /**
     * Stores the same field as setName but skips both the length check and the "|" check.
     */
    @Override
    public void setDisplayName(final String name) {
        this.name = name;
    }

    /**
     * Gets all <code>GroupableRecipients<code> that make up this team.
     *
     * @return The list of workers that are part of this Team
     */
    @Override
    public List<GroupableRecipient> getMembers() {
        // Lazily creates the list, so callers never get null and their changes go straight into
        // the template.
        if (members == null) {
            members = new ArrayList<>();
        }
        return members;
    }

    /**
     * Sets the list of <code>GroupableRecipients</code> that should make up this team.
     *
     * @param members The list of <code>GroupableRecipients</code> that are part of this Team
     */
    @Override
    public void setMembers(final List<GroupableRecipient> members) {
        // Keeps the caller's list itself, so later changes by the caller show up here; escalation
        // entries are not refitted.
        this.members = members;
    }

    @Override
    public void addMember(final GroupableRecipient member) {
        List members = this.getMembers();
        members.add(member);
        // Refitting may append a zero-delay entry so the new member has a delay slot.
        this.sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeMember(final GroupableRecipient member) {
        List members = this.getMembers();
        members.remove(member);
        this.sanitizeEscalationScheduleDelays();
    }

    @Override
    public boolean hasMember(final GroupableRecipient member) {
        List members = this.getMembers();
        return members.contains(member);
    }

    /**
     * Depth-first search: a direct match wins, otherwise nested teams and groups are searched
     * through their own traversal methods.
     */
    @Override
    public boolean hasMemberTraversed(final GroupableRecipient recipient) {
        for (GroupableRecipient testMember : this.getMembers()) {
            if (testMember.equals(recipient)) {
                return true;
            }
            switch (testMember.getCategory()) {
                case TEAM:
                    Team grp = (Team) testMember;
                    if (grp.hasMemberTraversed(recipient)) {
                        return true;
                    }
                    break;
                case GROUP:
                    Group cov = (Group) testMember;
                    if (cov.hasWorkerTraversed(recipient)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void moveTeamMemberUp(final int memberId) {
        List teamMembers = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);
        if (member != null) {
            int position = teamMembers.indexOf(member);
            // Position 0 is already first, so nothing happens; an id not on the team gives a null
            // member and also nothing happens.
            if (position < 1 || position >= teamMembers.size()) {
                return;
            }
            Collections.swap(teamMembers, position, position - 1);
        }
    }

    @Override
    public void moveTeamMemberDown(final int memberId) {
        List teamMembers = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);
        if (member != null) {
            int position = teamMembers.indexOf(member);
            // The last member cannot move down, so nothing happens.
            if (position < 0 || position >= teamMembers.size() - 1) {
                return;
            }
            Collections.swap(teamMembers, position, position + 1);
        }
    }

    @Override
    public void moveTeamMemberFirst(final int memberId) {
        List teamMembers = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);
        if (member != null) {
            // Repeated adjacent swaps carry the member to index 0 and keep the others' relative
            // order. Example: [A, B, C], moving C gives [C, A, B].
            for (int position = teamMembers.indexOf(member); position > 0; position--) {
                if (position < 1 || position >= teamMembers.size()) {
                    return;
                }
                Collections.swap(teamMembers, position, position - 1);
            }
        }
    }

    @Override
    public void moveTeamMemberLast(final int memberId) {
        List teamMembers = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);
        if (member != null) {
            // Swaps stop once the member reaches the last index. Example: [A, B, C], moving A
            // gives [B, C, A].
            for (int position = teamMembers.indexOf(member); position < teamMembers.size(); position++) {
                if (position < 0 || position >= teamMembers.size() - 1) {
                    return;
                }
                Collections.swap(teamMembers, position, position + 1);
            }
        }
    }

    @Override
    public List<GroupableRecipient> getMembersForCategory(final RecipientCategory category) {
        // loop through all the members and pick the ones for the category here.
        List categoryMembers = new ArrayList();
        // Returns a new list in team order; changing it does not change the team.
        List clubMembers = this.getMembers();
        for (GroupableRecipient member : (List<GroupableRecipient>) clubMembers) {
            if (member.getCategory().equals(category)) {
                categoryMembers.add(member);
            }
        }
        return categoryMembers;
    }

    @Override
    public Person getOwner() {
        return owner;
    }

    @Override
    public void setOwner(final Person owner) {
        this.owner = owner;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        checkLength("Description", description, null, 200);
        this.description = description;
    }

    @Override
    public String getEscalationSchedule() {
        String escalationString = "";
        // Delays are joined with commas and no spaces; example entries with delays 5, 0 and 10
        // give "5,0,10", and an empty list gives "".
        for (TeamEscalation delay : this.getEscalationList()) {
            if (!StringUtility.isEmptyString(escalationString)) {
                escalationString += ",";
            }
            escalationString += delay.getDelay().toString();
        }
        return escalationString;
    }

    @Override
    public void setEscalationSchedule(final String escalationSchedule) {
        if (!StringUtility.isEmptyString(escalationSchedule)) {
            checkRegex("Escalation Schedule", escalationSchedule, "(?:[0-9]+,)*(?:[0-9]+,?)");
        }

        // An empty or null schedule leaves the current escalation list untouched.
        if (StringUtility.isEmptyString(escalationSchedule)) {
            return;
        }

        List escalationList = new ArrayList();

        if (escalationSchedule != null) {

            // The regex allows a trailing comma and split drops the trailing empty string, so
            // "5,10," yields two entries; digits too large for an int make Integer.valueOf throw
            // NumberFormatException.
            for (String delay : escalationSchedule.split(",")) {
                escalationList.add(new TeamEscalation(Integer.valueOf(delay)));
            }
        }

        // Goes through the persistence setter, which does not refit the list to the member count.
        this.setHibernateEscalationList(escalationList);
    }

    public List<TeamEscalation> getHibernateEscalationList() {
        if (escalationList == null) {
            return new ArrayList<>();
        }
        return escalationList;
    }

    public void setHibernateEscalationList(final List<TeamEscalation> escalationList) {
        // Rather than copy the list (where we then have two lists),
        // just set the internal one.
        // Only set the null object if there was nothing there already
        if ((escalationList != null && !escalationList.isEmpty()) || this.escalationList == null) {
            // A null or empty argument only takes effect when no list is held yet. Example: with
            // [5, 0] held, passing an empty list keeps [5, 0].
            this.escalationList = escalationList;
        }
    }

    @Override
    public List<TeamEscalation> getEscalationList() {
        if (escalationList == null) {
            return new ArrayList<>();
        }
        return escalationList;
    }

    @Override
    public void setEscalationList(final List<TeamEscalation> escalationList) {
        // Rather than copy the list (where we then have two lists),
        // just set the internal one.
        this.escalationList = escalationList;
        this.sanitizeEscalationScheduleDelays();
    }

    public String getEscalationString() {
        return null;
    }

    public void setEscalationString(final String escalationSchedule) {
        // The string form is applied only while no escalation entries exist, so an existing list
        // is never overwritten by it.
        if (this.escalationList == null || this.escalationList.isEmpty()) {
            this.setEscalationSchedule(escalationSchedule);
        }
    }

    @Override
    public boolean hasEscalationSchedule() {
        if (this.getEscalationList() == null || this.getEscalationList().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public String getDelayTimeForMember(final GroupableRecipient member) {
        int memberIndex = members.indexOf(member);
        // Because refitting can leave the list shorter than the members (it stops appending once
        // the last delay is zero), members past its end use the last entry.
        if (this.getEscalationList().size() > memberIndex) {
            TeamEscalation delay = this.getEscalationList().get(memberIndex);
            return delay.toString();
        }
        TeamEscalation delay =
          this.getEscalationList().get(this.getEscalationList().size() - 1);
        return delay.toString();
    }

    @Override
    public String getDelayTimeForPosition(final int order) {
        List escalation = this.getEscalationList();
        // Positions past the list end read as a zero delay.
        if (order < escalation.size()) {
            TeamEscalation delay = (TeamEscalation) escalation.get(order);
            return delay.getDelay().toString();
        }
        return "0";
    }

    @Override
    public String getEscalationTypeForPosition(final int order) {
        List escalation = this.getEscalationList();
        if (order < escalation.size()) {
            TeamEscalation delay = (TeamEscalation) escalation.get(order);
            return delay.getType().toString();
        }
        // Positions past the list end read as the peer type.
        return TeamEscalation.ESCALATION_TYPE_PEER.toString();
    }

    @Override
    public String getCumulativeDelayForPosition(final int order) {
        List<TeamEscalation> escalation =
          this.getEscalationList();
        if (order < escalation.size()) {
            // Sums delays up to and including the position. Example: delays [5, 10, 0], order 1
            // gives "15"; an order past the end sums every entry.
            escalation = escalation.subList(0, order + 1);
        }

        int waitTime = 0;
        for (TeamEscalation delay : escalation) {
            waitTime += delay.getDelay();
        }

        return Integer.toString(waitTime);
    }

    /**
     * Removes redundant zero delays at the end of the escalation list, carries the escalation type
     * over zero delays for cascade escalations, and makes sure the escalation list fits the number
     * of members.
     */
    private void sanitizeEscalationScheduleDelays() {
        List escalation = this.getEscalationList();

        // Get rid of redundant zeros at the end.
        for (int i = escalation.size() - 1; i > 0; i--) {
            // Walks back from the end while two zeros are adjacent. Example: [5, 0, 0, 0] becomes
            // [5, 0]; one trailing zero is kept.
            TeamEscalation currentList = (TeamEscalation) escalation.get(i);
            TeamEscalation previousList = (TeamEscalation) escalation.get(i - 1);
            if (currentList.getDelay() == 0 && previousList.getDelay() == 0) {
                escalation.remove(i);
            } else {
                break;
            }
        }

        // for cascade escalation, the delay for any person in the escalation is really for the
        // entire escalation chain downstream.
        TeamEscalationType parentEscalationType = TeamEscalation.DEFAULT_TYPE;
        // Each zero-delay entry from index 1 on takes the type of the nearest earlier nonzero
        // entry, but index 0 is never used as a source, so a zero at index 1 gets the default
        // type. Example: types [cascade, peer] with delays [5, 10], then delay 0 at index 2, gets
        // peer.
        for (int i = 1; i < escalation.size(); i++) {
            if (((TeamEscalation) escalation.get(i)).getDelay() == 0) {
                ((TeamEscalation) escalation.get(i))
                  .setType(parentEscalationType);
            } else {
                parentEscalationType =
                  ((TeamEscalation) escalation.get(i))
                    .getType();
            }
        }

        // they're not the same size. If it is longer, truncate the list
        if (escalation.size() > this.getMembers().size()) {
            // The field then holds a subList view of the old list. setEscalationList calls this
            // method again, but the sizes now match, so that nested call does no further resizing.
            // Example: 3 members and [5, 10, 20, 30] become [5, 10, 20].
            this.setEscalationList(escalation.subList(0, this.getMembers().size()));
        } else if (escalation.size() < this.getMembers().size()) {
            // the list is shorter than the members: append a zero delay, unless the last
            // delay already is zero
            if (escalation.isEmpty()) {
                escalation.add(new TeamEscalation(0, TeamEscalation.DEFAULT_TYPE));
            } else if (((TeamEscalation) escalation.get(escalation.size() - 1))
              .getDelay() != 0) {
                // At most one entry is appended, copying the last entry's type. Example: 3 members
                // and [5] become [5, 0]; [5, 0] with 3 members stays as it is.
                escalation
                  .add(
                    new TeamEscalation(
                      0,
                      ((TeamEscalation) escalation.get(
                        escalation.size() - 1))
                        .getType()));
            }
        }
    }

    @Override
    public void removeMemberByIndex(final int index) {
        // An index outside the list makes remove throw before any refitting.
        this.getMembers().remove(index);
        this.sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeMembersByIndex(final Collection<String> indices) {
        ArrayList list = this.getIntegers(indices);
        // Removing from the highest index down keeps the lower indices valid. Example: "1" and "3"
        // remove index 3 then index 1; a repeated index removes two different members.
        Collections.sort(list);
        Collections.reverse(list);
        for (Integer index : (ArrayList<Integer>) list) {
            this.removeMemberByIndex(index);
        }
    }

    private ArrayList<Integer> getIntegers(final Collection<String> values) {
        // Non-numeric strings make Integer.valueOf throw NumberFormatException before anything is
        // removed.
        ArrayList list = new ArrayList(values.size() + 3);
        for (String value : values) {
            list.add(Integer.valueOf(value));
        }
        return list;
    }

    @Override
    public boolean isUseEmergencyDevice() {
        return useEmergencyDevice;
    }

    @Override
    public void setUseEmergencyDevice(final boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(final Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    // Custom comparison for sorting Collections.
    public static class DefaultTeamTemplateComparator implements Comparator<TeamTemplate> {
        @Override
        public int compare(final TeamTemplate teamTemplate1, final TeamTemplate teamTemplate2) {

            // Null arguments are refused with a ClassCastException instead of being ordered.
            if (teamTemplate1 == null || teamTemplate2 == null) {
                throw new ClassCastException(new LogProxy(DefaultTeamTemplateComparator.class)
                  .logString(LogMessages.INVALID_GROUP_NULL_COMPARE));
            }

            // Orders by display name ignoring case.
            return teamTemplate1.getDisplayName().compareToIgnoreCase(teamTemplate2.getDisplayName());
        }
    }

    /**
     * Returns a new comparator on every call.
     */
    public static Comparator<TeamTemplate> getDefaultComparator() {
        return new DefaultTeamTemplateComparator();
    }

    /**
     * Finds and returns the <code>GroupableRecipient</code> represented by the passed in id, if it
     * is part of this team; otherwise returns null.
     *
     * @param memberId The id of the member to find and return
     * @return the <code>GroupableRecipient</code> if it is part of this team; otherwise null.
     */
    private GroupableRecipient getMemberById(final int memberId) {

        List teamMembers = this.getMembers();

        // Returns the first member whose id matches.
        for (GroupableRecipient tempMember : (List<GroupableRecipient>) teamMembers) {
            if (tempMember.getId() == memberId) {
                return tempMember;
            }
        }

        return null;
    }

    /**
     * Filtered view of the members list for one category; nextIndex reports positions in the full
     * list, and backward movement is not provided (hasPrevious is false, previous is null,
     * previousIndex is -1).
     */
    private class GroupableRecipientIterator implements ListIterator<GroupableRecipient> {

        private final RecipientCategory category;
        private final ListIterator<GroupableRecipient> iterator;

        GroupableRecipientIterator(final RecipientCategory category) {
            this.category = category;
            this.iterator = TeamTemplateImpl.this.getMembers().listIterator();
        }

        @Override
        public boolean hasNext() {
            List<GroupableRecipient> members = TeamTemplateImpl.this.getMembers();
            // Scans ahead without moving the iterator, so repeated calls return the same answer.
            for (int i = iterator.nextIndex(); i < members.size(); i++) {
                if (members.get(i).getCategory().equals(category)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public GroupableRecipient next() {
            return this.getNext();
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public GroupableRecipient previous() {
            return null;
        }

        @Override
        public void remove() {
            // Delegates to the underlying iterator, so it removes the member last returned by
            // next(), which is always a member of the category.
            this.iterator.remove();
        }

        @Override
        public void add(final GroupableRecipient recipient) {
            this.iterator.add(recipient);
        }

        /**
         * An index into the whole member list, so after next() the returned member sits at
         * nextIndex() - 1.
         */
        @Override
        public int nextIndex() {
            return this.iterator.nextIndex();
        }

        @Override
        public int previousIndex() {
            return -1;
        }

        @Override
        public void set(final GroupableRecipient recipient) {
            this.iterator.set(recipient);
        }

        /**
         * Skips members of other categories and returns null once the list is exhausted, leaving
         * the iterator at the end.
         */
        private GroupableRecipient getNext() {
            while (this.iterator.hasNext()) {
                GroupableRecipient recipient = this.iterator.next();
                if (recipient.getCategory().equals(this.category)) {
                    return recipient;
                }
            }
            return null;
        }
    }
}
