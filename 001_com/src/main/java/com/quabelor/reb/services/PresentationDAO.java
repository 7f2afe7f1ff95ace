/*
 * Reads and writes presentations and their response choices through the Hibernate session that
 * GenericDAOImpl supplies from getSession(). Designed choices belong to a presentation, and
 * runtime choices belong to an event. Most lookups are native SQL held in static constants with
 * named parameters. Several of them match a reply text against a choice's base or translated text,
 * ignoring case, or treat the reply as that text followed by a space and more words. Numeric
 * database ids coming back from queries are turned into GwtFriendlyUuid values through
 * GwtFriendlyUuidServerSideHelper, so the property-item maps are keyed by UUID strings and the
 * response maps by GwtFriendlyUuid.
 */
package com.quabelor.reb.services;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import com.quabelor.reb.client.panel.ResponseChoiceWithMatchedLocalizedText;
import com.quabelor.reb.client.panel.RuntimeResponseChoice;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.deploy.statusupdate.ApplicationStatusUpdateEngineFormData;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.FlushMode;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * The class holds no instance fields. Every method builds its query on getSession(), so each call
 * runs in whatever session the inherited DAO support provides at that moment.
 */
public class PresentationDAO extends GenericDAOImpl
{
	private static final String GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE = "from response_choices rc left join response_choices_transl rct on (rc.response_choice_id = rct.response_choice_id) ";
	private static final String GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE_CONDITION_CLAUSE = " where rc.presentation_id=:presentationId and (lower(rc.text_response)=lower(:textResponse) OR lower(rct.text_response)=lower(:textResponse) OR (rc.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rc.text_response), ' %')) OR (rct.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rct.text_response), ' %')) )";

	//response choice
	private static final String GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE = 
				"select rc.*, i.integration_id, rct.text_response as localized "
		+	"from response_choices rc "
		+   "left join response_choices_transl rct on (rc.response_choice_id = rct.response_choice_id) "
		+	" left join integrations i on i.response_choice_id = rc.response_choice_id "
		+	" where rc.presentation_id=:presentationId and "
		+	"(lower(rc.text_response)=lower(:textResponse) OR lower(rct.text_response)=lower(:textResponse) OR "
		+	"(rc.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rc.text_response), ' %')) OR "
		+	"(rct.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rct.text_response), ' %')) )";
	/**
	 * Uses the same match rules as the full response-choice query but selects only the
	 * contribution column. getContributionForResponse can then read one string without loading an
	 * entity.
	 */
	private static final String GET_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE =
				"select rc.contribution "
			+	"from response_choices rc "
			+	"left join response_choices_transl rct on (rc.response_choice_id = rct.response_choice_id) "
			+	" where rc.presentation_id=:presentationId and "
			+	"(lower(rc.text_response)=lower(:textResponse) OR lower(rct.text_response)=lower(:textResponse) OR "
			+	"(rc.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rc.text_response), ' %')) OR "
			+	"(rct.text_response is not null AND lower(:textResponse) LIKE CONCAT(lower(rct.text_response), ' %')) )";

	private static final String GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE = "FROM RUNTIME_RESPONSE_CHOICES rc " +
			" LEFT JOIN runtime_response_choices_transl rrct ON rc.runtime_response_choice_id = rrct.runtime_response_choice_id " +
			" WHERE rc.ev_id = :eventId " +
			" AND (" +
			"    lower(rc.text_response) = lower(:textResponse) " +
			"   OR lower(rrct.text_response)=lower(:textResponse) " +
			"   OR (rc.text_response IS NOT NULL AND :textResponse ILIKE rc.text_response || ' %') " +
			"   OR (rrct.text_response IS NOT NULL AND :textResponse ILIKE rrct.text_response || ' %') " +
			" )";
			
	/**
	 * Selects every column so that addEntity can map the row onto RuntimeResponseChoice.
	 */
	private static final String GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE = "select * "
			+ GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE;
	
	/**
	 * The alias contribution must match the name given to addScalar in
	 * getRuntimeContributionForResponse.
	 */
	private static final String GET_RUNTIME_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE = 
			"SELECT rc.contribution AS contribution "
			+ GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE ;
	
	/**
	 * This is HQL over the mapped entity, not SQL. The order by on order returns the choices in
	 * their display sequence.
	 */
	private static final String GET_RUNTIME_RESPONSE_CHOICES_BY_EVENT_TEMPLATE = "select rc from RuntimeResponseChoice rc where rc.eventTemplateId = :eventTemplateId order by rc.order asc";
	
	/**
	 * Compares the contribution column against the enum constant's toString() value. The stored
	 * values must therefore match the constant names.
	 */
	static private final String COUNT_CONTRIBUTION_BY_TYPE = 
		"SELECT count(*) FROM response_choices WHERE presentation_id=:presentationId AND contribution=:contribution";
	
	static private final String COUNT_RUNTIME_CONTRIBUTION_BY_TYPE = "select count(*) from runtime_response_choices where ev_id=:eventId and contribution=:contribution";

	/**
	 * This is HQL. It follows the MessagePanel's presentation association, so the form id is the
	 * message panel id.
	 */
	private static final String GET_PRESENTATION_BY_MESSAGE_PANEL_ID = "select m.presentation from MessagePanel m where m.id = :formId";

