package com.mitebex.apex.web.soap;

/**
 * Status codes for web services replies. The enum carries no fields, so each constant is defined
 * only by its name and its position. Renaming one changes what name() returns and valueOf()
 * accepts. Inserting or removing one anywhere but the end shifts the ordinal() of every constant
 * after it. valueOf() matches names exactly, case included, and throws IllegalArgumentException
 * for anything else.
 */
public enum SoapReturnStatus 
{
    /**
     * Web Services command executed successfully.
     */
    OK,

    /**
     * The XML for the Web Services command did not validate.
     */
    VALIDATION_ERROR,

    /**
     * User is not authenticated.
     */
    AUTHENTICATION_ERROR,

    /**
     * Web Services command executed unsuccessfully.
     */
    UNKNOWN_APPLICATION_ERROR,

    /**
     * This and the other constants without Javadoc are described only by their names, so renaming
     * one changes both what readers see and the string that name() returns.
     */
    UNDEFINED_ATTRIBUTE,

    UNDEFINED_CUSTOM_FIELD,

    UNKNOWN_EVENT,

    UNKNOWN_INCIDENT,

    UNKNOWN_APXML_METHOD,

    INVALID_MESSAGE_LENGTH,

    INVALID_SUBMIT_MESSAGE,

    /**
     * The SubscriptionDomain name was not found.
     */
    SUBSCRIPTION_DOMAIN_NOT_FOUND,

    GROUP_NOT_FOUND,

    INVALID_CLIENT_TIMESTAMP,

    /**
     * Separate from SEARCH_PARAMETER_REQUIRED, declared further down; a test for one of these two
     * never matches the other.
     */
    NO_SEARCH_PARAMETERS_SPECIFIED,

    /**
     * The replaced/replacement user was not found.
     */
    REPLACED_USER_NOT_FOUND,

    /**
     * Distinct from EVENT_NOT_FOUND and EVENT_NOT_ACTIVE declared further down. None of these is
     * an alias of another, so code that checks for one does not see the others.
     */
    EVENT_ALREADY_DELETED,

    /**
     * The temporary replacements were not deleted.
     */
    NO_TEMPORARY_REPLACEMENTS_DELETED,

    INVALID_TEMPORARY_REPLACEMENT_ID,

    INVALID_REPLACEMENT_USER,

    /**
     * The replaced user must be a member of the assignment group specified.
     */
    REPLACED_USER_NOT_MEMBER_OF_GROUP,

    CIRCULAR_REFERENCE,

    DUPLICATE_FIELD_NAME,

    INVALID_START_TIMESTAMP,

    INVALID_END_TIMESTAMP,

    INVALID_PERIOD,

    /**
     * The "replaced" user ID/user name could not be found.
     */
    INVALID_REPLACED_USER,

    NO_DEVICES_DELETED,

    DEVICE_TYPE_NOT_FOUND,

    INVALID_DEVICE_TYPE,

    UNKNOWN_DEVICE_NAME,

    /**
     * The owner of the device could not be found.
     */
    DEVICE_OWNER_NOT_FOUND,

    /**
     * You must specify a unique value for this device name.
     */
    DEVICE_NAME_IN_USE,

    /**
     * Please specify only one device to update.
     */
    MULTIPLE_DEVICES_SPECIFIED,

    INVALID_USER_SERVICE_PROVIDER_ID,

    /**
     * The user service provider name could not be found.
     */
    INVALID_USER_SERVICE_PROVIDER_NAME,

    INVALID_USER_SERVICE_PROVIDER,

    /**
     * You must specify either user service provider name or user service provider ID.
     */
    USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED,

    /**
     * The priority threshold is out of bounds.
     */
    INVALID_PRIORITY_THRESHOLD,

    /**
     * Specify at least one device in the device element.
     */
    NO_DEVICES_SPECIFIED,

    /**
     * The device does not exist.
     */
    DEVICE_DOES_NOT_EXIST,

    /**
     * Coverage is already defined for this time frame.
     */
    COVERAGE_EXISTS,

