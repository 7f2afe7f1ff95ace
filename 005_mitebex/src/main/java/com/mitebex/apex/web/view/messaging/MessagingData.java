/*
 * Holds the state of one messaging form: message and subject text fields, recipients, device
 * filter checkboxes, predicate selections for the chosen event domain, and a cron schedule for
 * scheduled sends. State comes in by three routes: loadEvent copies an existing event,
 * loadScheduledMessage copies a stored schedule, and injectFields reads submitted request
 * parameters, optionally after purgeData has cleared the old selections. Pages read it back
 * through getters that flatten the text fields or hand out xml-escaped copies of recipients and
 * favourites. Selecting a different event domain resets the inherited predicate state and refills
 * it from that domain. The schedule, event domains, device filter data and favourite lists are not
 * created here, so their setters must run before the methods that use them.
 */
package com.mitebex.apex.web.view.messaging;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipientImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.CustomMessagingPanelImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.cocoon.jsp.DeviceFilterData;
import com.mitebex.apex.web.cocoon.jsp.PredicateBeanImpl;
import com.mitebex.apex.web.cocoon.jsp.PredicateContainerBeanImpl;
import com.mitebex.apex.web.view.cronschedule.CronScheduleViewImpl;
import com.mitebex.foundation.utility.StringUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * The predicate beans and predicate map used below (resetAll, resetInputs, getPredicate,
 * hasPredicate, addPredicateBean, getPredicateMap) are inherited from PredicateContainerBeanImpl.
 */
public class MessagingData extends PredicateContainerBeanImpl implements MessagingBean {
  
// instance variables
    
  private static final Logger logger = Logger.getLogger(MessagingData.class);

  /**
   * Initial capacity of the subject builder, not a limit: a StringBuilder grows past it, so longer
   * subjects are kept whole.
   */
  private static final int CONCATENATED_SUBJECT_MAX = 256;
  /**
   * Initial capacity of the message body builder; like the subject capacity it does not truncate
   * anything.
   */
  private static final int CONCATENATED_MESSAGE_MAX = 512;
  
  /**
   * Prefix for the warning built in setDeletedRecipientsWarningMessage, which appends the
   * comma-separated display names of the deleted recipients.
   */
  private final String DELETED_RECIPIENTS_MESSAGE = 
      "The message was not sent because it includes recipients " +
      "that have been deleted. Before resending the message, remove " +
      "the following recipients: ";
  
  private String incidentId;  //this maybe used to uniquely identify the message
  private String companyId;  //the company this message belongs to.
  private String predicateIgnoreValue;  //used for find predicate selections
  /**
   * Keys are form field names such as messageText, APPEND_MESSAGE_* and APPEND_SUBJECT_*;
   * injectFields stores APPEND_ values xml-escaped and messageText values as submitted.
   */
  private Map<String, String[]> textFields;  //allows form control to be arranged in any way
  /**
   * When getRecipients creates it, it is a TreeSet with natural ordering, so Recipient objects
   * must be comparable and duplicates are judged by compareTo.
   */
  private Collection<Recipient> recipients;
  /**
   * A copy made in setEventDomains; getEventDomainByName walks it, so it must be set before any
   * domain is selected by name.
   */
  private List<EventDomain> eventDomains;
  /**
   * Changed only through setSelectedEventDomain or setCustomMessagingPanel, and each real change
   * resets and refills the predicates.
   */
  private EventDomain selectedEventDomain;
  /**
   * Maps predicate names, and whole predicate_delimiter_ field names, to their first selected
   * value; populatePredicates seeds an empty string for each predicate of the selected domain.
   */
  private Map<String, String> selectedPredicates;
  
  
  //binds to filter checkboxes
  private boolean deviceFilterAll;
  /**
   * The All flag and the per-type flags are independent booleans: setDeviceFilters clears every
   * per-type flag when All is chosen, while injectFields may set several at once, and
   * getDeviceFilterNames unions whatever is set.
   */
  private boolean deviceFilterEmail;
  private boolean deviceFilterIM;
  private boolean deviceFilterTextDevices;
  private boolean deviceFilterVoiceDevices;
  private boolean deviceFilterBES;
  /**
   * Not created by this class; loadEvent and injectFields call methods on it, so
   * setDeviceFilterData must come first.
   */
  private DeviceFilterData deviceFilterData;
  
  private boolean hasVoiceLicense;
  private boolean voiceDeviceExists;
  /**
   * Raw favourites; the getters return xml-escaped copies and getFavoriteRecipients casts the
   * entries to Person, so the list must hold Person objects and be set before those calls.
   */
  private List<Recipient> favouritePersonList;
  /**
   * Raw favourite groups; getFavoriteRecipients casts each entry to Group.
   */
  private List<Recipient> favouriteGroupList;
  private String noJavascriptErrorMessage; //used when javascript is disabled and predicates are used
  private String warningMessage; //allows warning/messages to be sent to teh view back if need be
  private CustomMessagingPanelImpl customMessagingPanel; //used to preserve customplanel if panel not selected in current session but in a previous
  private boolean overrideDeviceRestrictions; //binds to override device restrictions checkbox
  private boolean outboundOnly; //binds to outbound only checkbox;
  private boolean bypassOutboundAuthentication;  //bind to outbound auth checkbox
  /**
   * Set true by loadScheduledMessage; injectFields then resets weekly, hourly or monthly values
   * when the submitted frequency matches the current one.
   */
  private boolean scheduledMessage = false;
  /**
   * Not created by the constructor; initializeSchedulingData or setCronSchedule must run before
   * injectFields or loadScheduledMessage, both of which call into it.
   */
  private CronScheduleViewImpl cronSchedule;
  /**
   * Used when default schedule data is created and when cron triggers are built or read.
   */
  private TimeZone timezone;
  /**
   * Read through getEventTemplateName, which falls back to the incident id when this is empty.
   */
  private String eventTemplateName;

// methods
  
  @Override
  public CustomMessagingPanelImpl getCustomMessagingPanel() {
    return this.customMessagingPanel;
  }

  /**
   * Panels are compared by reference. A new non-null panel brings in its own event domain, and
   * predicates are reset and refilled only when that domain is a different, non-null object;
   * passing null drops the panel but keeps the current domain and predicate selections.
   */
  public void setCustomMessagingPanel(CustomMessagingPanelImpl customMessagingPanel) {
    if (this.customMessagingPanel == null || this.customMessagingPanel != customMessagingPanel) {
      this.customMessagingPanel = customMessagingPanel;
      if (customMessagingPanel != null) {
        EventDomain selectedEventDomain = this.customMessagingPanel.getEventDomain();
        // Reference comparison: the panel's domain being the same instance as the current one
        // leaves existing predicate selections untouched.
        if (this.selectedEventDomain == null || this.selectedEventDomain != selectedEventDomain) {
          this.selectedEventDomain = selectedEventDomain;
          if (this.selectedEventDomain != null) {
            super.resetAll();                     //sets all predicates to ignored
            populatePredicates(this.selectedEventDomain);
          }
        }
      }
    }
  }

  @Override
  public boolean hasCustomMessagingPanel() {
    if (this.customMessagingPanel != null) {  
      return true;
    }
    return false;
  }
  
  @Override
  public List<EventDomain> getEventDomains() {
    return eventDomains;
  }

