/*
 * Builds the content each device type receives for an event's notification, and acts on the
 * replies recipients send back. handleApplicationMessage checks the event's presentation and the
 * recipient, reloads the global constants into a field, and picks initiation, conclusion or
 * regular content by the notification kind. For regular messages it then splices response choices,
 * fax response instructions or attachments into the HTML or voice XML it has just built. Long
 * texts travel as chunk lists, so each splice joins the chunks, inserts before the last closing
 * body tag and splits the result again. handleResponse maps the reply text to a presentation
 * response action, then delinks, marks delivered, escalates, ends or requeues recipients and
 * writes audit events as it goes.
 */
package com.quabelor.reb.services.deploy;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.exceptions.TelviRoExecutionException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.LogMessages;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationContentGeneratorImpl;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.alias.URLAliasService;
import com.mitebex.apex.services.node.ConferenceService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.RecipientService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.apex.services.view.GlobalConstantsService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.Choice;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoiceAction;
import com.quabelor.reb.client.panel.VoiceScriptStep;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.helper.VoiceXMLUtil;
import com.quabelor.reb.helper.xstream.voice.SayAs;
import com.quabelor.reb.helper.xstream.voice.VoiceXML;
import com.quabelor.reb.services.PresentationService;
import com.quabelor.reb.services.deploy.statusupdate.ApplicationStatusUpdateConstants;
import com.quabelor.reb.services.deploy.statusupdate.ApplicationStatusUpdateData;
import com.quabelor.reb.services.deploy.statusupdate.ApplicationStatusUpdateService;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Service implementation whose only mutable state besides the injected collaborators is the
 * globalConstants cache; the logging helpers logStackTrace, logString and logError come from
 * FoundationObject.
 */
public class ApplicationMessageServiceImpl extends FoundationObject implements ApplicationMessageService {
  /**
   * Parameter name put into the Apple push URL alias, paired with APPLE_PUSH_DEVICE_TYPE as its
   * value.
   */
  private static final String DEVICE_TYPE_TOKEN = "deviceType";
  /**
   * Content key that tells the voice side which interaction script to run; both voice builders and
   * the voice error message set it.
   */
  private static final String INTERACTION_SCRIPT_TOKEN = "interactionScript";
  /**
   * Content key carrying the event's dev-message flag in voice content; initiation and conclusion
   * voice content set it to false.
   */
  private static final String DEV_MESSAGE_TOKEN = "isDevMessage";

  /**
   * Chosen only when isSubscription returns true, which it does not, so voice content carries
   * INTERACTION_SCRIPT_NOTIFY.
   */
  private static final String INTERACTION_SCRIPT_SUBSCRIPTION = "subscriptionNotify";
  private static final String INTERACTION_SCRIPT_NOTIFY = "notify";

  /**
   * Event domain constant read by isHtmlEmailEnabled; when the domain has no such constant, HTML
   * email is treated as enabled.
   */
  private static final String EVENT_DOMAIN_CONST_ENABLE_HTML_EMAIL = "enablehtmlemail";
  /**
   * Content key for the list of reply texts offered to the recipient, set by
   * configureResponseChoices and the browser builders.
   */
  private static final String CHOICES_TOKEN = "choices";
  /**
   * Returned by getDeepestNotificationIdForResponse when the reply carries none of the
   * notification id fields it checks.
   */
  private static final int INVALID_NOTIFICATION_ID = 0;
  /**
   * Delay passed to requeue, so an invalid reply triggers the next delivery straight away.
   */
  private static final int NO_DELAY = 0;

  /**
   * Subject and body used by generateErrorNotificationMessage when content generation fails for a
   * reason other than a database error.
   */
  private static final String CONTENT_GENERATION_ERROR_EMAIL_SUBJECT = "Unable to generate message.";
  private static final String CONTENT_GENERATION_ERROR_MSG = "An unexpected error has occurred. Your response has not been processed.";

  /**
   * Each of these three templates takes the reply text as its single %s; for a reply "maybe" the
   * first gives "Received unrecognized response [maybe]".
   */
  private static final String INVALID_RESPONSE_AUDIT_MESSAGE = "Received unrecognized response [%s]";
  private static final String UNRECOGNIZED_REPLY_TEXT = "Unrecognized reply [%s].\n\r";
  /**
   * Replaces UNRECOGNIZED_REPLY_TEXT once the stored invalid-response count has reached 3.
   */
  private static final String INVALID_RESPONSE_NO_MORE_RERTY_TEXT = "Please provide a valid response. Your response [%s] is your third invalid response. You will not receive messages regarding additional invalid responses.\n\r";

  /**
   * Audit text written by isValidRecipient, filled with the device owner's notification target
   * name.
   */
  private static final String UNABLE_TO_RESOLVE_RECIPIENT = "Unable to resolve the target name: [%s] to a valid recipient.";

  /**
   * The CSS text sits inside an HTML comment within the style element; the result goes in front of
   * the body element built from APPLICATIONS_EMAIL_TEMPLATE.
   */
  private static final String APPLICATIONS_EMAIL_CSS_STYLE = "<style type=\"text/css\" media=\"all\"> <!-- %s --> </style>";
  /**
   * The body wrapper gives later steps the closing body tag they search for when they insert
   * choices, fax instructions or attachments.
   */
  private static final String APPLICATIONS_EMAIL_TEMPLATE = "%s<body>%s</body>";

  /**
   * Fax instruction texts; configureResponseInstructions picks one by which company flags are on
   * and which of URL and call-in number are non-empty.
   */
  private static final String FAX_INSTRUCTIONS_URL_DIALIN = "To respond to this message, sign in to the application at %s, or call %s";
  private static final String FAX_INSTRUCTIONS_URL = "To respond to this message, sign in to the application at %s";
  private static final String FAX_INSTRUCTIONS_DIALIN = "To respond to this message, call %s";

  /**
   * Company constant names; only the value "false", in any case, turns the matching instruction
   * off, and a missing constant leaves it on.
   */
  private static final String FAX_RESPONSE_DIALIN_CONSTANT = "FAX_RESPONSE_DIALIN";
  private static final String FAX_RESPONSE_URL_CONSTANT = "FAX_RESPONSE_URL";

  /**
   * Appended after the whole HTML, outside the closing body tag, whenever email response choices
   * are inserted; it is used as a literal string.
   */
  private static final String POP_RESPONSE_TOKEN = "<!--<_XM_POP_RESPONSE_INSTRUCTIONS_REPLACEMENT_TOKEN_>-->";
  /**
   * getHostString replaces every occurrence of this text in the web server URL with the
   * organization's hostname prefix.
   */
  private static final String WWW_CONSTANT = "www";
  /**
   * Global constant keys whose values are added to the property map for conference bridge events.
   */
  private static final String CONST_TOLLFREE_NUMBER = "CONFERENCEUSTOLLFREENUMBER";
  private static final String CONST_TOLL_NUMBER = "CONFERENCEUSTOLLNUMBER";

  /**
   * Prefix placed in front of the SAN location and directory to form each attachment URL.
   */
  private static final String FILE_PROTOCOL = "file:";

  /**
   * Path appended to the host to form the target URL of the Apple push alias.
   */
  private static final String MOBILE_EVENT_DETAILS_URL = "/telviro/MobileEventDetails.do";
  /**
   * The product is 129600; it is passed as the timeout argument of createURLAlias for Apple push
   * aliases.
   */
  private static final int APPLE_PUSH_URL_ALIAS_DEFAULT_TIMEOUT = 90 * 24 * 60;
  /**
   * Value stored under DEVICE_TYPE_TOKEN in the Apple push alias parameters.
   */
  private static final String APPLE_PUSH_DEVICE_TYPE = "Apple_Push";

  /**
   * Collaborators are set only through the setters below; nothing here creates them, so each must
   * be set before a method that uses it runs.
   */
  private GlobalConstantsService globalConstantsService;
  private CompanyConstantService companyConstantService;
  private URLAliasService urlAliasService;
  private EventDomainConstantService eventDomainConstantService;
  private NotificationService notificationService;
  private PresentationService presentationService;
  private AuditService auditService;
  private ConferenceService conferenceService;
  private OrganizationService organizationService;
  /**
   * Reloaded at the start of every handleApplicationMessage call and loaded lazily by
   * getGlobalConstant if still null, so a value read through other entry points may come from an
   * earlier call.
   */
  private Properties globalConstants;

  private ApplicationStatusUpdateService applicationStatusUpdateService;
  private ResourceService resourceService;
  private RecipientService recipientService;

