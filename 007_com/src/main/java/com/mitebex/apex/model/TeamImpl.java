/*
 * Models a team of notification recipients whose ordered member list drives escalation,
 * round-robin and time-based rotation. Every change to membership or to the escalation list runs
 * sanitizeEscalationScheduleDelays, which keeps escalationList and then inRotationList in step
 * with the member positions. Membership changes check for cycles through nested teams and groups
 * and follow the owner group's duplicate rule. Person members are resolved through the owner's
 * active vacation replacements, with an audit event recorded when demand and trigger ids are
 * given. Rotation teams derive a rotated member order from nextRotation, the interval settings and
 * the in-rotation flags, leaving the stored order unchanged.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.exceptions.TelviRoCircularReferenceException;
import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.time.CoverageTimeframe;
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
import org.springframework.beans.factory.annotation.Configurable;

@Configurable("team")
public class TeamImpl extends GroupableRecipientImpl implements Team {

    // Encoded string constants, decoded when the class loads
    private static final String[] STRINGS = {
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode(""))
    };

    /**
     * Ordered members; position i pairs with escalationList entry i and inRotationList entry i.
     * Created lazily by getMembers, so it is never handed out as null.
     */
    private List<GroupableRecipient> members;
    /**
     * Group that owns this team; duplicate policy, vacation replacements, time zone and
     * notifiability all come from it, so most methods need it to be set.
     */
    private Group owner;
    private TeamTemplate origTeamTemplate;
    private String description;
    private TeamType type;
    private boolean useEmergencyDevice = true;
    private boolean escalated = false;
    private boolean visible = true;
    private List<TeamEscalation> escalationList;
    /**
     * Position in members of the last recipient contacted; -1 means nobody has been contacted yet
     * and disables the round-robin reordering.
     */
    private int lastContactedIndex = -1;
    private Long webUpdated;
    private AuditService auditService;
    private Integer rotationIntervalValue;
    private TimeUnit rotationIntervalUnits;
    /**
     * Base time for the first computed rotation, used when the team has never rotated or a
     * recompute is forced.
     */
    private Date rotationStart;
    private Date lastRotated;
    /**
     * Start of the next rotation period; getMembers(Date) counts how many periods have passed
     * since it.
     */
    private Date nextRotation;
    private RotationDirection rotationDirection;
    private CoverageTimeframe rotationCoverage;
    /**
     * One flag per member position telling whether that member takes part in rotation; padded with
     * TRUE for new positions.
     */
    private List<Boolean> inRotationList;
    /**
     * Cached number of TRUE flags in inRotationList, recomputed only by setInRotationList, so the
     * list should be replaced through that setter rather than edited in place.
     */
    private int inRotationCount = 0;

    /**
     * No owner is set here, so callers must call setOwner before using owner-dependent methods
     * such as isAllowedDuplicates or getDisplayName.
     */
    public TeamImpl() {
        setCategory(RecipientCategory.TEAM);
        setType(TeamType.BASIC);
    }

    /**
     * Registers the new team with its owner and copies the owner's organization and target name;
     * owner must not be null.
     */
    public TeamImpl(Group owner) {
        setCategory(RecipientCategory.TEAM);
        setOwner(owner);
        owner.addOwnedTeam(this);
        setOrganization(owner.getOrganization());
        setTargetName(this.owner.getTargetName());
        setType(TeamType.BASIC);
    }

    public TeamImpl(Team team) {
        this(team, false);
    }

    /**
     * Copies another team under the same owner. Members go through addMembers, so cycle and
     * duplicate checks apply to the copy. When excludeTargetName is true the name, description,
     * flags, type and rotation settings are not copied, and the owner's target name and BASIC type
     * from the start of the constructor remain.
     */
    public TeamImpl(Team team, boolean excludeTargetName) {
        Group owner = team.getOwner();

        setCategory(RecipientCategory.TEAM);
        setOwner(owner);
        owner.addOwnedTeam(this);
        setOrganization(owner.getOrganization());
        setTargetName(this.owner.getTargetName());
        setType(TeamType.BASIC);

        setEscalated(team.isEscalated());
        setMembers(new ArrayList<GroupableRecipient>());
        addMembers(team.getMembers());
        setInRotationList(new ArrayList<Boolean>(team.getInRotationList()));
        setEscalationList(new ArrayList<TeamEscalation>(team.getEscalationList()));

        if (!excludeTargetName) {
            setTargetName(team.getTargetName());
            setDescription(team.getDescription());
            setUseEmergencyDevice(team.isUseEmergencyDevice());
            setVisible(team.isVisible());
            setType(team.getType());
            setRotationIntervalUnits(team.getRotationIntervalUnits());
            setRotationIntervalValue(team.getRotationIntervalValue());
            setRotationStart(team.getRotationStart());
            setNextRotation(team.getNextRotation());
        }
    }

    @Override
    public boolean isAllowedDuplicates() {
        // The duplicate setting lives on the owner, so changing it affects every team that shares
        // this owner.
        return getOwner().isAllowedDuplicates();
    }

    @Override
    public void setAllowDuplicated(boolean allowedDuplicates) {
        getOwner().setAllowedDuplicates(allowedDuplicates);
    }

    @Override
    public List<GroupableRecipient> getNotifiableMembers(long demandId, long triggerId) {
        List<GroupableRecipient> recips = new ArrayList<GroupableRecipient>();
        GroupableRecipient gr;
        for (GroupableRecipient grIn : getMembers()) {
            if (grIn instanceof HibernateProxy) {
                HibernateProxy hp = (HibernateProxy) grIn;
                gr = (GroupableRecipient) hp.getHibernateLazyInitializer().getImplementation();
            } else {
                gr = grIn;
            }
            if (gr.getCategory() == RecipientCategory.PERSON) {
                Person p = (Person) gr;
                Date notifyingDate = new Date();
                Set<Person> initialContacts = new HashSet<Person>();
                Set<Person> mapped = getActualRecipient(initialContacts, p, notifyingDate, demandId, triggerId, true);
                recips.addAll(mapped);
            } else {
                recips.add(gr);
            }
        }
        return recips;
    }

    @Override
    public int orderAvailableRecipients(List<GroupableRecipient> recipients) {
        int orig = 0;
        if (recipients.size() > 1) {
            orig = (getLastContactedIndex() + 1) % recipients.size();
            if (orig > 0) {
                Collections.rotate(recipients, recipients.size() - orig);
            }
        }
        return orig;
    }

    /**
     * Depth-first walk over nested teams that adds each descendant after its own descendants. It
     * uses parentGroup and the supplied collection, not this team's members.
     */
    public Collection<Team> populateChildrenList(Team parentGroup, Collection<Team> descendentList) {
        for (GroupableRecipient groupItem : parentGroup.getMembers()) {
            if (groupItem.getCategory().equals(RecipientCategory.TEAM)) {
                Team teamItem = (Team) groupItem;
                populateChildrenList(teamItem, descendentList);
                descendentList.add(teamItem);
            }
        }
        return descendentList;
    }

    @Override
    public void moveTeamMemberUp(int memberId) {
        List<GroupableRecipient> members = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);

        if (member != null) {
            int index = members.indexOf(member);
            if ((index >= 1) && (index < members.size())) {
                Collections.swap(members, index, index - 1);
            }
        }
    }

    @Override
    public void moveTeamMemberDown(int memberId) {
        List<GroupableRecipient> members = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);

        if (member != null) {
            int index = members.indexOf(member);
            if ((index >= 0) && (index < members.size() - 1)) {
                Collections.swap(members, index, index + 1);
            }
        }
    }

    @Override
    public void moveTeamMemberFirst(int memberId) {
        List<GroupableRecipient> members = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);

        if (member != null) {
            int index = members.indexOf(member);
            while (index > 0) {
                if ((index >= 1) && (index < members.size())) {
                    Collections.swap(members, index, index - 1);
                    index--;
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void moveTeamMemberLast(int memberId) {
        List<GroupableRecipient> members = this.getMembers();
        GroupableRecipient member = this.getMemberById(memberId);

        if (member != null) {
            int index = members.indexOf(member);
            while (index < members.size()) {
                if ((index >= 0) && (index < members.size() - 1)) {
                    Collections.swap(members, index, index + 1);
                    index++;
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public List<GroupableRecipient> getMembers() {
        if (members == null) {
            members = new ArrayList<GroupableRecipient>();
        }
        return members;
    }

    @Override
    public ListIterator<GroupableRecipient> getMemberIterator() {
        return getMembers().listIterator();
    }

    @Override
    public void setMembers(List<GroupableRecipient> teamMembers) {
        if (teamMembers != null && hasRecursion(teamMembers)) {
            throw new TelviRoCircularReferenceException(logString(LogMessages.INVALID_ADD_R2T));
        }

        this.members = teamMembers;
        // Resizes the escalation and rotation lists to the new member count.
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public int getMemberCount() {
        List<GroupableRecipient> theMembers = getMembers();
        if (theMembers != null) {
            return theMembers.size();
        } else {
            return 0;
        }
    }

    @Override
    public List<GroupableRecipient> getRoundRobinMembers() {
        if (this.isRoundRobin() && getLastContactedIndex() != -1 && getLastContactedIndex() < getMembers().size()) {
            ArrayList<GroupableRecipient> reorderedList = new ArrayList<GroupableRecipient>();
            List<GroupableRecipient> headChunk = getMembers().subList(0, getLastContactedIndex() + 1);
            reorderedList.addAll(getMembers().subList(getLastContactedIndex() + 1, getMembers().size()));
            reorderedList.addAll(headChunk);
            return reorderedList;
        } else { //Not roundRobin, no one has been contacted yet, or the last contacted index is out of range.
            return getMembers();
        }
    }

    @Override
    public void removeRoundRobinMemberByIndex(int index) {

        if (getMembers().size() <= index) {
            return;
        }
        int adjustedIndex = (index + getLastContactedIndex() + 1) % getMembers().size();
        getMembers().remove(adjustedIndex);
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeRoundRobinMembersByIndex(Collection<String> indexes) {
        if (isRoundRobin() && getLastContactedIndex() != -1) {
            ArrayList<Integer> intIndexes = getIntegers(indexes);
            // map every view index to its stored position before anything is removed
            int size = getMembers().size();
            ArrayList<Integer> adjustedIndexes = new ArrayList<Integer>(intIndexes.size());
            for (int index : intIndexes) {
                if (index < size) {
                    adjustedIndexes.add((index + getLastContactedIndex() + 1) % size);
                }
            }
            Collections.sort(adjustedIndexes);
            Collections.reverse(adjustedIndexes);

            for (int index : adjustedIndexes) {
                removeMemberByIndex(index);
            }
        } else {  //roundRobin can be set - but no members have been notified yet - or simply not roundRobin
            removeMembersByIndex(indexes);
        }
    }

    /**
     * Returns true when any team or group in the list is this team or already contains it at some
     * depth, which would form a cycle if the list became the member list. Other categories and
     * null entries are skipped.
     */
    private boolean hasRecursion(List<GroupableRecipient> potentialQty) {
        boolean hr = false;

        for (GroupableRecipient gr : potentialQty) {
            if (gr != null
                    && (gr.getCategory().equals(RecipientCategory.TEAM) || gr.getCategory().equals(RecipientCategory.GROUP))) {
                if (this.equals(gr)) {
                    hr = true;
                } else if (gr.getCategory().equals(RecipientCategory.TEAM)
                        && ((Team) gr).hasMemberTraversed(this)) {
                    hr = true;
                } else if (gr.getCategory().equals(RecipientCategory.GROUP)
                        && ((Group) gr).hasWorkerTraversed(this)) {
                    hr = true;
                }
            }
        }

        return hr;
    }

    @Override
    public void addMember(GroupableRecipient member) {
        ensureValidParameter(member);

        if (member.getCategory().equals(RecipientCategory.TEAM)
                || member.getCategory().equals(RecipientCategory.GROUP)) {
            boolean hr = false;
            if (this.equals(member)) {
                hr = true;
            } else if (member.getCategory().equals(RecipientCategory.TEAM)
                    && ((Team) member).hasMemberTraversed(this)) {
                hr = true;
            } else if (member.getCategory().equals(RecipientCategory.GROUP)
                    && ((Group) member).hasWorkerTraversed(this)) {
                hr = true;
            }
            if (hr) {
                throw new TelviRoCouldNotAddException(logString(LogMessages.CYCLE_TEAM));
            }
        }
        List<GroupableRecipient> theMembers = getMembers();
        if (!theMembers.contains(member) || this.getOwner().isAllowedDuplicates()) {
            theMembers.add(member);
            member.addGroupMembership(this);
        }
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void addMembers(Collection<GroupableRecipient> members) {
        Iterator iter = members.iterator();
        while (iter.hasNext()) {
            addMember((GroupableRecipient) iter.next());
        }
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeMember(GroupableRecipient member) {
        Collection<GroupableRecipient> theMembers = getMembers();
        if (theMembers != null) {
            while (theMembers.contains(member)) {
                theMembers.remove(member);
            }
            sanitizeEscalationScheduleDelays();
        }
        member.removeGroupMembership(this);
    }

    @Override
    public void removeMembers(Collection<String> stringIds) {
        for (String id : stringIds) {
            for (Iterator iter = getMemberIterator(); iter.hasNext(); ) {
                GroupableRecipient gr = (GroupableRecipient) iter.next();
                if (gr.getId() == Long.parseLong(id)) {
                    iter.remove();
                }
            }
        }
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeAllPersonMembers() {
        removeAllMembersOfType(RecipientCategory.PERSON);
    }

    @Override
    public void removeAllGroupMembers() {
        // Removes members in the TEAM category.
        removeAllMembersOfType(RecipientCategory.TEAM);
    }

    @Override
    public void removeAllDeviceMembers() {
        removeAllMembersOfType(RecipientCategory.DEVICE);
    }

    @Override
    public void removeAllMembersOfType(RecipientCategory recipType) {
        List<GroupableRecipient> toRemove = new ArrayList<GroupableRecipient>();
        for (GroupableRecipient p : getMembers()) {
            if (p.getCategory().equals(recipType)) {
                toRemove.add(p);
            }
        }
        for (GroupableRecipient r : toRemove) {
            removeMember(r);
        }
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void replaceAllMembersOfOneType(List<GroupableRecipient> newList) {
        // The category is taken from the first element; a null or empty list changes nothing.
        if (newList != null && newList.size() >= 1) {
            RecipientCategory recipType = newList.get(0).getCategory();
            replaceAllMembersOfOneType(newList, recipType);
        }
        return;
    }

    @Override
    public void replaceAllMembersOfOneType(List<GroupableRecipient> newList, RecipientCategory recipType) {
        GroupableRecipientIterator iterator = new GroupableRecipientIterator(this, recipType);
        for (GroupableRecipient newRecipient : newList) {
            if (iterator.hasNext()) {
                GroupableRecipient current = iterator.next();
                int index = members.indexOf(newRecipient);
                if (!current.equals(newRecipient) && (index < 0 || index > iterator.nextIndex() - 1 || this.getOwner().isAllowedDuplicates())) {
                    if (index > iterator.nextIndex() - 1 && !this.getOwner().isAllowedDuplicates()) {
                        members.set(index, current);
                    }
                    iterator.set(newRecipient);
                }
            } else {
                //Add
                iterator.next();
                if (members.contains(newRecipient) && !this.getOwner().isAllowedDuplicates()) {
                    continue;
                }
                iterator.add(newRecipient);
            }
        }
        //Remove the remaining old members of this category
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public boolean hasMember(GroupableRecipient member) {
        ensureValidParameter(member);
        Collection theMembers = getMembers();
        return theMembers.contains(member);
    }

    @Override
    public boolean hasMemberTraversed(GroupableRecipient member) {
        boolean memberTest = false;

        for (GroupableRecipient lTM : getMembers()) {
            if (lTM.equals(member)) {
                memberTest = true;
                break;
            }
            switch (lTM.getCategory()) {
                case TEAM:
                    Team nTeam = (Team) lTM;
                    if (nTeam.hasMemberTraversed(member)) {
                        return true;
                    }

                    break;
                case GROUP:
                    Group nGroup = (Group) lTM;
                    if (nGroup.hasWorkerTraversed(member)) {
                        return true;
                    }
                    break;
                default: //Do Nothing!
            }
        }
        return memberTest;
    }

    @Override
    public boolean hasTeamMembers() {
        return getMembers().isEmpty() ? false : true;
    }

    @Override
    public List<GroupableRecipient> getMembersForCategory(RecipientCategory recipType) {
        List<GroupableRecipient> recipList = new ArrayList<GroupableRecipient>();
        GroupableRecipientIterator iterator = new GroupableRecipientIterator(this, recipType);
        while (iterator.hasNext()) {
            recipList.add(iterator.next());
        }
        return recipList;
    }

    /**
     * Return a set of recipients with the provided type of recipient.
     */
    @Override
    public Set<GroupableRecipient> getUniqueMembersForCategory(RecipientCategory recipType) {
        Set<GroupableRecipient> uniqueRecipSet = new HashSet<GroupableRecipient>();
        GroupableRecipientIterator iterator = new GroupableRecipientIterator(this, recipType);
        while (iterator.hasNext()) {
            uniqueRecipSet.add(iterator.next());
        }
        return uniqueRecipSet;
    }

    @Override
    public List<Long> getMemberIds() {
        List<Long> ids = new ArrayList<Long>();
        List<GroupableRecipient> teamMembers = getMembers();

        if (teamMembers == null) {
            throw new TelviRoNotFoundException(logString(LogMessages.INVALID_ITER));
        }
        for (GroupableRecipient lTM : teamMembers) {
            ids.add(lTM.getId());
        }
        return ids;
    }

    /**
     * The TreeSet removes repeated ids and sorts them as strings, so "10" comes before "9".
     */
    public Collection<String> getMemberIdStrs() {
        Collection<String> idSet = new TreeSet<String>();
        List<GroupableRecipient> teamMembers = getMembers();
        for (GroupableRecipient lTM : teamMembers) {
            idSet.add(Long.toString(lTM.getId()));
        }
        return idSet;
    }

    @Override
    public String getDisplayName() {
        // Owner target name, a separator constant and this team's sub-target name joined; the
        // owner must be set.
        return this.getOwner().getTargetName() + STRINGS[4] + getSubTargetName();
    }

    @Override
    public String getNotificationTargetName() {
        return this.getTargetName() + "" + getSubTargetName();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void setDescription(String description) {
        // Limits the description to 200 characters; STRINGS[3] is the name passed to the length
        // check.
        checkLength(STRINGS[3], description, null, 200);
        this.description = description;
    }

    @Override
    public Group getOwner() {
        return owner;
    }

    @Override
    public void setOwner(Group owner) {
        this.owner = owner;
    }

    @Override
    public TeamTemplate getOrigTeamTemplate() {
        return origTeamTemplate;
    }

    @Override
    public void setOrigTeamTemplate(TeamTemplate origTeamTemplate) {
        this.origTeamTemplate = origTeamTemplate;
    }

    @Override
    public TeamType getType() {
        return type;
    }

    @Override
    public void setType(TeamType type) {
        this.type = type;
    }

    @Override
    public String getEscalationSchedule() {
        String escalationString = "";

        for (TeamEscalation te : getEscalationList()) {
            if (!StringUtility.isEmptyString(escalationString)) {
                escalationString += "";
            }
            escalationString += te.getDelay().toString();
        }

        return escalationString;
    }

    @Override
    public void setEscalationSchedule(String escalationString) {
        if (!StringUtility.isEmptyString(escalationString)) {
            checkRegex(STRINGS[2], escalationString, STRINGS[1]);
        }

        List<TeamEscalation> escalations = new ArrayList<TeamEscalation>();
        if (!StringUtility.isEmptyString(escalationString)) {
            for (String intValueString : escalationString.split("")) {
                escalations.add(new TeamEscalation(Integer.valueOf(intValueString)));
            }
        }
        setHibernateEscalationList(escalations);
    }

    //Similar method for use by hibernate
    public List<TeamEscalation> getHibernateEscalationList() {
        // When no list is stored, a new empty list is returned and not kept, so changes to it do
        // not reach the team.
        return (escalationList == null ? new ArrayList<TeamEscalation>() : escalationList);
    }

    public void setHibernateEscalationList(List<TeamEscalation> escalationList) {
        // Replaces the stored list only when none exists or the new one has entries, so an empty
        // or null list never clears an existing schedule.
        if (this.escalationList == null || (escalationList != null && !escalationList.isEmpty())) {
            // set the escalationList if no value currently exists
            //OR if the passed in list has elements
            this.escalationList = escalationList;
        }
    }

    @Override
    public List<TeamEscalation> getEscalationList() {
        // Same rule as the Hibernate getter: a missing list yields a new empty list that is not
        // stored.
        return (escalationList == null ? new ArrayList<TeamEscalation>() : escalationList);
    }

    @Override
    public void setEscalationList(List<TeamEscalation> escalationList) {
        // Stores the caller's list and then trims or pads it in place, so the caller's list object
        // may change.
        this.escalationList = escalationList;
        sanitizeEscalationScheduleDelays();
    }

    public String getEscalationString() {
        return null;
    }

    public void setEscalationString(String escalationString) {
        // Parses the string only while no escalations exist yet, so an existing list takes
        // priority.
        if (escalationList == null || escalationList.isEmpty()) {
            List<TeamEscalation> escalations = new ArrayList<TeamEscalation>();
            if (!StringUtility.isEmptyString(escalationString)) {
                for (String intValueString : escalationString.split("")) {
                    escalations.add(new TeamEscalation(Integer.valueOf(intValueString)));
                }
            }
            setHibernateEscalationList(escalations);
        }
    }

    @Override
    public boolean isUseEmergencyDevice() {
        return useEmergencyDevice;
    }

    @Override
    public void setUseEmergencyDevice(boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    @Override
    public boolean isEscalated() {
        return this.escalated;
    }

    @Override
    public void setEscalated(boolean escalated) {
        this.escalated = escalated;
    }

    @Override
    public String getDelayTimeForPosition(int position) {
        List<TeamEscalation> list = getEscalationList();
        if (position < list.size()) {
            return list.get(position).getDelay().toString();
        } else {
            return "";
        }
    }

    public void setEscalationForPosition(TeamEscalation escalation, int position) {
        // Works on a copy, pads missing positions with zero-delay entries and stores the result
        // through setEscalationList. Example: one entry and position 3 give zero entries at 1 and
        // 2 and the new escalation at 3, before the list is sanitized against the member count.
        List<TeamEscalation> list = new ArrayList<TeamEscalation>(getEscalationList());
        // Positions before the given one that have no entry yet get a zero delay.
        while (list.size() <= position) {
            list.add(new TeamEscalation(0));
        }
        list.set(position, escalation);
        setEscalationList(list);
    }

    /**
     * Public entry point to the private sanitizing step, for callers outside this class.
     */
    public void sanitizeEscalationScheduleDelaysCommon() {
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public String getEscalationTypeForPosition(int position) {
        List<TeamEscalation> list = getEscalationList();
        if (position < list.size()) {
            return list.get(position).getType().toString();
        } else {
            return TeamEscalation.ESCALATION_TYPE_PEER.toString();
        }
    }

    @Override
    public String getCumulativeDelayForPosition(int position) {
        int delayTime = 0;
        List<TeamEscalation> list = getEscalationList();
        if (position < list.size()) {
            list = list.subList(0, position + 1);
        }
        for (TeamEscalation te : list) {
            delayTime += te.getDelay();
        }
        return Integer.toString(delayTime);
    }

    @Override
    public void removeMemberByIndex(int index) {
        if (getMembers().size() <= index) {
            return;
        }
        getMembers().remove(index);
        sanitizeEscalationScheduleDelays();
    }

    @Override
    public void removeMembersByIndex(Collection<String> indexes) {
        // Indexes are sorted from high to low so each removal leaves the lower indexes still to be
        // removed unchanged; for example [1,3] removes 3 and then 1.
        ArrayList<Integer> intIndexes = getIntegers(indexes);
        Collections.sort(intIndexes);
        Collections.reverse(intIndexes);

        for (int index : intIndexes) {
            removeMemberByIndex(index);
        }
    }

    /**
     * Throws NumberFormatException for any entry that is not an integer.
     */
    private ArrayList<Integer> getIntegers(Collection<String> stringValues) {
        ArrayList<Integer> integerValues = new ArrayList<Integer>(stringValues.size() + 3);

        for (String value : stringValues) {
            integerValues.add(Integer.valueOf(value));
        }
        return integerValues;
    }

    /**
     * Normalizes the escalation list in place: trailing zero delays are collapsed to one,
     * zero-delay entries take the type of the nearest earlier entry with a delay, and the length
     * is fitted to the member count. Example: delays [5,0,0,0] become [5,0], since index 3 and
     * then index 2 are removed and the loop stops at index 1 because index 0 has a delay.
     */
    private void sanitizeEscalationScheduleDelays() {
        List<TeamEscalation> list = getEscalationList();

        // Clean out trailing zero delays - max 1 zero can exist
        int last = list.size() - 1;
        while (last > 0) {
            boolean removedItem = false;
            if (list.get(last).getDelay() == 0) {
                if (list.get(last - 1).getDelay() == 0) {
                    list.remove(last);
                    last--;
                    removedItem = true;
                }
            }
            if (!removedItem) {
                break;
            }
        }

        // Index 0 is never examined, so a zero-delay entry before any non-zero entry after it gets
        // DEFAULT_TYPE rather than the type at index 0. Example: delays [5,0,10,0] give
        // DEFAULT_TYPE at index 1 and index 2's type at index 3.
        TeamEscalationType previousEscalationType = TeamEscalation.DEFAULT_TYPE;

        for (int index = 1; index < list.size(); index++) {
            if (list.get(index).getDelay() == 0) {
                list.get(index).setType(previousEscalationType);
            } else {
                previousEscalationType = list.get(index).getType();
            }
        }

        // Keep the escalation list no longer than the member list; when it is shorter, make sure it ends with a
        // zero delay.
        if (list.size() > getMembers().size()) {
            // The shortened view is passed to setEscalationList, which sanitizes it again at the
            // new length.
            this.setEscalationList(list.subList(0, getMembers().size()));
        }
        if (list.size() < getMembers().size()) {
            if (list.isEmpty()) {
                // A shorter list gains at most one entry; for example delays [5,10] with three
                // members become [5,10,0], with the new entry taking the last entry's type.
                list.add(new TeamEscalation(0, TeamEscalation.DEFAULT_TYPE));
            }
            if (list.get(list.size() - 1).getDelay() != 0) {
                list.add(new TeamEscalation(0, list.get(list.size() - 1).getType()));
            }
        }
        // Keeps the rotation flags sized to the member list as well.
        sanitizeInRotationList();
    }

    /**
     * Returns the delay time for each member position of this Team.
     */
    public String[] getDelayTimes() {
        // Returns one string per member position, using getDelayTimeForPosition so positions
        // without an escalation give empty strings.
        int count = 0;

        String[] delayArray = new String[getMembers().size()];
        for (Iterator<GroupableRecipient> iter = getMembers().iterator(); iter.hasNext(); count++) {
            iter.next();
            delayArray[count] = getDelayTimeForPosition(count);
        }

        return delayArray;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Follows active vacation replacements of the owner group recursively, so a replacement who is
     * also away is replaced in turn. The shared recipientsAlreadyContacted set stops cycles
     * between people who replace each other. If no replacement applies, the original person is
     * returned.
     */
    private Set<Person> getActualRecipient(Set<Person> recipientsAlreadyContacted, Person recipient, Date notifyingDate, long demandId, long triggerId, boolean persist) {
        Set<Person> recipients = new HashSet<Person>();
        Group group = getOwner();
        recipientsAlreadyContacted.add(recipient);

        for (Object vr : group.getVacationReplacements()) {
            CoverageVacationReplacement cvr = (CoverageVacationReplacement) vr;
            if (cvr.getVacationer().getId() == recipient.getId() && cvr.isActive(notifyingDate)) {
                Person originalRecipient = cvr.getReplacement();
                if (recipientsAlreadyContacted.contains(originalRecipient)) {
                    continue;
                }
                // Recursive calls pass the same demand and trigger ids, so nested replacements may
                // record their own audit events.
                recipients.addAll(getActualRecipient(recipientsAlreadyContacted, originalRecipient, notifyingDate, demandId, triggerId, false));

                // An audit event is saved only when both ids are not -1, which lets callers
                // resolve replacements without auditing. The audit service must then be set.
                if (demandId != -1 && triggerId != -1) {
                    NotificationAuditEvent event = NotificationAuditEvent.createEvent(demandId, triggerId, TelviRoAuditEventType.REPLACEMENT);
                    event.setRecipientId(recipient.getId());
                    StringBuilder sb = new StringBuilder();

                    // The message lists every replacement gathered so far for this person, joined
                    // by the STRINGS[0] separator with the trailing separator removed.
                    for (Person realRecip : recipients) {
                        sb.append(realRecip.getDisplayName());
                        sb.append(STRINGS[0]);
                    }
                    String recipientList = sb.toString();
                    if (recipientList.endsWith(STRINGS[0])) //Strip the trailing separator
                    {
                        recipientList = sb.substring(0, sb.length() - 2);
                    }
                    event.setAuditMessage(recipientList);
                    getAuditService().saveOrUpdateAuditEvent(event);
                }
            }
        }

        // Falls back to the original person when no replacement was found or all of them were
        // already contacted.
        if (recipients.isEmpty()) {
            recipients.add(recipient);
        }

        return recipients;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Adds the sub-target name's equates to those registered by the parent class.
        final List<Object> equates = super.registerMyEquates();
        equates.addAll(createEquatesList(getSubTargetName()));
        return equates;
    }

    @Override
    public int getLastContactedIndex() {
        return lastContactedIndex;
    }

    @Override
    public void setLastContactedIndex(int lastContactedIndex) {
        this.lastContactedIndex = lastContactedIndex;
    }

    @Override
    public boolean isNotifiable() {
        return ((getOrganization().isActive() || getOrganization().isTest()) && !getMembers().isEmpty()
                && getOwner().isNotifiable());
    }

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer message, Map<String, Recipient> recipientsAlreadyChecked) {
        boolean reachable = isNotifiable();
        if (reachable) {

            reachable = false;
            for (GroupableRecipient recip : getMembers()) {
                if (recip.isNotificationReachable(message, recipientsAlreadyChecked)) {
                    reachable = true;
                    break;
                }
            }

        }
        if (!reachable) {
            message.setLength(0);
            message.append(logString(LogMessages.GROUP_INVALID_NOW));
        }
        return reachable;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer message, Map<String, Recipient> recipientsAlreadyChecked, Date notificationTime) {
        boolean reachable = isNotifiable();
        if (reachable) {

            reachable = false;
            for (GroupableRecipient recip : getMembers()) {
                if (recip.isNotificationReachable(message, recipientsAlreadyChecked, notificationTime)) {
                    reachable = true;
                    break;
                }
            }

        }
        if (!reachable) {
            message.setLength(0);
            message.append(logString(LogMessages.GROUP_INVALID_NOW));
        }
        return reachable;
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        super.setIsDeleted(isDeleted);
        if (isDeleted) {
            setOrigTeamTemplate(null);
            getMembers().clear();
            getEscalationList().clear();
        }
    }

    /**
     * Orders teams by display name ignoring case.
     */
    public static Comparator<Team> getDefaultComparator() {
        return new DefaultGroupComparator();
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Matches on the numeric id and returns the first match, or null when none matches.
     */
    private GroupableRecipient getMemberById(int memberId) {
        List<GroupableRecipient> teamMembers = this.getMembers();
        GroupableRecipient retrievedMember = null;

        for (GroupableRecipient member : teamMembers) {
            if (member.getId() == memberId) {
                retrievedMember = member;
                break;
            }
        }
        return retrievedMember;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRoundRobin() {
        // Round robin means the event-based type; the type must not be null.
        return this.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isBasic() {
        return this.getType().equals(TeamType.BASIC);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRotation() {
        // Time-based round robin is what this class calls rotation; getNextRotation and
        // getMembers(Date) act only for this type.
        return this.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCoverageBased() {
        return this.getType().equals(TeamType.COVERAGE_BASED_ROTATION);
    }

    /**
     * {@inheritDoc}
     */
    public RotationDirection getRotationDirection() {
        return rotationDirection;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotationDirection(RotationDirection rotationDirection) {
        this.rotationDirection = rotationDirection;
    }

    /**
     * {@inheritDoc}
     */
    public CoverageTimeframe getRotationCoverage() {
        return rotationCoverage;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotationCoverage(CoverageTimeframe rotationCoverage) {
        this.rotationCoverage = rotationCoverage;
    }

    /**
     * {@inheritDoc}
     */
    public Date getLastRotated() {
        return lastRotated;
    }

    /**
     * {@inheritDoc}
     */
    public void setLastRotated(Date lastRotated) {
        this.lastRotated = lastRotated;
    }

    /**
     * {@inheritDoc}
     */
    public Date getRotationStart() {
        return rotationStart;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotationStart(Date rotationStart) {
        this.rotationStart = rotationStart;
    }

    /**
     * {@inheritDoc}
     */
    public TimeUnit getRotationIntervalUnits() {
        return this.rotationIntervalUnits;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotationIntervalUnits(TimeUnit rotationIntervalUnits) {
        this.rotationIntervalUnits = rotationIntervalUnits;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getRotationIntervalValue() {
        return this.rotationIntervalValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotationIntervalValue(Integer rotationIntervalValue) {
        this.rotationIntervalValue = rotationIntervalValue;
    }

    /**
     * {@inheritDoc}
     */
    public List<Boolean> getInRotationList() {
        if (this.inRotationList == null) {
            this.inRotationList = new ArrayList<Boolean>();
        }
        return this.inRotationList;
    }

    /**
     * {@inheritDoc}
     */
    public void setInRotationList(List<Boolean> inRotationList) {
        // Stores the caller's list and recounts its TRUE entries; the list and its elements must
        // not be null.
        this.inRotationList = inRotationList;
        this.inRotationCount = 0;
        for (Boolean inRotation : inRotationList) {
            if (inRotation) {
                this.inRotationCount++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void sanitizeInRotationList() {
        // Trims or pads the flags to the member count, with new positions in rotation, and goes
        // through setInRotationList so inRotationCount is recounted. Example: two flags and four
        // members give two added TRUE flags.
        List<Boolean> iRotList = this.getInRotationList();
        if (iRotList.size() > this.getMembers().size()) {
            this.setInRotationList(iRotList.subList(0, this.getMembers().size()));
        }
        if (iRotList.size() < this.getMembers().size()) {
            for (int i1 = iRotList.size(); i1 < this.getMemberCount(); i1++) {
                iRotList.add(Boolean.TRUE);
            }
            this.setInRotationList(iRotList);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Date getNextRotation() {
        // For rotation teams a missing value is computed on first read and stored.
        if (this.isRotation() && this.nextRotation == null) {
            this.updateNextRotation();
        }
        return nextRotation;
    }

    /**
     * {@inheritDoc}
     */
    public void setNextRotation(Date nextRotation) {
        this.nextRotation =nextRotation;
    }

    /**
     * {@inheritDoc}
     */
    public void updateNextRotation() {
        this.updateNextRotation(false);
    }

    /**
     * {@inheritDoc}
     */
    public void updateNextRotation(boolean force) {
        // Uses the owner's time zone so month, week and day steps follow that zone's calendar. A
        // forced update or a team that has never rotated starts from rotationStart, which must
        // then be set; otherwise it starts from lastRotated. The next rotation is one interval
        // later.
        Calendar cal = Calendar.getInstance(this.getOwner().getTimezone().getTimeZone());

        // If we don't have a last rotate date then we need to start with the next rotation at the rotation start date.
        // But if we have a last rotated date then we need to start with the last rotated date and go forward from that.
        if (force || this.getLastRotated() == null) {
            cal.setTime(this.getRotationStart());
        } else {
            cal.setTime(this.getLastRotated());
        }

        incrementCalendarBasedOnRotationInterval(cal);

        this.setNextRotation(cal.getTime());
    }

    /**
     * Moves the next rotation forward by whole rotation intervals until it lies in the future,
     * e.g. after the team was not rotated for a while.
     */
    public void adjustNextRotation() {
        // Does nothing unless this is a rotation team with a next rotation and a positive
        // interval.
        if (!this.isRotation() || this.getNextRotation() == null || this.getRotationIntervalValue() == null
                || this.getRotationIntervalValue().intValue() <= 0) {
            return;
        }
        Calendar cal = Calendar.getInstance(this.getOwner().getTimezone().getTimeZone());
        cal.setTime(this.getNextRotation());
        Date now = new Date();
        // Adds whole intervals until the time is after now. The check on before stops the loop
        // when an increment leaves the time unchanged, which happens for units not handled by
        // incrementCalendarBasedOnRotationInterval.
        while (!cal.getTime().after(now)) {
            Date before = cal.getTime();
            incrementCalendarBasedOnRotationInterval(cal);
            if (!cal.getTime().after(before)) {
                return; // the interval units do not advance the calendar
            }
        }
        this.setNextRotation(cal.getTime());
    }

    /**
     * Changes and returns the same Calendar instance. Units outside the five listed leave it
     * unchanged, and null units throw NullPointerException in the switch.
     */
    private Calendar incrementCalendarBasedOnRotationInterval(Calendar inCal) {
        Calendar retval = inCal;

        switch (this.getRotationIntervalUnits()) {
            case MONTHS: {
                retval.add(Calendar.MONTH, this.getRotationIntervalValue());
                break;
            }
            case WEEKS: {
                retval.add(Calendar.WEEK_OF_YEAR, this.getRotationIntervalValue());
                break;
            }
            case DAYS: {
                retval.add(Calendar.DAY_OF_YEAR, this.getRotationIntervalValue());
                break;
            }
            case HOURS: {
                retval.add(Calendar.HOUR_OF_DAY, this.getRotationIntervalValue());
                break;
            }
            case MINUTES: {
                retval.add(Calendar.MINUTE, this.getRotationIntervalValue());
                break;
            }
        }

        return retval;
    }

    /**
     * {@inheritDoc}
     */
    public void rotateTeam() {
        this.rotateTeam(this.getInRotationList(), this.getMembers());
    }

    /**
     * {@inheritDoc}
     */
    public void rotateTeam(List<Boolean> inRotationList, List<GroupableRecipient> memberList) {
        // Each in-rotation member is swapped with the previous in-rotation position, so the first
        // flagged member moves to the last flagged slot and the others move up one. Non-rotating
        // members keep their places. Example: flags [T,F,T,T] and members [a,b,c,d] give
        // [c,b,d,a].
        Integer prevMemberRotation = null;

        for (int i1 = 0; i1 < inRotationList.size() && i1 < memberList.size(); i1++) {
            if (inRotationList.get(i1).booleanValue()) {
                if (prevMemberRotation != null) {
                    Collections.swap(memberList, prevMemberRotation, i1);
                    prevMemberRotation = i1;
                } else {
                    prevMemberRotation = i1;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<GroupableRecipient> getMembers(Date currTime) {
        List<GroupableRecipient> retval = this.getMembers();
        // Rotates only when this is a rotation team with at least one member in rotation and the
        // time has reached nextRotation. The number of rotations is taken modulo the in-rotation
        // count because that many rotations restore the order. Example: 3 periods and 2 rotating
        // members give 1 rotation.
        if (this.isRotation() && this.getInRotationCount() != 0 && !currTime.before(this.getNextRotation())) {
            int numRotations = this.getNumRotations(currTime) % this.getInRotationCount();
            // Rotate a copy so the stored member order is left unchanged.
            retval = new ArrayList<GroupableRecipient>(this.getMembers());
            for (int i1 = 0; i1 < numRotations; i1++) {
                rotateTeam(this.getInRotationList(), retval);
            }
        }
        return retval;
    }

    /**
     * Counts the rotation at nextRotation plus one more for each full interval after it, in the
     * owner's time zone. Example: a day interval of 2 and a reported day difference of 5 give 5 /
     * 2 + 1 = 3. Only months, weeks and days are supported; other units throw.
     */
    private int getNumRotations(Date currTime) {
        Calendar currCal = Calendar.getInstance(this.getOwner().getTimezone().getTimeZone());
        currCal.setTime(currTime);
        Calendar nextRotCal = Calendar.getInstance(this.getOwner().getTimezone().getTimeZone());
        nextRotCal.setTime(this.getNextRotation());
        switch (this.getRotationIntervalUnits()) {
            case MONTHS:
                return DateUtil.getMonthPeriodDiff(nextRotCal, currCal) / this.getRotationIntervalValue() + 1;
            case WEEKS:
                return DateUtil.getDayPeriodDiff(nextRotCal, currCal) / (7 * this.getRotationIntervalValue()) + 1;
            case DAYS:
                return DateUtil.getDayPeriodDiff(nextRotCal, currCal) / this.getRotationIntervalValue() + 1;
        }

        throw new TelviRoInvalidStateException(logString(LogMessages.UNEXPECTED_ROTATION_INTERVAL_UNITS, getRotationIntervalUnits()));
    }

    private int getInRotationCount() {
        return inRotationCount;
    }

    /**
     * Sets the same type on every stored escalation without re-sanitizing.
     */
    public void resetEscalationType(TeamEscalationType type) {
        for (int i1 = 0; i1 < this.getEscalationList().size(); i1++) {
            this.getEscalationList().get(i1).setType(type);
        }
    }

    /**
     * Turns the encoded text into chars, applying an extra XOR only when there is exactly one
     * char.
     */
    private static char[] decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    /**
     * XORs each char with one of five keys chosen by its position modulo 5, changing the array in
     * place, and returns the interned string.
     */
    private static String decode(char[] chars) {
        for (int i1 = 0; i1 < chars.length; i1++) {
            int key;
            switch (i1 % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i1] ^= key;
        }
        return new String(chars).intern();
    }

    public static class DefaultGroupComparator implements Comparator<Team> {
        /**
         * Null teams are rejected with ClassCastException, the exception the Comparator contract
         * allows for arguments it cannot compare.
         */
        public int compare(Team group1, Team group2) {
            if(group1 == null || group2 == null)
            {
                throw new java.lang.ClassCastException(new LogProxy(DefaultGroupComparator.class).logString(LogMessages.INVALID_GROUP_NULL_COMPARE));
            }

            return group1.getDisplayName().compareToIgnoreCase(group2.getDisplayName());
        }
    }

    /**
     * Forward-only view of a team's members that yields only one category. set, add and remove act
     * at the underlying list cursor, which sits just after the last matching member returned.
     * Backward movement is not supported: hasPrevious is false, previous gives null and
     * previousIndex gives -1.
     */
    static class GroupableRecipientIterator implements ListIterator<GroupableRecipient> {
        private final ListIterator<GroupableRecipient> iterator;
        final private TeamImpl team;
        private final RecipientCategory category;

        GroupableRecipientIterator(TeamImpl team, RecipientCategory category) {
            this.team = team;
            this.category = category;
            this.iterator = team.getMembers().listIterator();
        }

        /**
         * Looks ahead by index without moving the underlying cursor, so calling it repeatedly has
         * no side effects.
         */
        public boolean hasNext() {
            List<GroupableRecipient> members = team.getMembers();
            int i = iterator.nextIndex();
            while (i < members.size()) {
                GroupableRecipient recip = members.get(i);
                if (recip.getCategory().equals(category)) {
                    return true;
                }
                i++;
            }
            return false;
        }

        public GroupableRecipient next() {
            return getNext();
        }

        public void remove() {
            iterator.remove();
        }

        public int nextIndex() {
            return iterator.nextIndex();
        }

        public boolean hasPrevious() {
            return false;
        }

        public void add(GroupableRecipient e) {
            iterator.add(e);
        }

        /**
         * Replaces the element last returned by next in the underlying list; a next call that
         * returned null leaves no such element when none was ever returned.
         */
        public void set(GroupableRecipient e) {
            iterator.set(e);
        }

        public GroupableRecipient previous() {
            return null;
        }

        public int previousIndex() {
            return -1;
        }

        /**
         * Moves the underlying cursor past non-matching members and returns null instead of
         * throwing when none remains, leaving the cursor at the end of the list.
         */
        private GroupableRecipient getNext() {
            GroupableRecipient next = null;
            GroupableRecipient trialRecipient;
            while (iterator.hasNext()) {
                trialRecipient = iterator.next();
                if (trialRecipient.getCategory().equals(category)) {
                    next = trialRecipient;
                    break;
                }
            }
            return next;
        }

    }
} // end TeamImpl