	/**
	 * The two columns come back as ENGINE_NAME then FORM_NAME, and that row is handed as an array
	 * to ApplicationStatusUpdateEngineFormData.
	 */
	private static final String GET_ENGINE_FORM_DATA_BY_PRESENTATION_ID = "SELECT a.NAME ENGINE_NAME, m.NAME FORM_NAME FROM MESSAGE_PANEL m "
			+ "JOIN APPLICATION a ON m.APPLICATION_ID = a.APPLICATION_ID "
			+ "WHERE  m.PRESENTATION_ID = :presentationId";
	
	/**
	 * The inner query finds the choices of the event's presentation, reached through message panel
	 * and event. It keeps those whose base text or any translation equals the response exactly,
	 * with case counting. The outer query then returns every translation text of those choices.
	 */
	private static final String GET_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT = "SELECT rco.TEXT_RESPONSE FROM RESPONSE_CHOICES_TRANSL rco "
			+ " INNER JOIN ( SELECT rc.RESPONSE_CHOICE_ID FROM RESPONSE_CHOICES rc "
			+ " LEFT OUTER JOIN RESPONSE_CHOICES_TRANSL rci ON rc.RESPONSE_CHOICE_ID = rci.RESPONSE_CHOICE_ID "
			+ " INNER JOIN PRESENTATION pr ON rc.PRESENTATION_ID = pr.PRESENTATION_ID "
			+ "  INNER JOIN MESSAGE_PANEL mp ON mp.PRESENTATION_ID = pr.PRESENTATION_ID "
			+ "  INNER JOIN EVS ev ON ev.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID "
			+ " WHERE ev.EV_ID = :eventId AND rc.TEXT_RESPONSE IS NOT NULL "
			+ " AND (rc.TEXT_RESPONSE = :response OR rci.TEXT_RESPONSE = :response)) rcii "
			+ " ON RCO.RESPONSE_CHOICE_ID = rcii.RESPONSE_CHOICE_ID";	
	
	/**
	 * This is the runtime version of the translation lookup. Choices hang directly off the event,
	 * so no presentation or message panel join is needed.
	 */
	private static final String GET_RUNTIME_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT = "SELECT rco.TEXT_RESPONSE FROM RUNTIME_RESPONSE_CHOICES_TRANSL rco "
			+ " INNER JOIN ( SELECT rc.RUNTIME_RESPONSE_CHOICE_ID FROM RUNTIME_RESPONSE_CHOICES rc "
			+ " LEFT OUTER JOIN RUNTIME_RESPONSE_CHOICES_TRANSL rci ON rc.RUNTIME_RESPONSE_CHOICE_ID = rci.RUNTIME_RESPONSE_CHOICE_ID "
			+ " INNER JOIN EVS ev ON ev.EV_ID = rc.EV_ID "
			+ " WHERE ev.EV_ID = :eventId AND rc.TEXT_RESPONSE IS NOT NULL "
			+ " AND (rc.TEXT_RESPONSE = :response OR rci.TEXT_RESPONSE = :response)) rcii "
			+ " ON RCO.RUNTIME_RESPONSE_CHOICE_ID = rcii.RUNTIME_RESPONSE_CHOICE_ID";
	
	/**
	 * Reaches the presentation through the notification's event using EVS.PRESENTATION_ID, not
	 * through the message panel. Only translated texts get the prefix match. For example, the
	 * reply "oui merci" matches a translation "Oui" and yields that choice's base TEXT_RESPONSE.
	 */
	private static final String GET_TEXT_RESPONSE_FOR_AUDIT_BY_NOTIFICATION = "SELECT rc.TEXT_RESPONSE FROM RESPONSE_CHOICES rc "
			+ " LEFT OUTER JOIN RESPONSE_CHOICES_TRANSL rci ON rc.RESPONSE_CHOICE_ID = rci.RESPONSE_CHOICE_ID "
			+ " INNER JOIN PRESENTATION pr ON rc.PRESENTATION_ID = pr.PRESENTATION_ID "
			+ "  INNER JOIN EVS ev ON ev.PRESENTATION_ID = pr.PRESENTATION_ID "
			+ " INNER JOIN NTFN nt ON ev.EV_ID = nt.EV_ID "
			+ " WHERE nt.NTFN_ID = :notificationId AND rc.TEXT_RESPONSE IS NOT NULL "
			+ " AND (lower(rc.TEXT_RESPONSE) = lower(:response) OR lower(rci.TEXT_RESPONSE) = lower(:response) OR (rci.TEXT_RESPONSE is not null AND lower(:response) LIKE CONCAT(lower(rci.TEXT_RESPONSE), ' %'))) ";
			
	/**
	 * The condition rc.TEXT_RESPONSE IS NOT NULL drops the rows the LEFT JOIN would produce for an
	 * event without runtime choices.
	 */
	private static final String GET_TEXT_RESPONSE_FOR_AUDIT_BY_EVENT ="SELECT rc.TEXT_RESPONSE"
			+ " FROM EVS ev LEFT JOIN RUNTIME_RESPONSE_CHOICES rc ON ev.EV_ID = rc.EV_ID LEFT OUTER JOIN RUNTIME_RESPONSE_CHOICES_TRANSL rci ON rc.RUNTIME_RESPONSE_CHOICE_ID = rci.RUNTIME_RESPONSE_CHOICE_ID "
			+ " WHERE ev.EV_ID = :eventId AND rc.TEXT_RESPONSE IS NOT NULL "
			+ " AND (lower(rc.TEXT_RESPONSE) = lower(:response) OR lower(rci.TEXT_RESPONSE) = lower(:response) OR (rci.TEXT_RESPONSE is not null AND lower(:response) LIKE CONCAT(lower(rci.TEXT_RESPONSE), ' %'))) ";
	
