/*
 * Names every web service operation as an enum constant, gives each one a human-readable label,
 * and groups the constants into two license tiers. Each constant's identity is its declared name:
 * getName and toString both return it. getDisplayName maps most constants to a fixed label and
 * builds the rest from the name itself; getFormattedName returns the same label. A static block
 * fills the standard and extended sets once, when the class loads, and getLicensedServices hands
 * back one of those shared sets depending on the license component it is given.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.licensing.LicensedComponent;

import java.util.HashSet;
import java.util.Set;

/**
 * The constants declare no fields or constructor, so name() is their only identifying data.
 * Renaming a constant changes what getName and toString return, and changes the display text of
 * any constant that reaches the default branch of getDisplayName.
 */
public enum WebServiceRequest
{
        /**
         * Declaration order sets ordinal() and the order of values(). The two sets below are
         * HashSets, so iterating them does not follow this order.
         */
        ADD_COVERAGE,
        ADD_CUSTOM_HOLIDAY,
        ADD_COMPANY_CUSTOM_FIELDS,
        ADD_COMPANY_CUSTOM_ATTRIBUTES,
        ADD_DEVICE,
        ADD_DEVICE_TIMEFRAME,
        ADD_EVENT,
        ADD_EVENT_DOMAIN_PREDICATES,
        ADD_GROUP,
        ADD_SUBSCRIPTION,
        ADD_SUBSCRIPTION_DOMAIN,
        ADD_TEAM,
        ADD_TEMPORARY_REPLACEMENT,
        ADD_USER,
        DELETE_COVERAGE,
        DELETE_CUSTOM_HOLIDAY,
        DELETE_COMPANY_CUSTOM_ATTRIBUTES,
        DELETE_DEVICE,
        DELETE_DEVICE_TIMEFRAME,
        DELETE_DYNAMIC_TEAM,
        DELETE_EVENT,
        DELETE_EVENT_DOMAIN_PREDICATE,
        DELETE_GROUP,
        DELETE_INCIDENT,
        DELETE_SUBSCRIPTION,
        DELETE_TEAM,
        DELETE_TEMPORARY_REPLACEMENT,
        DELETE_USER,
        FIND_ACTIVE_USER_NOTIFICATIONS,
        FIND_COMPANY_DEVICE_NAMES,
        FIND_COMPANY_DEVICE_TYPES,
        FIND_COUNTRIES,
        FIND_DEVICES,
        FIND_DEVICE_NOTIFICATIONS,
        FIND_DEVICE_TIMEFRAME,
        FIND_EVENTS,
        FIND_GROUPS,
        FIND_HOLIDAYS,
        FIND_PERSONS,
        FIND_PERSON_NOTIFICATIONS,
        FIND_PHONE_LOGIN,
        FIND_PRIORITY_THRESHOLDS,
        FIND_RESPONSES,
        FIND_SUBSCRIPTIONS,
        FIND_TEMPORARY_REPLACEMENTS,
        FIND_UPDATED_EVENTS,
        FIND_USER_SERVICE_PROVIDER,
        FIND_WHO_IS_ON_DUTY,
        INITIATE_DEVICE_VALIDATION,
        LIST_GROUP_MEMBERS,
        ORDER_DEVICES,
        QUERY_EVENT,
        QUERY_EVENT_AUDIT_TRAIL,
        QUERY_GROUP,
        QUERY_INCIDENT,
        QUERY_SUBSCRIPTION,
        QUERY_USER,
        RECEIVE_APXML,
        REGISTER_INTEGRATION_AGENT,
        RESUME_EVENT,
        SUBMIT_APXML,
        SUSPEND_EVENT,
        UPDATE_EVENT,
        UPDATE_COMPANY,
        UPDATE_COVERAGE,
        UPDATE_DEVICE,
        UPDATE_DEVICE_TIMEFRAME,
        UPDATE_GROUP,
        UPDATE_INCIDENT,
        UPDATE_PHONE_CREDENTIALS,
        UPDATE_SUBSCRIPTION,
        UPDATE_TEAM,
        UPDATE_TEMPORARY_REPLACEMENT,
        UPDATE_USER,
        VALIDATE_DEVICE;


