/*
 * Service layer over PresentationDAO, which must be injected through setPresentationDAO before any
 * method is called. Most methods pass straight through to the DAO. Two of them add logic: the
 * audit lookup falls back to the caller's own text when nothing matches, and
 * getInternationalizedTextResponse goes from event to presentation ID, then to a response choice,
 * then to a language-specific text, returning the input unchanged at any step that finds nothing.
 */
package com.quabelor.reb.services;

import com.mitebex.apex.model.Contribution;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.Choice;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoiceAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PresentationServiceImpl implements PresentationService
{
    /**
     * presentationDAO
     *
     * <p>
     * Presentation repository.
     * </p>
     */
    private PresentationDAO presentationDAO;

    public Presentation getPresentationByID(long presentationId)
    {
        return presentationDAO.getById(presentationId);
    }

    public Presentation getPresentationByMessagePanelId(long messagePanelId)
    {
        return presentationDAO.getByMessagePanelId(messagePanelId);
    }

    public ResponseChoiceAction getResponseActionByText(long presentationId, String textResponse)
    {
        return presentationDAO.getResponseActionByText(presentationId, textResponse);
    }

    /**
     * setPresentationDAO
     *
     * <p>
     * Sets the value of the presentationDAO property.
     * </p>
     *
     * @param presentationDAO The presentationDAO to set.
     * @spring.property ref="presentationDAO"
     */
    public void setPresentationDAO(PresentationDAO presentationDAO)
    {
        this.presentationDAO = presentationDAO;
    }

    public Presentation savePresentation(Presentation presentation)
    {
        return presentationDAO.savePresentation(presentation);
    }

    @Override
    public Contribution getContributionForResponse(long presentationId, String textResponse)
    {
        return presentationDAO.getContributionForResponse(presentationId, textResponse);
    }

    @Override
    public boolean hasPostiveContribution(long presentationId)
    {
        return presentationDAO.hasPostiveContribution(presentationId);
    }

    /**
     * An empty response gives an empty list; otherwise the list starts with the response itself,
     * followed by every text the query returns, with duplicates included.
     */
    public List<String> getTextResponseTranslationsByEventId(long eventId, String response)
    {
        return presentationDAO.getTextResponseTranslationsByEventId(eventId, response);
    }

    public String getTextResponseForAuditByNotificationId(long notificationId, String response)
    {
        String textResponse = presentationDAO.getTextResponseForAuditByNotificationId(notificationId, response);

        // The DAO returns an empty string when no choice matches, so a lookup of "Y" with no match
        // returns "Y".
        if (StringUtility.isEmptyString(textResponse))
        {
            textResponse = response;
        }

        return textResponse;
    }

    /**
     * Each guard leaves the result as the input response: an empty response, a presentation ID of
     * 0, no matching choice, or no non-empty text in the chosen language.
     */
    public String getInternationalizedTextResponse(long eventId, String response, String preferedLanguageCode, String siteLanguageCode)
    {
        String internationalizedResponse = response;

        if (!StringUtility.isEmptyString(response))
        {
            // The DAO returns 0 when the event maps to no presentation, which the check below
            // treats as not found.
            long presentationId = presentationDAO.getPresentationIdByEventId(eventId);

            if (presentationId > 0)
            {
                // Matches the text against each choice's base text or any of its translations,
                // taking the first match.
                ResponseChoice responseChoice = getResponseChoiceByTextResponse(presentationId, response);

                if (responseChoice != null)
                {
                    // Both language codes are passed to build the choice map, and only its
                    // TEXT_RESPONSE entry is used here.
                    Map<ResponseChoice.Field, Choice> choices =
                            responseChoice.getPreferedChoicesWithFallback(preferedLanguageCode, siteLanguageCode);

                    Choice choice = choices.get(ResponseChoice.Field.TEXT_RESPONSE);

                    // An empty translated text never replaces the original response.
                    if (choice != null && !StringUtility.isEmptyString(choice.getValue()))
                    {
                        internationalizedResponse = choice.getValue();
                    }
                }
            }
        }

        return internationalizedResponse;
    }

    public ResponseChoice getResponseChoiceByTextResponse(long presentationId, String textResponse)
    {
        return presentationDAO.getResponseChoiceByTextResponse(presentationId, textResponse);
    }

    public long getPresentationIdByEventId(long eventId)
    {
        return presentationDAO.getPresentationIdByEventId(eventId);
    }

    public Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, Set<String> propertyNames)
    {
        // The DAO compares these names to lowercased property names, so they should already be
        // lowercase; a null or empty set gives an empty map.
        return presentationDAO.getPropertySectionItemUUIDsFromPropertyNames(presentationId, propertyNames);
    }
}