	/**
	 * Walks from the event to its message panel and then to the panel's presentation.
	 */
	private static final String GET_PRESENTATION_ID_BY_EVENT = "SELECT pr.PRESENTATION_ID FROM PRESENTATION pr "
			+ " JOIN MESSAGE_PANEL mp ON pr.PRESENTATION_ID = mp.PRESENTATION_ID "
			+ "JOIN EVS ev ON ev.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID WHERE ev.EV_ID = :eventId";
	
	/**
	 * Session.get returns null when no presentation has this id.
	 */
	public Presentation getById(long presentationId)
	{
		return (Presentation) getSession().get(Presentation.class, presentationId);
	}

	/**
	 * Limits the query to one row and passes null as the listFirst fallback for the case where no
	 * panel matches.
	 */
	public Presentation getByMessagePanelId(long messagePanelId)
	{
		Query query = getSession().createQuery(GET_PRESENTATION_BY_MESSAGE_PANEL_ID)
				.setParameter("formId", messagePanelId)
				.setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}

	/**
	 * A choice matches when its base text or a translation equals the reply ignoring case, or when
	 * the reply starts with that text followed by a space. For example, a choice "Yes" matches the
	 * reply "yes, see you" only if the space comes right after "yes", so "yes see you" matches and
	 * "yes, see you" does not. The query has no ORDER BY, so when several choices match, which one
	 * comes first is up to the database.
	 */
	public ResponseChoice getResponseChoiceByTextResponse(long presentationId, String textResponse)
	{
		Query query = getSession()
				.createNativeQuery(GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE)
				.addEntity(ResponseChoice.class)
				.addScalar("integration_id")
				.setParameter("presentationId", presentationId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		// Because of addEntity plus addScalar, each row is an array holding the entity first and
		// then integration_id.
		List<Object[]> results = query.list(); 
		if (results.isEmpty()) return null;
		
		Object[] found = results.get(0);
		// integration_id comes from a LEFT JOIN and is null when the choice has no integration
		// row. In that case the entity's integration id is left untouched.
		if (found[0] instanceof ResponseChoice && found[1] != null) ((ResponseChoice) found[0]).setIntegrationId(((BigInteger)found[1]).longValue());
		return (ResponseChoice) found[0];
	}

	/**
	 * Runs the same query as getResponseChoiceByTextResponse but also reads the joined translation
	 * text. The caller learns which localized string sat on the matched row.
	 */
	public ResponseChoiceWithMatchedLocalizedText getResponseChoiceByTextResponseWithLocalizedString(long presentationId, String textResponse)
	{
		Query query = getSession()
				.createNativeQuery(GET_RESPONSE_CHOICE_BY_TEXT_RESPONSE)
				.addEntity(ResponseChoice.class)
				.addScalar("integration_id")
				.addScalar("localized")
				.setParameter("presentationId", presentationId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = query.list(); 
		if (results.isEmpty()) return null;
		
		Object[] found = results.get(0);
		if (found[0] instanceof ResponseChoice && found[1] != null) ((ResponseChoice) found[0]).setIntegrationId(((BigInteger)found[1]).longValue());
		// found[2] is the text of the translation row joined into the result. It is null when the
		// choice has no translation.
		return new ResponseChoiceWithMatchedLocalizedText((ResponseChoice) found[0], (String) found[2]);
	}
	
	/**
	 * Maps the row onto RuntimeResponseChoice and passes null as the listFirst fallback when
	 * nothing matches.
	 */
	public ResponseChoice getRuntimeResponseChoiceByTextResponse(long eventId, String textResponse)
	{
		Query query = getSession()
				.createNativeQuery(GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE)
				.addEntity(RuntimeResponseChoice.class)
				.setParameter("eventId", eventId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);

	}

	public ResponseChoiceWithMatchedLocalizedText getRuntimeResponseChoiceByTextResponseWithLocalizedString(long eventId, String textResponse)
	{
		// rc.* supplies the entity columns and rrct.text_response is exposed as localized. Both
		// column names must match addEntity and addScalar below.
		String sql = "select rc.*, rrct.text_response as localized " + GET_RUNTIME_RESPONSE_CHOICE_BY_TEXT_RESPONSE_FROM_CLAUSE;
		Query query = getSession()
				.createNativeQuery(sql)
				.addEntity(RuntimeResponseChoice.class)
				.addScalar("localized")
				.setParameter("eventId", eventId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		List<Object[]> results = query.list(); 
		if (results.isEmpty()) return null;
		
		Object[] found = results.get(0);
		// found[1] is the translation text from the joined row, or null when the runtime choice
		// has no translation.
		return new ResponseChoiceWithMatchedLocalizedText((ResponseChoice)found[0], (String) found[1]);
	}

	public List<ResponseChoice> getRuntimeResponseChoiceByEventTemplate(EventTemplate eventTemplate) 
	{
		Query query = getSession().createQuery(GET_RUNTIME_RESPONSE_CHOICES_BY_EVENT_TEMPLATE)
				.setParameter("eventTemplateId", eventTemplate.getId());
		
		List<ResponseChoice> responses = HibernateCastUtil.list(query);
		// Returns null, not an empty list, when the template has no runtime choices, so callers
		// must check for null.
		return responses.isEmpty() ? null : responses;
	}
	

	
	public boolean hasPositiveContribution(long presentationId)
	{
		// addSynchronizedEntityClass tells Hibernate that this native query reads the
		// ResponseChoice table. Pending changes to those entities are then flushed before the
		// count runs.
		NativeQuery q = getSession().createNativeQuery(COUNT_CONTRIBUTION_BY_TYPE).addSynchronizedEntityClass(ResponseChoice.class);
		q.setParameter("presentationId", presentationId);
		q.setParameter("contribution", Contribution.POSITIVE.toString());
		// The native count(*) is read as a BigInteger. Any count of one or more means a positive
		// choice exists.
		return ((BigInteger) q.uniqueResult()).intValue() > 0;
	}

	public boolean hasRuntimePositiveContribution(long eventId)
	{
		// This is the runtime counterpart, counting the event's runtime choices whose contribution
		// is POSITIVE.
		NativeQuery q = getSession().createNativeQuery(COUNT_RUNTIME_CONTRIBUTION_BY_TYPE).addSynchronizedEntityClass(RuntimeResponseChoice.class);
		q.setParameter("eventId", eventId);
		q.setParameter("contribution", Contribution.POSITIVE.toString());
		return ((BigInteger) q.uniqueResult()).intValue() > 0;
	}
	
	/**
	 * Uses the same text-matching rules as getResponseChoiceByTextResponse but reads only the
	 * contribution column, typed as a string.
	 */
	public Contribution getContributionForResponse(long presentationId, String textResponse)
	{
		Query query = getSession()
				.createNativeQuery(GET_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE)
				.addSynchronizedEntityClass(ResponseChoice.class)
				.addScalar("contribution", StandardBasicTypes.STRING)
				.setParameter("presentationId", presentationId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		String contribution = HibernateCastUtil.listFirst(query, null); 
		
		// Enum valueOf throws IllegalArgumentException when the stored string is not the name of a
		// Contribution constant.
		return contribution == null ? null : Contribution.valueOf(contribution);
	}

	/**
	 * Matches against the event's runtime choices with the ILIKE-based clause and returns null
	 * when nothing matches.
	 */
	public Contribution getRuntimeContributionForResponse(long eventId, String textResponse)
	{
		Query query = getSession()
				.createNativeQuery(GET_RUNTIME_RESPONSE_CONTRIBUTION_BY_TEXT_RESPONSE)
				.addSynchronizedEntityClass(RuntimeResponseChoice.class)
				.addScalar("contribution", StandardBasicTypes.STRING)
				.setParameter("eventId", eventId)
				.setParameter("textResponse", textResponse)
				.setFetchSize(1).setMaxResults(1);
		String contribution = HibernateCastUtil.listFirst(query, null); 
		
		return contribution == null ? null : Contribution.valueOf(contribution);
	}

	public Presentation savePresentation(Presentation presentation)
	{
		// merge copies state onto a managed instance and leaves the argument detached. After a
		// merge, the managed instance is returned in place of the argument.
		if (presentation.isNew())
			getSession().save(presentation);
		else
			presentation = (Presentation) getSession().merge(presentation);
		return presentation;
	}

	/**
	 * With at most one row fetched, a size of 1 means the presentation is on a form. Otherwise an
	 * empty data object is returned instead of null.
	 */
	public ApplicationStatusUpdateEngineFormData getEngineFormDataByPresentationId(long presentationId)
	{
		Query query = getSession()
				.createNativeQuery(GET_ENGINE_FORM_DATA_BY_PRESENTATION_ID)
				.setParameter("presentationId", presentationId)
				.setFetchSize(1).setMaxResults(1);
		List<Object[]> list = HibernateCastUtil.list(query);
		if (list.size() == 1)
			return new ApplicationStatusUpdateEngineFormData(list.get(0));
		else
			return new ApplicationStatusUpdateEngineFormData();
	}

	/**
	 * The result always starts with the response itself when it is not empty, followed by the
	 * translation texts found for matching choices. For example, "Yes" with translations "Sí" and
	 * "Oui" gives ["Yes", "Sí", "Oui"]. An empty response gives an empty list, and no query runs.
	 */
	public List<String> getTextResponseTranslationsByEventId(long eventId, String response)
	{
		List<String> textResponseTranslations = new ArrayList<String>();
		if(!StringUtility.isEmptyString(response)) {
			textResponseTranslations.add(response);
			NativeQuery q = getSession().createNativeQuery(GET_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT);
			q.setParameter("eventId", eventId);
			q.setParameter("response", response);
		    List<String> list = HibernateCastUtil.list(q);
		    if(list != null && !list.isEmpty()) {
		    	for(String s : list) {
		    		textResponseTranslations.add(s);
		    	}
		    }
		}
		return textResponseTranslations;
	}

	/**
	 * Builds the same kind of list as getTextResponseTranslationsByEventId, but reads the event's
	 * runtime choices and their translation table.
	 */
	public List<String> getRuntimeTextResponseTranslationsByEventId(long eventId, String response)
	{
		List<String> textResponseTranslations = new ArrayList<String>();
		if(!StringUtility.isEmptyString(response)) {
			textResponseTranslations.add(response);
			NativeQuery q = getSession().createNativeQuery(GET_RUNTIME_TEXT_RESPONSE_TRANSLATIONS_BY_EVENT);
			q.setParameter("eventId", eventId);
			q.setParameter("response", response);
		    List<String> list = HibernateCastUtil.list(q);
		    if(list != null && !list.isEmpty()) {
		    	for(String s : list) {
		    		textResponseTranslations.add(s);
		    	}
		    }
		}
		return textResponseTranslations;
	}

	/**
	 * Returns the base text of the first matching choice, so a reply in any language is recorded
	 * under one canonical wording. An empty string is passed as the listFirst fallback when
	 * nothing matches.
	 */
	public String getTextResponseForAuditByNotificationId(long notificationId, String response)
	{
		Query query = getSession()
				.createNativeQuery(GET_TEXT_RESPONSE_FOR_AUDIT_BY_NOTIFICATION)
				.setParameter("notificationId", notificationId)
				.setParameter("response", response)
				.setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, "");
	}
	
	/**
	 * This is the runtime version of the audit lookup keyed by event. It also passes an empty
	 * string as the fallback.
	 */
	public String getTextResponseForAuditByEventId(long eventId, String response) 
	{
		Query query = getSession()
				.createNativeQuery(GET_TEXT_RESPONSE_FOR_AUDIT_BY_EVENT)
				.setParameter("eventId", eventId)
				.setParameter("response", response)
				.setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, "");
	}

	public long getPresentationIdByEventId(long eventId)
	{
		Query query = getSession().createNativeQuery(GET_PRESENTATION_ID_BY_EVENT)
				.setParameter("eventId", eventId)
				.setFetchSize(1).setMaxResults(1);
		// Reads the id as Number so that whatever numeric type the driver returns can be turned
		// into a long.
		List<Number> list = HibernateCastUtil.list(query);
		// Returns 0 when the event has no message panel or presentation.
		return list.isEmpty() ? 0l : list.get(0).longValue();
	}
	
 	/**
 	 * Joins MESSAGE_PANEL twice. m requires the property to belong to the presentation's
 	 * application, and m1 requires the item's section to sit on that presentation's panel.
 	 * LOWER(p.NAME) is compared to the list, so the names passed in must already be lowercase.
 	 */
 	private static final String GET_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES = 
		    "SELECT psi.ID, p.NAME FROM PANEL_SECTION_ITEM psi JOIN PROPERTY p ON p.PROPERTY_ID = psi.PROPERTY_ID " +
		    "JOIN MESSAGE_PANEL m ON m.APPLICATION_ID = p.APPLICATION_ID " +
		    "JOIN PANEL_SECTION ps ON psi.PANEL_SECTION_ID = ps.SECTION_ID " +
		    "JOIN MESSAGE_PANEL m1 ON ps.MESSAGE_PANEL_ID = m1.MESSAGE_PANEL_ID " +
		    "WHERE m.PRESENTATION_ID = :presentationId AND m1.PRESENTATION_ID = :presentationId " +
		    "AND LOWER(p.NAME) IN (:propertyNames)";
	
 	/**
 	 * System panel items reach the presentation through system section and system message panel.
 	 * Ownership of the property by the application is not checked here.
 	 */
 	private static final String GET_SYS_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES = 
		    "SELECT psi.SYSTEM_PANEL_SECTION_ITEM_ID AS ID, p.NAME FROM SYSTEM_PANEL_SECTION_ITEM psi " +
		    " JOIN PROPERTY p ON p.PROPERTY_ID = psi.PROPERTY_ID " +
		    " JOIN SYSTEM_PANEL_SECTION ps ON psi.SYSTEM_PANEL_SECTION_ID = ps.SYSTEM_PANEL_SECTION_ID " +
		    " JOIN SYSTEM_MESSAGE_PANEL m ON ps.SYSTEM_MESSAGE_PANEL_ID = m.SYSTEM_MESSAGE_PANEL_ID " +
		    " WHERE m.PRESENTATION_ID = :presentationId " +
		    " AND LOWER(p.NAME) IN (:propertyNames) ";

 	/**
 	 * Same join rules as the name-filtered query but with no name filter, so every property item
 	 * on the presentation's panel is returned.
 	 */
 	private static final String GET_ALL_PROPERTY_SEC_ITEM_UUIDS = 
		    "SELECT psi.ID, p.NAME FROM PANEL_SECTION_ITEM psi JOIN PROPERTY p ON p.PROPERTY_ID = psi.PROPERTY_ID " +
		    "JOIN MESSAGE_PANEL m ON m.APPLICATION_ID = p.APPLICATION_ID " + 
		    "JOIN PANEL_SECTION ps ON psi.PANEL_SECTION_ID = ps.SECTION_ID " +
		    "JOIN MESSAGE_PANEL m1 ON ps.MESSAGE_PANEL_ID = m1.MESSAGE_PANEL_ID " +
		    "WHERE m.PRESENTATION_ID = :presentationId AND m1.PRESENTATION_ID = :presentationId";
	
 	private static final String GET_ALL_SYS_PROPERTY_SEC_ITEM_UUIDS = 
		    "SELECT psi.SYSTEM_PANEL_SECTION_ITEM_ID AS ID, p.NAME FROM SYSTEM_PANEL_SECTION_ITEM psi " +
		    " JOIN PROPERTY p ON p.PROPERTY_ID = psi.PROPERTY_ID " +
		    " JOIN SYSTEM_PANEL_SECTION ps ON psi.SYSTEM_PANEL_SECTION_ID = ps.SYSTEM_PANEL_SECTION_ID " +
		    " JOIN SYSTEM_MESSAGE_PANEL m ON ps.SYSTEM_MESSAGE_PANEL_ID = m.SYSTEM_MESSAGE_PANEL_ID " +
		    " WHERE m.PRESENTATION_ID = :presentationId ";

 	/**
 	 * Only sections whose type equals the given section type id survive the WHERE clause. This
 	 * limits the result to properties of external property sets.
 	 */
 	private static final String GET_EXTERNAL_PROPERTY_SET_PROPERTY_UUIDS_BY_PRESENTATION_ID = 
		    "select p.name , p.uuid, m.message_panel_id FROM message_panel m " +
		    "LEFT JOIN panel_section ps ON ps.message_panel_id = m.message_panel_id " +
		    "LEFT JOIN panel_section_external_property_set_item psepsi ON psepsi.panel_section_id = ps.section_id " +
		    "LEFT JOIN external_property_set_item epsi ON epsi.external_property_set_id = psepsi.external_property_set_id " +
		    "LEFT JOIN property p ON p.property_id = epsi.external_property_id " +
		    "WHERE m.PRESENTATION_ID = :presentationId AND ps.type = :sectionType";

 	/**
 	 * The LOWER(p.NAME) IN filter drops the null rows that the LEFT JOINs produce for sections
 	 * without external sets.
 	 */
 	private static final String GET_EXTERNAL_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES = 
		    "SELECT p.uuid,p.name FROM message_panel m " +
		    "LEFT JOIN panel_section ps ON ps.message_panel_id = m.message_panel_id " +
		    "LEFT JOIN panel_section_external_property_set_item psepsi ON psepsi.panel_section_id = ps.section_id " +
		    "LEFT JOIN external_property_set_item epsi ON epsi.external_property_set_id = psepsi.external_property_set_id " +
		    "LEFT JOIN property p ON p.property_id = epsi.external_property_id " +
		    "WHERE m.PRESENTATION_ID = :presentationId AND LOWER(p.NAME) IN (:propertyNames)";

 	private static final String GET_ALL_EXTERNAL_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES = 
		    "SELECT p.uuid,p.name FROM message_panel m " +
		    "LEFT JOIN panel_section ps ON ps.message_panel_id = m.message_panel_id " +
		    "LEFT JOIN panel_section_external_property_set_item psepsi ON psepsi.panel_section_id = ps.section_id " +
		    "LEFT JOIN external_property_set_item epsi ON epsi.external_property_set_id = psepsi.external_property_set_id " +
		    "LEFT JOIN property p ON p.property_id = epsi.external_property_id " +
		    "WHERE m.PRESENTATION_ID = :presentationId";
	
	/**
	 * Merges the panel item map with every external property of the presentation. On an equal UUID
	 * key, the external entry overwrites the panel one.
	 */
	public Map<String, String> getAllPropertySectionItemUUIDs(long presentationId)
	{
		Map<String, String> uuidPropMap = getPropertySectionItemUUIDsFromPropertyNames(presentationId, GET_ALL_PROPERTY_SEC_ITEM_UUIDS);
		uuidPropMap.putAll(getAllExternalPropertyUUIDsFromPropertyNames(presentationId));
		return uuidPropMap;
	}
	
	/**
	 * Uses the system panel item query but adds the same external properties as the regular
	 * variant.
	 */
	public Map<String, String> getAllSystemPropertySectionItemUUIDs(long presentationId)
	{
		Map<String, String> uuidPropMap = getPropertySectionItemUUIDsFromPropertyNames(presentationId, GET_ALL_SYS_PROPERTY_SEC_ITEM_UUIDS);
		uuidPropMap.putAll(getAllExternalPropertyUUIDsFromPropertyNames(presentationId));
		return uuidPropMap;
	}

	
	/**
	 * Turns each numeric item id into its GwtFriendlyUuid string form and maps it to the
	 * lowercased property name. Rows with a null id or name are skipped.
	 */
	private Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, String queryName)
	{
		Map<String, String> uuids = new HashMap<>();
		
		Query q = getSession().createNativeQuery(queryName);
		q.setParameter("presentationId", presentationId);
		List<Object[]> result = HibernateCastUtil.list(q);
		
		for (Object[] v : result) 
		{
			if(v[0] != null && v[1] != null) {
				GwtFriendlyUuid uuid = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(
						new BigInteger(String.valueOf(v[0])));
				String propertyName = ((String)v[1]).toLowerCase();
				uuids.put(uuid.getUuid(), propertyName);
			}
		}
		
		return uuids;
	}

	/**
	 * Combines matching panel items with matching external properties. System panel items are
	 * looked up only when both of those come back empty, and then they replace the empty map.
	 */
	public Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, Set<String> lowercasePropNames)
	{
		Map<String, String> uuidPropMap = getPropertySectionItemUUIDsFromPropertyNames(presentationId, lowercasePropNames, GET_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES);
		uuidPropMap.putAll(getExternalPropertyUUIDsFromPropertyNames(presentationId, lowercasePropNames));
		if(uuidPropMap.isEmpty()) {
			uuidPropMap = getPropertySectionItemUUIDsFromPropertyNames(presentationId, lowercasePropNames, GET_SYS_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES);
		}
		return uuidPropMap;
	}
	
