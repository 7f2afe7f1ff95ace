/*
 * Builds a who-is-on-duty report for one date range from a list of groups. For each group it keeps
 * the schedules that have a shift in the range and at least one recipient. Each schedule's team
 * members are expanded into rows, with group-level and then global vacation replacements swapped
 * in. Four maps keyed by schedule hold index-aligned lists of recipient, replaced person,
 * cumulative delay and 1-based position. The range must be set before coverages are added, because
 * every filter and date clip reads it. The map getters create their maps lazily, so clearing a
 * field to null resets that map.
 */
package com.mitebex.apex.web.view.reports;

import com.mitebex.apex.exceptions.TelviRoInvalidScheduleException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeComparator;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WhosOnDutyResultsView {
   
    private DateRange range;
    private List<Group> coverageList;
    /**
     * Maps each kept group to its in-range schedules, sorted with CoverageTimeframeComparator.
     */
    private HashMap<Group, List<CoverageTimeframe>> scheduleList;
    /**
     * Row lists per schedule; index i here lines up with index i in DelayList, OrderList and
     * vacationerList.
     */
    private HashMap<CoverageTimeframe, List<GroupableRecipient>> recipientList;
    private HashMap<CoverageTimeframe, List<String>> DelayList;
    private HashMap<CoverageTimeframe, List<Integer>> OrderList;
    /**
     * Entry i is the team member that row i stands in for, or null when the row is the member
     * itself.
     */
    private HashMap<CoverageTimeframe, List<Person>> vacationerList;
    
    public WhosOnDutyResultsView(DateRange range, List<Group> coverages) {
        // Range goes first because setCoverages filters schedules against it.
        setRange(range);
        setCoverages(coverages);
    }
    
    public List<Group> getCoverages() {
        if(coverageList == null) {
            coverageList = new ArrayList<Group>();
        }
        // Sorts the stored list in place on every call, so callers always see groups in their
        // natural order.
        Collections.sort(coverageList);
        return coverageList;
    }
    
    public void setCoverages(List<Group> coverages) {
        // Drops every derived map before rebuilding, so nothing from a previous coverage set
        // survives.
        coverageList = null;
        recipientList = null;
        scheduleList = null;
        DelayList = null;
        OrderList = null;
        vacationerList = null;
        for(Group coverage : coverages) {
            // A group is listed only when at least one of its schedules produced recipients.
            if(addScheduleList(coverage)) {
                getCoverages().add(coverage);
            }
        }
    }
    
    /**
     * Unlike setCoverages, this adds the group to the list even when none of its schedules fall in
     * the range.
     */
    public void addCoverage(Group coverage) {
        recipientList = null;
        scheduleList = null;
        DelayList = null;
        OrderList = null;
        vacationerList = null;
        getCoverages().add(coverage);
        addScheduleList(coverage);
    }
    
    public DateRange getRange() {
        return range;
    }
    
    public void setRange(DateRange range) {
        this.range = range;
    }
    
    
    public HashMap<Group, List<CoverageTimeframe>> getScheduleList() {
        if(scheduleList == null) {
            scheduleList = new HashMap<Group, List<CoverageTimeframe>>();
        }
        return scheduleList;
    }
    
    public HashMap<CoverageTimeframe, List<GroupableRecipient>> getRecipientList() {
        if(recipientList == null) {
            recipientList = new HashMap<CoverageTimeframe, List<GroupableRecipient>>();
        }
        return recipientList;
    }
    
    public List<CoverageTimeframe> getSchedules(Group coverage) {
        return getScheduleList().get(coverage);
    }
    
    public List<GroupableRecipient> getRecipients(CoverageTimeframe schedule) {
        return getRecipientList().get(schedule);
    }
    
	public HashMap<CoverageTimeframe, List<Person>> getVacationerList() {
		if(vacationerList == null) {
			vacationerList = new HashMap<CoverageTimeframe, List<Person>>();
		}
		return vacationerList;
	}
	/**
	 * The schedule must have recipients recorded, otherwise the map lookup yields null; the index
	 * follows the row order of getRecipients.
	 */
	public Boolean isVacationReplacment(CoverageTimeframe schedule, Integer index) {
		return getVacationerList().get(schedule).get(index) != null;
	}
	
	/**
	 * Returns the display name of the member this row replaces, or null when the row is that
	 * member.
	 */
	public String getVacationer(CoverageTimeframe schedule, Integer index) {
		Person person = getVacationerList().get(schedule).get(index);
		if (person != null) 
			return person.getDisplayName();
		else
			return null;
	}
	
	public HashMap<CoverageTimeframe, List<Integer>> getOrderList() {
		if(OrderList == null) {
			OrderList = new HashMap<CoverageTimeframe, List<Integer>>();
		}
		return OrderList;
	}
	
	public List<Integer> getOrderList(CoverageTimeframe schedule){
		return getOrderList().get(schedule);
	}
	
	public Integer getOrder(CoverageTimeframe schedule, Integer index) {
		return getOrderList().get(schedule).get(index);
	}
	
	public HashMap<CoverageTimeframe, List<String>> getDelayList() {
		if(DelayList == null) {
			DelayList = new HashMap<CoverageTimeframe, List<String>>();
		}
		return DelayList;
	}
	
	public List<String> getDelayList(CoverageTimeframe schedule) {
		return getDelayList().get(schedule);
	}
	
	public String getDelay(CoverageTimeframe schedule, Integer index) {
		return getDelayList().get(schedule).get(index);
	}
    
    /**
     * Keeps a schedule only if it has a shift between the range's start and end dates and
     * addRecipientList found someone for it.
     */
    private boolean addScheduleList(Group coverage) {
        List<CoverageTimeframe> schedules = new ArrayList<CoverageTimeframe>();
        for(CoverageTimeframe schedule : coverage.getSchedules()) {
            if(schedule.hasShiftInRange(getRange().getStartDate(), getRange().getEndDate())) {
                if(addRecipientList(schedule)) {
                    schedules.add(schedule);
                }
            }
        }
        
        CoverageTimeframeComparator comparator = new CoverageTimeframeComparator();
        Collections.sort(schedules, comparator);
        
        // Empty groups get no map entry, and the result tells setCoverages whether to list the
        // group.
        if(!schedules.isEmpty()) { getScheduleList().put(coverage, schedules); }
        return !schedules.isEmpty();
    }
    
    /**
     * Team members are read as of the range's start date. recipientIndex counts members, not rows.
     * For members [A (person, replaced by X and Y), B (device)] the rows are X, Y, B, with orders
     * 1, 1, 2, vacationers A, A, null and delays for positions 0, 0, 1.
     */
    private boolean addRecipientList(CoverageTimeframe schedule) {
        List<GroupableRecipient> recipients = new ArrayList<GroupableRecipient>();
        ArrayList<Person> vacationers = new ArrayList<Person>();
        ArrayList<String> delay = new ArrayList<String>();
        ArrayList<Integer> order = new ArrayList<Integer>();
        int recipientIndex = 0;
        if(schedule.getWorkerTeam() != null) {
            for(GroupableRecipient recipient : schedule.getWorkerTeam().getMembers(getRange().getStartDate())) {
                if (recipient.getCategory() == RecipientCategory.PERSON) {
                    Person person = (Person) recipient;
                    Map<Person, List<DateRange>> replacements = handleGroupVacationReplacements(schedule,person);
                    // The map is a HashMap, so rows for several replacements of one member come
                    // out in no fixed order.
                    for(Map.Entry<Person,List<DateRange>> actualReplacement: replacements.entrySet()){
                    	recipients.add((GroupableRecipient) actualReplacement.getKey());
	                    delay.add(schedule.getWorkerTeam().getCumulativeDelayForPosition(recipientIndex));
	                    order.add(recipientIndex+1);
	                    // When no replacement applies, the map's only key is the person itself,
	                    // and null is recorded.
	                    vacationers.add(!actualReplacement.getKey().equals(recipient) ? (Person) recipient : null);
                    }
                } else {
                    recipients.add(recipient);
                    delay.add(schedule.getWorkerTeam().getCumulativeDelayForPosition(recipientIndex));
                    order.add(recipientIndex+1);
                    vacationers.add(null);
                }
                recipientIndex++;
            }
        }
        // The four lists are stored together, or not at all, so they stay aligned.
        if(!recipients.isEmpty()) { 
        	getRecipientList().put(schedule, recipients); 
        	getVacationerList().put(schedule, vacationers);
        	getDelayList().put(schedule, delay);
        	getOrderList().put(schedule, order);
        }
        return !recipients.isEmpty();
    }
    
    /**
     * Takes the group-level replacements (or the person alone), follows each one's global
     * replacement chain, and merges the date ranges by the person who finally covers.
     */
    private Map<Person, List<DateRange>> handleGroupVacationReplacements(CoverageTimeframe schedule, Person person) {
        Map<Person, List<DateRange>> replacements = new HashMap<Person, List<DateRange>>();
        Set<Person> groupReplacements = findGroupVacationReplacements(person, schedule, schedule.getOwner().getVacationReplacements());
        
        for(Person replacement: groupReplacements) {
        	for(Map.Entry<Person,List<DateRange>> entry: getActualRecipients(replacement,schedule).entrySet()) {
        		if(replacements.get(entry.getKey()) == null) {
        			replacements.put(entry.getKey() , new ArrayList<DateRange>());
        		}
        		replacements.get(entry.getKey()).addAll(entry.getValue());
        	}
        }
        
        return replacements;
    }
    
    /**
     * Picks replacements whose vacationer is this person and whose period touches one of the
     * schedule's in-range dates. The same replacement person appears once even if several entries
     * name them. Only the key set is returned, so the periods stored here are not used by callers.
     */
    private Set<Person> findGroupVacationReplacements(Person recipient, CoverageTimeframe schedule, Set<CoverageVacationReplacement> vacationReplacements) {
        Map<Person, List<DateRange>> replacements = new HashMap<Person, List<DateRange>>();
        Map<Long, Person> personMap = new HashMap<Long, Person>();
        for(CoverageVacationReplacement replacement: vacationReplacements) {
            DateRange replacementPeriod = replacement.getReplacementPeriod();
            if(recipient.equals(replacement.getVacationer()) && periodInSchedule(replacementPeriod, schedule)) {
                replacements.put(replacement.getReplacement(), Arrays.asList(new DateRange[]{replacement.getReplacementPeriod()}));
                personMap.put(replacement.getReplacement().getId(), replacement.getReplacement());
            }
        }

        // No matching replacement means the person covers the whole report range.
        if(replacements.isEmpty()) {
            replacements.put(recipient, Arrays.asList(new DateRange[]{getRange()}));
        }
        return replacements.keySet();
    }
    
    /**
     * Clips each of the schedule's date ranges to the report range before the overlap test, so
     * periods outside the report never count.
     */
    private boolean periodInSchedule(DateRange replacementPeriod, CoverageTimeframe schedule) {
        for(DateRange dateRange: schedule.getDateRanges(getRange().getStartDate(), getRange().getEndDate())) {
            dateRange = dateRange.intersection(getRange());
            if (replacementPeriod.overlaps(dateRange)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Starts a fresh chain that covers the whole report range, with new maps for each call.
     */
    public Map<Person, List<DateRange>> getActualRecipients(Person recipient, CoverageTimeframe schedule) {
        return getActualRecipients(recipient, schedule, getRange(), new LinkedHashMap<Person, Set<DateRange>>(), new LinkedHashMap<Person, List<DateRange>>());
    }

    private Map<Person, List<DateRange>> getActualRecipients(Person recipient, CoverageTimeframe schedule,
            DateRange coverageRange, Map<Person,Set<DateRange>> replacementChain, Map<Person, List<DateRange>> replacements) {
        // A person's first recorded range stays; later visits in the same chain do not add to it.
        if (replacementChain.get(recipient) == null) {
            replacementChain.put(recipient, new HashSet<DateRange>());
            replacementChain.get(recipient).add(new DateRangeImpl(coverageRange));
        }
        replacements = handleGlobalVacationReplacements(recipient, schedule, replacementChain, replacements);
        
        // Falls back to the recipient itself, clipped to the report range, only when the shared
        // result map is still empty after the global replacements.
        if (replacements.isEmpty()) {
            replacements.put(recipient, new ArrayList<DateRange>());
            replacements.get(recipient).add(getRange().intersection(coverageRange));
        }
        return replacements;
    }


    /**
     * Walks the recipient's global replacements whose period overlaps this schedule, recursing so
     * that a replacement who is also away is replaced in turn.
     */
    private Map<Person, List<DateRange>> handleGlobalVacationReplacements(Person recipient,
            CoverageTimeframe schedule, Map<Person, Set<DateRange>> replacementChain, Map<Person, List<DateRange>> replacements) {
        for (GlobalVacationReplacement replacement: recipient.getGlobalVacationReplacements()) {
            DateRange replacementPeriod = replacement.getReplacementPeriod();
            if(periodInSchedule(replacementPeriod, schedule)) {
                Person actualRecipient = replacement.getReplacement();
                //check for overlaps with the replacementChain
                if (replacementChain.get(actualRecipient) != null) {
                    boolean intersect= false;
                    for (DateRange existingRange : replacementChain.get(actualRecipient))
                        if((existingRange.inRange(replacementPeriod.getStartDate())) || (existingRange.inRange(replacementPeriod.getEndDate()))) {
                            throw new TelviRoInvalidScheduleException("error.invalid.schedule.overlap", actualRecipient.getWebLogin());
                        }
                }
                // The recursion shares replacementChain and the result map, so persons recorded
                // deeper in the chain are seen here.
                for(Map.Entry<Person,List<DateRange>> actualReplacement: getActualRecipients(actualRecipient,schedule,replacementPeriod,replacementChain,replacements).entrySet()) {
	                if(replacements.get(actualReplacement.getKey()) == null) {
	                    replacements.put(actualReplacement.getKey() , new ArrayList<DateRange>());
	                }
	                // Each returned range is clipped to the report range before being appended to
	                // that person's list.
	                List<DateRange> intersectList= new ArrayList<DateRange>();
	                for (DateRange actualRange: actualReplacement.getValue()) {
	                	intersectList.add(getRange().intersection(actualRange));
	                }
	                replacements.get(actualReplacement.getKey()).addAll(intersectList);
                }
            }
        }
        return replacements;
    }
    
    /**
     * Gathers distinct persons and devices across every listed group and schedule; other recipient
     * categories are skipped. HashSet removes repeats across schedules.
     */
    public HashSet<GroupableRecipient> getPersonsAndDevices() {
        HashSet<GroupableRecipient> recipients = new HashSet<GroupableRecipient>();
        
        for(Iterator<Group> covIter= getCoverages().iterator();covIter.hasNext();) {

            for(Iterator<CoverageTimeframe> schIter= getSchedules(covIter.next()).iterator();schIter.hasNext();) {

                for(Iterator<GroupableRecipient> recIter= getRecipients(schIter.next()).iterator();recIter.hasNext();) {
                    GroupableRecipient recipient= recIter.next();
                    if(recipient.getCategory() == RecipientCategory.PERSON || recipient.getCategory() == RecipientCategory.DEVICE) {
                            recipients.add(recipient);
                    }
                }
            }
        }

        return recipients;
    }
}