    /**
     * Returns the declared identifier unchanged, for example "QUERY_USER", not the spaced label
     * from getDisplayName.
     */
    public String getName()
    {
        return name();
    }


    /**
     * Enum's inherited toString already returns name(). Routing it through getName means string
     * concatenation and logging show the raw identifier, such as "UPDATE_USER", and never the
     * display label.
     */
    @Override
    public String toString()
    {
        return this.getName();
    }

    /**
     * Looks the constant up in an explicit table of labels first, and builds a label from the name
     * only when there is no case for it. A constant with its own case can therefore carry spelling
     * that the generated form would not give, such as "APXML" staying upper-case.
     */
    public String getDisplayName()
    {
        switch (this)
        {
            case ADD_COVERAGE:
                return "Add Coverage";
            case ADD_CUSTOM_HOLIDAY:
                return "Add Custom Holiday";
            case ADD_COMPANY_CUSTOM_FIELDS:
                return "Add Company Custom Fields";
            case ADD_COMPANY_CUSTOM_ATTRIBUTES:
                return "Add Company Custom Attributes";
            case ADD_DEVICE:
                return "Add Device";
            case ADD_DEVICE_TIMEFRAME:
                return "Add Device Timeframe";
            case ADD_EVENT:
                return "Add Event";
            case ADD_GROUP:
                return "Add Group";
            case ADD_SUBSCRIPTION:
                return "Add Subscription";
            case ADD_SUBSCRIPTION_DOMAIN:
                return "Add Subscription Domain";
            case ADD_TEAM:
                return "Add Team";
            case ADD_TEMPORARY_REPLACEMENT:
                return "Add Temporary Replacement";
            case ADD_USER:
                return "Add User";
            case DELETE_COVERAGE:
                return "Delete Coverage";
            case DELETE_CUSTOM_HOLIDAY:
                return "Delete Custom Holiday";
            case DELETE_COMPANY_CUSTOM_ATTRIBUTES:
                return "Delete Company Custom Attributes";
            case DELETE_DEVICE:
                return "Delete Device";
            case DELETE_DEVICE_TIMEFRAME:
                return "Delete Device Timeframe";
            case DELETE_DYNAMIC_TEAM:
                return "Delete Dynamic Team";
            case DELETE_EVENT:
                return "Delete Event";
            case DELETE_EVENT_DOMAIN_PREDICATE:
                return "Delete Event Domain Predicate";
            case DELETE_GROUP:
                return "Delete Group";
            case DELETE_INCIDENT:
                return "Delete Incident";
            case DELETE_SUBSCRIPTION:
                return "Delete Subscription";
            case DELETE_TEAM:
                return "Delete Team";
            case DELETE_TEMPORARY_REPLACEMENT:
                return "Delete Temporary Replacement";
            case DELETE_USER:
                return "Delete User";
            case FIND_COMPANY_DEVICE_NAMES:
                return "Find Company Device Names";
            case FIND_COMPANY_DEVICE_TYPES:
                return "Find Company Device Types";
            case FIND_COUNTRIES:
                return "Find Countries";
            case FIND_DEVICES:
                return "Find Devices";
            case FIND_DEVICE_NOTIFICATIONS:
                return "Find Device Notifications";
            case FIND_DEVICE_TIMEFRAME:
                return "Find Device Timeframe";
            case FIND_EVENTS:
                return "Find Events";
            case FIND_GROUPS:
                return "Find Groups";
            case FIND_HOLIDAYS:
                return "Find Holidays";
            case FIND_PERSONS:
                return "Find Persons";
            case FIND_PERSON_NOTIFICATIONS:
                return "Find Person Notifications";
            case FIND_ACTIVE_USER_NOTIFICATIONS:
                return "Find Active User Notifications";
            case FIND_PHONE_LOGIN:
                return "Find Phone Login";
            case FIND_PRIORITY_THRESHOLDS:
                return "Find Priority Thresholds";
            case FIND_RESPONSES:
                return "Find Responses";
            case FIND_SUBSCRIPTIONS:
                return "Find Subscriptions";
            case FIND_TEMPORARY_REPLACEMENTS:
                return "Find Temporary Replacements";
            case FIND_UPDATED_EVENTS:
                return "Find Updated Events";
            case FIND_USER_SERVICE_PROVIDER:
                return "Find User Service Provider";
            case FIND_WHO_IS_ON_DUTY:
                return "Find Who Is On Duty";
            case INITIATE_DEVICE_VALIDATION:
                return "Initiate Device Validation";
            case LIST_GROUP_MEMBERS:
                return "List Group Members";
            case ORDER_DEVICES:
                return "Order Devices";
            case QUERY_EVENT:
                return "Query Event";
            case QUERY_EVENT_AUDIT_TRAIL:
                return "Query Event Audit Trail";
            case QUERY_GROUP:
                return "Query Group";
            case QUERY_INCIDENT:
                return "Query Incident";
            case QUERY_SUBSCRIPTION:
                return "Query Subscription";
            case QUERY_USER:
                return "Query User";
            case RECEIVE_APXML:
                return "Receive APXML";
            case REGISTER_INTEGRATION_AGENT:
                return "Register Integration Agent";
            case RESUME_EVENT:
                return "Resume Event";
            case SUBMIT_APXML:
                return "Submit APXML";
            case SUSPEND_EVENT:
                return "Suspend Event";
            case UPDATE_EVENT:
                return "Update Event";
            case UPDATE_COVERAGE:
                return "Update Coverage";
            case UPDATE_DEVICE:
                return "Update Device";
            case UPDATE_DEVICE_TIMEFRAME:
                return "Update Device Timeframe";
            case UPDATE_GROUP:
                return "Update Group";
            case UPDATE_INCIDENT:
                return "Update Incident";
            case UPDATE_PHONE_CREDENTIALS:
                return "Update Phone Credentials";
            case UPDATE_SUBSCRIPTION:
                return "Update Subscription";
            case UPDATE_TEAM:
                return "Update Team";
            case UPDATE_TEMPORARY_REPLACEMENT:
                return "Update Temporary Replacement";
            case UPDATE_USER:
                return "Update User";
            case VALIDATE_DEVICE:
                return "Validate Device";
            // Of the 75 constants, only ADD_EVENT_DOMAIN_PREDICATES and UPDATE_COMPANY have no
            // case above and land here. Any constant added later without its own case also ends up
            // here.
            default:
                // Title-case the constant name, turning underscores into spaces
                StringBuffer name = new StringBuffer(this.getName());
                // Set when an underscore has just been replaced, so the next letter starts a new
                // word and is upper-cased. Every other letter is lower-cased.
                boolean nextUpper = false;

                // Starts at index 1, so the first character keeps its declared case, which is
                // upper-case for these constants. Tracing UPDATE_COMPANY: "PDATE" becomes "pdate",
                // the underscore becomes a space, 'C' stays upper because nextUpper is set, and
                // "OMPANY" is lower-cased, giving "Update Company". ADD_EVENT_DOMAIN_PREDICATES
                // gives "Add Event Domain Predicates" in the same way.
                for (int i = 1; i < name.length(); ++i)
                {
                    char c = name.charAt(i);

                    // Each underscore is replaced in place, so the buffer keeps the same length
                    // and the loop bound and index stay valid.
                    if (c == '_')
                    {
                        name.setCharAt(i, ' ');
                        nextUpper = true;
                    }
                    else
                    {
                        if (nextUpper)
                        {
                            // Clearing the flag right after one letter means only the first letter
                            // of each word is capitalized.
                            name.setCharAt(i, Character.toUpperCase(c));
                            nextUpper = false;
                        }
                        else
                        {
                            // Lower-cases every letter that does not follow an underscore, turning
                            // an all-caps word such as "UPDATE" into "Update".
                            name.setCharAt(i, Character.toLowerCase(c));
                        }
                    }
                }
                // A name with no underscores comes out as its first character followed by the rest
                // in lower case.
                return name.toString();
        }
    }

