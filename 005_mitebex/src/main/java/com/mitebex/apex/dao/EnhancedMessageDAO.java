package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;

import java.util.Date;
import java.util.List;

/**
 *
 * Holds methods for interacting with persistent storage of the Enhanced Message feature
 *
 */
public interface EnhancedMessageDAO {

    /**
     * Attach an existing EnhancedMessage object to the persistence context.
     *
     * @param emessage {@link EnhancedMessage} object.
     * @return attached {@link EnhancedMessage} object.
     */
    public EnhancedMessage attachEnhancedMessage(EnhancedMessage emessage);

    /**
     * Save or update ({@link EnhancedMessage}.
     *
     * @param message Enhanced Message entity to persist.
     */
    public void persistEnhancedMessage(EnhancedMessage message);

    /**
     * Get an instance of {@link EnhancedMessage} by its id.
     *
     * @param id ID of the instance to be retrieved.
     * @return An enhanced message instance or null.
     */
    public EnhancedMessage getEnhancedMessageById(long id);

    /**
     * Get an instance of {@link EnhancedMessage} by its name
     *
     * @param organization Organization Scope of the enhanced message
     * @param messageName Name of the DB Entity to find.
     * @return Enhanced Message matching the criteria given
     */
    public EnhancedMessage getEnhancedMessageByName(Organization organization, String messageName);

    /**
     * Get all Enhanced Messages.
     *
     * @return List of all EnhancedMessage entities, or empty list if none defined
     */
    public List<EnhancedMessage> getAllEnhancedMessages();

    /**
     * Get all Enhanced Messages that belong to a specified organization owner only.
     * Does not include child organizations of the owner
     *
     * @param organization The scoping organization to get Enhanced Messages for.
     * @return List of all EnhancedMessages that belong to this organization
     */
    public List<EnhancedMessage> getEnhancedMessagesByOrganization(Organization organization);

    /**
     * Return all Enhanced messages associated with a MessageDomain.
     *
     * @param domain The MessageDomain to get Enhanced Messages for.
     * @return All messages associated with the MessageDomain, or empty list if none
     */
    public List<EnhancedMessage> getEnhancedMessagesByMessageDomain(MessageDomain domain);

    /**
     * Get an instance of {@link EnhancedMessagePredicate} by its id.
     *
     * @param id ID of the instance to be retrieved.
     * @return An enhanced message predicate instance or null.
     */
    public EnhancedMessagePredicate getEnhancedMessagePredicateById(long id);

    /**
     * Search for Enhanced Messages that belong to a Scenario id.
     *
     * @param scenario Scenario the enhanced messages are being searched for.
     * @return The LISTS of all EnhancedMessages assigned to the scenario id.
     */
    public List<EnhancedMessage> findEnhancedMessagesByScenario(Scenario scenario);

    /**
     * Search for active Enhanced Messages that were launched by the person and
     * that have not been stopped
     *
     * @param launcher The person who launched the Enhanced Message.
     * @return The LIST of all EnhancedMessage that meet the criteria
     */
    public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person launcher);

    /**
     * Get Enhanced Messages launched within a time interval for a person.
     * Any portion of the EnhancedMessage that includes the date interval will qualify
     *
     * @param launcher The person who launched/updated the Enhanced Message
     * @param startDate Start of the time interval for Enhanced Messages
     * @param endDate End of the time interval for Enhanced Messages
     * @return The LIST of all EnhancedMessage that meet the criteria
     */
    public List<EnhancedMessage> getEnhancedMessagesByPersonDate(Person launcher, Date startDate, Date endDate);

    /**
     * Get Enhanced Messages launched within a time interval for a person.
     * Any portion of the EnhancedMessage that includes the date interval will qualify.  Moreover, if both event and incident IDs
     * are not null, then only those records which dont have the same eventId and incident Id will be returned.
     * @param launcher The person who launched/updated the Enhanced Message
     * @param startDate Start of the time interval for Enhanced Messages
     * @param endDate End of the time interval for Enhanced Messages
     * @param eventId The eventId of the incoming incident being resolved
     * @param incidentId The incidentId of the incoming incident being resolved
     * @return The List of all EnhancedMessage that meet the criteria

     */
    public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(Person launcher, Date startDate, Date endDate, Long eventId, String incidentId);

    /**
     * Removes a persisted instance of {@link EnhancedMessage} DB Entity.
     *
     * @param message The enhanced message to delete.
     */
    public void deleteEnhancedMessage(EnhancedMessage message);

    /**
     * Attach an existing EnhancedMessageMonitor object to the persistence context.
     *
     * @param monitor {@link EnhancedMessageMonitor} object.
     * @return attached {@link EnhancedMessageMonitor} object.
     */
    public EnhancedMessageMonitor attachEnhancedMessageMonitor(EnhancedMessageMonitor monitor);

    /**
     * Save or update ({@link EnhancedMessageMonitor}.
     *
     * @param monitor Enhanced Message Monitor entity to persist.
     */
    public void persistEnhancedMessageMonitor(EnhancedMessageMonitor monitor);

    /**
     * Attach an existing EnhancedMessageRecipient object to the persistence context.
     *
     * @param recipient {@link EnhancedMessageRecipient} object.
     * @return attached {@link EnhancedMessageRecipient} object.
     */
    public EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient recipient);

    /**
     * Save or update ({@link EnhancedMessageRecipient}.
     *
     * @param recipient Enhanced Message Recipient entity to persist.
     */
    public void persistEnhancedMessageRecipient(EnhancedMessageRecipient recipient);

    /**
     * Attach an existing EnhancedMessageResponse object to the persistence context.
     *
     * @param response {@link EnhancedMessageResponse} object.
     * @return attached {@link EnhancedMessageResponse} object.
     */
    public EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse response);

    /**
     * Save or update ({@link EnhancedMessageResponse}.
     *
     * @param response Enhanced Message Response entity to persist.
     */
    public void persistEnhancedMessageResponse(EnhancedMessageResponse response);

    /**
     * Cleans up foreign key linkage for a specified recipient in any EnhancedMessages related
     * to it. All links to the specified Recipient should be changed to null.
     *
     * @param recipient {@link Recipient} for which related EnhancedMessages should be dereferenced
     */
    public void orphanRecipientEnhancedMessages(Recipient recipient);

}