    /**
     * Separate from PREDICATE_TYPE_MISMATCH; a switch or equality test on one of them never
     * matches the other.
     */
    TYPE_MISMATCH,

    NO_SUCH_DEVICE,

    INVALID_VALIDATION_CODE,

    DEVICE_IS_TESTED,

    EMPTY_RESULT_SET,

    DEVICE_IS_PENDING,

    INVALID_TIMEFRAME_IDENTIFIER,

    /**
     * DURATION_HOURS_NOT_VALID and DURATION_MINUTES_NOT_VALID sit beside the later
     * INVALID_DURATION_HOURS and INVALID_DURATION_MINUTES as four separate constants, each with
     * its own name and ordinal.
     */
    DURATION_HOURS_NOT_VALID,

    DURATION_MINUTES_NOT_VALID,

    /**
     * Duplicate timeframe names cannot exist.
     */
    DUPLICATE_TIMEFRAME,

    INVALID_DURATION,

    INVALID_WEEKDAYS,

    INVALID_DEVICE_IDENTIFIER,

    /**
     * The timeframeID is not a member of the deviceID.
     */
    TIMEFRAME_NOT_IN_DEVICE,

    INVALID_PERSON,

    /**
     * Please specify a phone login.
     */
    NO_PHONE_LOGIN,

    /**
     * The phone login already exists.
     */
    PHONE_LOGIN_EXISTS,

    /**
     * The login could not be found.
     */
    INVALID_LOGIN,

    /**
     * The password is invalid.
     */
    INVALID_PASSWORD,

    /**
     * At least one invalid service exists.
     */
    INVALID_SERVICES,

    DEVICE_INVALID_NAME,

    DEVICE_INVALID_AREA_CODE,

    DEVICE_INVALID_NUMBER,

    DEVICE_INVALID_EXTENSION,

    DEVICE_INVALID_PIN_OR_EMAIL,

    DEVICE_INVALID_PIN,

    DEVICE_INVALID_ADDRESS,

    NO_DEVICE_TIMEFRAMES_DELETED,

    NO_SUCH_DEVICE_TIMEFRAME,

    UNDELETEABLE_DEVICE_TIMEFRAME,

    /**
     * The device owner could not be found.
     */
    INVALID_OWNER,

    /**
     * INVALID_DEVICE, MISSING_DEVICE, NO_SUCH_DEVICE and DEVICE_DOES_NOT_EXIST are all separate
     * values; equality holds only against the exact constant.
     */
    INVALID_DEVICE,

    /**
     * deviceID is not specified.
     */
    MISSING_DEVICE,

    INVALID_ORDER,

    /**
     * A subscriptionDomainID or subscription domain name must be specified.
     */
    SUBSCRIPTION_DOMAIN_NAME_REQUIRED,

    /**
     * The subscription domain does not exist or is invalid.
     */
    UNKNOWN_SUBSCRIPTION_DOMAIN,

    NO_SUBSCRIPTIONS_DELETED,

    BOTH_SEARCH_PARAMETERS_SPECIFIED,

    INVALID_SUPERVISOR_TARGETNAME,

    INVALID_RECIPIENT_TARGETNAME,

    SEARCH_PARAMETER_RECIPIENT_TARGETNAME_REQUIRED,

    /**
     * Distinct from PREDICATE_NAME_REQUIRED, declared later without the search prefix; the two
     * never compare equal.
     */
    SEARCH_PARAMETER_PREDICATE_NAME_REQUIRED,

    /**
     * You have specified a non-existent subscriptionID.
     */
    UNKNOWN_SUBSCRIPTION,

    /**
     * A subscription requires at least one predicate name.
     */
    SUBSCRIPTION_PREDICATE_REQUIRED,

    INVALID_PREDICATE_NAME,

    INVALID_LIST_PREDICATE,

    INVALID_TEXT_PREDICATE,

    INVALID_OPERATOR_TYPE,

    INVALID_ESCALATION,

    /**
     * You have not specified a recipient for the subscription.
     */
    SUBSCRIPTION_RECIPIENT_REQUIRED,