	private Map<String, String> getPropertySectionItemUUIDsFromPropertyNames(long presentationId, Set<String> lowercasePropNames, String queryString)
	{		
		Map<String, String> uuids = new HashMap<>();
		
		// A null or empty set returns an empty map without running a query. This also keeps an
		// empty list out of the IN clause.
		if(null != lowercasePropNames && !lowercasePropNames.isEmpty()) 
		{
			Query q = getSession().createNativeQuery(queryString);
			q.setParameter("presentationId", presentationId);
			q.setParameterList("propertyNames", lowercasePropNames);
			List<Object[]> result = HibernateCastUtil.list(q);
			
			for (Object[] v : result) 
			{
				GwtFriendlyUuid uuid = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(new BigInteger(String.valueOf(v[0])));
				String propertyName = ((String)v[1]).toLowerCase();
				uuids.put(uuid.getUuid(), propertyName);
			}
		}
		return uuids;
	}
	
	/**
	 * The HQL yields one row of 1 when the presentation exists and no row otherwise, so
	 * uniqueResult is null only when it is missing.
	 */
	public boolean doesPresentationExist(long presentationId) 
	{
		Query query = getSession().createQuery("select 1 from Presentation where id = :presentationId");
		query.setParameter("presentationId", presentationId);
		return query.uniqueResult() != null;
	}

	
	/**
	 * Get external property names and UUIDs corresponding to a presentation
	 * @param presentationId
	 * @param lowercasePropNames
	 * @return map of external property uuid and corresponding name
	 */
	private Map<String, String> getExternalPropertyUUIDsFromPropertyNames(long presentationId, Set<String> lowercasePropNames)
	{
		Map<String, String> uuids = new HashMap<>();
		if(null != lowercasePropNames && !lowercasePropNames.isEmpty()) 
		{
			Query q = getSession().createNativeQuery(GET_EXTERNAL_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES);
			q.setParameter("presentationId", presentationId);
			q.setParameterList("propertyNames", lowercasePropNames);
			List<Object[]> result = HibernateCastUtil.list(q);
			
			for (Object[] v : result) 
			{
				String propertyName = ((String)v[1]).toLowerCase();
				// External properties already carry a uuid column, so the value is used as a
				// string without the numeric conversion.
				uuids.put(String.valueOf(v[0]), propertyName);
			}
		}
		return uuids;
	}
	
