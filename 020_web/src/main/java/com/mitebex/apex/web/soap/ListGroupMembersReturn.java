/*
 * Builds the SOAP reply that lists the people reachable through a Group, with a status string and
 * a formatted server time. The constructor formats the time, then walks the Group. With coverages
 * ignored, it takes every owned Team; otherwise it takes only the worker Teams of Schedules active
 * now. Persons of each Team, of its dynamic teams and, recursively, of nested Groups are gathered,
 * and unless coverages are ignored each person is swapped for whoever covers them through active
 * vacation replacements. Results are merged into maps keyed by target name, so a person reached
 * several ways appears once.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * ListGroupMembersReturn is a convenience class to return the List of members of a Group and their status.
 */
public class ListGroupMembersReturn {

    String status;
    SoapPersons groupMembers;
    String serverTimestamp;

    /**
     * Constructs the ListGroupMembersReturn Object based on the Teams of the Group.
     * <p/>
     * Members are collected in a map keyed by target name, so each target name appears once.
     *
     * @param status         SoapReturnStatus
     * @param group          Group
     * @param includePersons Boolean
     * @param ignoreConverages Boolean
     */
    public ListGroupMembersReturn(Date serverTimestamp, SoapReturnStatus status, Group group, boolean includePersons, boolean ignoreConverages) {

        // The pattern gives day/month/year and a 12-hour clock with no leading zero and an AM/PM
        // marker, so hour 15 prints as 3 followed by PM. GMT makes the text independent of the
        // server's default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = formatter.format(serverTimestamp);
        this.status = status.toString();

        // Only the map's values are kept, and their order follows HashMap iteration, not the order
        // of Teams or Schedules.
        Collection<SoapPerson> soapPersons = getAllSoapPersonsInGroup(serverTimestamp, group, includePersons, ignoreConverages).values();

        SoapPerson[] soapPersonArray = new SoapPerson[0];
        setGroupMembers(new SoapPersons(soapPersons.toArray(soapPersonArray)));

    }

    /**
     * Method getAllSoapPersonsInGroup follows the owned Teams of the Group when coverages are ignored,
     * otherwise the worker Teams of its active Schedules.
     * <p/>
     * The result is keyed by target name, so each person appears once.
     *
     * @param currentDate
     * @param group
     * @param includePersons
     * @param ignoreCoverages
     * @return Map<String, SoapPerson> of current workers
     */
    private Map<String, SoapPerson> getAllSoapPersonsInGroup(Date currentDate, Group group, boolean includePersons, boolean ignoreCoverages) {
        HashMap<String, SoapPerson> soapPersonMap = new HashMap<String, SoapPerson>();

        // With includePersons false, or a null group, an empty map comes back, giving an empty
        // member list.
        if (includePersons == true) {
            if(group == null) {
                return soapPersonMap;
            }
            if (ignoreCoverages) {
                for (Team team : group.getOwnedTeams()) {
                    soapPersonMap.putAll(getSoapPersonsMap(team, currentDate, group, ignoreCoverages));
                }
            } else {
                if (group.getSchedules() != null) {
                    // Schedule activity is tested against the clock at this moment, while
                    // currentDate is what is handed on to the replacement checks.
                    Date nowDate = Calendar.getInstance().getTime();
                    for (CoverageTimeframe timeframe : group.getSchedules()) {
                        // A timeframe counts only if it has a worker Team and is active now.
                        if ((timeframe.hasWorkerTeam() && timeframe.isActive(nowDate)) || ignoreCoverages) {
                            Team team = timeframe.getWorkerTeam();
                            soapPersonMap.putAll(getSoapPersonsMap(team, currentDate, group, ignoreCoverages));
                        }
                    }
                }
            }
        }
        return soapPersonMap;
    }