    /**
     * No supervisor is associated with this subscription.
     */
    SUBSCRIPTION_SUPERVISOR_REQUIRED,

    INVALID_COMPANY_STATUS,

    /**
     * The target name in the supervisor element is invalid.
     */
    INVALID_SUPERVISOR_NAME,

    /**
     * You have requested an invalid recipient type.
     */
    INVALID_RECIPIENT_TYPE,

    /**
     * The targetName is invalid.
     */
    INVALID_RECIPIENT_NAME,

    /**
     * The customer time zone is unknown.
     */
    INVALID_TIMEZONE,

    /**
     * INVALID_SITE and SITE_INVALID are two different constants, as are INVALID_TIMEZONE and
     * TIMEZONE_INVALID. valueOf() resolves whichever word order it is given, and nothing here maps
     * one onto the other.
     */
    INVALID_SITE,

    INVALID_START_TIME,

    /**
     * The subscription domainID or domain name does not exist or is invalid.
     */
    INVALID_SUBSCRIPTION_DOMAIN,

    INVALID_START_DATE,

    INVALID_END_DATE,

    /**
     * The startDate is greater than the endDate.
     */
    START_DATE_GREATER_THAN_END_DATE,

    /**
     * The endTime must be later than the current time.
     */
    END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME,

    /**
     * The group does not have shifts in the specified range.
     */
    GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE,

    /**
     * The direct supervisor could not be found.
     */
    SUPERVISOR_NOT_FOUND,

    /**
     * The integration agent name that you entered is not registered.
     */
    UNKNOWN_INTEGRATION_AGENT,

    /**
     * The company name that you entered is not registered.
     */
    UNKNOWN_COMPANY_NAME,

    /**
     * Separate from SUBSCRIPTION_DOMAIN_NOT_FOUND, UNKNOWN_SUBSCRIPTION_DOMAIN and
     * INVALID_SUBSCRIPTION_DOMAIN; each of the four keeps its own name and ordinal.
     */
    UNKNOWN_DOMAIN,

    UNKNOWN_SERVICE,

    /**
     * This group name is invalid.
     */
    UNKNOWN_GROUP,

    /**
     * You must specify a name for the company time frame.
     */
    NO_TIMEFRAME_NAME_SPECIFIED,

    NO_GROUP_NAME_SPECIFIED,

    /**
     * You must specify "Observer by All" to be true or false.
     */
    OBSERVER_BY_ALL_REQUIRED,

    EXTENDED_WEB_SERVICE_LICENSE_ERROR,

    INVALID_COUNTRY_CODE_OVERRIDE,

    /**
     * The default device cannot be removed.
     */
    LAST_DEFAULT_DEVICE,

    /**
     * At least one search parameter is required.
     */
    SEARCH_PARAMETER_REQUIRED,

    /**
     * Invalid Search Operator found.
     */
    INVALID_SEARCH_OPERATOR,

    /**
     * Invalid Delay time found.
     */
    INVALID_DELAY_TIME,

    /**
     * Subscription Name is already used.
     */
    SUBSCRIPTION_NAME_IN_USE,

    /**
     * The date range is invalid.
     */
    INVALID_DATE_RANGE,

    /**
     * Invalid state of list.
     */
    INVALID_STATE_LIST,

    /**
     * The specified user does not exist.
     */
    UNKNOWN_USER,

    TARGET_NAME_INVALID,

    /**
     * The first name that you entered for this User is in an invalid format.
     */
    FIRST_NAME_INVALID,

    /**
     * The last name that you entered for this User is in an invalid format.
     */
    LAST_NAME_INVALID,

    SITE_INVALID,

    LANGUAGE_INVALID,

    TIMEZONE_INVALID,

    TARGET_NAME_IN_USE,

    ROLE_REQUIRED,

    ROLE_INVALID,

    SUPERVISOR_REQUIRED,

    SUPERVISOR_INVALID,