  /**
   * Returns null without building content when the presentation is missing or a device's owner
   * cannot be resolved. Otherwise it returns the built content, or error content for non-database
   * failures, stamped with device classification, recipient target and notification key. Database
   * errors are rethrown as TelviRoExecutionException.
   */
  @Override
  public NotificationCommodity handleApplicationMessage(Recipient recipient, Event event, DeviceType deviceType, long notificationId, Notification notification) {
    // Stays null until a builder runs; the outer finally stamps variables only when content
    // exists.
    NotificationCommodity deviceContent = null;
    try {
      // The early return also runs the outer finally, which skips stamping because deviceContent
      // is still null; isValidRecipient writes its own audit before returning false.
      if (!isValidPresentation(event) || !isValidRecipient(event, recipient, notificationId)) {
        return null;
      }

      // retrieve global constants once at the start of processing the message.
      globalConstants = globalConstantsService.getGlobalConstantsAsProperties();

      // Initiation is checked before conclusion, so a notification flagged as both gets initiation
      // content, and neither of those paths adds response choices or attachments.
      if (notification.isInitiation()) {
        // this is an initiation message
        deviceContent = configureInitiationDeviceContent(event, recipient, deviceType, notificationId);
      } else if (notification.isConclusion()) {
        // this is a conclusion message.
        deviceContent = configureConclusionDeviceContent(event, recipient, deviceType, notificationId);
      } else {
        // this is an event creation message.
        deviceContent = configureDeviceContent(event, recipient, deviceType, notificationId);
        // Only regular event messages get the response and attachment additions below, each merged
        // into the device content with addData.
        NotificationCommodity responseContent = null;
        // Fax is tested first, so fax content gets typed response instructions and never response
        // choices, even when the presentation has responses.
        if (deviceType == DeviceType.FAX) {
          responseContent = configureResponseInstructions(event, deviceContent);
        } else if (hasResponses(event) || deviceType == DeviceType.VOICE || deviceType == DeviceType.BROWSER) {
          responseContent = configureResponseChoices(recipient, event, notificationId, deviceType, deviceContent);
        }
        // configureResponseInstructions returns null when both fax flags are off or the HTML has
        // no closing body tag, and then nothing is merged.
        if (responseContent != null) {
          deviceContent.addData(responseContent);
        }

        // Attachments are added for EMAIL only; FAX shares the email builder but gets no
        // attachment section.
        if (deviceType == DeviceType.EMAIL) {
          deviceContent.addData(configureAttachments(event, deviceContent));
        }
      }
    } catch (Exception ex) {
      // Catches failures from every step above, including the presentation and recipient checks.
      logStackTrace(ex);

      // A database error is rethrown and stops processing; the outer finally still stamps any
      // content built before the failure, but the exception replaces the return value.
      if (NotificationContentGeneratorImpl.isDatabaseError(ex)) {
        throw new TelviRoExecutionException(logString(LogMessages.INTERPRETER_HALT_DUE_TO_DATABASE_ERROR, new Object[] { ex.getMessage() }));
      } else {
        // For other errors an audit event records the message; a failure while auditing is logged
        // and swallowed so that error content is still produced.
        try {
          // The audit event type follows the recipient category, as mapped by
          // getContentGenerationErrorEventType.
          NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, getContentGenerationErrorEventType(recipient.getCategory()));
          auditEvent.setRecipientId(recipient.getId());
          auditEvent.setAuditMessage(ex.getMessage());

          getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } catch (Exception innerEx) {
          logStackTrace(innerEx);
        } finally {
          // Runs whether or not the audit succeeded, and replaces any partially built content with
          // the fixed error message for the device type.
          deviceContent = generateErrorNotificationMessage(deviceType);
        }
      }
    } finally {
      // These three variables use the same names handleResponse later reads from its interaction
      // variables (DEVICECLASSIFICATION, RECIPIENT_TARGET).
      if (deviceContent != null) {
        deviceContent.addData(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceType.getName());
        deviceContent.addData(NotificationVariable.RECIPIENT_TARGET.toString(), recipient.getTargetName());
        deviceContent.addData(NotificationVariable.NOTIFICATION_KEY.toString(), String.valueOf(notificationId));
      }
    }
    return deviceContent;
  }

  /**
   * Acts on one reply: dev messages end the event outright; otherwise the reply text is looked up
   * as a response action of the event's presentation and the switch below applies it to the
   * responder.
   */
  @Override
  public void handleResponse(SourceNotification sourceNotification, NotificationEvent notificationEvent, NotificationCommodity interactionVariables) {
    // Reply text and device classification must both be present; NullUtil.assertNotNull checks
    // them before any event state changes.
    String textReply = interactionVariables.getStringValue(NotificationVariable.REPLY.toString());
    NullUtil.assertNotNull(textReply, NotificationVariable.REPLY.toString());

    Event event = sourceNotification.getEvent();

    String deviceStr = interactionVariables.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
    NullUtil.assertNotNull(deviceStr, NotificationVariable.DEVICECLASSIFICATION.toString());

    // Lookup by the event's presentation id and the raw reply text; the switch below branches on
    // the returned action.
    ResponseChoiceAction responseChoiceAction = presentationService.getResponseActionByText(event.getPresentationId(), textReply);
    // The responder may be null, yet the list still holds that one element, so branches test
    // responder before using the list, except the Remove and ESCALATE paths.
    String responder = interactionVariables.getStringValue(NotificationVariable.PERSON_TARGET.toString());
    List<String> responderList = new ArrayList<String>();
    responderList.add(responder);

    long eventId = sourceNotification.getEventId();
    NotificationEventContext eventContext = notificationEvent.getContext();
    NodeComponentContext nodeComponentContext = eventContext.getNodeComponentContext();

    // reset the responder
    event.setLastActionUser(responder);

    // Any reply to a dev message delinks everyone and terminates the event as "REB_SYS"; the
    // looked-up action is ignored and no audit is written here.
    if (event.isDevMessage()) {
      event.delinkAll(nodeComponentContext);
      notificationService.terminateEvent(event, eventContext, "REB_SYS");
    } else {
      // Picks the most specific notification id present in the reply; see
      // getDeepestNotificationIdForResponse for the order.
      long deepestNotificationId = getDeepestNotificationIdForResponse(interactionVariables);

      // On voice, browser and Apple push, a reply of "Remove" or "QUABELOR_REMOVE" that maps to no
      // presentation choice marks the responder delivered and delinks them. This path writes no
      // response-mapping audit entry. Browser content offers "Remove" as its only choice when the
      // presentation has none, and in initiation and conclusion messages.
      if ((deviceStr.equalsIgnoreCase(DeviceType.VOICE.toString()) || deviceStr.equalsIgnoreCase(DeviceType.BROWSER.toString()) || deviceStr.equalsIgnoreCase(DeviceType.APPLE_PUSH
          .toString()))
          && (textReply.equals("Remove") || textReply.equals("QUABELOR_REMOVE"))
          && responseChoiceAction.equals(ResponseChoiceAction.INVALID_RESPONSE)) {
        // Marked delivered before delinking, the same order the STOP_NOTIFYING_USER and ESCALATE
        // branches use.
        event.delivered(responderList, nodeComponentContext, notificationService);
        event.delink(responderList, nodeComponentContext, notificationService);
      } else {
        String deviceName = interactionVariables.getStringValue(NotificationVariable.DEVICE_TARGET.toString());

        // For a "target|device" string keep only the device part for the audit
        if (deviceName != null && deviceName.indexOf('|') > 0) {
          // For "target|Work Email" this keeps "Work Email"; the check indexOf > 0 needs at least
          // one character before the bar.
          String[] arr = deviceName.split("\\|");
          deviceName = arr[1];
        }

        // Written for every non-Remove reply before its action runs, so an invalid reply ends up
        // with both this mapping entry and the invalid-response entry below.
        addResponseMappingAuditEvent(textReply, responseChoiceAction, event, deepestNotificationId, responder, deviceName, interactionVariables.getStringValue(NotificationVariable.TIMESTAMP.toString()));

        // Passed to addAcceptAuditEvent as its organization id argument.
        long companyId = event.getCompanyId();

        switch (responseChoiceAction) {
          // The responder keeps the event and all others tied to the deepest notification are
          // delinked; with no responder everyone is delinked.
          case ASSIGN_TO_USER:
            if (responder != null)
              notificationService.delinkAllExcept(responderList, deepestNotificationId, eventId, sourceNotification, nodeComponentContext);
            else
              event.delinkAll(nodeComponentContext);
            break;
          // A reply made on behalf of a group delinks the whole group and audits the group name;
          // otherwise only the responder is delinked and audited with their full name.
          case STOP_NOTIFYING_TARGET:
            if (responder != null) {
              String outerGroupRecipient = interactionVariables.getStringValue(NotificationVariable.GROUP_TARGET.toString());
              if (outerGroupRecipient != null) {
                // Arrays.asList gives a fixed-size single-element list, which is enough for
                // delink.
                List<String> outerGroup = Arrays.asList(outerGroupRecipient);
                event.delink(outerGroup, nodeComponentContext, notificationService);
                addAcceptGroupAuditEvent(outerGroupRecipient, deepestNotificationId);
              } else {
                String responderFullName = interactionVariables.getStringValue(NotificationVariable.RESPONDER_TARGET_FULLNAME.toString());
                event.delink(responderList, nodeComponentContext, notificationService);
                addAcceptAuditEvent(responder, responderFullName, eventId, deepestNotificationId, companyId);
              }
            } else
              event.delinkAll(nodeComponentContext);

            break;
          // Unlike STOP_NOTIFYING_TARGET, no responder means everyone is marked delivered rather
          // than delinked.
          case STOP_NOTIFYING_USER:
            if (responder != null) {
              event.delivered(responderList, nodeComponentContext, notificationService);
              event.delink(responderList, nodeComponentContext, notificationService);
            } else
              event.deliveredAll(nodeComponentContext);
            break;
          // The responder's and team's notification ids are read from the reply variables;
          // notifyNext runs before the responder is marked delivered and delinked.
          case ESCALATE:
            long responderNotificationId = interactionVariables.getLongValue(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString());
            long teamNotificationId = interactionVariables.getLongValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString());

            notificationService.notifyNext(responderNotificationId, teamNotificationId, eventId, responder);
            event.delivered(responderList, nodeComponentContext, notificationService);
            event.delink(responderList, nodeComponentContext, notificationService);
            break;
          // Same effect as a dev-message reply: everyone delinked and the event terminated as
          // "REB_SYS".
          case END:
            event.delinkAll(nodeComponentContext);
            notificationService.terminateEvent(event, eventContext, "REB_SYS");
            break;
          // The invalid reply is audited against the person notification, then the recipient is
          // requeued until three invalid replies are stored.
          case INVALID_RESPONSE:
            long userNotificationId = interactionVariables.getLongValue(NotificationVariable.PERSON_NOTIFICATION_ID.toString());

            addInvalidResponseAuditEvent(textReply, userNotificationId);

            String recipientTarget = interactionVariables.getStringValue(NotificationVariable.RECIPIENT_TARGET.toString());
            int invalidResponseCount = getRecipientInvalidResponseCount(sourceNotification, recipientTarget);
            // Trace: stored count 0 becomes 1 and requeues, 1 becomes 2 and requeues, 2 becomes 3
            // and requeues; at 3 nothing is stored and no further message is sent.
            if (invalidResponseCount < 3) {
              setRecipientInvalidResponseCount(sourceNotification, recipientTarget, invalidResponseCount + 1);
              notificationService.requeue(recipientTarget, NO_DELAY, sourceNotification.getId(), eventId, nodeComponentContext);
            }
            break;
          // Actions not listed leave recipients unchanged; only the mapping audit above records
          // the reply.
          default:
            break;
        }
      }
    }
  }

  /**
   * Audits an unrecognized reply against the recipient notification loaded by id, using
   * INVALID_RESPONSE_AUDIT_MESSAGE.
   */
  private void addInvalidResponseAuditEvent(String textReply, long userNotificationId) {
    RecipientNotification notification = notificationService.getRecipientNotification(userNotificationId);
    String auditMessage = String.format(INVALID_RESPONSE_AUDIT_MESSAGE, textReply);
    TelviRoAuditEvent event = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT, auditMessage);
    getAuditService().saveOrUpdateAuditEvent(event);
  }

  /**
   * Message format is the reply and action name joined by "<,,>", e.g.
   * "RESPONSE_MAPPING_AUDIT_DATA:yes<,,>ASSIGN_TO_USER", audited as SCRIPT_REPORT against the
   * notification loaded by id.
   */
  private void addResponseMappingAuditEvent(String textReply, ResponseChoiceAction responseChoiceAction, Event event, long notificationId, String responder, String device, String responseTime) {
    Notification notification = notificationService.getNotification(notificationId);
    String auditMessage = String.format("RESPONSE_MAPPING_AUDIT_DATA:%s<,,>%s", textReply, responseChoiceAction.name());
    TelviRoAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.SCRIPT_REPORT, auditMessage);

    getAuditService().saveOrUpdateAuditEvent(auditEvent);
  }

  /**
   * Records, as DELINK_RECIPIENTS, that a whole group was delinked; the audit message is the group
   * name.
   */
  private void addAcceptGroupAuditEvent(String groupName, long notificationId) {
    Notification notification = notificationService.getNotification(notificationId);

    TelviRoAuditEvent event = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.DELINK_RECIPIENTS, groupName);
    getAuditService().saveOrUpdateAuditEvent(event);
  }

  /**
   * Records, as DELINK_RECIPIENT, the responder with their full name appended, e.g. "user1" and
   * "Full Name" give "user1( Full Name )".
   */
  private void addAcceptAuditEvent(String recipient, String responderFullName, long eventId, long notificationId, Long orgId) {
    Notification notification = notificationService.getNotification(notificationId);
    recipient += "( " + responderFullName + " )";
    TelviRoAuditEvent event = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.DELINK_RECIPIENT, recipient);
    getAuditService().saveOrUpdateAuditEvent(event);
  }

  /**
   * Returns false, so voice content and the voice error message both select
   * INTERACTION_SCRIPT_NOTIFY.
   */
  private boolean isSubscription() {
    return false;
  }

  /**
   * Boolean.valueOf returns true only for "true" in any case, so "TRUE" enables HTML, "yes"
   * disables it, and a missing constant enables it.
   */
  private boolean isHtmlEmailEnabled(Event event) {
    EventDomainConstant constant = eventDomainConstantService.getEventDomainConstant(EVENT_DOMAIN_CONST_ENABLE_HTML_EMAIL, event.getDomain());

    return constant != null ? Boolean.valueOf(constant.getValue()) : true;
  }

  /**
   * Two switches over the device type: the first chooses the plain property map for voice or the
   * UUID-converted map for the others, the second runs the matching builder. A type in neither
   * switch returns an empty commodity; FAX uses the email builder.
   */
  private NotificationCommodity configureDeviceContent(Event event, Recipient recipient, DeviceType deviceType, long notificationId) {
    NullUtil.assertNotNull(event, "event");
    NullUtil.assertNotNull(deviceType, "deviceType");

    Map<String, String> propsMap = null;
    switch (deviceType) {
      case VOICE:
        propsMap = getPropertyValueMap(event, recipient);
        break;
      case FAX:
      case EMAIL:
      case TEXT_PHONE:
      case BROWSER:
      case APPLE_PUSH:
        propsMap = getPropertyValueMapWithUUID(event, recipient);
        break;
      default:
        break;
    }

    NotificationCommodity content = new NotificationCommodity();

    switch (deviceType) {
      case VOICE:
        content = createVoiceDeviceContent(event, propsMap, recipient);
        break;
      case FAX:
      case EMAIL:
        content = createEmailDeviceContent(propsMap, event, isHtmlEmailEnabled(event), notificationId);
        break;
      case TEXT_PHONE:
        content = createTextPhoneDeviceContent(propsMap, event, notificationId);
        break;
      case BROWSER:
        content = createBrowserDeviceContent(propsMap, event, notificationId);
        break;
      case APPLE_PUSH:
        content = createApplePushDeviceContent(propsMap, event, recipient, notificationId);
        break;
      default:
        break;
    }

    return content;
  }

  /**
   * Builds the plain property map first, then hands it with the event's presentation to
   * ApplicationMessageUtil.convertPropertyMapToUuid, whose result is returned.
   */
  private Map<String, String> getPropertyValueMapWithUUID(Event event, Recipient recipient) {
    Map<String, String> propsMap = getPropertyValueMap(event, recipient);
    return ApplicationMessageUtil.convertPropertyMapToUuid(event, propsMap, presentationService, getPresentation(event));
  }

  /**
   * Conference bridge events add three entries whose keys are lower-cased at insertion, giving
   * "xm.tollfreenumber", "xm.tollnumber" and "xm.bridgenumber"; the first two are null if the
   * global constants lack them.
   */
  private Map<String, String> getPropertyValueMap(Event event, Recipient recipient) {
    Map<String, String> propsMap = ApplicationMessageUtil.getNonConferencePropertyMap(event, recipient, resourceService);

    if (event.isConferenceBridge()) {
      String tollFreeNumber = getGlobalConstant(CONST_TOLLFREE_NUMBER);
      String tollNumber = getGlobalConstant(CONST_TOLL_NUMBER);
      String bridgeNumber = event.getConference().getBridgeNumber();

      propsMap.put("xm.tollFreeNumber".toLowerCase(), tollFreeNumber);
      propsMap.put("xm.tollNumber".toLowerCase(), tollNumber);
      propsMap.put("xm.BridgeNumber".toLowerCase(), bridgeNumber);
    }

    return propsMap;
  }

  /**
   * Checks fields in the order live, device, person, team, group and returns the first present, so
   * a reply carrying both a device and a person id uses the device id; none present gives
   * INVALID_NOTIFICATION_ID.
   */
  private long getDeepestNotificationIdForResponse(NotificationCommodity commodity) {
    long notificationId = INVALID_NOTIFICATION_ID;
    if (commodity.fieldExists(NotificationVariable.LIVE_NOTIFICATION_ID.toString())) {
      notificationId = commodity.getLongValue(NotificationVariable.LIVE_NOTIFICATION_ID.toString());
    } else if (commodity.fieldExists(NotificationVariable.DEVICE_NOTIFICATION_ID.toString())) {
      notificationId = commodity.getLongValue(NotificationVariable.DEVICE_NOTIFICATION_ID.toString());
    } else if (commodity.fieldExists(NotificationVariable.PERSON_NOTIFICATION_ID.toString())) {
      notificationId = commodity.getLongValue(NotificationVariable.PERSON_NOTIFICATION_ID.toString());
    } else if (commodity.fieldExists(NotificationVariable.TEAM_NOTIFICATION_ID.toString())) {
      notificationId = commodity.getLongValue(NotificationVariable.TEAM_NOTIFICATION_ID.toString());
    } else if (commodity.fieldExists(NotificationVariable.GROUP_NOTIFICATION_ID.toString())) {
      notificationId = commodity.getLongValue(NotificationVariable.GROUP_NOTIFICATION_ID.toString());
    }

    return notificationId;
  }

  /**
   * Builds a response-instructions block for fax and inserts it before the last closing body tag
   * of the email-style HTML. Returns null when both company flags say "false" or the HTML has no
   * closing body tag. With both flags on, an empty URL and an empty number, an empty paragraph is
   * still inserted.
   */
  private NotificationCommodity configureResponseInstructions(Event event, NotificationCommodity deviceContent) {
    boolean showFaxResponseDialIn = !"false".equalsIgnoreCase(getCompanyConstant(FAX_RESPONSE_DIALIN_CONSTANT, event.getDomain()));

    boolean showFaxResponseURL = !"false".equalsIgnoreCase(getCompanyConstant(FAX_RESPONSE_URL_CONSTANT, event.getDomain()));

    if (!showFaxResponseDialIn && !showFaxResponseURL) {
      return null;
    }

    String webServerURL = getWebServerUrl(event);
    String callinNumber = event.getDomain().getOrganization().getCallInNumber();

    StringBuilder responseInstructionsBuilder = new StringBuilder("<div id='eml_response_section' class='response_section'>");
    responseInstructionsBuilder.append("<p id='eml_response_instructions' class='instructions'>");

    // Both flags on: URL and number together when both are non-empty, else whichever one is
    // non-empty; e.g. a URL with an empty call-in number gives the URL-only text.
    if (showFaxResponseDialIn && showFaxResponseURL) {
      if (!StringUtility.isEmptyString(webServerURL) && !StringUtility.isEmptyString(callinNumber)) {
        responseInstructionsBuilder.append(String.format(FAX_INSTRUCTIONS_URL_DIALIN, webServerURL, callinNumber));
      } else if (!StringUtility.isEmptyString(webServerURL)) {
        responseInstructionsBuilder.append(String.format(FAX_INSTRUCTIONS_URL, webServerURL));
      } else if (!StringUtility.isEmptyString(callinNumber)) {
        responseInstructionsBuilder.append(String.format(FAX_INSTRUCTIONS_DIALIN, callinNumber));
      }
    } else if (showFaxResponseURL && !StringUtility.isEmptyString(webServerURL)) {
      responseInstructionsBuilder.append(String.format(FAX_INSTRUCTIONS_URL, webServerURL));
    } else if (showFaxResponseDialIn && !StringUtility.isEmptyString(callinNumber)) {
      responseInstructionsBuilder.append(String.format(FAX_INSTRUCTIONS_DIALIN, callinNumber));
    }

    responseInstructionsBuilder.append("</p></div>");

    // The HTML is stored as chunks, so it is joined, edited and split again; the returned
    // commodity holds only the new "htmlMessage" list.
    List<String> htmlContentList = deviceContent.getStringListValue("htmlMessage");
    StringBuilder htmlContent = new StringBuilder(ApplicationMessageUtil.joinChunks(htmlContentList));
    int instructionsBodyEnd = htmlContent.lastIndexOf("</body>");
    if (instructionsBodyEnd < 0) {
      return null;
    }
    htmlContent.insert(instructionsBodyEnd, responseInstructionsBuilder);

    htmlContentList = ApplicationMessageUtil.splitInChunks(htmlContent.toString());

    NotificationCommodity content = new NotificationCommodity();
    content.addData("htmlMessage", htmlContentList);

    return content;
  }

  /**
   * Collects the text response of each presentation choice, resolved for the recipient with
   * fallback, under CHOICES_TOKEN, then adds the device-specific rendering. Choices whose fallback
   * lookup is null or empty are skipped in both the list and the HTML.
   */
  private NotificationCommodity configureResponseChoices(Recipient recipient, Event event, long notificationId, DeviceType deviceType, NotificationCommodity deviceContent) {
    NotificationCommodity responseContent = new NotificationCommodity();

    List<ResponseChoice> responseChoices = getPresentation(event).getResponseChoices();

    CommodityField choices = new CommodityField();
    choices.setName(CHOICES_TOKEN);
    List<String> strChoices = new ArrayList<String>();

    for (ResponseChoice responseChoice : responseChoices) {
      Map<ResponseChoice.Field, Choice> results = ApplicationMessageUtil.getResponseChoiceWithFallback(recipient, responseChoice);
      if (results != null && results.size() > 0) {
        strChoices.add(results.get(ResponseChoice.Field.TEXT_RESPONSE).getValue());
      }
    }

    choices.setValues(strChoices);
    responseContent.addData(choices);
    responseContent.addData(constructDeviceSpecificResponse(recipient, event, notificationId, responseChoices, deviceType, deviceContent));

    return responseContent;
  }

  /**
   * Loads the presentation by the event's presentation id; callers invoke it repeatedly, and each
   * call goes to presentationService.
   */
  private Presentation getPresentation(Event event) {
    return presentationService.getPresentationByID(event.getPresentationId());
  }

  /**
   * Only voice, email and browser get extra response content; any other type gets an empty
   * commodity, so text phone and Apple push receive just the choices list.
   */
  private NotificationCommodity constructDeviceSpecificResponse(Recipient recipient, Event event, long notificationId, List<ResponseChoice> responseChoices, DeviceType deviceType,
      NotificationCommodity deviceContent) {
    NotificationCommodity content = new NotificationCommodity();
    switch (deviceType) {
      case VOICE:
        content = constructVoiceResponse(recipient, responseChoices, deviceContent);
        break;
      case EMAIL:
        content = constructHTMLResponse(recipient, event, notificationId, responseChoices, deviceContent);
        break;
      case BROWSER:
        content = constructBrowserResponse(recipient, event, responseChoices, deviceContent);
        break;
      default:
        break;
    }

    return content;
  }

  /**
   * Renders an ordered list with one item per choice, each carrying a URL alias that encodes the
   * notification id and the choice's text response. Inserts the list before the last closing body
   * tag and appends POP_RESPONSE_TOKEN after the whole HTML.
   */
  private NotificationCommodity constructHTMLResponse(Recipient recipient, Event event, long notificationId, List<ResponseChoice> responseChoices, NotificationCommodity deviceContent) {
    StringBuilder responseChoicesHTMLContent = new StringBuilder("<ol title='Response Choices'>");

    for (ResponseChoice responseChoice : responseChoices) {
      Map<ResponseChoice.Field, Choice> results = ApplicationMessageUtil.getResponseChoiceWithFallback(recipient, responseChoice);
      if (results == null || results.isEmpty()) {
        continue;
      }
      String textResponse = results.get(ResponseChoice.Field.TEXT_RESPONSE).getValue();
      String description = results.get(ResponseChoice.Field.DESCRIPTION).getValue();
      String aliasStr = constructUrlAlias(event, recipient, notificationId, textResponse);
      responseChoicesHTMLContent.append(ApplicationMessageUtil.constructResponses(textResponse, description, aliasStr));
    }

    responseChoicesHTMLContent.append("</ol>");

    List<String> htmlContentList = deviceContent.getStringListValue("htmlMessage");
    StringBuilder htmlContent = new StringBuilder(ApplicationMessageUtil.joinChunks(htmlContentList));
    int choicesBodyEnd = htmlContent.lastIndexOf("</body>");
    // Without a closing body tag no choices are added and the empty commodity leaves the email
    // HTML untouched.
    if (choicesBodyEnd < 0) {
      return new NotificationCommodity();
    }
    htmlContent.insert(choicesBodyEnd, responseChoicesHTMLContent);
    htmlContent.append(POP_RESPONSE_TOKEN);

    htmlContentList = ApplicationMessageUtil.splitInChunks(htmlContent.toString());
    NotificationCommodity content = new NotificationCommodity();
    content.addData("htmlMessage", htmlContentList);

    return content;
  }

  /**
   * Joins the voice XML chunks, parses them, adds the response section and serializes again;
   * responseRequired is false when the presentation has no choices.
   */
  private NotificationCommodity constructVoiceResponse(Recipient recipient, List<ResponseChoice> responseChoices, NotificationCommodity deviceContent) {
    List<String> contentList = deviceContent.getStringListValue("message");
    String messageVoiceXML = ApplicationMessageUtil.joinChunks(contentList);
    VoiceXML voiceXMLObj = VoiceXMLUtil.convertToVoiceXMLObject(messageVoiceXML);

    boolean responseRequired = responseChoices != null && !responseChoices.isEmpty();
    voiceXMLObj = ApplicationMessageUtil.addResponseVoiceXML(recipient, voiceXMLObj, responseChoices, responseRequired, resourceService);

    String voiceXmlString = VoiceXMLUtil.convertToVoiceXMLString(voiceXMLObj);
    List<String> messages = ApplicationMessageUtil.splitInChunks(voiceXmlString);

    NotificationCommodity content = new NotificationCommodity();
    content.addData("message", messages);

    return content;
  }

  /**
   * With no presentation choices the browser gets "Remove" as its only choice, which
   * handleResponse treats as a request to stop notifying the responder.
   */
  private NotificationCommodity constructBrowserResponse(Recipient recipient, Event event, List<ResponseChoice> responseChoices, NotificationCommodity deviceContent) {
    List<String> choices = new ArrayList<String>();
    if (responseChoices != null && responseChoices.size() > 0) {
      for (ResponseChoice rc : responseChoices) {
        Map<ResponseChoice.Field, Choice> results = ApplicationMessageUtil.getResponseChoiceWithFallback(recipient, rc);
        if (results != null && results.size() > 0) {
          choices.add(results.get(ResponseChoice.Field.TEXT_RESPONSE).getValue());
        }
      }
    } else {
      choices.add("Remove");
    }

    NotificationCommodity content = new NotificationCommodity();
    content.addData(CHOICES_TOKEN, choices);
    return content;
  }

  /**
   * Builds the subject, optional HTML body and plain text from the presentation's email template.
   * HTML uses the three-argument token replacement and the subject and plain text the two-argument
   * form. A requeued device notification gets the invalid-reply prefix in both bodies.
   */
  private NotificationCommodity createEmailDeviceContent(Map<String, String> propsMap, Event event, boolean isHtmlEmailEnabled, long notificationId) {
    NotificationCommodity content = new NotificationCommodity();

    Presentation presentation = getPresentation(event);

    String subject = ApplicationMessageUtil.propertyTokenReplacement(presentation.getEmailSubject(), propsMap);
    content.addData("subject", ApplicationMessageUtil.splitInChunks(subject));

    // Looked up once and reused for both bodies; null or not requeued means no prefix is added.
    DeviceNotification deviceNotification = notificationService.getDeviceNotification(notificationId);

    if (isHtmlEmailEnabled) {
      // In the HTML body tokens are replaced before the prefix is added, whereas in the plain text
      // below the prefix is added first, so there the reply text also goes through token
      // replacement.
      String escapedHtmlMessage = ApplicationMessageUtil.propertyTokenReplacement(presentation.getEmail(), propsMap, true);

      if (deviceNotification != null && deviceNotification.isRequeued()) {
        escapedHtmlMessage = addInvalidResponseContent(deviceNotification, escapedHtmlMessage);
      }

      // With CSS "p{}" the result is the style element with "<!-- p{} -->" followed by
      // "<body>…</body>"; with no CSS it is just the body element.
      String emailCss = getGlobalConstant("APPLICATIONSEMAILCSS");

      if (emailCss != null && !emailCss.isEmpty()) {
        escapedHtmlMessage = String.format(APPLICATIONS_EMAIL_TEMPLATE, String.format(APPLICATIONS_EMAIL_CSS_STYLE, emailCss), escapedHtmlMessage);
      } else {
        escapedHtmlMessage = String.format(APPLICATIONS_EMAIL_TEMPLATE, "", escapedHtmlMessage);
      }

      content.addData("htmlMessage", ApplicationMessageUtil.splitInChunks(escapedHtmlMessage));
    }

    // The plain text is derived from the same email template as the HTML, not from a separate
    // presentation field.
    String plainTextMessage = ApplicationMessageUtil.preparePlainTextMessage(presentation.getEmail());

    if (deviceNotification != null && deviceNotification.isRequeued()) {
      plainTextMessage = addInvalidResponseContent(deviceNotification, plainTextMessage);
    }

    content.addData("message", ApplicationMessageUtil.splitInChunks(ApplicationMessageUtil.propertyTokenReplacement(plainTextMessage, propsMap)));

    return content;
  }

  /**
   * Token replacement runs on the SMS template first, then the invalid-reply prefix is prepended
   * for requeued notifications.
   */
  private NotificationCommodity createTextPhoneDeviceContent(Map<String, String> propsMap, Event event, long notificationId) {
    NotificationCommodity content = new NotificationCommodity();

    Presentation presentation = getPresentation(event);

    String smsMessage = ApplicationMessageUtil.propertyTokenReplacement(presentation.getSms(), propsMap);

    DeviceNotification deviceNotification = notificationService.getDeviceNotification(notificationId);

    if (deviceNotification != null && deviceNotification.isRequeued()) {
      smsMessage = addInvalidResponseContent(deviceNotification, smsMessage);
    }

    content.addData("message", ApplicationMessageUtil.splitInChunks(smsMessage));

    return content;
  }

  /**
   * Converts the presentation's voice steps to voice XML in chunks and adds the interaction
   * script, the dev-message flag and two event settings copied as strings. Conference bridge
   * events also get the bridge number and the fixed conference value "TWILIO".
   */
  private NotificationCommodity createVoiceDeviceContent(Event event, Map<String, String> propertyValueMap, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    String voiceXmlString = VoiceXMLUtil.convertToVoiceXMLString(getVoiceContentAsVoiceXml(getPresentation(event), propertyValueMap, event, recipient));

    List<String> messages = ApplicationMessageUtil.splitInChunks(voiceXmlString);
    content.addData("message", messages);

    String interactionScript = isSubscription() ? INTERACTION_SCRIPT_SUBSCRIPTION : INTERACTION_SCRIPT_NOTIFY;
    content.addData(INTERACTION_SCRIPT_TOKEN, interactionScript);
    content.addData(DEV_MESSAGE_TOKEN, event.isDevMessage());

    String requireAuthentication = event.getEventCommodity().getStringValue("requireAuthentication");
    content.addData("requireAuthentication", requireAuthentication);

    String bypassIntro = event.getEventCommodity().getStringValue("bypassPhoneIntro");
    content.addData("bypassPhoneIntro", bypassIntro);

    if (event.isConferenceBridge()) {
      String bridgeNumber = event.getConference().getBridgeNumber();
      content.addData("bridgeNumber", bridgeNumber);
      content.addData("conference", "TWILIO");
    }
    return content;
  }

  /**
   * Browser text comes from the email template as plain text; the subject falls back to the first
   * 50 characters of that text plus "..." when the email subject is empty.
   */
  private NotificationCommodity createBrowserDeviceContent(Map<String, String> propsMap, Event event, long notificationId) {
    NotificationCommodity content = new NotificationCommodity();

    Presentation presentation = getPresentation(event);
    String plainTextMessage = ApplicationMessageUtil.preparePlainTextMessage(presentation.getEmail());

    DeviceNotification deviceNotification = notificationService.getDeviceNotification(notificationId);

    if (deviceNotification != null && deviceNotification.isRequeued()) {
      plainTextMessage = addInvalidResponseContent(deviceNotification, plainTextMessage);
    }

    content.addData("message", ApplicationMessageUtil.splitInChunks(ApplicationMessageUtil.propertyTokenReplacement(plainTextMessage, propsMap)));

    String subject = ApplicationMessageUtil.propertyTokenReplacement(presentation.getEmailSubject(), propsMap);

    if (subject == null || subject.isEmpty()) {
      // Uses the text before token replacement but after any prefix; a 120-character message gives
      // its first 50 characters plus "...", a 20-character one all 20 plus "...".
      subject = String.format("%s...", plainTextMessage.substring(0, Math.min(plainTextMessage.length(), 50)));
    }
    content.addData("subject", ApplicationMessageUtil.splitInChunks(subject));

    return content;
  }

  /**
   * The push message is the presentation's email subject after token replacement, stored as a
   * single string rather than chunks; an empty subject becomes a fixed notice.
   */
  private NotificationCommodity createApplePushDeviceContent(Map<String, String> propsMap, Event event, Recipient recipient, long notificationId) {
    NotificationCommodity content = new NotificationCommodity();

    String message = ApplicationMessageUtil.propertyTokenReplacement(getPresentation(event).getEmailSubject(), propsMap);
    if (StringUtility.isEmptyString(message)) {
      message = "You have a new notification.";
    }

    content.addData("message", message);

    String urlAlias = constructApplePushUrlAlias(event, recipient, notificationId);

    content.addData("applepushurl", urlAlias);

    return content;
  }

  /**
   * Prepends the "unrecognized reply" line to a requeued message, or the no-more-retries line when
   * the stored invalid count is at least 3. The reply comes from the device notification, else
   * from its recipient-notification parent; if neither has one the text shows "[null]".
   */
  private String addInvalidResponseContent(DeviceNotification deviceNotification, String plainTextMessage) {
    String replyText = deviceNotification.getLastResponseValue();

    if (replyText == null) {
      Notification recipientNotificationParent = deviceNotification.getParent();

      if (recipientNotificationParent != null && recipientNotificationParent.isRecipientNotification()) {
        replyText = ((RecipientNotification) recipientNotificationParent).getLastResponseValue();
      }
    }

    // prepend the user response and an invalid response message.
    String invalidMessage = String.format(UNRECOGNIZED_REPLY_TEXT, replyText);

    Recipient recipient = deviceNotification.getRecipient();
    // The count is read under "target|device" when the recipient has a device name, otherwise
    // under the target name alone, through the same lookup handleResponse uses to store it.
    StringBuilder targetName = new StringBuilder(recipient.getTargetName());

    if (recipient.getDeviceName() != null) {
      targetName.append("|");
      targetName.append(recipient.getDeviceName().getName());
    }

    int invalidResponseCount = getRecipientInvalidResponseCount(deviceNotification.getSourceNotification(), targetName.toString());

    if (invalidResponseCount >= 3) {
      invalidMessage = String.format(INVALID_RESPONSE_NO_MORE_RERTY_TEXT, replyText);
    }

    plainTextMessage = invalidMessage + plainTextMessage;

    return plainTextMessage;
  }

  /**
   * Creates a response alias for the host, notification and choice text, and sets the context
   * "/ua/" before reading the alias URL.
   */
  private String constructUrlAlias(Event event, Recipient recipient, long notificationId, String responseChoice) {
    URLAlias urlAlias = urlAliasService.createURLAliasForREB(getHostString(event), notificationId, responseChoice);
    urlAlias.setUrlAliasContext("/ua/");

    return urlAlias.getAliasUrl();
  }

  /**
   * Parameters: eventId and company when available, userId and username, then notificationId and
   * deviceType; the last two are put after the user parameters, so those cannot overwrite them.
   */
  private String constructApplePushUrlAlias(Event event, Recipient recipient, long notificationId) {
    Map<String, String> parameters = new HashMap<String, String>();

    if (event != null) {
      parameters.put("eventId", String.valueOf(event.getId()));

      if (event.getDomain() != null && event.getDomain().getOrganization() != null) {
        parameters.put("company", event.getDomain().getOrganization().getName());
      }
    }

    parameters.putAll(getUserParameters(recipient));

    parameters.put("notificationId", String.valueOf(notificationId));
    parameters.put(DEVICE_TYPE_TOKEN, APPLE_PUSH_DEVICE_TYPE);

    String host = getHostString(event);
    // The alias targets host + MOBILE_EVENT_DETAILS_URL. The context passed at creation is then
    // replaced with "/telviro/ua/" before the URL is read.
    URLAlias urlAlias = urlAliasService.createURLAlias(host + MOBILE_EVENT_DETAILS_URL, host, APPLE_PUSH_URL_ALIAS_DEFAULT_TIMEOUT, "/ua/",
        parameters);
    urlAlias.setUrlAliasContext("/telviro/ua/");

    return urlAlias.getAliasUrl();
  }

  /**
   * A device contributes its owner's id and target name, any other recipient its own; a null
   * recipient gives an empty map.
   */
  private Map<String, String> getUserParameters(Recipient recipient) {
    Map<String, String> parameters = new HashMap<String, String>();
    if (recipient != null) {
      String userId;
      String userName;
      if (recipient.isDevice()) {
        Person person = ((Device) recipient).getOwner();
        userId = String.valueOf(person.getId());
        userName = person.getTargetName();
      } else {
        userId = String.valueOf(recipient.getId());
        userName = recipient.getTargetName();
      }

      parameters.put("userId", userId);
      parameters.put("username", userName);
    }
    return parameters;
  }

  private String getHostString(Event event) {
    String quabeLorUrl = "";

    // The event may be null.
    if (event != null && event.getDomain() != null && event.getDomain().getOrganization() != null) {
      Organization organization = event.getDomain().getOrganization();

      String hostnamePrefix = organization.getHostnamePrefix();
      quabeLorUrl = getWebServerUrl(organization);

      if (!StringUtility.isEmptyString(hostnamePrefix)) {
        quabeLorUrl = quabeLorUrl.replace(WWW_CONSTANT, hostnamePrefix);
      }
    }

    if (StringUtility.isEmptyString(quabeLorUrl)) {
      quabeLorUrl = "http://DEFAULT_WEBSERVERURL";
      logError(com.mitebex.apex.component.broker.process.scriptObjects.LogMessages.INVALID_HOST_FOR_URL_ALIAS, new Object[0]);
    }

    return quabeLorUrl;
  }

  /**
   * Returns "" when the event, its domain or its organization is null, so callers can test with
   * isEmptyString.
   */
  private String getWebServerUrl(Event event) {
    String webServerUrl = "";

    if (event != null && event.getDomain() != null && event.getDomain().getOrganization() != null) {
      webServerUrl = getWebServerUrl(event.getDomain().getOrganization());
    }

    return webServerUrl;
  }

  /**
   * Maps a missing WEBSERVERURL constant to "" rather than null.
   */
  private String getWebServerUrl(Organization organization) {
    String webServerUrl = companyConstantService.getConstantValue(organization, "WEBSERVERURL");
    return webServerUrl == null ? "" : webServerUrl;
  }

  /**
   * Returns null both when the service returns null and when it throws TelviRoNotFoundException,
   * logging the target name in each case.
   */
  private Recipient getRecipient(Event event, String recipientTargetName) {
    Recipient recipient = null;

    try {
      recipient = recipientService.getRecipientByTargetName(event.getDomain().getOrganization(), recipientTargetName);

      if (recipient == null) {
        logError(com.mitebex.apex.component.broker.process.scriptObjects.LogMessages.NO_RECIPIENT, new Object[] { recipientTargetName });
      }
    } catch (TelviRoNotFoundException ex) {
      logError(com.mitebex.apex.component.broker.process.scriptObjects.LogMessages.NO_RECIPIENT, new Object[] { recipientTargetName });
    }
    return recipient;
  }

  /**
   * Loads the constants if handleApplicationMessage has not yet done so; a missing key gives null,
   * not the initial "".
   */
  private String getGlobalConstant(String constantKey) {
    String constantValue = "";

    if (globalConstants == null) {
      globalConstants = globalConstantsService.getGlobalConstantsAsProperties();
    }

    constantValue = (String) globalConstants.get(constantKey);

    return constantValue;
  }

  /**
   * Returns "" when the organization has no such constant, which the fax flag checks read as
   * enabled.
   */
  private String getCompanyConstant(String constantKey, EventDomain eventDomain) {
    String constantValue = "";
    CompanyConstant companyConstant = companyConstantService.getCompanyConstant(constantKey, eventDomain.getOrganization().getId());
    if (companyConstant != null) {
      constantValue = companyConstant.getValue();
    }

    return constantValue;
  }

  /**
   * True exactly when a presentation exists for the event's presentation id.
   */
  private boolean isValidPresentation(Event event) {
    boolean isValid = true;

    Presentation presentation = getPresentation(event);

    if (presentation == null) {
      isValid = false;
    }

    return isValid;
  }

  /**
   * Non-device recipients are valid without checks; a device is valid only if its owner's
   * notification target name resolves to a recipient in the event's organization, otherwise an
   * audit event is saved and false returned.
   */
  private boolean isValidRecipient(Event event, Recipient recipient, long notificationId) {
    boolean isValid = true;

    if (recipient.isDevice()) {
      // check to see if the device owner is a valid recipient before sending notifications.
      Recipient deviceRecipient = getRecipient(event, ((Device) recipient).getOwner().getNotificationTargetName());

      if (deviceRecipient == null) {
        Notification notification = notificationService.getNotification(notificationId);
        String logString = String.format(UNABLE_TO_RESOLVE_RECIPIENT, ((DeviceImpl) recipient).getOwner().getNotificationTargetName());

        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT, logString);

        auditService.saveOrUpdateAuditEvent(auditEvent);

        isValid = false;
      }
    }

    return isValid;
  }

  public void setCompanyConstantService(CompanyConstantService companyConstantService) {
    this.companyConstantService = companyConstantService;
  }

  public void setGlobalConstantsService(GlobalConstantsService globalConstantsService) {
    this.globalConstantsService = globalConstantsService;
  }

  public void setUrlAliasService(URLAliasService urlAliasService) {
    this.urlAliasService = urlAliasService;
  }

  public void setEventDomainConstantService(EventDomainConstantService eventDomainConstantService) {
    this.eventDomainConstantService = eventDomainConstantService;
  }

  public void setNotificationService(NotificationService notificationService) {
    this.notificationService = notificationService;
  }

  public void setPresentationService(PresentationService presentationService) {
    this.presentationService = presentationService;
  }

  public void setRecipientService(RecipientService recipientService) {
    this.recipientService = recipientService;
  }

  public AuditService getAuditService() {
    return auditService;
  }

  public void setAuditService(AuditService auditService) {
    this.auditService = auditService;
  }

  /**
   * Voice gets the interaction script and the error phrase as voice XML; email gets a subject and
   * the raw text as "htmlMessage", then falls through to the plain "message"; every other type
   * gets only "message".
   */
  private NotificationCommodity generateErrorNotificationMessage(DeviceType deviceType) {

    NotificationCommodity content = new NotificationCommodity();

    String errMessage = CONTENT_GENERATION_ERROR_MSG;

    switch (deviceType) {
      case VOICE:
        content.addData(INTERACTION_SCRIPT_TOKEN, isSubscription() ? INTERACTION_SCRIPT_SUBSCRIPTION : INTERACTION_SCRIPT_NOTIFY);

        List<SayAs> phrases = new ArrayList<SayAs>();
        phrases.add(new SayAs(PlayType.PHRASE.name(), errMessage));

        VoiceXML voiceXML = new VoiceXML();
        voiceXML = VoiceXMLUtil.addVoicePhrases(voiceXML, phrases);

        String vxml = VoiceXMLUtil.convertToVoiceXMLString(voiceXML);
        List<String> messageList = ApplicationMessageUtil.splitInChunks(vxml);
        content.addData("message", messageList);
        break;
      case EMAIL:
        content.addData("subject", CONTENT_GENERATION_ERROR_EMAIL_SUBJECT);
        content.addData("htmlMessage", errMessage);
        // fall through.
      default:
        content.addData("message", errMessage);
        break;
    }

    return content;
  }

  /**
   * DYNAMIC_TEAM shares the team type and WEB_SERVICE_USER the person type; any other category
   * gets the generic content-generation error type.
   */
  private TelviRoAuditEventType getContentGenerationErrorEventType(RecipientCategory category) {
    TelviRoAuditEventType eventType;

    switch (category) {
      case DEVICE:
        eventType = TelviRoAuditEventType.DEVICE_NOTIFICATION_CONTENT_GENERATION_ERROR;
        break;

      case DYNAMIC_TEAM:
      case TEAM:
        eventType = TelviRoAuditEventType.TEAM_NOTIFICATION_CONTENT_GENERATION_ERROR;
        break;

      case GROUP:
        eventType = TelviRoAuditEventType.GROUP_NOTIFICATION_CONTENT_GENERATION_ERROR;
        break;

      case WEB_SERVICE_USER:
      case PERSON:
        eventType = TelviRoAuditEventType.PERSON_NOTIFICATION_CONTENT_GENERATION_ERROR;
        break;

      default:
        eventType = TelviRoAuditEventType.NOTIFICATION_CONTENT_GENERATION_ERROR;
        break;
    }

    return eventType;
  }

  /**
   * True when the presentation's choice list is non-null and non-empty.
   */
  private boolean hasResponses(Event event) {
    Presentation presentation = getPresentation(event);

    return presentation.getResponseChoices() != null && !presentation.getResponseChoices().isEmpty();
  }

  /**
   * Returns 0 when no recipient notification matches, so an unmatched recipient is always below
   * the limit of 3.
   */
  private int getRecipientInvalidResponseCount(SourceNotification sourceNotification, String recipientTarget) {
    int count = 0;

    RecipientNotification recipientNotification = getRecipientNotification(sourceNotification, recipientTarget);

    if (recipientNotification != null) {
      count = recipientNotification.getInvalidResponseCount();
    }

    return count;
  }

  /**
   * Saves the new count on the matched recipient notification; when none matches nothing is
   * stored.
   */
  private void setRecipientInvalidResponseCount(SourceNotification sourceNotification, String recipientTarget, int invalidResponseCount) {
    RecipientNotification recipientNotification = getRecipientNotification(sourceNotification, recipientTarget);

    if (recipientNotification != null) {
      recipientNotification.setInvalidResponseCount(invalidResponseCount);
      notificationService.saveOrUpdateNotification(recipientNotification);
    }
  }

  /**
   * Picks the lowest-numbered recipient notification for the target under the source notification,
   * e.g. ids [42, 17, 30] give 17.
   */
  private RecipientNotification getRecipientNotification(SourceNotification sourceNotification, String recipientTarget) {
    RecipientNotification recipientNotification = null;

    List<Long> notificationIds = notificationService.getRecipientNotificationIds(sourceNotification.getId(), recipientTarget);

    if (notificationIds != null) {
      // Sorts the list returned by the service in place before taking its first element.
      Collections.sort(notificationIds);
      recipientNotification = notificationService.getRecipientNotification(notificationIds.get(0));
    }

    return recipientNotification;
  }

  public ConferenceService getConferenceService() {
    return conferenceService;
  }

  public void setConferenceService(ConferenceService conferenceService) {
    this.conferenceService = conferenceService;
  }

  public void setOrganizationService(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public void setApplicationStatusUpdateService(ApplicationStatusUpdateService applicationStatusUpdateService) {
    this.applicationStatusUpdateService = applicationStatusUpdateService;
  }

  public void setResourceService(ResourceService resourceService) {
    this.resourceService = resourceService;
  }

  /**
   * Rebuilds the voice XML for a live notification whose parent is a non-terminated
   * DeviceNotification, adding the response section with responseRequired true. The property map
   * uses the device, while the response section uses the recipient loaded by personId. Any failed
   * check returns an empty VoiceXML.
   */
  @Override
  public VoiceXML getVoiceContentAsVoiceXml(long personId, long liveNotifId) {
    Notification deviceNotification = notificationService.getNotification(liveNotifId).getParent();
    Recipient recipient = notificationService.getRecipient(personId);

    if (deviceNotification != null && !deviceNotification.isTerminated() && deviceNotification instanceof DeviceNotification) {
      Event event = deviceNotification.getEvent();

      Presentation presentation = getPresentation(event);
      if (presentation != null) {
        Map<String, String> propertyValueMap = getPropertyValueMap(event, ((DeviceNotification) deviceNotification).getDevice());

        VoiceXML content = getVoiceContentAsVoiceXml(presentation, propertyValueMap, event, ((DeviceNotification) deviceNotification).getDevice());
        return ApplicationMessageUtil.addResponseVoiceXML(recipient, content, presentation.getResponseChoices(), true, resourceService);
      }
    }

    return new VoiceXML();
  }

  /**
   * Returns the presentation's response choices for a live notification under a non-terminated
   * DeviceNotification, otherwise an empty list.
   */
  @Override
  public List<ResponseChoice> getConferenceResponses(long liveNotifId) {
    Notification deviceNotification = notificationService.getNotification(liveNotifId).getParent();
    List<ResponseChoice> choices = new ArrayList<ResponseChoice>();

    if (deviceNotification != null && !deviceNotification.isTerminated() && deviceNotification instanceof DeviceNotification) {
      Event event = deviceNotification.getEvent();

      Presentation presentation = getPresentation(event);
      if (presentation != null) {
        return presentation.getResponseChoices();
      }
    }

    return choices;
  }

  /**
   * Converts the presentation's voice script steps with the property map through
   * ApplicationMessageUtil.convertToVoiceXMLObject.
   */
  private VoiceXML getVoiceContentAsVoiceXml(Presentation presentation, Map<String, String> propertyValueMap, Event event, Recipient recipient) {
    List<VoiceScriptStep> voiceStepList = presentation.getVoiceScriptSteps();
    return ApplicationMessageUtil.convertToVoiceXMLObject(voiceStepList, propertyValueMap);
  }

  /**
   * Adds an attachments table to the email HTML, a note to the plain text and a list of file URLs.
   * An empty directory, empty name list or empty SAN location returns an empty commodity. Paths
   * are joined without separators, so the SAN location and directory must carry their own slashes.
   */
  private NotificationCommodity configureAttachments(Event event, NotificationCommodity deviceContent) {
    NotificationCommodity content = new NotificationCommodity();
    String filepath = event.getEventCommodity().getStringValue("xAppAttachmentsDirectory");
    List<String> fileNames = event.getEventCommodity().getStringListValue("xAppAttachments");
    String sanLocation = organizationService.getSANLocation();
    if (StringUtility.isEmptyString(filepath) || fileNames.size() == 0 || StringUtility.isEmptyString(sanLocation)) {
      return content;
    }

    // message formatting
    List<String> attachmentURLList = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    builder.append("<br></br><div>");
    builder.append("<table id='Attachments' cellspacing='0' and cellpadding='0'>");
    builder.append("<thead><tr><th>Attachments</th></tr></thead>");
    builder.append("<tbody>");
    String attachmentDir = FILE_PROTOCOL + sanLocation + filepath;
    for (String fileName : fileNames) {
      // E.g. SAN "/mnt/san/", directory "app/42/": "a.pdf" checks "/mnt/san/app/42/a.pdf" and is
      // kept, while "../../../etc/x" normalizes to "/mnt/etc/x" and is skipped; null names are
      // skipped too.
      if (fileName == null || !isWithinDirectory(sanLocation, sanLocation + filepath + fileName)) {
        continue;
      }
      // Names are HTML-escaped for the table, while the URL list below keeps them as given.
      builder.append("<tr><td style='text-align: left'>" + StringEscapeUtils.escapeHtml(fileName) + "</td></tr>");
      attachmentURLList.add(attachmentDir + fileName);
    }

    builder.append("</tbody>");
    builder.append("</table>");
    builder.append("</div>");

    // add attachment information in the HTML content
    List<String> htmlContentList = deviceContent.getStringListValue("htmlMessage");
    StringBuilder htmlContent = new StringBuilder(ApplicationMessageUtil.joinChunks(htmlContentList));
    int attachmentsBodyEnd = htmlContent.lastIndexOf("</body>");
    // Without a closing body tag the table is dropped, but the plain-text note and the URL list
    // are still added; the list may be empty if every name was skipped.
    if (attachmentsBodyEnd >= 0) {
      htmlContent.insert(attachmentsBodyEnd, builder);
      htmlContentList = ApplicationMessageUtil.splitInChunks(htmlContent.toString());
      content.addData("htmlMessage", htmlContentList);
    }

    // Add attachment information in plain text
    String plainTextMessage = deviceContent.getStringValue("message");
    // Appended to the "message" value read as a single string.
    plainTextMessage += "There is file attachments \n";
    content.addData("message", plainTextMessage);

    // Add attachment URL list in content
    content.addData("attachments", attachmentURLList);
    return content;
  }

  /**
   * Both paths are made absolute and normalized, and Path.startsWith compares whole name elements,
   * so "/mnt/san2/x" is not within "/mnt/san"; an unparsable path counts as outside.
   */
  private static boolean isWithinDirectory(String baseDir, String path) {
    try {
      Path base = Paths.get(baseDir).toAbsolutePath().normalize();
      Path target = Paths.get(path).toAbsolutePath().normalize();
      return target.startsWith(base);
    } catch (InvalidPathException ex) {
      return false;
    }
  }

  /**
   * Initiation content exists for voice, email, text phone and browser; fax, Apple push and any
   * other type get an empty commodity.
   */
  private NotificationCommodity configureInitiationDeviceContent(Event event, Recipient recipient, DeviceType deviceType, long notificationId) {
    NullUtil.assertNotNull(event, "event");
    NullUtil.assertNotNull(deviceType, "deviceType");

    NotificationCommodity content = new NotificationCommodity();

    switch (deviceType) {
      case VOICE:
        content = createInitiationVoiceDeviceContent(event, recipient);
        break;
      case EMAIL:
        content = createInitiationEmailDeviceContent(event, recipient);
        break;
      case TEXT_PHONE:
        content = createInitiationTextPhoneDeviceContent(event, recipient);
        break;
      case BROWSER:
        content = createInitiationBrowserDeviceContent(event, recipient);
        break;
      default:
        break;
    }

    return content;
  }

  /**
   * Unlike initiation, fax gets conclusion content through the email builder; Apple push and other
   * types get an empty commodity.
   */
  private NotificationCommodity configureConclusionDeviceContent(Event event, Recipient recipient, DeviceType deviceType, long notificationId) {
    NullUtil.assertNotNull(event, "event");
    NullUtil.assertNotNull(deviceType, "deviceType");

    NotificationCommodity content = new NotificationCommodity();

    switch (deviceType) {
      case VOICE:
        content = createConclusionVoiceDeviceContent(event, recipient);
        break;
      case FAX:
      case EMAIL:
        content = createConclusionEmailDeviceContent(event, recipient);
        break;
      case TEXT_PHONE:
        content = createConclusionTextPhoneDeviceContent(event, recipient);
        break;
      case BROWSER:
        content = createConclusionBrowserDeviceContent(event, recipient);
        break;
      default:
        break;
    }

    return content;
  }

  /**
   * The subject is a single string, while the message is chunked. HTML is produced only when
   * enabled and the global template is non-empty; the template gets 12 positional values in fixed
   * order (URL, engine, URL, form, initiator, form, submitted date and time, completion date and
   * time, incident id, recipient rows), so its %s slots must match.
   */
  private NotificationCommodity createInitiationEmailDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, false);

    String subject = String.format("%s event initiated", data.getEngineFormData().getFormName());
    content.addData("subject", subject);

    if (isHtmlEmailEnabled(event)) {
      String emailTemplate = getGlobalConstant("INITIATION_EMAIL_HTML_MESSAGE");

      if (!StringUtility.isEmptyString(emailTemplate)) {
        String serverUrl = getWebServerUrl(event);
        String htmlMessage = String.format(emailTemplate, serverUrl, StringEscapeUtils.escapeHtml(data.getEngineFormData().getEngineName()), serverUrl, StringEscapeUtils.escapeHtml(data
            .getEngineFormData().getFormName()), data.getEventData().getInitiator(), StringEscapeUtils.escapeHtml(data.getEngineFormData().getFormName()), data.getEventData()
            .getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData().getDateToComplete(), data.getEventData().getTimeToComplete(), data.getEventData().getIncidentId(),
            prepareHtmlRecipientRows(data.getEventData().getRecipientNameTypes()));

        content.addData("htmlMessage", ApplicationMessageUtil.splitInChunks(htmlMessage));
      }
    }

    // Plain text is built even when HTML is produced; recipient rows come out as "name type"
    // lines.
    String plainTextMessage = String.format("%s %s event initiated\n\n%s initiated the %s form on %s at %s and the event will expire on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s",
        data.getEngineFormData().getEngineName(), data.getEngineFormData().getFormName(),
        data.getEventData().getInitiator(), data.getEngineFormData().getFormName(), data.getEventData().getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData()
            .getDateToComplete(), data.getEventData().getTimeToComplete(), data.getEventData().getIncidentId(), preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(plainTextMessage));

    return content;
  }

  /**
   * Uses the same wording as the initiation email's plain text, chunked as the SMS message.
   */
  private NotificationCommodity createInitiationTextPhoneDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, false);

    String smsMessage = String.format("%s %s event initiated\n\n%s initiated the %s form on %s at %s and the event will expire on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s",
        data.getEngineFormData().getEngineName(), data.getEngineFormData().getFormName(), data
        .getEventData().getInitiator(), data.getEngineFormData().getFormName(), data.getEventData().getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData()
        .getDateToComplete(), data.getEventData().getTimeToComplete(), data.getEventData().getIncidentId(), preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(smsMessage));

    return content;
  }

  /**
   * Speaks three fixed phrases, the first filled with initiator and form name, then adds the
   * response section with responseRequired false; no summary data is loaded.
   */
  private NotificationCommodity createInitiationVoiceDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, false);

    List<SayAs> phrases = new ArrayList<SayAs>();
    phrases.add(new SayAs(PlayType.PHRASE.name(), String.format(ApplicationStatusUpdateConstants.INITIATION_VOICE_MESSAGES[0], data.getEventData().getInitiator(), data.getEngineFormData()
        .getFormName())));
    phrases.add(new SayAs(PlayType.PHRASE.name(), ApplicationStatusUpdateConstants.INITIATION_VOICE_MESSAGES[1]));
    phrases.add(new SayAs(PlayType.PHRASE.name(), ApplicationStatusUpdateConstants.INITIATION_VOICE_MESSAGES[2]));

    VoiceXML voiceXML = new VoiceXML();
    voiceXML = VoiceXMLUtil.addVoicePhrases(voiceXML, phrases);

    voiceXML = ApplicationMessageUtil.addResponseVoiceXML(voiceXML, false);

    String voiceXmlString = VoiceXMLUtil.convertToVoiceXMLString(voiceXML);
    List<String> messages = ApplicationMessageUtil.splitInChunks(voiceXmlString);
    content.addData("message", messages);
    content.addData(DEV_MESSAGE_TOKEN, false);

    return content;
  }

  /**
   * Engine and form names are HTML-escaped here, unlike the email and SMS plain text, and "Remove"
   * is the only choice offered.
   */
  private NotificationCommodity createInitiationBrowserDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, false);

    String subject = String.format("%s event initiated", data.getEngineFormData().getFormName());
    content.addData("subject", subject);

    String plainTextMessage = String.format("%s %s event initiated\n\n%s initiated the %s form on %s at %s and the event will expire on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s",
        StringEscapeUtils.escapeHtml(data.getEngineFormData().getEngineName()),
        StringEscapeUtils.escapeHtml(data.getEngineFormData().getFormName()), data.getEventData().getInitiator(), StringEscapeUtils.escapeHtml(data.getEngineFormData().getFormName()), data
            .getEventData().getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData().getDateToComplete(), data.getEventData().getTimeToComplete(), data.getEventData()
            .getIncidentId(), preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(plainTextMessage));

    List<String> choices = new ArrayList<>();
    choices.add("Remove");
    content.addData(CHOICES_TOKEN, choices);

    return content;
  }

  /**
   * Loads summary data and fills the HTML template with 17 positional values; unlike the plain
   * text, the HTML puts the response summary before the recipient rows, so the template's slot
   * order must follow this call.
   */
  private NotificationCommodity createConclusionEmailDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, true);

    String subject = String.format("%s event has concluded", data.getEngineFormData().getFormName());
    content.addData("subject", subject);

    if (isHtmlEmailEnabled(event)) {
      String emailTemplate = getGlobalConstant("CONCLUSION_EMAIL_HTML_MESSAGE");

      if (!StringUtility.isEmptyString(emailTemplate)) {
        String serverUrl = getWebServerUrl(event);
        String htmlMessage = String.format(emailTemplate, serverUrl, StringEscapeUtils.escapeHtml(data.getEngineFormData().getEngineName()), serverUrl, StringEscapeUtils.escapeHtml(data
            .getEngineFormData().getFormName()), data.getEventData().getInitiator(), StringEscapeUtils.escapeHtml(data.getEngineFormData().getFormName()), data.getEventData()
            .getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData().getDateCompleted(), data.getEventData().getTimeCompleted(), data.getEventData().getIncidentId(),
            data.getSummaryData().getUserCount(), data.getSummaryData().getDeliveredCount(), data.getSummaryData().getFailedCount(), data.getSummaryData().getPendingCount(),
            prepareHtmlResponeSummary(data.getSummaryData().getResponseCounts()), prepareHtmlRecipientRows(data.getEventData().getRecipientNameTypes()));

        content.addData("htmlMessage", ApplicationMessageUtil.splitInChunks(htmlMessage));
      }
    }

    // Plain text lists recipient rows first, then the delivery counts and the response summary.
    String plainTextMessage = String.format("%s %s event has concluded\n\n%s initiated the %s form on %s at %s and the event concluded on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s\nUser Delivery\n\nTotal Population %s\nNotified %s\nFailed %s\nNot Notified %s\n\nResponse\n%s",
        data.getEngineFormData().getEngineName(), data.getEngineFormData().getFormName(),
        data.getEventData().getInitiator(), data.getEngineFormData().getFormName(), data.getEventData().getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData()
            .getDateCompleted(), data.getEventData().getTimeCompleted(), data.getEventData().getIncidentId(), preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()),
            data.getSummaryData().getUserCount(), data.getSummaryData().getDeliveredCount(), data.getSummaryData().getFailedCount(), data.getSummaryData().getPendingCount(),
            preparePlainTextResponeSummary(data.getSummaryData().getResponseCounts()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(plainTextMessage));

    return content;
  }

  /**
   * Same wording as the conclusion email's plain text, chunked as the SMS message.
   */
  private NotificationCommodity createConclusionTextPhoneDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, true);

    String smsMessage = String.format("%s %s event has concluded\n\n%s initiated the %s form on %s at %s and the event concluded on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s\nUser Delivery\n\nTotal Population %s\nNotified %s\nFailed %s\nNot Notified %s\n\nResponse\n%s",
        data.getEngineFormData().getEngineName(), data.getEngineFormData().getFormName(), data
        .getEventData().getInitiator(), data.getEngineFormData().getFormName(), data.getEventData().getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData()
        .getDateCompleted(), data.getEventData().getTimeCompleted(), data.getEventData().getIncidentId(), preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()), data
        .getSummaryData().getUserCount(), data.getSummaryData().getDeliveredCount(), data.getSummaryData().getFailedCount(), data.getSummaryData().getPendingCount(),
        preparePlainTextResponeSummary(data.getSummaryData().getResponseCounts()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(smsMessage));

    return content;
  }

  /**
   * Reads only the form name and event status, so summary data is not requested (useSummary
   * false).
   */
  private NotificationCommodity createConclusionVoiceDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, false);

    List<SayAs> phrases = new ArrayList<SayAs>();
    phrases.add(new SayAs(PlayType.PHRASE.name(), String.format(ApplicationStatusUpdateConstants.CONCLUSION_VOICE_MESSAGES[0], data.getEngineFormData().getFormName(), data.getEventData()
        .getEventStatus())));

    VoiceXML voiceXML = new VoiceXML();
    voiceXML = VoiceXMLUtil.addVoicePhrases(voiceXML, phrases);

    voiceXML = ApplicationMessageUtil.addResponseVoiceXML(voiceXML, false);

    String voiceXmlString = VoiceXMLUtil.convertToVoiceXMLString(voiceXML);
    List<String> messages = ApplicationMessageUtil.splitInChunks(voiceXmlString);
    content.addData("message", messages);
    content.addData(DEV_MESSAGE_TOKEN, false);

    return content;
  }

  /**
   * Escapes engine and form names and offers "Remove" as the only choice, as the initiation
   * browser content does.
   */
  private NotificationCommodity createConclusionBrowserDeviceContent(Event event, Recipient recipient) {
    NotificationCommodity content = new NotificationCommodity();

    ApplicationStatusUpdateData data = prepareApplicationStatusUpdateData(event, recipient, true);

    String subject = String.format("%s event has concluded", data.getEngineFormData().getFormName());
    content.addData("subject", subject);

    String plainTextMessage = String.format("%s %s event has concluded\n\n%s initiated the %s form on %s at %s and the event concluded on %s at %s\nYou can track this event using the following identifier: %s\n\nRecipient Type\n%s\nUser Delivery\n\nTotal Population %s\nNotified %s\nFailed %s\nNot Notified %s\n\nResponse\n%s",
        StringEscapeUtils.escapeHtml(data.getEngineFormData().getEngineName()), StringEscapeUtils
        .escapeHtml(data.getEngineFormData().getFormName()), data.getEventData().getInitiator(), StringEscapeUtils.escapeHtml(data.getEngineFormData().getFormName()), data.getEventData()
        .getDateSubmitted(), data.getEventData().getTimeSubmitted(), data.getEventData().getDateCompleted(), data.getEventData().getTimeCompleted(), data.getEventData().getIncidentId(),
        preparePlainTextRecipientRows(data.getEventData().getRecipientNameTypes()), data.getSummaryData().getUserCount(), data.getSummaryData().getDeliveredCount(), data.getSummaryData()
            .getFailedCount(), data.getSummaryData().getPendingCount(), preparePlainTextResponeSummary(data.getSummaryData().getResponseCounts()));

    content.addData("message", ApplicationMessageUtil.splitInChunks(plainTextMessage));

    List<String> choices = new ArrayList<>();
    choices.add("Remove");
    content.addData(CHOICES_TOKEN, choices);

    return content;
  }

  /**
   * Engine and form data come from the presentation id and event data from the event and
   * recipient; summary data is fetched only when useSummary is true and is otherwise left unset.
   */
  private ApplicationStatusUpdateData prepareApplicationStatusUpdateData(Event event, Recipient recipient, boolean useSummary) {
    ApplicationStatusUpdateData data = new ApplicationStatusUpdateData();

    data.setEngineFormData(applicationStatusUpdateService.getEngineFormDataByPresentationId(event.getPresentationId()));
    data.setEventData(applicationStatusUpdateService.getEventData(event, recipient));

    if (useSummary) {
      data.setSummaryData(applicationStatusUpdateService.getSummaryData(event.getId()));
    }

    return data;
  }

  /**
   * Colored HTML rows of response text and count; the plain variant below gives "text count"
   * lines.
   */
  private String prepareHtmlResponeSummary(Map<String, Long> responseCounts) {
    return prepareRows(responseCounts, "<tr><td style=\"background-color:%s\">%s</td><td style=\"background-color:%s\">%s</td></tr>", "#ffffff", "#f6f6f6");
  }

  private String preparePlainTextResponeSummary(Map<String, Long> responseCounts) {
    return prepareRows(responseCounts, "%s %s\n", null, null);
  }

  /**
   * Same row layout for recipient name and type, as HTML or as plain "name type" lines.
   */
  private String prepareHtmlRecipientRows(Map<String, String> recipients) {
    return prepareRows(recipients, "<tr><td style=\"background-color:%s\">%s</td><td style=\"background-color:%s\">%s</td></tr>", "#ffffff", "#f6f6f6");
  }

  private String preparePlainTextRecipientRows(Map<String, String> recipients) {
    return prepareRows(recipients, "%s %s\n", null, null);
  }

  /**
   * With both colors set the template receives color, key, color, value and colors alternate
   * starting with the odd color; otherwise it receives key and value. E.g. {A=1, B=2} gives "A
   * 1\nB 2\n" in plain form. A null map gives "", and row order follows the map's iteration order.
   */
  private String prepareRows(Map<String, ?> map, String template, String oddRowColor, String evenRowColor) {
    StringBuilder recipientRows = new StringBuilder();
    boolean isOdd = true;

    if (map != null) {
      for (Map.Entry<String, ?> r : map.entrySet()) {
        if (oddRowColor != null && evenRowColor != null) {
          String color = isOdd ? oddRowColor : evenRowColor;
          recipientRows.append(String.format(template, color, r.getKey(), color, r.getValue()));
        } else {
          recipientRows.append(String.format(template, r.getKey(), r.getValue()));
        }
        isOdd = !isOdd;
      }
    }

    return recipientRows.toString();
  }
}