    /**
     * Collects one Team's members keyed by target name, and skips a Team that is not notifiable
     * unless coverages are ignored. The group argument is the Group whose coverage replacements
     * are checked, and a later put with the same target name overwrites the earlier entry.
     */
    private Map<String, SoapPerson> getSoapPersonsMap(Team team, Date currentDate, Group group, boolean ignoreCoverages) {
        HashMap<String, SoapPerson> soapPersonMap = new HashMap<String, SoapPerson>();
        if (team.isNotifiable() || ignoreCoverages) {
            for (GroupableRecipient recipient : team.getMembers()) {
                if (recipient.getCategory() == RecipientCategory.PERSON) {
                    Person person = (Person) recipient;
                    if (!ignoreCoverages) {
                        // With no active replacement the list holds just the person, so they still
                        // appear.
                        List<Person> replacedWorkers = getReplacedWorkers(currentDate, person, group);
                        for (Person replacedWorker : replacedWorkers) {
                            soapPersonMap.put(replacedWorker.getTargetName(), new SoapPerson((replacedWorker)));
                        }
                    } else {
                        soapPersonMap.put(person.getTargetName(), new SoapPerson(person));
                    }
                } else if (recipient.getCategory() == RecipientCategory.GROUP) {
                    // A nested Group is expanded on its own terms, through its own owned Teams or
                    // Schedules, with the same ignoreCoverages flag.
                    soapPersonMap.putAll(getAllSoapPersonsInGroup(currentDate, (Group) recipient, true, ignoreCoverages));
                } else if (recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
                    DynamicTeam dTeam = (DynamicTeam) recipient;
                    // Only PERSON members of a dynamic team are taken, and Groups inside it are
                    // not expanded.
                    for (GroupableRecipient groupableRecipient : dTeam.getMembers()) {
                        if (groupableRecipient.getCategory() == RecipientCategory.PERSON) {
                            Person person = (Person) groupableRecipient;
                            if (!ignoreCoverages) {
                                List<Person> replacedWorkers = getReplacedWorkers(currentDate, person, group);
                                for (Person replacedWorker : replacedWorkers) {
                                    soapPersonMap.put(replacedWorker.getTargetName(), new SoapPerson((replacedWorker)));
                                }
                            } else {
                                soapPersonMap.put(person.getTargetName(), new SoapPerson(person));
                            }
                        }
                    }
                }
            }
        }
        return soapPersonMap;
    }

    /**
     * With no active replacement the result is just [person]. The result may repeat a person, and
     * callers collapse such repeats by target name.
     */
    private List<Person> getReplacedWorkers(Date currentDate, Person person, Group group) {
        // Follows chains of active vacation replacements down to the persons actually working.

        List<Person> replacedWorkers = new ArrayList<Person>();
        getReplacedWorkersRecursive(replacedWorkers, currentDate, person, group);
        return replacedWorkers;
    }

    private void getReplacedWorkersRecursive(List<Person> personList, Date currentDate, Person person, Group group) {
        getReplacedWorkersRecursive(personList, currentDate, person, group, new HashSet<Person>());
    }

    /**
     * Depth-first: person is removed from personList, and its active replacements are added and
     * then resolved in turn. If A is replaced by B and B has none, the list goes [] to [B] to []
     * to [B]. If A is replaced by B and B by A, the inner call finds A in resolving and leaves it,
     * giving [A].
     */
    private void getReplacedWorkersRecursive(List<Person> personList, Date currentDate, Person person, Group group, Set<Person> resolving) {
        // A person already being resolved higher up the chain stays in the list as it is.
        if (!resolving.add(person)) {
            return;
        }
        // A replaced person is dropped from the list and its active replacements are added instead.
        personList.remove(person);
        List<Person> replacedWorkers = new ArrayList<Person>();
        replacedWorkers.remove(person);

        // Global replacements count for any Group, as long as they are active on currentDate.
        for (GlobalVacationReplacement replacement : person.getGlobalVacationReplacements()) {
            if (replacement.isActive(currentDate)) {
                replacedWorkers.add(replacement.getReplacement());
            }
        }
        for (CoverageVacationReplacement replacement : person.getCoverageVacationReplacements()) {
            // A coverage replacement counts only when its coverage is this very Group object,
            // compared by reference.
            if (replacement.isActive(currentDate) && replacement.getCoverage() == group) {
                replacedWorkers.add(replacement.getReplacement());
            }
        }

        if (replacedWorkers.isEmpty()) {
            personList.add(person);
        } else {
            personList.addAll(replacedWorkers);
            for (Person replacedWorker : replacedWorkers) {
                getReplacedWorkersRecursive(personList, currentDate, replacedWorker, group, resolving);
            }
        }
        // Taking person out of resolving lets another branch reach it again. So if A is replaced
        // by B and C, and both of those by D, the result is [D, D].
        resolving.remove(person);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setGroupMembers(SoapPersons groupMembers) {
        this.groupMembers = groupMembers;
    }

    public SoapPersons getGroupMembers() {
        return groupMembers;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
}