    /**
     * NO_PHONE_LOGIN, PHONE_LOGIN_EXISTS, PHONE_LOGIN_IN_USE, PHONE_LOGIN_REQUIRED and this
     * constant are five distinct values, so handling one of them does not cover the rest.
     */
    PHONE_LOGIN_INVALID,

    /**
     * The web login that you specified for this User is invalid.
     */
    WEB_LOGIN_INVALID,

    WEB_PASSWORD_INVALID,

    /**
     * The VIOLATE spelling here and the VIOLATES spelling further down are different constants;
     * matching on one name never catches the other.
     */
    PHONE_PASSWORD_VIOLATE_POLICY,

    PHONE_PASSWORD_INVALID,

    /**
     * The phone login that you entered for this User already exists in the Apex system.
     */
    PHONE_LOGIN_IN_USE,

    /**
     * The web login that you entered for this User is already in the Apex system.
     */
    WEB_LOGIN_IN_USE,

    WEB_LOGIN_TYPE_INVALID,

    /**
     * Same split as the phone variant: WEB_PASSWORD_VIOLATES_POLICY further down is a separate
     * constant with its own ordinal.
     */
    WEB_PASSWORD_VIOLATE_POLICY,

    LDAP_DOMAIN_MISSING,

    CUSTOM_FIELD_VALUE_INVALID,

    /**
     * The custom field requested was not found.
     */
    CUSTOM_FIELD_INVALID,

    CUSTOM_FIELD_REQUIRED,

    /**
     * The custom attribute ID requested was not found.
     */
    CUSTOM_ATTRIBUTE_INVALID,

    /**
     * The customAttributeID is required in this element.
     */
    CUSTOM_ATTRIBUTE_REQUIRED,

    /**
     * Separate from CUSTOM_FIELD_VALUE_INVALID; field and attribute constants are not
     * interchangeable in comparisons.
     */
    CUSTOM_ATTRIBUTE_VALUE_INVALID,

    /**
     * The LDAP domain specified is invalid.
     */
    LDAP_DOMAIN_INVALID,

    /**
     * A Phone login is required when creating Users.
     */
    PHONE_LOGIN_REQUIRED,

    /**
     * Counterpart of PHONE_PASSWORD_VIOLATE_POLICY with the other spelling; both stay valid names
     * for valueOf().
     */
    PHONE_PASSWORD_VIOLATES_POLICY,

    /**
     * A Web login is required when creating Users.
     */
    WEB_LOGIN_REQUIRED,

    WEB_PASSWORD_VIOLATES_POLICY,

    /**
     * A predicate type match was not found.
     */
    PREDICATE_TYPE_MISMATCH,

    /**
     * The group name is already used.
     */
    GROUP_NAME_IN_USE,

    /**
     * The role specified does not exist in this company.
     */
    UNKNOWN_ROLE,

    /**
     * A supervisor specified does not exist in this company.
     */
    UNKNOWN_SUPERVISOR,

    /**
     * The Team name is already in use.
     */
    TEAM_NAME_IN_USE,

    INVALID_TYPE,

    INVALID_ROTATION_INTERVAL,

    INVALID_ROTATION_UNIT,

    INVALID_ROTATION_START,

    MISSING_ROTATION_INTERVAL,

    MISSING_ROTATION_UNIT,

    MISSING_ROTATION_START,

    INVALID_MEMBER_TYPE,

    UNKNOWN_MEMBER,

    /**
     * The team name specified does not exist in this company.
     */
    UNKNOWN_TEAM,

    /**
     * The coverage name specified does not exist in this company.
     */
    UNKNOWN_COVERAGE,

    /**
     * Not the same constant as CIRCULAR_REFERENCE; each compares equal only to itself and keeps
     * its own ordinal.
     */
    CIRCULAR_TEAM_MEMBER_REFERENCE,

    REPORT_TYPE_REQUIRED,

    REPORT_TYPE_INVALID,

    REGISTRATION_ACL_FAILED,

    INVALID_HEARTBEAT_INTERVAL,

    MOBILE_ACCESS_EXCEED_LICENSE,

    MOBILE_GATEWAY_LICENSE_ERROR,