	/**
	 * Get all external property names and UUIDs corresponding to a presentation
	 * @param presentationId
	 * @return map of external property uuid and corresponding name
	 */
	private Map<String, String> getAllExternalPropertyUUIDsFromPropertyNames(long presentationId)
	{
		Map<String, String> uuids = new HashMap<>();
		
		Query q = getSession().createNativeQuery(GET_ALL_EXTERNAL_PROPERTY_SEC_ITEM_UUIDS_BY_PROPERTY_NAMES);
		q.setParameter("presentationId", presentationId);
		List<Object[]> result = HibernateCastUtil.list(q);
		
		for (Object[] v : result) 
		{
			// The LEFT JOINs yield rows with null uuid and name for panels or sections that have
			// no external property set, and these are skipped.
			if(v[0] != null && v[1] != null) {
				String propertyName = ((String)v[1]).toLowerCase();
				uuids.put(String.valueOf(v[0]), propertyName);
			}
		}
		
		return uuids;
	}

	/**
	 * Get external property names and UUIDs from the external property set sections of a presentation
	 * @param presentationId
	 * @return map of external property uuids and corresponding names
	 */
	public Map<String, String> getExternalPropertyUUIDsFromPresentationId(long presentationId)
	{
		Map<String, String> uuids = new HashMap<>();
		Query q = getSession().createNativeQuery(GET_EXTERNAL_PROPERTY_SET_PROPERTY_UUIDS_BY_PRESENTATION_ID);
		q.setParameter("presentationId", presentationId);
		// The section type is bound as its database type id, matching the ps.type column.
		q.setParameter("sectionType", PanelSectionType.EXTERNAL_PROPERTY_SET.getDBTypeId());
		List<Object[]> result = HibernateCastUtil.list(q);
		
		for (Object[] v : result) 
		{
			String propertyName = String.valueOf(v[0]).toLowerCase();
			String uuid = (String) v[1];
			uuids.put(uuid, propertyName);
		}
		return uuids;
	}
	
