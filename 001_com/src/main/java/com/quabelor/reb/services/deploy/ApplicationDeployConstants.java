/*
 * Holds the string constants shared by the deployment code: URL path segments, request parameter
 * and header names, and the lists of supported API version identifiers. Many paths are built by
 * joining other constants, and the latest versions are taken from the end of the version arrays.
 * Adding a version therefore changes the derived URL bases and patterns that embed the latest one.
 * All fields are implicitly public, static and final, as in any interface.
 */
package com.quabelor.reb.services.deploy;

public interface ApplicationDeployConstants {

    String REST_DEPLOYED_CHAR_SET = "UTF-8";

    String QUABELOR_RESTAPI_PATH = "/reapi";
    String QUABELOR_VOXEO_PATH = "/voxeoapi";
    String REST_INTERNAL_GENERIC_SAML_SSO_PATH = "/spg";
    String QUABELOR_VOXEO_RECORDING_PATH = "/voxeoapi/recording";

    String REST_INTERNAL_CHATTER_PATH = "/chatter";
    String REST_INTERNAL_CHATTER_GROUP_PATH = "/chatter-group";

    String REST_INTERNAL_PATH = "/rest-internal";
    String REST_INTEGRATION_PATH = "/rest-integration";
    String REST_INTEGRATION_SENDGRID_PATH = "/rest-integration/sendgrid";
    String REST_INTEGRATION_SENDGRID_INTERNAL_PATH = "/rest-internal/sendgrid";
    String REST_INTEGRATION_TWILIO_CALLOUT_PATH = "/rest-integration/twiliocallout";
    String REST_INTEGRATION_TWILIO_CALLIN_PATH = "/rest-integration/twiliocallin";
    String REST_INTEGRATION_TWILIO_CONFERENCE_PATH = "/rest-integration/conference";
    String REST_INTEGRATION_TWILIO_VALIDATION_PATH = "/rest-integration/callerid-validation";
    String REST_INTEGRATION_TWILIO_USAGE_TRIGGER_PATH = "/rest-integration/usage-trigger";
    String REST_INTEGRATION_PLIVO_BRIDGE_PATH = "/rest-integration/plivobridge";

    String REST_CALLBACK_PATH = "/callbacks";

    String REST_MOBILE_NAME = "rest-mobile";
    /**
     * Built from REST_MOBILE_NAME, so this evaluates to "/rest-mobile" and keeps the bare name and
     * the path in step.
     */
    String REST_MOBILE_PATH = "/" + REST_MOBILE_NAME;

    String AUTH_COMPANY_PARAM = "_authCompanyName";
    String API_KEY_PARAM = "api_key";
    String APP_ID_PARAM = "app_id";
    String CNS_FORWARD_TO_HEADER = "X-CNS-Forward-To";
    String VOXEO_FORWARD_TO_HEADER = "X-Voxeo-Forward-To";
    String VOXEO_CALLBACK_HEADER = "X-Voxeo-Callback-To";
    String VOXEO_ORG_HEADER = "x-voxeo-org";

    String API_NAME_PARAM = "apiName";
    public static final String VERSION_PARAM = "version";
    /**
     * The {version} template variable is written literally here rather than built from
     * VERSION_PARAM, so renaming VERSION_PARAM does not change this path.
     */
    String PUBLIC_API_PATH = "/reapi/{version}";

    String REAPI_VERSION1 = "2012-03-01";
    String REAPI_VERSION2 = "2013-12-01";
    String REAPI_VERSION3 = "2014-06-01";
    String REAPI_VERSION4 = "2015-01-01";
    String REAPI_VERSION5 = "2015-04-01";

    // Versions that are available
    String[] ALL_VERSIONS = {REAPI_VERSION1, REAPI_VERSION2, REAPI_VERSION3, REAPI_VERSION4, REAPI_VERSION5};
    /**
     * Picks the last element, so ALL_VERSIONS must stay ordered oldest to newest; with the five
     * entries above this resolves to REAPI_VERSION5. The value is computed once when the interface
     * is initialised.
     */
    String LATEST_VERSION = ALL_VERSIONS[ALL_VERSIONS.length - 1];
    /**
     * Evaluates to "/{apiName}/{version}", a two-variable path template whose names come from
     * API_NAME_PARAM and VERSION_PARAM.
     */
    String MOBILE_API_PATH = "/{" + API_NAME_PARAM + "}/{" + VERSION_PARAM + "}";

    String MOBILE_API_VERSION1 = "2014-11-01";
    String MOBILE_API_VERSION2 = "2015-05-04";

    String[] ALL_MOBILE_VERSIONS = {MOBILE_API_VERSION1, MOBILE_API_VERSION2};
    /**
     * Same rule as LATEST_VERSION: the last entry, currently MOBILE_API_VERSION2, so new mobile
     * versions must be appended at the end.
     */
    String LATEST_MOBILE_VERSION = ALL_MOBILE_VERSIONS[ALL_MOBILE_VERSIONS.length - 1];
    /**
     * A one-element subset of ALL_VERSIONS holding only REAPI_VERSION4.
     */
    String[] ALL_RESTRICTED_VERSIONS = {REAPI_VERSION4};