  /**
   * Copies the list, then tries to select the domain named messaging (matched case-insensitively);
   * when no such domain exists the previous selection stays.
   */
  public void setEventDomains(List<EventDomain> eventDomains) {
    this.eventDomains = new ArrayList<EventDomain>(eventDomains);
    this.setSelectedEventDomain("messaging");
  }

  @Override
  public boolean setSelectedEventDomain(String domainName) {
    // An unknown name returns null and leaves the current domain as it was. The result tells
    // whether any domain is selected, not whether this name matched: asking for an unknown name
    // while messaging is selected still returns true.
    EventDomain ed = getEventDomainByName(domainName);
    if (ed != null) {
      if (this.selectedEventDomain == null || this.selectedEventDomain != ed) {
        this.selectedEventDomain = ed;
        if (this.selectedEventDomain != null) {
          super.resetAll();                     //sets all predicates
          populatePredicates(this.selectedEventDomain);
        }
      }
    }
    if (this.selectedEventDomain != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String getSelectedEventDomainName() {
    if (this.selectedEventDomain != null) {
      return this.selectedEventDomain.getName();
    }
    return null;
  }

  /**
   * Returns the predicates of the messaging domain ordered by ranking.
   */
  @Override
  public List<Predicate> getAvailablePredicateList() {
    // Always reads the messaging domain, whatever domain is selected, and returns a new list so
    // callers cannot change the domain's own collection; the list is empty when that domain is
    // absent.
    EventDomain domain = getEventDomainByName("messaging");
    if (domain != null){
      return new ArrayList<Predicate> (domain.getPredicatesOrderedByRanking());
    }
    return new ArrayList<Predicate>();
    }

  @Override
  public String getCompanyId() {
    return companyId;
  }

  public void setCompanyId(String companyId) {
    this.companyId = companyId;
  }

  @Override
  public String getWarningMessage() {
    return warningMessage;
  }

  public void setWarningMessage(String warningMessage) {
    this.warningMessage = warningMessage;
  }
  
  @Override
  public boolean hasWarningMessage() {
    // Whitespace-only text counts as no warning, so a message of three spaces makes this return
    // false.
    if (this.warningMessage != null && !this.warningMessage.trim().equals("")) {
      return true;
    } else {
      return false;
    }
  }
  
  public void clearWarningMessage() {
    this.setWarningMessage(null);
  }

  @Override
  public String getNoJavascriptErrorMessage() {
    return noJavascriptErrorMessage;
  }

  public void setNoJavascriptErrorMessage(String noJavascriptErrorMessage) {
    this.noJavascriptErrorMessage = noJavascriptErrorMessage;
  }

  /**
   * Constructor, sets defaults: all device types are selected.
   */
  public MessagingData(){
    // Only the All filter is set; every other reference field stays null until its setter or lazy
    // getter runs.
    this.setDeviceFilterAll(true);

  }

  /**
   * Sets up a one-time schedule filled with default data.
   */
  public void initializeSchedulingData()  {
    // frequency
    setCronSchedule( new CronScheduleViewImpl(ScheduleFrequency.ONETIME) );
    
    // Uses the timezone set at this moment, so setTimezone should be called first for the defaults
    // to be in the user's zone.
    cronSchedule.createDefaultData(getTimezone());
  }
  
  /**
   * Fills the form from an existing event: text, device filters, domain, predicate values, the
   * three flag fields and recipients. Existing recipients and text fields are kept and added to,
   * not cleared.
   */
  public void loadEvent(Event event) {
    this.setIncidentId(event.getIncidentId());
    // Stored without xml-escaping, unlike text that comes through injectFields; the concatenation
    // getters unescape either way.
    this.setTextFieldValue("messageText", 
        event.getVariable("payload"));
    String subjectText = event.getVariable("subject");
    // An empty subject leaves any APPEND_SUBJECT_main value already present in place.
    if (!StringUtility.isEmptyString(subjectText)) {
      this.setTextFieldValue("APPEND_SUBJECT_main", subjectText);
    }
    // Replaces all six device checkbox flags from the event's device type list.
    this.setDeviceFilters(event.getListVariable("devicefilter"));
    List deviceNames=event.getListVariable("deviceNamefilter");
    // Duplicate device names collapse in the set before they reach the filter data.
    Set filteredDevices=new HashSet(deviceNames);
    deviceFilterData.setFilteredDevicesByName(filteredDevices);
    // The domain is selected before the variable loop so that populatePredicates has seeded the
    // keys addSelectedPredicate looks for; an unknown domain name keeps the previous domain.
    this.setSelectedEventDomain(event.getDomainName());
    
    Iterator fieldIter = event.getVariables();
    while (fieldIter.hasNext()) {
      CommodityField field = (CommodityField)fieldIter.next();
      // The lower-cased name is used both to read the list variable and to look up a predicate;
      // when a predicate is found its own name is used as the key instead.
      String fieldName = field.getName().toLowerCase();
      List fieldValues = event.getListVariable(fieldName);
      Predicate predicate = event.getDomain().getPredicateByName(fieldName);
      for (Iterator iterator = fieldValues.iterator(); iterator.hasNext();) {
        String fieldValue = (String)iterator.next();
        if (predicate != null) {
          // addSelectedPredicate stores nothing unless the name is already a key in the selected
          // predicates, so event variables that are not predicates of the domain are dropped here.
          this.addSelectedPredicate(predicate.getName(), fieldValue);
        } else {
          this.addSelectedPredicate(fieldName, fieldValue);
        }
        // The name was lower-cased above, so equalsIgnoreCase is what lets it match outboundOnly;
        // with several values the last one decides the flag.
        if (fieldName.equalsIgnoreCase("outboundOnly")) {
          this.setOutboundOnly(Boolean.parseBoolean(fieldValue));
        }
        if (fieldName.equalsIgnoreCase("bypassOutboundAuthentication")) {
          this.setBypassOutboundAuthentication(Boolean.parseBoolean(fieldValue));
        }
        if (fieldName.equalsIgnoreCase("overrideDeviceRestrictions")) {
          this.setOverrideDeviceRestrictions(Boolean.parseBoolean(fieldValue));
        }
      }
    }
    // A recipient is restored only when it appears in one of the event's source notifications and
    // its target name, as is or lower-cased, is in the event's recipients list: a target name
    // OpsTeam matches an entry opsteam.
    List<String> eventRecipients = event.getListVariable("recipients");
    Set<SourceNotification> notifications = event.getSourceNotifications();
    Collection<Recipient> messagingRecipients = this.getRecipients();
    
    // pull the recipients back from the source notifications
    for (SourceNotification sourceNotification : notifications) {
      Set<Recipient> notificationRecipientList = sourceNotification.getRecipients();
      for (final Recipient notificationRecipient : notificationRecipientList) {
        if ( eventRecipients.contains(notificationRecipient.getTargetName()) ||
            eventRecipients.contains(notificationRecipient.getTargetName().toLowerCase()) ) {
          // Added to the live recipient collection; with the default TreeSet a recipient already
          // present is not added twice.
          messagingRecipients.add(notificationRecipient);
        }
      }
    }
    
  }  
  
  /**
   * Copies occurrences, trigger, start and end dates, and template name from a stored scheduled
   * message into the current cron schedule, which must already exist.
   */
  public void loadScheduledMessage(ScheduledMessage schdMsg) {
    getCronSchedule().setScheduleOccurrencesAsInteger(
        schdMsg.getEventTemplate().getScheduleOccurrences());

    // reuse the stored cron trigger if there is one
    if (schdMsg.getCronTrigger() != null) {
      // A stored trigger is used as is, and the view's start and end dates are then derived from
      // the schedule rather than from the trigger.
      getCronSchedule().setCronTrigger(schdMsg.getCronTrigger(), 
                                       this.getTimezone(), 
                                       schdMsg.getEventTemplate().getScheduleFrequency());
      getCronSchedule().setStartEndDateToCronSchedule(this.getTimezone());
    } else {
    // otherwise build a trigger from the template's cron expression
      getCronSchedule().createCronTrigger(this.getTimezone());

      try {
        // If the expression does not parse, the exception skips the time zone and setCronTrigger
        // steps, only an error is logged, and the start and end dates are still taken from the
        // trigger that createCronTrigger produced.
        getCronSchedule().getCronTrigger().setCronExpression(
            schdMsg.getEventTemplate().getCronExpression());
        getCronSchedule().getCronTrigger().setTimeZone(this.getTimezone());
        getCronSchedule().setCronTrigger(getCronSchedule().getCronTrigger(), 
                                         this.getTimezone(), 
                                         schdMsg.getEventTemplate().getScheduleFrequency());
      } catch (ParseException e) {
        logger.error("Setting cron expression failed.");
      }
      // In this branch the view's dates come from the trigger, the reverse of the stored-trigger
      // branch.
      getCronSchedule().setStartEndDateToTrigger();
    }
    
    this.setEventTemplateName(schdMsg.getEventTemplate().getName());
    // Marks the form as an edit of a scheduled message, which changes how injectFields treats a
    // resubmitted frequency.
    this.setScheduledMessage(true);
  } // End: loadScheduledMessage()
  
  /**
   * Applies submitted request parameters to this object. The scheduling type is handled first,
   * then each entry is matched by prefix or suffix; several independent if blocks mean one entry
   * can hit more than one of them.
   */
  public void injectFields(Map<String,String[]> incomingParameterMap, boolean clearValues) {
    // when clearValues is true everything is cleared before the injection begins.
    if (clearValues) {
      // HTML forms omit unchecked checkboxes, so clearing first is what lets an unticked flag or
      // filter end up false after the injection.
      this.purgeData();
    }
    
    // Read before the loop so the frequency blocks below see the submitted frequency whatever
    // order the map returns its entries in.
    String[] schedulingOptions =
      incomingParameterMap.get("ScheduledMessaging.scheduledMessagingType");
    if (schedulingOptions != null && schedulingOptions[0] != null){
      String schedulingOption = schedulingOptions[0];
      // When the submitted frequency equals the current one on a scheduled message being edited,
      // the weekly or hourly day values, or the monthly values, are reset before the loop applies
      // the submitted ones.
      if(getCronSchedule().getFrequency().equals(schedulingOption)){
        if(isScheduledMessage() && (getCronSchedule().getFrequency().equals(ScheduleFrequency.WEEKLY.toString())
            || getCronSchedule().getFrequency().equals(ScheduleFrequency.HOURLY.toString())))
          getCronSchedule().resetWeeklyValues();
        else if(isScheduledMessage() && getCronSchedule().getFrequency().equals(ScheduleFrequency.MONTHLY.toString()))
          getCronSchedule().resetMonthlyValues();
      }
      // Set after any reset, and only when a scheduling type was submitted with a non-null first
      // value.
      getCronSchedule().setFrequency(schedulingOption);
    }

    Set<Map.Entry<String,String[]>> incomingFieldEntrySet = incomingParameterMap.entrySet();
    Iterator<Map.Entry<String,String[]>> incomingFieldEntrySetIterator = incomingFieldEntrySet.iterator();
    while (incomingFieldEntrySetIterator.hasNext()) {
      Map.Entry<String,String[]> incomingFieldEntry = incomingFieldEntrySetIterator.next();
      // Names are xml-unescaped before any prefix or suffix test. For example, "PREDICATE_a&amp;b"
      // is matched as "PREDICATE_a&b". Entries with a null or empty value array are skipped, so
      // every later branch may read element 0.
      String incomingFieldName = StringEscapeUtils.unescapeXml(incomingFieldEntry.getKey());
      String incomingFieldValues[] = incomingFieldEntry.getValue();
      if ((incomingFieldValues == null) || (incomingFieldValues.length == 0)) {
        continue;
      }

      // These three flag checks sit outside the else-if chain below, so the same entry is still
      // tested there. Matching is by prefix, and a flag is true only for exactly one value that
      // parses as true: ["true","true"] gives false.
      if(incomingFieldName.startsWith("overrideDeviceRestrictions")){
        if(incomingFieldValues.length == 1)
          overrideDeviceRestrictions = Boolean.parseBoolean(incomingFieldValues[0]);
        else
          overrideDeviceRestrictions = false;
      }

      if(incomingFieldName.startsWith("outboundOnly")){
        if(incomingFieldValues.length == 1)
          outboundOnly = Boolean.parseBoolean(incomingFieldValues[0]);
        else
          outboundOnly = false;
      }

      if(incomingFieldName.startsWith("bypassOutboundAuthentication")){
        if(incomingFieldValues.length == 1)
          bypassOutboundAuthentication = Boolean.parseBoolean(incomingFieldValues[0]);
        else
          bypassOutboundAuthentication = false;
      }
      // appended message and subject text is stored xml-escaped
      if ((incomingFieldName.startsWith("APPEND_MESSAGE_")) ||
          (incomingFieldName.startsWith("APPEND_SUBJECT_"))) {
        // set up the form field
        this.addTextField(incomingFieldName, this.htmlEncodeStrings(incomingFieldValues));
      } else if (incomingFieldName.startsWith("messageText")) {
        // Stored as submitted, while APPEND_ fields are escaped; both are unescaped by the
        // concatenation getters.
        this.addTextField(incomingFieldName, incomingFieldValues);
      } else if (incomingFieldName.startsWith("useDeviceFilter")) {
        // The filter type may come from the field name or from its values, but only the first
        // match in the order All, Email, IM, Text, Voice, BES is applied per entry: a field
        // useDeviceFilter with values useDeviceFilterEmail and useDeviceFilterIM sets only Email.
        // Flags are only ever set here, never cleared.
        List devicefiltersList = Arrays.asList(incomingFieldValues);
        if (incomingFieldName.startsWith("useDeviceFilterAll") || devicefiltersList.contains("useDeviceFilterAll")) {
          this.setDeviceFilterAll(true);
        } else if (incomingFieldName.startsWith("useDeviceFilterEmail") || devicefiltersList.contains("useDeviceFilterEmail")) {
          this.setDeviceFilterEmail(true);
        } else if (incomingFieldName.startsWith("useDeviceFilterIM") || devicefiltersList.contains("useDeviceFilterIM")) {
          this.setDeviceFilterIM(true);
        } else if (incomingFieldName.startsWith("useDeviceFilterText") || devicefiltersList.contains("useDeviceFilterText")) {
          this.setDeviceFilterTextDevices(true);
        } else if (incomingFieldName.startsWith("useDeviceFilterVoice") || devicefiltersList.contains("useDeviceFilterVoice")) {
          this.setDeviceFilterVoiceDevices(true);
        } else if (incomingFieldName.startsWith("useDeviceFilterBES") ||  devicefiltersList.contains("useDeviceFilterBES")) {
          this.setDeviceFilterBES(true);
        }
      } else if (incomingFieldName
          .equals("filteredDevices")) {
        // Duplicates collapse in the set, and the ids are applied only when exactly one distinct
        // value remains: ["7","7"] passes "7", while ["7","8"] changes nothing.
        List selectedValList = Arrays.asList(incomingFieldValues);
        Set devicesList = new HashSet(selectedValList);
        if (devicesList.size() == 1) {
          Iterator it = devicesList.iterator();
          this.deviceFilterData.setFilteredDevicesByIds(
              (String) it.next());
        }
      } else if (incomingFieldName.startsWith("PREDICATE_VALUE_")) {
        // Tested before the plain PREDICATE_ prefix, which is also a prefix of this one; otherwise
        // PREDICATE_VALUE_Region would yield the name value_region instead of region. The first
        // value goes to the selected map, all values to the predicate bean, whose lookup is used
        // without a null check.
        if (incomingFieldValues[0].equalsIgnoreCase(this.getPredicateIgnoreValue())){
          //do nothing, there is no selected predicate value, will ignore this predicate
        } else{
          String newPredicateName = incomingFieldName.substring(
          "PREDICATE_VALUE_".length()).toLowerCase();
          this.getSelectedPredicates().put(newPredicateName, incomingFieldValues[0]);
          PredicateBeanImpl predicate = this.getPredicate(newPredicateName);
          predicate.setSelectedValues(
              new ArrayList(Arrays.asList(incomingFieldValues)));
        }
      } else if (incomingFieldName.startsWith("predicate_delimiter_")) {
        if (incomingFieldValues[0].equalsIgnoreCase(this.getPredicateIgnoreValue())){
          //do nothing, there is no selected predicate value, will ignore this predicate
        } else{
          // The whole lower-cased field name, prefix included, is the key, and only the first
          // value is kept; no predicate bean is touched.
          this.getSelectedPredicates().put(incomingFieldName.toLowerCase(), incomingFieldValues[0]);
        }
      } else if (incomingFieldName.startsWith("PREDICATE_")) {
        if (incomingFieldValues[0].equalsIgnoreCase(this.getPredicateIgnoreValue())){
          //do nothing, there is no selected predicate value, will ignore this predicate
        } else{
          // The remainder after PREDICATE_ is lower-cased, so PREDICATE_Site becomes the predicate
          // site.
          String newPredicateName = incomingFieldName.substring(
          "PREDICATE_".length()).toLowerCase();
          this.getSelectedPredicates().put(newPredicateName, incomingFieldValues[0]);
          PredicateBeanImpl predicate = this.getPredicate(newPredicateName);
          predicate.setSelectedValues(new ArrayList(Arrays.asList(incomingFieldValues)));          
        }
      }
      
      // Suffix matching lets the schedule field names carry any prefix; like the frequency blocks
      // below, this test runs whatever branch above matched.
      if (incomingFieldName.endsWith("ScheduledMessaging.name"))
        this.setEventTemplateName(incomingFieldValues[0]);
      
      // one-time schedule fields
      if (cronSchedule.isOneTime()) {
        if (incomingFieldName.endsWith("ScheduledMessaging.OT.startDate")) {
          getCronSchedule().setStartDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.OT.startTime")) {
          getCronSchedule().setStartTime(incomingFieldValues[0]);
        }
      }

      // setup scheduled messaging here
      if (cronSchedule.isHourly()) {
        if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.startDate")) {
          getCronSchedule().setStartDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.endDate"))  {
          getCronSchedule().setEndDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.sunday"))  {
          getCronSchedule().setOnSunday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.monday"))  {
          getCronSchedule().setOnMonday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.tuesday"))  {
          getCronSchedule().setOnTuesday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.wednesday"))  {
          getCronSchedule().setOnWednesday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.thursday"))  {
          getCronSchedule().setOnThursday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.friday"))  {
          getCronSchedule().setOnFriday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.saturday"))  {
          getCronSchedule().setOnSaturday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.every"))  {
          getCronSchedule().setHourlyInterval(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.startTime"))  {
          getCronSchedule().setStartTime(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.endTime"))  {
          getCronSchedule().setEndHours(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.scheduleOccurrences")) {
          getCronSchedule().setScheduleOccurrences(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Hourly.recurrenceEndType")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setRecurrenceEndType(Integer.valueOf(incomingFieldValues[0]));
          }
        }
      } //end if (cronSchedule.isHourly())

      // Weekly fields mirror the hourly ones without interval or end time; empty occurrence and
      // end-type values are skipped rather than applied.
      if (cronSchedule.isWeekly()) {
        if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.startDate")) {
          getCronSchedule().setStartDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.endDate"))  {
          getCronSchedule().setEndDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.sunday"))  {
          getCronSchedule().setOnSunday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.monday"))  {
          getCronSchedule().setOnMonday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.tuesday"))  {
          getCronSchedule().setOnTuesday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.wednesday"))  {
          getCronSchedule().setOnWednesday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.thursday"))  {
          getCronSchedule().setOnThursday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.friday"))  {
          getCronSchedule().setOnFriday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.saturday"))  {
          getCronSchedule().setOnSaturday(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.startTime"))  {
          getCronSchedule().setStartTime(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.scheduleOccurrences")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setScheduleOccurrences(incomingFieldValues[0]);
          }
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Weekly.recurrenceEndType")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setRecurrenceEndType(Integer.valueOf(incomingFieldValues[0]));
          }
        }
      } // end if (cronSchedule.isWeekly())

      // Monthly fields. The schedule type is parsed without an empty check, so an empty value
      // throws NumberFormatException; the day of month is passed on as text, while the week
      // interval and day of week are parsed as integers.
      if (cronSchedule.isMonthly()) {
        if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.startDate")) {
          getCronSchedule().setStartDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.endDate"))  {
          getCronSchedule().setEndDate(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.january"))  {
          getCronSchedule().setOnJanuary(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.february"))  {
          getCronSchedule().setOnFebruary(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.march"))  {
          getCronSchedule().setOnMarch(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.april"))  {
          getCronSchedule().setOnApril(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.may"))  {
          getCronSchedule().setOnMay(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.june"))  {
          getCronSchedule().setOnJune(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.july"))  {
          getCronSchedule().setOnJuly(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.august"))  {
          getCronSchedule().setOnAugust(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.september"))  {
          getCronSchedule().setOnSeptember(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.october"))  {
          getCronSchedule().setOnOctober(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.november"))  {
          getCronSchedule().setOnNovember(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.december"))  {
          getCronSchedule().setOnDecember(Boolean.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.scheduleType"))  {
          getCronSchedule().setMonthlyScheduleType(Integer.valueOf(incomingFieldValues[0]));
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.startDay")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setMonthlyDOM(incomingFieldValues[0]); 
          }
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.interval")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setIntervalWOM(Integer.valueOf(incomingFieldValues[0]));
          }
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.DOW")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setMonthlyDOW(Integer.valueOf(incomingFieldValues[0]));
          }
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.startTime"))  {
          getCronSchedule().setStartTime(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.startTimeDOW"))  {
          getCronSchedule().setStartTimeDOW(incomingFieldValues[0]);
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.scheduleOccurrences")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setScheduleOccurrences(incomingFieldValues[0]);
          }
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Monthly.recurrenceEndType")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setRecurrenceEndType(Integer.valueOf(incomingFieldValues[0]));
          }
        }    
      } // end if (cronSchedule.isMonthly())
      
      
      // Yearly fields use their own start date setter and a start and end year instead of an end
      // date.
      if (cronSchedule.isYearly()) {
        if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.startDate")) {
          getCronSchedule().setYearlyStartDate(incomingFieldValues[0]);        
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.startTime")) {
          getCronSchedule().setStartTime(incomingFieldValues[0]);        
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.startYear")) {
          getCronSchedule().setStartYear(incomingFieldValues[0]);        
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.endYear")) {
          getCronSchedule().setEndYear(incomingFieldValues[0]);        
        }
        else if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.scheduleOccurrences")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setScheduleOccurrences(incomingFieldValues[0]);
          }
        } 
        else if (incomingFieldName.endsWith("ScheduledMessaging.Yearly.recurrenceEndType")) {
          if (!StringUtility.isEmptyString(incomingFieldValues[0])) {
            getCronSchedule().setRecurrenceEndType(Integer.valueOf(incomingFieldValues[0]));
          }
        }
      } // end if (cronSchedule.isYearly())
      
    } // end while ()
  }
  
  // Clears the selection state left behind by a previous use of this object.
  // Calendar state is not included.
  public void purgeData() {
    // Recipients, incident id, selected domain, predicate map and text field map object survive;
    // only their selections and contents listed here are cleared.
    super.resetInputs();
    this.getTextFields().clear(); 
    //
    this.setDeviceFilterAll(false);
    this.setDeviceFilterEmail(false);
    this.setDeviceFilterIM(false);
    this.setDeviceFilterTextDevices(false);
    this.setDeviceFilterVoiceDevices(false);
    this.setDeviceFilterBES(false);
    // A new map replaces the old one, so a map obtained earlier from getSelectedPredicates keeps
    // its contents; this also drops the empty keys that populatePredicates seeded.
    this.setSelectedPredicates(new HashMap<String, String>());
    this.bypassOutboundAuthentication = false;
    this.outboundOnly = false;
    this.overrideDeviceRestrictions = false;
    this.clearWarningMessage();
  }
  
  /**
   * Returns the text field map, creating it if needed.
   */
  @Override
  public Map<String,String[]> getTextFields() {
    // Created lazily, so this getter never returns null.
    if (textFields==null) {
      this.setTextFields(new HashMap<String,String[]>());
    }
    return textFields;
  }

  /**
   * Filter out all fields except for message body text fields...
   * @return a map containing all text fields where key starts with "APPEND_MESSAGE_" or "messageText"
   */
  @Override
  public Map<String,String[]> getMessageBodyFields() {
    // A new map, but its value arrays are the same objects as in the text field map.
    Map<String,String[]> msgBodyFields = new HashMap<String,String[]>();
    for (Map.Entry<String,String[]> field : this.getTextFields().entrySet()){
      if (field.getKey().startsWith("APPEND_MESSAGE_") ||
          field.getKey().startsWith("messageText"))
        msgBodyFields.put(field.getKey(), field.getValue());
    }
    return msgBodyFields;
  }
  
  /**
   * Filter out all fields except for message subject fields...
   * @return a map containing all text fields where the key starts with "APPEND_SUBJECT_"... 
   */
  @Override
  public Map<String,String[]> getSubjectFields() {
    Map<String,String[]> subjectFields = new HashMap<String,String[]>();
    for (Map.Entry<String,String[]> field : this.getTextFields().entrySet()){
      if (field.getKey().startsWith("APPEND_SUBJECT_")) {
        subjectFields.put(field.getKey(), field.getValue());
      }
    }
    return subjectFields;
  }

  /**
   * Returns a flattened version of all the subject fields.
   * @return the subject values joined with " - " and xml-unescaped.
   */
  @Override
  public String getConcatenatedSubject() {
    // The " - " delimiter goes only between values of one field; values of different subject
    // fields are joined with nothing between them, in HashMap order. For main ["a","b"] and extra
    // ["c"] the result is "a - bc" or "ca - b".
    StringBuilder buffer = new StringBuilder(CONCATENATED_SUBJECT_MAX);
    Map<String,String[]> subjectFields = this.getSubjectFields();
    Iterator<Map.Entry<String,String[]>> iterator = subjectFields.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry<String,String[]> subjectEntry = iterator.next();
      String[] values = subjectEntry.getValue();
      for (int i=0;i<values.length;i++) {
        buffer.append(values[i]);
        // only add a delimiter between fields
        if (i!=values.length-1) {
          buffer.append(" - ");
        }
      }
    }
    // Unescaping restores text escaped by injectFields; text stored raw by loadEvent that happens
    // to contain entity text is decoded as well.
    return this.htmlDecodeString( buffer.toString() );
  }

  /**
   * Returns a flattened version of all the body fields where we take each field value and append
   * it to the prev value on a new line.
   * @return the concatenated message, xml-unescaped.
   */
  @Override
  public String getConcatenatedMessageBody() {
    StringBuilder buffer = new StringBuilder(CONCATENATED_MESSAGE_MAX);
    Map<String,String[]> messageFields = this.getMessageBodyFields();
    // Empty arrays by default, so a missing field simply adds nothing in the loops below.
    String[] defaultMessageText = {};
    String[] additionalMessageText = {};
    Iterator<Map.Entry<String,String[]>> iterator = messageFields.entrySet().iterator();

    // parse the known fields into known variables for clarity
    while (iterator.hasNext()) {
      Map.Entry<String,String[]> subjectEntry = iterator.next();
      // If several keys start with this prefix, only the value array of the last one met in
      // HashMap order is used; the same holds for APPEND_MESSAGE_ keys below.
      if (subjectEntry.getKey().startsWith("messageText")) {
        defaultMessageText = subjectEntry.getValue();
      }
      if (subjectEntry.getKey().startsWith("APPEND_MESSAGE_")) {
        additionalMessageText = subjectEntry.getValue();
      }
    }

    // Default text comes before appended text: messageText ["Hello"] and an addendum ["Bye"] give
    // "Hello\nBye".
    for (String messageEntry: defaultMessageText) {
      //  for readibility, we add new line for each new message entry, but not at the start
      if (buffer.length() != 0) {
        buffer.append("\n");
      }
      buffer.append(messageEntry);
    }

    for (String messageEntry: additionalMessageText) {
      //  for readibility, we add new line for each new message entry, but not at the start
      if (buffer.length() != 0) {
        buffer.append("\n");
      }
      buffer.append(messageEntry);
    }
    
    return this.htmlDecodeString( buffer.toString() );
    
  }
  
  public void setTextFields(Map<String,String[]> textFields) {
    this.textFields = textFields;
  }

  public void setTextFieldValues(String fieldName, String[] value) {
    Map<String,String[]> fields = this.getTextFields();
    fields.put(fieldName,value);       // the value is stored as given, without encoding
  }

  @Override
  public String[] getTextFieldValues(String fieldName) {
    return this.getTextFields().get(fieldName);
  }
  
  @Override
  public void setTextFieldValue(String fieldName, String value) {
    String[] array = new String[] {value};
    this.setTextFieldValues(fieldName, array);
  }
  
  /**
   * Returns the first value only; a stored zero-length array would throw
   * ArrayIndexOutOfBoundsException, though injectFields never stores one.
   */
  @Override
  public String getTextFieldValue(String fieldName) {
    // the field may not be in the map yet (first page load) or may have been removed
    String[] values = this.getTextFieldValues(fieldName);
    if (values == null) {
      return "";
    }
    return values[0];
  }

  @Override
  public String getMessageText() {
    return this.getTextFieldValue("messageText");
  }

  @Override
  public String getSubjectText() {
    // Returned as stored, so a subject that came through injectFields is still xml-escaped here,
    // unlike getConcatenatedSubject.
    return this.getTextFieldValue("APPEND_SUBJECT_main");
  }

  @Override
  public String getAddendumText() {
    // Also returned as stored, so injected addendum text is still xml-escaped.
    return this.getTextFieldValue("APPEND_MESSAGE_addendum");
  }

  public void addTextField(String name, String[] value) {
    getTextFields().put(name,value);
  }
  
  @Override
  public boolean hasRecipients() {
    // Goes through getRecipients, so the collection is created if it did not exist yet.
    if (!this.getRecipients().isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Checks each recipient in the recipients list to see if they isDeleted field is true.
   * If so, it means that this message has dead recipients and therefore cannot be sent.
   * @return a true if at least one recipient has been deleted, otherwise false. 
   */

  public boolean hasDeletedRecipients() {
    for (Recipient recipient : this.getRecipients()) {
      if (recipient.getIsDeleted()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets the list of recipients that have been deleted, and creates a warning message
   * naming them. The message is left unchanged if there are no deleted recipients.
   */
  public void setDeletedRecipientsWarningMessage() {
    // Names are joined with ", " in collection order, and an existing warning is replaced only
    // when at least one deleted recipient is found; deleted recipients Ops and Night shift give
    // the prefix followed by "Ops, Night shift".
    String deletedRecipientsList = "";
    for (Recipient recipient : this.getRecipients()) {
      if (recipient.getIsDeleted()) {
        if (!deletedRecipientsList.equals("")) {
          deletedRecipientsList += ", ";
        } 
        deletedRecipientsList += recipient.getDisplayName();
      }
    }
    if (!deletedRecipientsList.equals("")) {
      this.setWarningMessage(this.DELETED_RECIPIENTS_MESSAGE + deletedRecipientsList);
    }
  }
  
  public void addRecipient(Recipient recipient) {
    // The contains test keeps duplicates out even when setRecipients has installed a collection
    // type that allows them.
    if (!this.getRecipients().contains(recipient)) {
      this.getRecipients().add(recipient);
    }
  }
  
  public void removeRecipient(Recipient recipient) {
    this.getRecipients().remove(recipient);
  }
  
  public void removeRecipient(long recipientId) {
    // Iterator.remove lets matches be removed during the loop without
    // ConcurrentModificationException, and every recipient with this id is removed, not just the
    // first.
    Iterator iter = this.getRecipients().iterator();
    while (iter.hasNext()) {
      Recipient recipient = (Recipient)iter.next();
      if (recipient.getId() == recipientId) {
        iter.remove();
      }
    }
  }
  
  @Override
  public Collection<Recipient> getRecipients() {
    if (recipients==null) {
      this.setRecipients(new TreeSet<Recipient>());
    }
    return recipients;
  }
  
  @Override
  public Collection<Recipient> getRecipients(String category) {
    // An empty or null category yields an empty set; otherwise categories match case-insensitively
    // and the result is a new HashSet, so the stored order is not kept.
    if (StringUtility.isEmptyString(category)) {
      return new HashSet<Recipient>();
    }
    Collection<Recipient> recipientSet = new HashSet<Recipient>();
    for(Recipient recipient : this.getRecipients()) {
      if (recipient.getCategoryName().equalsIgnoreCase(category)) {
        recipientSet.add(recipient);
      }
    }
    return recipientSet;
  }
  
  @Override
  public Collection<Recipient> getPersons() {
    return this.getRecipients("PERSON");
  }
  
  @Override
  public Collection<Recipient> getGroups() {
    return this.getRecipients("GROUP");
  }
  
  @Override
  public Collection<String> getRecipientTargetNames() {
    // A HashSet, so recipients sharing a notification target name yield one entry.
    Collection<String> targetNames = new HashSet<String>();
    for(Recipient recipient : this.getRecipients()) {
      targetNames.add(recipient.getNotificationTargetName());
    }
    return targetNames;
  }
  
  /**
   * @return the device types that should be filultered on.  Will not have duplicates.
   */
  @Override
  public Collection<String> getDeviceFilterNames() {
    // All adds the viewable type names, which may overlap the individual choices; the set removes
    // the overlap.
    Collection<String> deviceTypeNames = new HashSet<String>();
    
    if (this.isDeviceFilterAll()) {
      deviceTypeNames.addAll(DeviceType.getViewableDeviceTypeNames());
    }
    if (this.isDeviceFilterEmail()) {
      deviceTypeNames.add(DeviceType.EMAIL.getName());
    }
    if (this.isDeviceFilterIM()) {
      deviceTypeNames.add(DeviceType.IM.getName());
    }
    if (this.isDeviceFilterTextDevices()) {
      deviceTypeNames.addAll(DeviceType.getTextDeviceTypeNames());
    }
    if (this.isDeviceFilterVoiceDevices()) {
      deviceTypeNames.add(DeviceType.VOICE.getName());
    }
    if (this.isDeviceFilterBES()) {
      deviceTypeNames.add(DeviceType.BES.getName());
    }
    return deviceTypeNames;
    
  }

  /**
   * Returns copies of the recipients that carry only the id, the category and the
   * xml-escaped target name.
   */
  @Override
  public Iterator<Recipient> getRecipientIterator() {
    // These are new objects, so escaping the target name leaves the stored recipients untouched.
    // For example, "a<b" is returned as "a&lt;b".
    Iterator<Recipient> iter = this.getRecipients().iterator();
    // Only id, category and escaped target name are copied; every other field of the copy keeps
    // the default of GroupableRecipientImpl.
    ArrayList<Recipient> recipients = new ArrayList<Recipient>();
    while (iter.hasNext()) {
      Recipient r = iter.next();
      Recipient re = new GroupableRecipientImpl();
      re.setId(r.getId());
      re.setCategory(r.getCategory());
      re.setTargetName(StringEscapeUtils.escapeXml(r.getTargetName()));
      recipients.add(re);
    }
    return recipients.iterator();
  }
  
  public void setRecipients(Collection<Recipient> recipients) {
    this.recipients = recipients;
  }

  @Override
  public String getIncidentId() {
    return incidentId;
  }

  public void setIncidentId(String incidentId) {
    this.incidentId = incidentId;
  }

  @Override
  public boolean isDeviceFilterAll() {
    return deviceFilterAll;
  }

  public void setDeviceFilterAll(boolean deviceFilterAll) {
    this.deviceFilterAll = deviceFilterAll;
  }

  @Override
  public boolean isDeviceFilterEmail() {
    return deviceFilterEmail;
  }

  public void setDeviceFilterEmail(boolean deviceFilterEmail) {
    this.deviceFilterEmail = deviceFilterEmail;
  }

  @Override
  public boolean isDeviceFilterIM() {
    return deviceFilterIM;
  }

  public void setDeviceFilterIM(boolean deviceFilterIM) {
    this.deviceFilterIM = deviceFilterIM;
  }

  @Override
  public boolean isDeviceFilterTextDevices() {
    return deviceFilterTextDevices;
  }

  public boolean isDeviceFilterText() {
    return deviceFilterTextDevices;
  }


  public void setDeviceFilterTextDevices(boolean deviceFilterTextDevices) {
    this.deviceFilterTextDevices = deviceFilterTextDevices;
  }

  @Override
  public boolean isDeviceFilterVoiceDevices() {
    return deviceFilterVoiceDevices;
  }

  public boolean isDeviceFilterVoice() {
    return deviceFilterVoiceDevices;
  }

  public void setDeviceFilterVoiceDevices(boolean deviceFilterVoiceDevices) {
    this.deviceFilterVoiceDevices = deviceFilterVoiceDevices;
  }
  
  @Override
  public boolean isDeviceFilterBES() {
    return deviceFilterBES;
  }

  public void setDeviceFilterBES(boolean deviceFilterBES) {
    this.deviceFilterBES = deviceFilterBES;
  }

  @Override
  public String getPredicateIgnoreValue() {
    // Never returns null, so the comparisons in injectFields always have a string to compare with.
    return (predicateIgnoreValue == null ? "" : predicateIgnoreValue);
  }

  public void setPredicateIgnoreValue(String listExclude) {
    this.predicateIgnoreValue = listExclude;
  }

  @Override
  public Map<String,String> getSelectedPredicates(){
    // Created lazily; purgeData and setSelectedPredicates may later swap in another map.
    if (selectedPredicates == null) {
      selectedPredicates = new HashMap<String,String>();
    }
    return this.selectedPredicates;
  }
  
  public void setSelectedPredicates(Map<String,String> selectedPredicates){
    this.selectedPredicates = selectedPredicates;
  }
  
  /**
   * Acts only when the name is already a key, which for domain predicates means populatePredicates
   * seeded it. The presence test uses the name as given while the value is stored under its
   * lower-cased form; for a name such as region both are the same key. Values are appended to the
   * bean's selected list, so loading twice gives repeated entries.
   */
  public void addSelectedPredicate(String predicateName, String predicateValue){
    Map<String,String> selectedPredicateValues = this.getSelectedPredicates();
    if (selectedPredicateValues.containsKey(predicateName)) {
      selectedPredicateValues.put(predicateName.toLowerCase(), predicateValue);
      PredicateBeanImpl predicateBean = this.getPredicate(predicateName);
      if (!this.hasPredicate(predicateName)) {
        predicateBean.setPredicateName(predicateName);
      }
      predicateBean.getSelectedValues().add(predicateValue);
    }
  }
  
  @Override
  public List<Person> getFavouritePersonList() {
    // Builds escaped copies each call; entries are cast to Person, so a plain Recipient in the
    // list throws ClassCastException.
    List<Person> fpl = new ArrayList<Person>();
    Iterator iter = this.favouritePersonList.iterator();
    while(iter.hasNext()) {
      Person p = new PersonImpl();
      Person r = (Person) iter.next();
      p.setId(r.getId());
      p.setLastName(StringEscapeUtils.escapeXml(r.getLastName()));
      p.setFirstName(StringEscapeUtils.escapeXml(r.getFirstName()));
      p.setTargetName(StringEscapeUtils.escapeXml(r.getTargetName()));
      fpl.add(p);
    }
    return fpl;
  }
  
  @Override
  public Iterator<Person> getFavouritePersonsIterator() {
    return getFavouritePersonList().iterator();
  }
  
  public void setFavouritePersonList(List<Recipient> favouritePersonList) {
    this.favouritePersonList = favouritePersonList;
  }

  @Override
  public List<Group> getFavouriteGroupList() {
    // Copies only the id and the escaped target name into each new GroupImpl.
    List<Group> fgl = new ArrayList<Group>();
    Iterator iter = this.favouriteGroupList.iterator();
    while(iter.hasNext()) {
      Group g = new GroupImpl();
      Recipient r = (Recipient) iter.next();
      g.setId(r.getId());
      g.setTargetName(StringEscapeUtils.escapeXml(r.getTargetName()));
      fgl.add(g);
    }
    return fgl;
  }

  @Override
  public Iterator<Group> getFavouriteGroupsIterator() {
    return getFavouriteGroupList().iterator();
  }

  public void setFavouriteGroupList(List<Recipient> favouriteGroupList) {
    this.favouriteGroupList = favouriteGroupList;
  }
  
  /**
   *   Returns the favourite persons and groups as view objects that can be used by the UI. 
   */
  public List<Recipient> getFavoriteRecipients() {
    // Persons come first, then groups, each wrapped in a view with a prefixed value and label;
    // both lists must be set before this is called.
    List<Recipient> favorites = new ArrayList<Recipient>();
    Iterator personIterator = favouritePersonList.iterator();      
    while (personIterator.hasNext()) {
      favorites.add(new FavoritePersonView((Person) personIterator.next()));
    }
    Iterator groupIterator = favouriteGroupList.iterator();
    while (groupIterator.hasNext()) {
      favorites.add(new FavoriteGroupView((Group) groupIterator.next()));
    }
    return favorites;
  }

  
  @Override
  public boolean hasEventDomainTextPredicates() {
    // Scans the inherited predicate map that populatePredicates fills for the selected domain and
    // stops at the first STRING predicate.
    for (Predicate predicate : getPredicateMap().values()) {
      if (predicate.getType()==CustomType.STRING) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public boolean hasEventDomainListPredicates() {
    for (Predicate predicate : getPredicateMap().values()) {
      if (predicate.getType()==CustomType.LIST) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public boolean hasEventDomainPredicates(CustomType customType) {
    // The general form of the two checks above: true as soon as any predicate in the map has the
    // given type.
    for (Predicate predicate : getPredicateMap().values()) {
      if (predicate.getType()==customType) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Works by removing each given type from the viewable type names; if none remain, every viewable
   * type was listed and the single All flag replaces the individual flags. Types outside the
   * viewable set still set their own flag but do not count towards All.
   */
  private void setDeviceFilters(Collection<String> deviceTypes) {
    Collection<String> deviceFilterNames = DeviceType.getViewableDeviceTypeNames();

    this.setDeviceFilterAll(false);
    this.setDeviceFilterEmail(false);
    this.setDeviceFilterIM(false);
    this.setDeviceFilterTextDevices(false);
    this.setDeviceFilterVoiceDevices(false);
    this.setDeviceFilterBES(false);
    for(String deviceType : deviceTypes) {
      deviceFilterNames.remove(deviceType);
      if (DeviceType.EMAIL.getName().equals(deviceType)) {
        this.setDeviceFilterEmail(true);
      }
      if (DeviceType.IM.getName().equals(deviceType)) {
        this.setDeviceFilterIM(true);
      }
      if (DeviceType.getTextDeviceTypeNames().contains(deviceType)) {
        this.setDeviceFilterTextDevices(true);
      }
      if (DeviceType.VOICE.getName().equals(deviceType)) {
        this.setDeviceFilterVoiceDevices(true);
      }
      if (DeviceType.BES.getName().equals(deviceType)) {
        this.setDeviceFilterBES(true);
      }
    }
    if (deviceFilterNames.isEmpty()) {
      // all devices selected
      this.setDeviceFilterAll(true);
      this.setDeviceFilterEmail(false);
      this.setDeviceFilterIM(false);
      this.setDeviceFilterTextDevices(false);
      this.setDeviceFilterVoiceDevices(false);
      this.setDeviceFilterBES(false);
    }
  }
  
  /**
   * html encodes a whole string to avoid markup.
   * @param value
   * @return a properly doctored string (we applied the StringEscapeUtils to it).
   */
  private String htmlEncodeString(String value) { 
    return StringEscapeUtils.escapeXml(value);
  }

  /*
   * encodes every value of the array
   */
  private String[] htmlEncodeStrings(String[] values) {
    // The output array has the same length as the input. Each value is xml-escaped, so "a<b"
    // becomes "a&lt;b".
    String[] encodedValues = new String[values.length];
    for (int i=0;i<values.length;i++) {
      encodedValues[i] = this.htmlEncodeString(values[i]); 
    }
    return encodedValues;
  }

  /**
   * html decodes a whole string to expand out the markup.
   * @param value
   * @return a properly doctored string (we applied the StringEscapeUtils to it).
   */
  private String htmlDecodeString(String value) { 
    return StringEscapeUtils.unescapeXml(value);
  }

  /**
   * @param domain
   */
  private void populatePredicates(EventDomain domain) {
    // Existing selected values are kept and only missing names get an empty value, while every
    // predicate is registered as a bean and in the predicate map in ranking order.
    for (Predicate predicate : domain.getPredicatesOrderedByRanking()) {
      if (this.getSelectedPredicates().get(predicate.getName()) == null) {
        this.getSelectedPredicates().put(predicate.getName(), "");
      }
      this.addPredicateBean(predicate);
      this.getPredicateMap().put(predicate.getName(), predicate);
    }
  }
  
  /**
   * @param domainName
   * @return the requested domain or null if it doesn't exist
   */
  private EventDomain getEventDomainByName(String domainName ) {
    // Case-insensitive, first match wins; calling this before setEventDomains means iterating a
    // null list.
    for (EventDomain domain : this.getEventDomains()) {
      if (domain.getName().equalsIgnoreCase(domainName)) {
        return domain;
      }
    }
    return null;
  }
  
  /**
   * Returns the live text field map, not a copy, so changes made through the list show up in this
   * object.
   */
  public List<Object> registerMyEquates() {
    List<Object> equates = new ArrayList<Object>();
    equates.add(this.getTextFields());
    return equates;
  }

  public boolean isOverrideDeviceRestrictions() {
    return overrideDeviceRestrictions;
  }

  public void setOverrideDeviceRestrictions(boolean overrideDeviceRestrictions) {
    this.overrideDeviceRestrictions = overrideDeviceRestrictions;
  }

  public boolean isOutboundOnly() {
    return outboundOnly;
  }

  public void setOutboundOnly(boolean outboundOnly) {
    this.outboundOnly = outboundOnly;
  }


  /**
   *   A view of a favourite person for the UI, with a prefixed value and label.
   */
  public static class FavoritePersonView extends PersonImpl implements Person {
    private final String value;
    private final String label; 
    
    /**
     * The value is "P" followed by the id, so id 42 gives P42. The label uses the display name
     * unescaped, while the names and target name are xml-escaped.
     */
    public FavoritePersonView(Person person) {
      this.value =  "P" + Long.toString(person.getId());
      this.label =  "(P)" + person.getDisplayName();
      this.setId(person.getId());
      this.setLastName(StringEscapeUtils.escapeXml(person.getLastName()));
      this.setFirstName(StringEscapeUtils.escapeXml(person.getFirstName()));
      this.setTargetName(StringEscapeUtils.escapeXml(person.getTargetName()));
      this.setCategory(person.getCategory());
    }
    
    public String getLabel() {
      return this.label;
    }
    
    public String getValue() {
      return this.value;
    }
       
  }

  
  public static class FavoriteGroupView extends GroupImpl implements Group {
    private final String value;
    private final String label; 
    
    /**
     * The value is "G" followed by the id; only the target name is escaped, and the label uses the
     * display name as given.
     */
    public FavoriteGroupView(Group group) {
      this.value =  "G" + Long.toString(group.getId());
      this.label =  "(G)" + group.getDisplayName();
      this.setId(group.getId());
      this.setTargetName(StringEscapeUtils.escapeXml(group.getTargetName()));
      this.setCategory(group.getCategory());
    }
    
    public String getLabel() {
      return this.label;
    }
    
    public String getValue() {
      return this.value;
    }
       
  }

  public CronScheduleViewImpl getCronSchedule() {
    return cronSchedule;
  }

  public void setCronSchedule(CronScheduleViewImpl cronSchedule) {
    this.cronSchedule = cronSchedule;
  }

  public boolean isScheduledMessage() {
    return scheduledMessage;
  }

  public void setScheduledMessage(boolean scheduledMessage) {
    this.scheduledMessage = scheduledMessage;
  }

  public TimeZone getTimezone() {
    return timezone;
  }

  public void setTimezone(TimeZone timezone) {
    this.timezone = timezone;
  }

  // falls back to the incident id when no name is set
  public String getEventTemplateName() {
    // The fallback is stored, so later calls keep returning that incident id even if the incident
    // id changes afterwards.
    if (StringUtility.isEmptyString(eventTemplateName))
      setEventTemplateName(getIncidentId());
    
    return eventTemplateName;
  }

  public void setEventTemplateName(String eventTemplateName) {
    this.eventTemplateName = eventTemplateName;
  }

  // copies name, occurrences and frequency onto the event template
  public void setEventTemplateDetails(ScheduledMessage scheduleMessage) {
    // The name may be the incident id fallback; occurrences and frequency are read from the
    // current cron schedule, which must be set.
    scheduleMessage.getEventTemplate().setName(getEventTemplateName());
    scheduleMessage.getEventTemplate().setScheduleOccurrences(getCronSchedule().getScheduleOccurrencesAsInteger());
    scheduleMessage.getEventTemplate().setScheduleFrequency(getCronSchedule().getScheduleFrequency());
  }
  
  public boolean hasVoiceLicense() {
    return hasVoiceLicense;
  }

  public void setHasVoiceLicense(boolean voiceLicense) {
    this.hasVoiceLicense = voiceLicense;
  }

  public boolean isBypassOutboundAuthentication() {
    return bypassOutboundAuthentication;
  }

  public void setBypassOutboundAuthentication(boolean bypassOutboundAuthentication) {
    this.bypassOutboundAuthentication = bypassOutboundAuthentication;
  }

  public boolean isVoiceDeviceExists() {
    return voiceDeviceExists;
  }

  public void setVoiceDeviceExists(boolean voiceDeviceExists) {
    this.voiceDeviceExists = voiceDeviceExists;
  }

  @Override
  public String toString() {
    // Reflection prints every field, including text fields, recipients and the schedule, through
    // their own toString methods.
    return ToStringBuilder.reflectionToString(this);
  }

  /**
   * @return the deviceFilterData
   */
  @Override
  public DeviceFilterData getDeviceFilterData() {
    return deviceFilterData;
  }

  /**
   * @param deviceFilterData the deviceFilterData to set
   */
  public void setDeviceFilterData(DeviceFilterData deviceFilterData) {
    this.deviceFilterData = deviceFilterData;
  }
  
}