	public RuntimeResponseChoice saveRuntimeResponseChoice(RuntimeResponseChoice responseChoice) 
	{
		// save makes the passed instance persistent, so the same object is returned to the caller.
		getSession().save(responseChoice);
		return responseChoice;
	}

	/**
	 * This HQL returns all of the event's runtime choices in display order.
	 */
	private static final String GET_RESPONSE_CHOICES_BY_EVENT_ID = "from RuntimeResponseChoice erc where erc.eventId = :eventId order by erc.order asc";
	
	public List<ResponseChoice> getEventResponseChoices(Long eventId)
	{
		Query query = getSession().createQuery(GET_RESPONSE_CHOICES_BY_EVENT_ID)
				.setParameter("eventId", eventId);

		return HibernateCastUtil.list(query);
	}

	/**
	 * Each row holds the plan name, the form name and the number of joined rows for one
	 * presentation whose email template contains imgUrl anywhere. Rows are ordered by plan name.
	 */
	public List<Object[]> getFormsUsingImage(String imgUrl)
	{
		String sql = "SELECT application.name comm_plan_name, message_panel.name form_name, COUNT(presentation.presentation_id) FROM email_template "
				+ "JOIN presentation ON presentation.presentation_id = email_template.presentation_id "
				+ "JOIN message_panel ON presentation.presentation_id = message_panel.presentation_id "
				+ "JOIN application ON application.application_id = message_panel.application_id "
				+ "WHERE email LIKE :imgUrl "
				+ "GROUP BY presentation.presentation_id, application.name, message_panel.name ORDER BY application.name ";	
		
		NativeQuery query = getSession().createNativeQuery(sql);
		query.setParameter("imgUrl", "%" + imgUrl + "%");
		 
		return HibernateCastUtil.list(query);
	}

