package com.quabelor.reb.services;

import com.mitebex.apex.model.Contribution;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoiceAction;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.deploy.statusupdate.ApplicationStatusUpdateEngineFormData;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Presentation data access.
 */
public class PresentationDAO extends HibernateDaoSupport
{
    /**
     * Shared FROM clause. The left join lets a choice with no translations still match on its own
     * text. A match on either the base text or any translation counts. Since one row comes back
     * per joined translation, a choice can appear several times, and callers use only the first
     * row.
     */
    private static final String GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE =
            "from ResponseChoice rc " +
            "left join rc.internationalizedChoices rci " +
            " where rc.presentation.id=:presentationId " +
            "and (rc.textResponse=:textResponse or rci.textResponse=:textResponse)";

    private static final String GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE =
            "select rc " + GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE;

    private static final String GET_RESPONSE_ACTION_BY_TEXT_RESPONSE =
            "select rc.action " + GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE;

    private static final String GET_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE =
            "select rc.contribution " + GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE;

    private static final String COUNT_CONTRIBUTION_BY_TYPE =
            "select count(*) from ResponseChoice where presentation.id=:presentationId and contribution=:contribution";

    /**
     * Uses a positional parameter, bound by getByMessagePanelId.
     */
    private static final String GET_PRESENTATION_BY_MESSAGE_PANEL_ID =
            "select m.presentation from MessagePanel m where m.id = ?";

    /**
     * Native SQL. The row is handed as Object[] to ApplicationStatusUpdateEngineFormData, with the
     * engine name first and the form name second.
     */
    private static final String GET_ENGINE_FORM_DATA_BY_PRESENTATION_ID =
    		"SELECT a.NAME ENGINE_NAME, m.NAME FORM_NAME " +
    		  "FROM MESSAGE_PANEL m " +
    		  "JOIN APPLICATION a ON m.APPLICATION_ID = a.APPLICATION_ID " +
    		 "WHERE  m.PRESENTATION_ID = :presentationId";

    /**
     * The inner query finds the choices of the event's presentation whose base text or any
     * translation equals :response. The outer query returns the base text and every translated
     * text of those choices.
     */
    private static final String GET_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT =
        "SELECT rco.TEXT_RESPONSE " +
          "FROM (SELECT RESPONSE_CHOICE_ID, TEXT_RESPONSE FROM RESPONSE_CHOICES_TRANSL " +
                "UNION ALL SELECT RESPONSE_CHOICE_ID, TEXT_RESPONSE FROM RESPONSE_CHOICES) rco  " +
          "INNER JOIN ( " +
              "SELECT rc.RESPONSE_CHOICE_ID " +
                "FROM RESPONSE_CHOICES rc  " +
                "LEFT OUTER JOIN RESPONSE_CHOICES_TRANSL rci ON rc.RESPONSE_CHOICE_ID = rci.RESPONSE_CHOICE_ID  " +
                "INNER JOIN PRESENTATION pr ON rc.PRESENTATION_ID = pr.PRESENTATION_ID   " + // Maps the Responses to the Presentation
                "INNER JOIN MESSAGE_PANEL mp ON mp.PRESENTATION_ID = pr.PRESENTATION_ID   " + // Maps the Presentation to Message_Panel
                "INNER JOIN EVS ev ON ev.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID  " + // Maps the Message_Panel to EV
               "WHERE ev.EV_ID = :eventId " +
                 "AND rc.TEXT_RESPONSE IS NOT NULL  " +
                 "AND (rc.TEXT_RESPONSE = :response OR rci.TEXT_RESPONSE = :response)" +
             ") rcii  " +
          "ON RCO.RESPONSE_CHOICE_ID = rcii.RESPONSE_CHOICE_ID";

    /**
     * Returns the base text of the choice matched by :response, reached through the notification's
     * event.
     */
    private static final String GET_TEXT_RESPONSE_FOR_AUDIT_BY_NOTIFICATION =
            "SELECT rc.TEXT_RESPONSE " +
                    "FROM RESPONSE_CHOICES rc  " +
                    "LEFT OUTER JOIN RESPONSE_CHOICES_TRANSL rci ON rc.RESPONSE_CHOICE_ID = rci.RESPONSE_CHOICE_ID  " +
                    "INNER JOIN PRESENTATION pr ON rc.PRESENTATION_ID = pr.PRESENTATION_ID   " + // Maps the Responses to the Presentation
                    "INNER JOIN MESSAGE_PANEL mp ON mp.PRESENTATION_ID = pr.PRESENTATION_ID   " + // Maps the Presentation to Message_Panel
                    "INNER JOIN EVS ev ON ev.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID  " + // Maps the Message_Panel to EV
                    "INNER JOIN NTFN nt ON ev.EV_ID = nt.EV_ID  " +
                    "WHERE nt.NTFN_ID = :notificationId " +
                    "AND rc.TEXT_RESPONSE IS NOT NULL  " +
                    "AND (rc.TEXT_RESPONSE = :response OR rci.TEXT_RESPONSE = :response) ";