    /**
     * The coverage name is required for this command.
     */
    NO_COVERAGE_NAME_SPECIFIED,

    /**
     * The team specified cannot be reused.
     */
    TEAM_NOT_REUSEABLE,

    /**
     * The holiday shift's site is not set.
     */
    HOLIDAY_SHIFT_NO_SITE_SET,

    /**
     * The directive to include or exclude holidays is invalid.
     */
    INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS,

    INVALID_FREQUENCY,

    /**
     * The holiday shift has an invalid repeating pattern.
     */
    INVALID_REPEATING_PATTERN,

    /**
     * The interval of the holiday shift is invalid.
     */
    INVALID_INTERVAL,

    /**
     * The total number of occurrences for the holiday shift is invalid.
     */
    INVALID_OCCURRENCES,

    INVALID_COVERAGE_PARAMETER,

    /**
     * The user is the last assigned supervisor for some group.
     */
    USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP,

    /**
     * The user is the last super admin.
     */
    USER_IS_THE_LAST_SUPERADMIN,

    /**
     * The user is the last company admin.
     */
    USER_IS_THE_LAST_COMPANY_ADMIN,

    INVALID_DURATION_AND_START_TIME,

    AT_LEAST_A_DAY_IS_REQUIRED_TRUE,

    /**
     * Member is in the team twice.
     */
    DUPLICATE_MEMBER,

    INVALID_EXTERNAL_OWNED,

    MISSING_SCRIPT_EXPORT,

    SCRIPT_EXPORT_FAILED,

    /**
     * Invalid OverrideDeviceSeverity parameter.
     */
    INVALID_OVERRIDE_DEVICE_SEVERITY,

    /**
     * Invalid OverrideTimeFrame parameter.
     */
    INVALID_OVERRIDE_TIMEFRAME,

    /**
     * Invalid delay time.
     */
    INVALID_NOTIFICATION_DELAY,

    /**
     * Invalid ignore device delay.
     */
    INVALID_IGNORE_DEVICE_DELAYS,

    /**
     * Invalid duration hours.
     */
    INVALID_DURATION_HOURS,

    /**
     * Invalid duration minutes.
     */
    INVALID_DURATION_MINUTES,

    /**
     * Invalid company ID or company name.
     */
    INVALID_COMPANY,

    /**
     * Service denied. You do not have permission to get this service.
     */
    SERVICE_DENIED,

    /**
     * The event is not active.
     */
    EVENT_NOT_ACTIVE,

    /**
     * The event is not suspended.
     */
    EVENT_NOT_SUSPENDED,

    /**
     * The event was not found.
     */
    EVENT_NOT_FOUND,

    /**
     * A company name is required.
     */
    COMPANY_REQUIRED,

    /**
     * The company does not exist or could not be found.
     */
    COMPANY_DOES_NOT_EXIST,

    /**
     * The company is under maintenance.
     */
    COMPANY_UNDER_MAINTENANCE,

    /**
     * The company is already assigned.
     */
    COMPANY_ASSIGNED,

    /**
     * The company is already terminated.
     */
    COMPANY_TERMINATED,

    /**
     * A new company status is required.
     */
    COMPANY_STATUS_REQUIRED,

    OLD_COMPANY_REQUIRED,

    OLD_COMPANY_DOES_NOT_EXIST,

    DUPLICATE_COMPANY_CLUSTER,

    /**
     * The name of the holiday for this company is required.
     */
    NO_HOLIDAY_NAME_SPECIFIED,

    /**
     * The company's custom holiday does not exist.
     */
    NO_SUCH_HOLIDAY_IN_ORG,

    /**
     * The subscription domain you tried to create already exists.
     */
    SUBSCRIPTION_DOMAIN_EXISTS,

    /**
     * A management type is required for this command.
     */
    MANAGEMENT_TYPE_REQUIRED,

    /**
     * The management type specified is invalid.
     */
    INVALID_MANAGEMENT_TYPE,

    /**
     * The override device types must be specified.
     */
    OVERRIDE_DEVICE_TYPES_REQUIRED,

