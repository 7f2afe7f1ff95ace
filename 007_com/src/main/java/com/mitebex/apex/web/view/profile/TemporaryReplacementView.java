/*
 * Backs a form for one person's vacation replacement, converting between a VacationReplacement and
 * plain strings for start and end date, hour and minute, plus a list of group ids and a replacer
 * id. Loading runs through setVacationReplacement into setInternalState, which formats the
 * replacement's period in the vacationer's time zone. Submitted strings are read back by buildDate
 * and the hour and minute parsers, which feed getReplacementPeriod and, through it,
 * getVacationReplacements and hasCircularDependencies. Group id 0 stands for a global replacement
 * and any other id names a coverage group. All date formatting and parsing share one static
 * formatter under its lock.
 */
package com.mitebex.apex.web.view.profile;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.services.view.PersonService;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TemporaryReplacementView {

    /**
     * One formatter is shared by every instance, so its pattern and time zone are whatever the
     * last caller set; every use locks it and applies its pattern and time zone first.
     */
    protected final static SimpleDateFormat formatter = new SimpleDateFormat();
    /**
     * Setting the vacationer also sets timeZone, so every later format or parse uses that person's
     * preferred zone.
     */
    private Person vacationer;
    private VacationReplacement vacationReplacement;
    /**
     * Stays null until a vacationer or zone is set; applyTimeZone then falls back to the JVM
     * default zone.
     */
    private TimeZone timeZone;    
    /**
     * Lazily built by getStartCalendar and getEndCalendar, and dropped by setInternalState so they
     * are rebuilt from the current replacement.
     */
    private Calendar internalStartDate;
    private Calendar internalEndDate;
    
    private String vacationType;
    private Long replacementId;
    /**
     * Each id becomes one replacement in getVacationReplacements: 0 means global, any other value
     * is looked up as a coverage group of the vacationer.
     */
    private List<Long> groupIds;
    
    /**
     * Date strings use the pattern yyyy/MM/dd, hours HH and minutes mm, both on output in
     * setInternalState and on input in buildDate.
     */
    private String startDate;
    private String startTimeHour;
    private String startTimeMinute;
    
    private String endDate;
    private String endTimeHour;
    private String endTimeMinute;

    private PersonService service;
    public TemporaryReplacementView(PersonService service){
        setPersonService(service);
    }

    /**
     * The user must be non-null, because setVacationer reads its preferred time zone at once.
     */
    public TemporaryReplacementView(Person user, PersonService service){
        setVacationer(user);
        setPersonService(service);
    }

    /**
     * The replacement is loaded immediately, so it must be non-null and have a type and a
     * vacationer.
     */
    public TemporaryReplacementView(VacationReplacement temporaryReplacement, PersonService service){
        setPersonService(service);
        setVacationReplacement(temporaryReplacement);
    }

    public PersonService getPersonService(){
        return service;
    }

    public void setPersonService( PersonService service){
        this.service = service;
    }    
    
    public Person getVacationer() {
        return vacationer;
    }

    public void setVacationer(Person vacationer) {
        this.vacationer = vacationer;
        // This also changes the shared formatter's zone, which is why buildDate and
        // setInternalState reapply their own zone before each use.
        setTimeZone(vacationer.getPreferredTimezone().getTimeZone());
    }

    public ArrayList<Person> getVacationerSupervisors(){
        return new ArrayList<Person>(getVacationer().getSupervisors());
    }

    public VacationReplacement getVacationReplacement() {
        if (vacationReplacement == null){
        }
        return vacationReplacement;
    }

    public void setVacationReplacement( VacationReplacement temporaryReplacement) {
        this.vacationReplacement = temporaryReplacement;
        setInternalState();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        synchronized (formatter) {
            formatter.setTimeZone(timeZone);
        }
    }
    
    public String getVacationType() {
        return vacationType;
    }

    public List<Long> getGroupIds(){
        // Created on first access, so callers and setInternalState can always add to the list
        // without a null check.
        if (this.groupIds == null){
            this.groupIds = new ArrayList<Long>();
        }
        return this.groupIds;
    }

    public Person getReplacer(){
        // Unboxing needs replacementId to be set; this looks the person up through the service,
        // while the factory methods below go through the vacationer's favourites.
        return getPersonService().getPerson(this.getReplacementId().longValue());
    }

    public Long getReplacementId(){
        return replacementId;
    }

    public String getStartTimeHour(){
        return startTimeHour;
    }

    public String getStartTimeMinute() {
        return startTimeMinute;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndTimeHour() {
        return endTimeHour;
    }

    public String getEndTimeMinute() {
        return endTimeMinute;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setVacationType( String vacationType){
        this.vacationType = vacationType;
    }

    public void setGroupIds(List<Long> groupIds){
        this.groupIds = groupIds;
    }

    public void setReplacementId( Long replacementId) {
        this.replacementId = replacementId;
    }

    public void setStartTimeHour(String startTimeHour) {
        this.startTimeHour = startTimeHour;
    }

    public void setStartTimeMinute(String startTimeMinute) {
        this.startTimeMinute = startTimeMinute;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndTimeHour(String endTimeHour) {
        this.endTimeHour = endTimeHour;
    }

    public void setEndTimeMinute(String endTimeMinute) {
        this.endTimeMinute = endTimeMinute;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    
    public VacationReplacement getModifiedVacationReplacement(){

        // Parsing first means a bad date string throws IllegalArgumentException, and a bad hour or
        // minute throws NumberFormatException, before any state is touched.
        Calendar startCal = buildDate(startDate);
        startCal.set(Calendar.HOUR_OF_DAY , getStartTimeHours());
        startCal.set(Calendar.MINUTE, getStartTimeMinutes());

        Calendar endCal = buildDate(endDate);
        endCal.set(Calendar.HOUR_OF_DAY, getEndTimeHours());
        endCal.set(Calendar.MINUTE, getEndTimeMinutes());

        DateRange range = new DateRangeImpl();
        range.setStartDate(startCal.getTime());
        range.setEndDate(endCal.getTime());
        
        // This rewrites the string fields from the held replacement and adds its group id to the
        // existing list again.
        setInternalState();

        return getVacationReplacement();

    }

    public DateRange getReplacementPeriod(){

        // The calendar comes back at midnight of the parsed day in the view's zone; the hour and
        // minute strings are then applied to it, e.g. hour 9 and minute 5 give 09:05 that day.
        Calendar startCal = buildDate(startDate);
        startCal.set(Calendar.HOUR_OF_DAY , getStartTimeHours());
        startCal.set(Calendar.MINUTE, getStartTimeMinutes());

        Calendar endCal = buildDate(endDate);
        endCal.set(Calendar.HOUR_OF_DAY, getEndTimeHours());
        endCal.set(Calendar.MINUTE, getEndTimeMinutes());

        DateRange range = new DateRangeImpl();
        range.setStartDate(startCal.getTime());
        range.setEndDate(endCal.getTime());
        
        return range;
    }
    
    public boolean hasCircularDependencies(){
        Set<Person> visited = new HashSet<Person>();
        // The vacationer seeds the path, so any chain of replacements that leads back to them
        // counts as a cycle.
        visited.add( getVacationer());

        // Requires replacementId and parseable date and time strings, since the period is rebuilt
        // from them here.
        Person replacement = this.getPersonService().getPerson(this.getReplacementId().longValue());
        return checkDependencies( replacement, getReplacementPeriod() ,visited);
    }

    private boolean checkDependencies( Person replacement, DateRange period, Set<Person> visited){
        // Check whether the supplied person is already in the path.
        // If so there is a circular dependency.
        if ( visited.contains( replacement) ){
            // Circular replacement detected
            return true;
        }
        // The set holds only the current path: a person is added on entry and removed on return.
        visited.add( replacement);

        // Look up all of the replacements, so we can find paths
        Set<VacationReplacement> replacements = replacement.getVacationReplacements(period);
        for ( VacationReplacement vacationReplacement:replacements ){
            // Each step narrows the period to the overlap with that replacement's own period, so a
            // later link only counts while all earlier links are active.
            DateRange range = period.intersection(vacationReplacement.getReplacementPeriod());
            // Recurse to child nodes, check for dependencies in the sub-tree
            if ( checkDependencies(vacationReplacement.getReplacement(), range, visited) ){
                return true;
            }
        }
        // Removing on backtrack lets a person reached by two separate branches pass, unless one
        // branch returns to someone still on the path, e.g. A replaced by B, B by C, C by A.
        visited.remove( replacement);
        return false;
    }

    public List<VacationReplacement> getVacationReplacements(){
        List<VacationReplacement> replacements = new ArrayList<VacationReplacement>();

        // An empty group list gives an empty result; each entry gets its own freshly built
        // DateRange from the current strings.
        for (Long groupId:getGroupIds()){
            VacationReplacement vacation = buildVacationReplacement(groupId, getReplacementPeriod());
            replacements.add(vacation);
        }
        return replacements;
    }

    // Factory Method
    private VacationReplacement buildVacationReplacement( Long groupId, DateRange range){
        // Unboxes the id, so a null entry throws; 0 matches the value setInternalState stores for
        // a GLOBAL replacement.
        if ( groupId == 0 ){
            return createGlobalVacationReplacement(range);
        } else {
            return createCoverageVacationReplacement( groupId, range);
        }
    }

    private CoverageVacationReplacement createCoverageVacationReplacement(Long groupId, DateRange range){
        CoverageVacationReplacementImpl vacation = new CoverageVacationReplacementImpl();             
        vacation.setReplacementPeriod(range);
        vacation.setVacationer(getVacationer());
        // The coverage is resolved from the vacationer's own groups by id, not through the
        // service.
        vacation.setCoverage( getVacationer().getCoverageIBelongTo(groupId));
        vacation.setReplacement( getVacationer().getFavouritePerson(getReplacementId()));
        return vacation;
    }

    private GlobalVacationReplacement createGlobalVacationReplacement( DateRange range){
        GlobalVacationReplacementImpl vacation = new GlobalVacationReplacementImpl();
        vacation.setReplacementPeriod(range);
        vacation.setVacationer(getVacationer());
        vacation.setReplacement( getVacationer().getFavouritePerson(getReplacementId()));
        return vacation;
    }
    
    /**
     * Each of these four parses the submitted string as a decimal integer; a null or non-numeric
     * value throws NumberFormatException.
     */
    private int getStartTimeHours(){
        return Integer.valueOf( startTimeHour);
    }
    
    private int getStartTimeMinutes(){
        return Integer.valueOf( startTimeMinute);
    }
    
    private int getEndTimeHours(){
        return Integer.valueOf( endTimeHour);
    }
    
    private int getEndTimeMinutes(){
        return Integer.valueOf( endTimeMinute);
    }

    private Calendar buildDate(String dateString){
        synchronized (formatter) {
            applyTimeZone();
            // Every time a date is built, reset the formatter to the date pattern.
            formatter.applyPattern("yyyy/MM/dd");
            // The parsed fields are read from the formatter's calendar. A failed parse leaves that
            // calendar as it last was, so it is rejected.
            if (formatter.parse(dateString, new ParsePosition(0)) == null) {
                throw new IllegalArgumentException("Unparseable date: " + dateString);
            }
            // A clone is returned so the caller can set hour and minute outside the lock without
            // altering the shared calendar; text after a matching date is not rejected, since the
            // parse position's end is not checked.
            return (Calendar) formatter.getCalendar().clone();
        }
    }

    private void applyTimeZone(){
        // Callers must already hold the formatter lock, as buildDate and setInternalState do.
        formatter.setTimeZone(getTimeZone() != null ? getTimeZone() : java.util.TimeZone.getDefault());
    }

    private CoverageVacationReplacement getCoverageVacationReplacement(){
        // Only reached after setInternalState has checked that the type is COVERAGE.
        return (CoverageVacationReplacement) getVacationReplacement();
    }
    
    private void setInternalState(){

        if (getVacationReplacement().getType() == VacationReplacementCategory.GLOBAL){
            // Appends rather than replaces, so each call of setInternalState adds the id once more
            // and getVacationReplacements then builds one replacement per entry.
            getGroupIds().add(Long.valueOf(0L));
        } else if (getVacationReplacement().getType() == VacationReplacementCategory.COVERAGE &&
                getCoverageVacationReplacement().getCoverage() != null){
            getGroupIds().add(Long.valueOf(getCoverageVacationReplacement().getCoverage().getId()));
        }

        setVacationType( getVacationReplacement().getType().getName());
        // Done before formatting so the vacationer's time zone is in place for applyTimeZone and
        // the new calendars.
        setVacationer( getVacationReplacement().getVacationer());

        // With no replacer on the replacement, any earlier replacementId is kept.
        if (getVacationReplacement().getReplacement() != null){
            setReplacementId( getVacationReplacement().getReplacement().getId());
        }

        //Set Start Date - so null day is in AM
        clearStartDate();
        // One lock covers every pattern change and format call, so no other instance can switch
        // the pattern or zone in between.
        synchronized (formatter) {
            applyTimeZone();
            formatter.applyPattern("HH");
            this.startTimeHour = formatter.format(getStartCalendar().getTime());
            formatter.applyPattern("mm");
            this.startTimeMinute = formatter.format(getStartCalendar().getTime());
            formatter.applyPattern("yyyy/MM/dd");
            this.startDate = formatter.format (getStartCalendar().getTime());

            //Set End Date - so null day is tomorrow
            clearEndDate();
            formatter.applyPattern("HH");
            this.endTimeHour = formatter.format(getEndCalendar().getTime());
            formatter.applyPattern("mm");
            this.endTimeMinute = formatter.format(getEndCalendar().getTime());
            formatter.applyPattern("yyyy/MM/dd");
            this.endDate = formatter.format (getEndCalendar().getTime());
        }
    }
   
    private Calendar getStartCalendar(){
        if (this.internalStartDate == null){
            // instantiate a new calendar, only
            // once
            this.internalStartDate = Calendar.getInstance();
            // The zone is set before setTime or the field resets, so a default period starts at
            // midnight in the view's zone rather than the JVM's.
            if (this.getTimeZone() != null){
                this.internalStartDate.setTimeZone(this.getTimeZone());
            }
            // Without a stored start, the default is midnight of the current day, as
            // Calendar.getInstance starts from the current time.
            if (this.getVacationReplacement().getReplacementPeriod() != null &&
                    this.getVacationReplacement().getReplacementPeriod().getStartDate() != null){
                // if the underlying vacation replacement object has a start date,
                // use it, otherwise set up a null date.
                this.internalStartDate.setTime(
                        this.getVacationReplacement().getReplacementPeriod().getStartDate());
            }else{
                // create defaults, null date setup
                this.internalStartDate.set(Calendar.HOUR_OF_DAY, 0);
                this.internalStartDate.set(Calendar.MINUTE, 0);
                this.internalStartDate.set(Calendar.SECOND, 0);
                this.internalStartDate.set(Calendar.MILLISECOND, 0);
            }
        }
        return this.internalStartDate;
    }

    private void clearStartDate(){
        this.internalStartDate = null;
    }
    
    private Calendar getEndCalendar(){
        if (this.internalEndDate == null){
            // instantiate a new calendar, only
            // once
            this.internalEndDate = Calendar.getInstance();
            if (this.getTimeZone() != null){
                this.internalEndDate.setTimeZone(this.getTimeZone());
            }
            if (this.getVacationReplacement().getReplacementPeriod() != null &&
                    this.getVacationReplacement().getReplacementPeriod().getEndDate() != null){
                // if the underlying vacation replacement object has an end date,
                // use it, otherwise set up a null date.
                this.internalEndDate.setTime(
                        this.getVacationReplacement().getReplacementPeriod().getEndDate());
            }else{
                // create defaults, null date setup
                this.internalEndDate.set(Calendar.HOUR_OF_DAY, 0);
                this.internalEndDate.set(Calendar.MINUTE, 0);
                this.internalEndDate.set(Calendar.SECOND, 0);
                this.internalEndDate.set(Calendar.MILLISECOND, 0);
                // Moving one day on makes a default period run from midnight today to midnight
                // tomorrow, one full day.
                this.internalEndDate.add(Calendar.DATE, 1);
            }
        }
        return this.internalEndDate;
    }

    private void clearEndDate(){
        this.internalEndDate = null;
    }
}