    private static final String GET_PRESENTATION_ID_BY_EVENT =
         "SELECT pr.PRESENTATION_ID FROM PRESENTATION pr  " +
          "JOIN MESSAGE_PANEL mp ON pr.PRESENTATION_ID = mp.PRESENTATION_ID " +
          "JOIN EVS ev ON ev.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID " +
         "WHERE ev.EV_ID = :eventId";

    /**
     * Compares lowercased property names, so every name bound to :propertyNames must already be
     * lowercase. Properties are matched by the application of the presentation's message panel.
     */
    private static final String GET_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES =
            "SELECT psi.ID, p.NAME" +
            " FROM PANEL_SECTION_ITEM psi " +
            " JOIN PROPERTY p ON p.PROPERTY_ID = psi.PROPERTY_ID " +
            " JOIN MESSAGE_PANEL m ON m.APPLICATION_ID = p.APPLICATION_ID " +
            " WHERE m.PRESENTATION_ID = :presentationId " +
            " AND LOWER(p.NAME) IN (:propertyNames) ";

    /**
     * getById
     *
     * <p>
     * Get the presentation that corresponds to the supplied ID.
     * </p>
     *
     * @param presentationId The presentation ID.
     * @return The presentation associated to the supplied ID.
     */
    public Presentation getById(long presentationId)
    {
        return getHibernateTemplate().get(Presentation.class, Long.valueOf(presentationId));
    }

    /**
     * getByMessagePanelId
     *
     * <p>
     * Get the presentation that corresponds to the supplied message panel ID
     * </p>
     *
     * @param messagePanelId The message panel ID.
     * @return The presentation associated to the supplied ID.
     */
    public Presentation getByMessagePanelId(long messagePanelId)
    {
        // Only the first row is used. Returns null when the panel is not found.
        List<Presentation> result =
                (List) getHibernateTemplate().find(GET_PRESENTATION_BY_MESSAGE_PANEL_ID, Long.valueOf(messagePanelId));

        if (!result.isEmpty())
        {
            return result.get(0);
        }

        return null;
    }

    /**
     * getResponseChoiceByTextResponse
     *
     * <p>
     * Get the response choice for the supplied value.
     * </p>
     *
     * @param presentationId The presentation ID.
     * @param textResponse The text response, in any of its translations.
     * @return The matching response choice, or null if none matches.
     */
    public ResponseChoice getResponseChoiceByTextResponse(long presentationId, String textResponse)
    {
        ResponseChoice responseChoice = null;

        Query q = getSession().createQuery(GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE);
        q.setParameter("presentationId", presentationId);
        q.setParameter("textResponse", textResponse);
        // Several rows can be returned, one per matching translation, and the first is used.
        List<ResponseChoice> responses = q.list();

        if (!responses.isEmpty())
        {
            responseChoice = responses.get(0);
        }

        return responseChoice;
    }

    /**
     * getResponseActionByText
     *
     * <p>
     * Get the action for the supplied value.
     * </p>
     *
     * @param presentationId The presentation ID.
     * @param textResponse The text response, in any of its translations.
     * @return The matching action, or INVALID_RESPONSE if none matches.
     */
    public ResponseChoiceAction getResponseActionByText(long presentationId, String textResponse)
    {
        // Defaults to INVALID_RESPONSE rather than null when nothing matches.
        ResponseChoiceAction responseAction = ResponseChoiceAction.INVALID_RESPONSE;

        Query q = getSession().createQuery(GET_RESPONSE_ACTION_BY_TEXT_RESPONSE);
        q.setParameter("presentationId", presentationId);
        q.setParameter("textResponse", textResponse);

        List<ResponseChoiceAction> response = q.list();

        if (!response.isEmpty())
        {
            responseAction = response.get(0);
        }

        return responseAction;
    }

    /**
     * hasPostiveContribution
     *
     * <p>
     * Check if the supplied presentation id has a positive contribution
     * </p>
     *
     * @param presentationId The presentation ID.
     * @return Returns true if there is a positive contribution
     */
    public boolean hasPostiveContribution(long presentationId)
    {
        Query q = getSession().createQuery(COUNT_CONTRIBUTION_BY_TYPE);
        q.setParameter("presentationId", presentationId);
        q.setParameter("contribution", Contribution.POSITIVE);

        // count(*) comes back as a Long. Any positive choice on the presentation makes this true.
        return (Long)q.uniqueResult()>0;
    }

    /**
     * getContributionForResponse
     *
     * <p>
     * Get the contribution for the supplied value.
     * </p>
     *
     * @param presentationId The presentation ID.
     * @param textResponse The text response, in any of its translations.
     * @return The matching contribution, or null if none matches.
     */
    public Contribution getContributionForResponse(long presentationId, String textResponse)
    {
        Contribution contribution = null;

        Query q = getSession().createQuery(GET_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE);
        q.setParameter("presentationId", presentationId);
        q.setParameter("textResponse", textResponse);

        List<Contribution> response = q.list();

        if (!response.isEmpty())
        {
            contribution = response.get(0);
        }

        return contribution;
    }