    String FORMS = "/forms";
    String GROUPS = "/groups";
    String NOTIFICATIONS = "/notifications";
    String NOTIFICATION_STATUS = "/notification/eventstatus";
    String CNS_NOTIFICATIONS = "/cns/notifications";
    String PEOPLE = "/people";
    String PROFILES = "/profiles";
    String SITES = "/sites";
    String SMS_OPT_INS = "/opt-ins";
    String SMS_OPT_OUTS = "/opt-outs";
    String ATTACHMENTS = "/attachments";
    String ALERTS = "/alerts";
    String ALERT_COUNT = "/alertCount";
    String DEVICES = "/devices";
    String ENGINES = "/engines";
    String EMAIL_INITIATE = "/initiate";
    String EMAIL_INITIATE_INTERNAL = "/initiate-internal";
    String HOME = "/home";
    String RECIPIENTS = "/recipients";
    String SCHEDULE = "/schedule";

    String EVENTS = "/events";
    String USERS = "/users";
    String CNS = "/cns";

    String TRIGGERS = "/triggers";
    String CALLBACKS = "/callbacks";
    /**
     * Resolves to "/reapi/" + LATEST_VERSION + "/engines/%s", leaving one %s for String.format to
     * fill with the engine identifier.
     */
    String REST_DEPLOYED_ENGINE_URL_BASE = QUABELOR_RESTAPI_PATH + "/" + LATEST_VERSION + ENGINES + "/%s";
    /**
     * Same shape as the engine base but ends in "/forms/%s/triggers", so the single %s sits
     * between the forms and triggers segments.
     */
    String REST_DEPLOYED_FORM_URL_BASE = QUABELOR_RESTAPI_PATH + "/" + LATEST_VERSION + FORMS + "/%s" + TRIGGERS;
    /**
     * Has two %s placeholders: the first takes the host name and the second is the one inherited
     * from the engine base, so String.format(pattern, host, id) yields a full https URL.
     */
    String DEFAULT_REST_DEPLOYED_ENGINE_URL_PATTERN = "https://" + "%s" + REST_DEPLOYED_ENGINE_URL_BASE;
    String DEFAULT_REST_DEPLOYED_FORM_URL_PATTERN = "https://" + "%s" + REST_DEPLOYED_FORM_URL_BASE;
    String SSO_ACCESS = "/SSO.saml2";
    String API_STATUS = "/apistatus";

    String REST_OPENMARKET_PATH = "/openmarket";
    String REST_INTERNAL_OPENMARKET_PATH = "/rest-internal/openmarket";

    /**
     * Joins "/callbacks" with the provider segment, so this path always sits under
     * REST_CALLBACK_PATH and moves with it.
     */
    String REST_CALLBACK_OPENMARKET_PATH = REST_CALLBACK_PATH + REST_OPENMARKET_PATH;
    String REST_CALLBACK_TWILIO_PATH = REST_CALLBACK_PATH + "/twilio-sms";

    String OPENMARKET_RESPONSE = "/response";
    String OPENMARKET_USER_RESPONSE = "/userResponse";
    String OPENMARKET_DELIVERY_RECEIPT = "/deliveryReceipt";
    String OPENMARKET_API_USER_RESPONSE = "/api-userResponse";
    String OPENMARKET_API_DELIVERY_RECEIPT = "/api-deliveryReceipt";

    String REST_CLICKATELL_PATH = "/clickatell";
    String REST_CALLBACK_CLICKATELL_PATH = REST_CALLBACK_PATH + REST_CLICKATELL_PATH;
    String CLICKATELL_API_PROCESS = "/api-process";

    String API_SERVICE_CONTEXT = "/apiservice";

    String CNS_REGISTRIES = "/cns-clients";

    String RESTRICTED_RESTAPI_PATH = "/restricted-reapi";
    /**
     * Evaluates to "/restricted-reapi/{version}"; unlike PUBLIC_API_PATH, this one is built from
     * VERSION_PARAM.
     */
    String QUABELOR_RESTRICTED_RESTAPI_PATH = RESTRICTED_RESTAPI_PATH + "/{" + ApplicationDeployConstants.VERSION_PARAM + "}";

    String PROTOCOL_PROVIDERS = "/protocol-providers";
    String USER_PROVIDERS = "/user-providers";
    String ORGANIZATIONS = "/organizations";
    String REST_SAML_PATH = "/saml";
    String SAML_METADATA_PATH = "/metadata";
    String SAML_ENCRYPTIONKEY_PATH = "/encryptionkey";

    String REGISTRATION_API_PATH = "/trial/1/registration";
    String OAUTH = "/oauth";
    /**
     * Composed as "/callbacks" + "/oauth" + a provider segment; the next constant follows the same
     * pattern with a different final segment.
     */
    String SLACK_OAUTH_CALLBACK = REST_CALLBACK_PATH + OAUTH + "/slack";
    String GOOGLE_OAUTH_CALLBACK = REST_CALLBACK_PATH + OAUTH + "/google";
    String END_POINTS = "/endpoints";
}