    /**
     * Returns exactly getDisplayName, so both methods always agree for every constant.
     */
    public String getFormattedName()
    {
        return getDisplayName();
    }


    /**
     * The static block fills this with all 75 constants, so it matches values(). The field is
     * final, but the set itself is a mutable HashSet and is shared with every caller of
     * getLicensedServices.
     */
    public static final Set<WebServiceRequest> STANDARD_WEB_SERVICE_REQUEST = new HashSet<>();
    /**
     * Filled with 47 constants, every one of which also appears in the standard set. Like the
     * standard set, it is one shared mutable HashSet.
     */
    public static final Set<WebServiceRequest> EXTENDED_WEB_SERVICE_REQUEST = new HashSet<>();
    /**
     * Enum constants are created before any later static initializer runs, so every constant
     * referenced in this block already exists when it is added.
     */
    static
    {
        /** WEB SERVICE STANDARD **/

        STANDARD_WEB_SERVICE_REQUEST.add(ADD_COVERAGE);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_CUSTOM_HOLIDAY);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_COMPANY_CUSTOM_FIELDS);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_COMPANY_CUSTOM_ATTRIBUTES);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_DEVICE);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_DEVICE_TIMEFRAME);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_EVENT_DOMAIN_PREDICATES);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_GROUP);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_SUBSCRIPTION);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_SUBSCRIPTION_DOMAIN);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_TEAM);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_TEMPORARY_REPLACEMENT);
        STANDARD_WEB_SERVICE_REQUEST.add(ADD_USER);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_COVERAGE);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_CUSTOM_HOLIDAY);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_COMPANY_CUSTOM_ATTRIBUTES);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_DEVICE);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_DEVICE_TIMEFRAME);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_DYNAMIC_TEAM);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_EVENT_DOMAIN_PREDICATE);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_GROUP);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_INCIDENT);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_SUBSCRIPTION);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_TEAM);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_TEMPORARY_REPLACEMENT);
        STANDARD_WEB_SERVICE_REQUEST.add(DELETE_USER);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_COMPANY_DEVICE_NAMES);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_COMPANY_DEVICE_TYPES);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_COUNTRIES);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_DEVICES);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_DEVICE_NOTIFICATIONS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_DEVICE_TIMEFRAME);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_EVENTS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_GROUPS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_HOLIDAYS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_PERSONS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_PERSON_NOTIFICATIONS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_ACTIVE_USER_NOTIFICATIONS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_PHONE_LOGIN);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_PRIORITY_THRESHOLDS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_RESPONSES);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_SUBSCRIPTIONS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_TEMPORARY_REPLACEMENTS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_UPDATED_EVENTS);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_USER_SERVICE_PROVIDER);
        STANDARD_WEB_SERVICE_REQUEST.add(FIND_WHO_IS_ON_DUTY);
        STANDARD_WEB_SERVICE_REQUEST.add(INITIATE_DEVICE_VALIDATION);
        STANDARD_WEB_SERVICE_REQUEST.add(LIST_GROUP_MEMBERS);
        STANDARD_WEB_SERVICE_REQUEST.add(ORDER_DEVICES);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_EVENT_AUDIT_TRAIL);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_GROUP);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_INCIDENT);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_SUBSCRIPTION);
        STANDARD_WEB_SERVICE_REQUEST.add(QUERY_USER);
        STANDARD_WEB_SERVICE_REQUEST.add(RECEIVE_APXML);
        STANDARD_WEB_SERVICE_REQUEST.add(REGISTER_INTEGRATION_AGENT);
        STANDARD_WEB_SERVICE_REQUEST.add(RESUME_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(SUBMIT_APXML);
        STANDARD_WEB_SERVICE_REQUEST.add(SUSPEND_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_EVENT);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_COMPANY);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_COVERAGE);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_DEVICE);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_DEVICE_TIMEFRAME);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_GROUP);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_INCIDENT);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_PHONE_CREDENTIALS);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_SUBSCRIPTION);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_TEAM);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_TEMPORARY_REPLACEMENT);
        STANDARD_WEB_SERVICE_REQUEST.add(UPDATE_USER);
        STANDARD_WEB_SERVICE_REQUEST.add(VALIDATE_DEVICE);


        /** WEB SERVICE EXTENDED **/

        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_DEVICE);
        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_DEVICE_TIMEFRAME);
        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_EVENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_SUBSCRIPTION);
        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_SUBSCRIPTION_DOMAIN);
        EXTENDED_WEB_SERVICE_REQUEST.add(ADD_TEMPORARY_REPLACEMENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_DEVICE);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_DEVICE_TIMEFRAME);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_EVENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_INCIDENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_SUBSCRIPTION);
        EXTENDED_WEB_SERVICE_REQUEST.add(DELETE_TEMPORARY_REPLACEMENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_COMPANY_DEVICE_NAMES);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_COMPANY_DEVICE_TYPES);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_COUNTRIES);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_DEVICES);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_DEVICE_NOTIFICATIONS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_DEVICE_TIMEFRAME);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_GROUPS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_PERSONS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_PERSON_NOTIFICATIONS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_PHONE_LOGIN);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_PRIORITY_THRESHOLDS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_RESPONSES);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_SUBSCRIPTIONS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_TEMPORARY_REPLACEMENTS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_UPDATED_EVENTS);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_USER_SERVICE_PROVIDER);
        EXTENDED_WEB_SERVICE_REQUEST.add(FIND_WHO_IS_ON_DUTY);
        EXTENDED_WEB_SERVICE_REQUEST.add(INITIATE_DEVICE_VALIDATION);
        EXTENDED_WEB_SERVICE_REQUEST.add(LIST_GROUP_MEMBERS);
        EXTENDED_WEB_SERVICE_REQUEST.add(ORDER_DEVICES);
        EXTENDED_WEB_SERVICE_REQUEST.add(QUERY_EVENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(QUERY_INCIDENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(QUERY_SUBSCRIPTION);
        EXTENDED_WEB_SERVICE_REQUEST.add(RECEIVE_APXML);
        EXTENDED_WEB_SERVICE_REQUEST.add(REGISTER_INTEGRATION_AGENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(RESUME_EVENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(SUBMIT_APXML);
        EXTENDED_WEB_SERVICE_REQUEST.add(SUSPEND_EVENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_COMPANY);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_DEVICE);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_DEVICE_TIMEFRAME);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_PHONE_CREDENTIALS);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_SUBSCRIPTION);
        EXTENDED_WEB_SERVICE_REQUEST.add(UPDATE_TEMPORARY_REPLACEMENT);
        EXTENDED_WEB_SERVICE_REQUEST.add(VALIDATE_DEVICE);

    }

    /** Determines Web Service Methods for Entitlements **/
    public Set<WebServiceRequest> getLicensedServices(LicensedComponent licensedComponent)
    {
        // equals is called on the argument, so passing null throws a NullPointerException before
        // either tier is checked.
        if (licensedComponent.equals(LicensedComponent.HAS_WEB_SERVICES_STANDARD))
            return STANDARD_WEB_SERVICE_REQUEST;
        // Checked only after the standard comparison fails. A component equal to
        // HAS_WEB_SERVICES_STANDARD never reaches this line.
        if (licensedComponent.equals(LicensedComponent.HAS_WEB_SERVICES_EXTENDED))
            return EXTENDED_WEB_SERVICE_REQUEST;

        // Any other component value gets null, not an empty set, so callers must check for null
        // before iterating or calling contains.
        return null;
    }
}