    /**
     * savePresentation
     *
     * <p>
     * Saves the supplied presentation and returns the object that is in a persistent state.
     * </p>
     *
     * @param presentation The presentation data.
     * @return The persisted presentation data.
     */
    public Presentation savePresentation(Presentation presentation)
    {
        // A new entity is saved in place, so the argument itself becomes persistent. An existing
        // one is merged, and the returned instance must be used, because merge leaves the argument
        // detached.
        if (presentation.isNew())
        {
            getHibernateTemplate().save(presentation);
        }
        else
        {
            presentation = getHibernateTemplate().merge(presentation);
        }

        return presentation;
    }

    /**
     * getEngineFormDataByPresentationId
     *
     * <p>
     * Gets some data about an engine/form/presentation in one data object
     * </p>
     *
     * @param presentationId The presentation ID.
     * @return the data object
     */
	public ApplicationStatusUpdateEngineFormData getEngineFormDataByPresentationId(long presentationId) 
	{
    	ApplicationStatusUpdateEngineFormData result = null;

    	Query q = getSession().createSQLQuery(GET_ENGINE_FORM_DATA_BY_PRESENTATION_ID);
        q.setParameter("presentationId", presentationId);

        @SuppressWarnings("unchecked")
		List<Object[]> list = q.list();

        // Exactly one row is required. No row, or several rows from panels sharing the
        // presentation, yields an empty data object.
        if (list != null && list.size() == 1)
        {      	
        	result = new ApplicationStatusUpdateEngineFormData(list.get(0));
        }
        else
        {
        	result = new ApplicationStatusUpdateEngineFormData();
        }
    	
    	return result;
	}
	
    /**
     * getTextResponseTranslationsByEventId
     *
     * <p>
     * Get all translated responses for a given response value and an event id.
     * <p>
     *
     * @param eventId The event id.
     * @param response The response value.
     * @return A collection of translated texts. This also includes the given value.
     */
    public List<String> getTextResponseTranslationsByEventId(long eventId, String response)
    {
        List<String> textResponseTranslations = new ArrayList<String>();
        
        // A null or empty response returns an empty list without querying. Otherwise the given
        // value comes first, and it may be repeated by the translations that follow.
        if (!StringUtility.isEmptyString(response))
        {
            textResponseTranslations.add(response);

            SQLQuery q = getSession().createSQLQuery(GET_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT);
            q.setLong("eventId", eventId);
            q.setString("response", response);

            @SuppressWarnings("unchecked")
            List<String> list = q.list();

            if (list != null && !list.isEmpty())
            {
                for (String s : list)
                {
                    textResponseTranslations.add(s);
                }
            }
        }

        return textResponseTranslations;
    }

    public String getTextResponseForAuditByNotificationId(long notificationId, String response)
    {
        // Empty string means no match. The service then falls back to the given response.
        String textResponse = "";

        SQLQuery q = getSession().createSQLQuery(GET_TEXT_RESPONSE_FOR_AUDIT_BY_NOTIFICATION);
        q.setLong("notificationId", notificationId);
        q.setString("response", response);

        @SuppressWarnings("unchecked")
        List<String> list = q.list();

        if (list != null && !list.isEmpty())
        {
            textResponse = list.get(0);
        }

        return textResponse;
    }

    public long getPresentationIdByEventId(long eventId)
    {
        // 0 means no presentation was found. Callers test for a value greater than 0.
        long presentationId = 0;
        SQLQuery q = getSession().createSQLQuery(GET_PRESENTATION_ID_BY_EVENT);
        q.setLong("eventId", eventId);

        @SuppressWarnings("unchecked")
        List<Number> list = q.list();

        if (list != null && !list.isEmpty())
        {
            // The numeric type returned by a native query depends on the driver, so it is read
            // through Number.
            presentationId = list.get(0).longValue();
        }

        return presentationId;
    }

    public Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, Set<String> lowercasePropNames)
    {
        Map<String, String> uuids = new HashMap<String, String>();

        // The query is skipped for a null or empty set, since SQL does not accept an empty IN
        // list.
        if (lowercasePropNames != null && !lowercasePropNames.isEmpty())
        {
            SQLQuery q = getSession().createSQLQuery(GET_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES);
            q.setParameter("presentationId", presentationId);
            q.setParameterList("propertyNames", lowercasePropNames);

            List<Object[]> result = q.list();
            for(Object[] v : result) {
                // The ID goes through its decimal string into a BigInteger, so a value wider than
                // a long keeps all its digits.
                GwtFriendlyUuid uuid = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(new BigInteger(String.valueOf((Number)v[0])));
                String propertyName = ((String)v[1]).toLowerCase();
                // Keyed by UUID string. If a UUID appears more than once, the last row wins.
                uuids.put(uuid.getUuid(), propertyName);
            }
        }

        return uuids;
    }
}