	/**
	 * An empty id list returns an empty map before any query, so no IN clause is ever empty. With
	 * a language, each label is "panel name - text" using that language's translation, or the base
	 * text when there is none. For example, panel "Drill" with choice "Yes" and French "Oui" gives
	 * "Drill - Oui". Without a language, the base text is used.
	 */
	public Map<GwtFriendlyUuid, String> getResponses(OrgLanguage language, List<BigInteger> choiceIds) 
	{
		if (choiceIds.isEmpty()) return Collections.emptyMap();
		
		List<Object[]> results = language != null
				? getSession().createNativeQuery("" +
					 	"SELECT r.response_choice_id, " +
					 	"m.name || ' - ' || COALESCE(t.text_response, r.text_response) as response " +
					 	"FROM response_choices r " +
					 	"LEFT JOIN response_choices_transl t ON r.response_choice_id = t.response_choice_id " +
					 		"AND t.org_language_id = :lang " +
					 	"JOIN presentation p ON p.presentation_id = r.presentation_id " +
					 	"JOIN message_panel m ON m.presentation_id = p.presentation_id " +
					 	"WHERE r.response_choice_id in (:choiceIds)")
					 .setParameterList("choiceIds", choiceIds)
					 .setParameter("lang", language.getId())
					 .list()
					 
				: getSession().createNativeQuery("" +
					 	"SELECT r.response_choice_id, m.name || ' - ' || r.text_response " +
					 	"FROM response_choices r " +
					 	"JOIN presentation p ON p.presentation_id = r.presentation_id " +
					 	"JOIN message_panel m ON m.presentation_id = p.presentation_id " +
					 	"WHERE r.response_choice_id in (:choiceIds)")
				 	   .setParameterList("choiceIds", choiceIds)
				 	   .list();

		// Collectors.toMap throws IllegalStateException if one choice id appears in two rows.
		return results.stream().collect(Collectors.toMap(o -> toGwtFriendlyUuid(o[0]), o -> o[1].toString()));
	}