    /**
     * At least one predicate is required.
     */
    PREDICATES_REQUIRED,

    /**
     * An event domain is required.
     */
    EVENT_DOMAIN_REQUIRED,

    /**
     * The event domain does not exist.
     */
    EVENT_DOMAIN_DOES_NOT_EXIST,

    INVALID_EVENT_DOMAIN_NAME,

    /**
     * A predicate name is required for this command.
     */
    PREDICATE_NAME_REQUIRED,

    /**
     * The name of the custom holiday is required for this command.
     */
    NO_CUSTOM_HOLIDAY_NAME_SPECIFIED,

    /**
     * The name of the custom holiday for this company must be unique.
     */
    CUSTOM_HOLIDAY_NAME_IN_USE,

    NO_MONTH_SPECIFIED,

    NO_DAY_SPECIFIED,

    NO_CONDITION_SPECIFIED,

    NO_COUNTRY_SPECIFIED,

    NO_HOLIDAY_FREQUENCY_SPECIFIED,

    MONTH_INVALID,

    DAY_INVALID,

    CONDITION_INVALID,

    DATE_INVALID,

    /**
     * The country set is invalid for this company.
     */
    COUNTRY_INVALID,

    /**
     * The standard holiday name supplied for this command does not exist.
     */
    STANDARD_HOLIDAY_NAME_DOES_NOT_EXIST,

    /**
     * You have reached the maximum number of allowed groups.
     */
    MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED,

    INVALID_SEARCH_FIELD,

    /**
     * The dynamic team with the specified name already exists.
     */
    DYNAMIC_TEAM_NAME_IN_USE,

    USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE,

    /**
     * An event token element is required.
     */
    EVENT_TOKEN_REQUIRED,

    /**
     * An event token name is required.
     */
    EVENT_TOKEN_NAME_REQUIRED,

    /**
     * An event token value is required for token identifier.
     */
    EVENT_TOKEN_VALUE_REQUIRED,

    PREDICATE_DETAILS_REQUIRED,

    /**
     * A predicate type is required.
     */
    PREDICATE_TYPE_REQUIRED,

    /**
     * The predicateType is invalid.
     */
    PREDICATE_TYPE_INVALID,

    /**
     * A predicate values list is required for this predicate type.
     */
    PREDICATE_VALUE_LIST_REQUIRED,

    /**
     * An invalid predicate value was specified.
     */
    INVALID_PREDICATE_VALUE,

    PREDICATE_VALUE_LIST_NOT_PERMITTED,

    /**
     * A predicate with the name specified already exists.
     */
    PREDICATE_EXISTS,

    INVALID_EVENT_DATASOURCE,

    /**
     * Category name does not map to an existing category.
     */
    UNKNOWN_CATEGORY_NAME,

    ATTRIBUTE_IS_IN_USE,

    /**
     * The categoryName is required.
     */
    NO_CATEGORY_NAME_SPECIFIED,

    DUPLICATE_CATEGORY,

    /**
     * Attribute already exists.
     */
    DUPLICATE_ATTRIBUTE,

    INVALID_MAX_VALUE,

    INVALID_MIN_VALUE,

    /**
     * Minimum value can not be greater than the maximum value.
     */
    MIN_VALUE_CAN_NOT_BE_GREATER_THAN_MAX_VALUE,

    /**
     * customFieldName is required.
     */
    CUSTOM_FIELD_NAME_REQUIRED,

    INVALID_CALL_IN_NUMBER,

    /**
     * Notification in process.
     */
    NOTIFICATION_IN_PROCESS,

    INVALID_MATCHES_VALUE,

    OWNER_REQUIRED,

    DEVICE_INVALID_COUNTRY,

    DEVICE_PIN_AND_NUMBER_MUTUALLY_EXCLUSIVE,

    PACKAGE_VERSION_IN_USE,

    /**
     * Last constant. New values appended after it leave every existing ordinal unchanged; no
     * semicolon follows because the enum declares no other members.
     */
    INVALID_WEB_SERVICES_VERSION
}
