/*
 * Declares lookups of a presentation by its own id or by an event id. It also declares lookups of
 * a response choice, its action and its contribution by the text of a reply, plus saving and the
 * translation of reply texts for events, audits and languages.
 */
package com.quabelor.reb.services;

import com.mitebex.apex.model.Contribution;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoiceAction;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The presentation (e-mail, SMS and voice content and response choices) of message panels and what
 * replies to it mean.
 */
public interface PresentationService
{
    Presentation getPresentationByID(long presentationId);

    /**
     * The reply is matched as raw text within one presentation, the same pair of keys that
     * getContributionForResponse and getResponseChoiceByTextResponse take.
     */
    ResponseChoiceAction getResponseActionByText(long presentationId, String textResponse);

    Presentation savePresentation(Presentation presentation);

    Contribution getContributionForResponse(long presentationId, String textResponse);

    boolean hasPostiveContribution(long presentationId);

    List<String> getTextResponseTranslationsByEventId(long eventId, String response);

    String getTextResponseForAuditByNotificationId(long notificationId, String response);

    /**
     * Takes both a preferred language code and a site language code, alongside the event id and
     * the raw reply text.
     */
    String getInternationalizedTextResponse(long eventId, String response, String preferedLanguageCode, String siteLanguageCode);

    ResponseChoice getResponseChoiceByTextResponse(long presentationId, String textResponse);

    long getPresentationIdByEventId(long eventId);

    /**
     * Answers for one presentation only, with each given property name mapped to a section item
     * UUID in String form.
     */
    Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, Set<String> propertyNames);
}