	public void updateResponseChoiceIntegrationIds(List<ResponseChoice> responseChoices) 
	{
		if (responseChoices == null || responseChoices.isEmpty()) return;
		
		// Choice UUIDs are converted back to the numeric ids stored in the integrations table.
		Collection<BigInteger> ids = responseChoices.stream().map(AbstractModelWithUuid::getUuid).map(id -> GwtFriendlyUuidServerSideHelper.convertToBigInteger(id)).collect(Collectors.toList());
		// FlushMode.MANUAL keeps Hibernate from flushing pending session changes before this read.
		List<Object[]> results = getSession().createNativeQuery("SELECT response_choice_id, integration_id from integrations where response_choice_id in (:responseIds)")
				.setParameterList("responseIds", ids)
				.setHibernateFlushMode(FlushMode.MANUAL)
				.list();
		Map<GwtFriendlyUuid, Long> integIdsForResponseChoice = results.stream().collect(Collectors.toMap(o -> toGwtFriendlyUuid(o[0]), o -> ((BigInteger)o[1]).longValue()));
		// Choices with no integration row get null, because the map has no entry for them.
		responseChoices.forEach(r -> r.setIntegrationId(integIdsForResponseChoice.get(r.getUuid())));		
	}

	/**
	 * An empty collection returns an empty map without a query. Otherwise each id is converted to
	 * its number and mapped to its base text.
	 */
	public Map<GwtFriendlyUuid, String> getResponseTexts(Collection<GwtFriendlyUuid> ids)
	{
		if (ids.isEmpty()) return Collections.emptyMap();
		List<Object[]> results = getSession().createNativeQuery("SELECT response_choice_id, text_response from response_choices where response_choice_id in (:responseIds)")
				.setParameterList("responseIds", ids.stream().map(id -> GwtFriendlyUuidServerSideHelper.convertToBigInteger(id)).collect(Collectors.toList()))
				.list();
		return results.stream().collect(Collectors.toMap(o -> toGwtFriendlyUuid(o[0]), o -> o[1].toString()));
	}

	/**
	 * Matches the text exactly, with case counting, on the panel whose uuid equals panelId.
	 * uniqueResult throws when more than one row matches and yields null when none does.
	 */
	public GwtFriendlyUuid getResponseChoice(String choice, UUID panelId) {
		Object result = getSession().createNativeQuery("SELECT response_choice_id FROM response_choices c JOIN message_panel p ON c.presentation_id = p.presentation_id WHERE text_response = :choice and p.uuid = :panelId")
			.setParameter("choice", choice)
			.setParameter("panelId", panelId.toString())
			.uniqueResult();
		return result == null ? null : toGwtFriendlyUuid(result);
	}

	private GwtFriendlyUuid toGwtFriendlyUuid(Object o)
	{
		// Native queries here return numeric ids as BigDecimal. These are narrowed to BigInteger
		// before conversion, and null maps to null.
		return o == null ? null : GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(((BigDecimal)o).toBigInteger());
	}
}
