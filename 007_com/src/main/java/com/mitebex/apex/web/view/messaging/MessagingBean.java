/*
 * Declares what messaging JSP pages read and set through a messaging bean. This covers event
 * domains and predicates, recipients, persons and groups, text, subject and message-body field
 * maps, device-type filter flags and favourites. The constants fix the form name, data keys and
 * field-name prefixes that pages and implementations must share, so a changed value must match on
 * both sides.
 */
package com.mitebex.apex.web.view.messaging;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.messaging.CustomMessagingPanelImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.cocoon.jsp.DeviceFilterData;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilized by Messaging JSP pages to exchange messaging data.
 */
public interface MessagingBean {

	
 
	/**
	 * Fields in an interface are always public, static and final, whether or not they are declared
	 * that way.
	 */
	public final String MESSAGE_TEXT_ID = "messageText";
	public static final String HTTP_FORM_NAME = "QUICK_MESSAGE_FORM";
	public static final String MESSAGE_DATA_RECIPIENT_LIST_KEY = "messageRecipientList";
	public static final String MESSAGE_DATA_KEY = "messageData";
	/**
	 * Prefix for form fields whose values make up the message body. SUBJECT_FIELD_PREFIX does the
	 * same for the subject.
	 */
	public static final String MESSAGE_BODY_FIELD_PREFIX = "APPEND_MESSAGE_";
	/**
	 * Base prefix of the device filter field names. The derived names below are the prefix plus a
	 * device type, such as "useDeviceFilterEmail".
	 */
	public static final String DEVICE_FILTER_FIELD_PREFIX        = "useDeviceFilter";
    public static final String DEVICENAME_FILTER_FIELD_PREFIX    = "devicename_";
    /**
     * The "All" variant sits beside the per-type flags, and isDeviceFilterAll reports it
     * separately.
     */
    public static final String DEVICE_FILTER_FIELD_ALL = DEVICE_FILTER_FIELD_PREFIX + "All";
    public static final String DEVICE_FILTER_FIELD_EMAIL = DEVICE_FILTER_FIELD_PREFIX + "Email";
    public static final String DEVICE_FILTER_FIELD_TEXT = DEVICE_FILTER_FIELD_PREFIX + "Text";
    public static final String DEVICE_FILTER_FIELD_VOICE = DEVICE_FILTER_FIELD_PREFIX + "Voice";
    public static final String DEVICE_FILTER_FIELD_IM = DEVICE_FILTER_FIELD_PREFIX + "IM";
    public static final String DEVICE_FILTER_FIELD_BES  = DEVICE_FILTER_FIELD_PREFIX + "BES";
    /**
     * Prefixes that tell recipient and predicate form fields apart from the other request fields.
     */
    public final static String RECIPIENT_FIELD_PREFIX = "RECIPIENT_";
    public static final String PREDICATE_FIELD_PREFIX = "PREDICATE_";
    public static final String SUBJECT_FIELD_PREFIX = "APPEND_SUBJECT_";
    /**
     * Key under which the DeviceFilterData returned by getDeviceFilterData is stored.
     */
    public static final String DEVICEFILTER_DATA_KEY = "deviceFilterData";
	
	public boolean setSelectedEventDomain( String eventDomainName );
	public List<EventDomain> getEventDomains();
	public List<Predicate> getAvailablePredicateList();
	public String getCompanyId();
	public String getNoJavascriptErrorMessage();
	public boolean hasWarningMessage();
	public String getWarningMessage();
	/**
	 * Each map goes from a field name to all of the values submitted for that name, which is why
	 * the values are String arrays.
	 */
	public Map<String,String[]> getTextFields();
	public Map<String,String[]> getMessageBodyFields();
	public Map<String,String[]> getSubjectFields();
	public String getConcatenatedSubject();
	public String getConcatenatedMessageBody();
	/**
	 * Returns every value for one text field key, while getTextFieldValue returns a single value.
	 */
	public String[] getTextFieldValues( String key );
	public void setTextFieldValue( String key, String value );
	public String getTextFieldValue( String key );
	public boolean hasRecipients();
	public Collection<Recipient> getRecipients();
	/**
	 * Returns the recipients for the given id, next to the full collection from getRecipients().
	 */
	public Collection<Recipient> getRecipients( String id );
	public Collection<Recipient> getPersons();
	public Collection<Recipient> getGroups();
	public Collection<String> getRecipientTargetNames();
	public Collection<String> getDeviceFilterNames();
	public Iterator<Recipient> getRecipientIterator();
	public String getIncidentId();
	public boolean isDeviceFilterAll();
	public boolean isDeviceFilterEmail();
	public boolean isDeviceFilterIM();
	public boolean isDeviceFilterTextDevices();
	public boolean isDeviceFilterVoiceDevices();
	public boolean isDeviceFilterBES();
	
	public String getPredicateIgnoreValue();
	/**
	 * Maps selected predicates as string keys to string values.
	 */
	public Map<String,String> getSelectedPredicates();
	public List<Person> getFavouritePersonList();
	public Iterator<Person> getFavouritePersonsIterator();
	public List<Group> getFavouriteGroupList();
	public Iterator<Group> getFavouriteGroupsIterator();
    public boolean hasEventDomainTextPredicates();
    public boolean hasEventDomainListPredicates(); 
    /**
     * Asks whether predicates exist for one custom type, unlike the two checks above it, which
     * take no argument.
     */
    public boolean hasEventDomainPredicates (CustomType customType);
	public String getMessageText();
    public String getSubjectText();
    public String getAddendumText();
    public CustomMessagingPanelImpl getCustomMessagingPanel();
    public boolean hasCustomMessagingPanel();
    public String getSelectedEventDomainName();
    public DeviceFilterData getDeviceFilterData();
}
