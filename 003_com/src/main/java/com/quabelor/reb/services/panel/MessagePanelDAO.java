package com.quabelor.reb.services.panel;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.panel.FormPermission;
import com.quabelor.reb.client.panel.HasOrder;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.services.properties.PropertyDAO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessagePanelDAO extends HibernateDaoSupport
{
	private static final String HQL_GET_PANEL_BY_NAME_AND_APP_ID = "FROM  MessagePanel panel where lower(panel.name) = lower(?) and panel.applicationId=?";
	private static final String HQL_GET_SECTIONS_BY_PANEL_ID = "FROM PanelSection section where section.messagePanelId=? order by section.order ASC";
	private static final String HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE_NO_ORDER = "FROM PanelSection section where section.messagePanelId=? and section.sectionTypeDBValue=?";
	private static final String HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE = "FROM PanelSection section where section.messagePanelId=? and section.sectionTypeDBValue=? order by section.order ASC";
	private static final String HQL_GET_ALL_PANELS_BY_APP_ID = "from MessagePanel panel where panel.applicationId=? order by order_num asc, UPPER(panel.name)";
	private static final String HQL_GET_PANELS_BY_APP_AND_PANEL_ID = "from MessagePanel panel where panel.applicationId = ? and panel.id in (%s) order by order_num asc, UPPER(name)";
	private static final String HQL_GET_WEBSERVICE_PANELS_BY_APP_ID =  "from MessagePanel panel where panel.applicationId = ? and panel.isREST='Y' and panel.id in (%s) order by order_num asc, UPPER(name)";
	private static final String HQL_GET_PERMIITED_PANEL_IDS_FOR_PERSON = "select panelId from FormPermission where personId = ?";
	private static final String HQL_GET_PERMIITED_SCENARIO_AND_PANEL_IDS_FOR_PERSON = "select distinct mp.id from MessagePanel mp, RebScenarioPermission rsp, RebScenario rs where mp.id = rs.messagePanelId AND rsp.rebScenarioId = rs.id AND rsp.personId = :pid";
	private static final String HQL_GET_PERMITTED_PANEL_IDS_FOR_ROLES = "select panelId from FormPermission where roleId in (:roles)";
	private static final String HQL_GET_PERMITTED_PANEL_AND_SCENARIO_IDS_FOR_ROLES = "select distinct mp.id from MessagePanel mp, RebScenarioPermission rsp, RebScenario rs where rsp.rebScenarioId = rs.id AND  mp.id = rs.messagePanelId AND rsp.roleId in (:roles)";	
	private static final String HQL_GET_PANEL_NAME_BY_ID = "select name from MessagePanel panel where panel.id=?";
	private static final String HQL_IS_PROPERTY_IN_USE_BY_VOICE_SCRIPT = "SELECT 1 FROM VoiceScriptStep WHERE property.id = ? and presentation.id=?";
	
	/**
	 * Both property queries are built once, at class load. PANEL_ID is declared further down but
	 * is a compile-time constant, so its value is already in place here. The in-use form counts
	 * only sections with type value 1. The not-in-use form excludes a property used in a section
	 * of any type.
	 */
	private static final String HQL_PROPERTIES_IN_USE_IN_PANEL = buildQueryPropertiesWithRespectToPanel(true);
	private static final String HQL_PROPERTIES_NOT_IN_USE_IN_PANEL = buildQueryPropertiesWithRespectToPanel(false);
	
	/**
	 * The parameter name for panelId in HQL_PROPERTIES_IN_USE_IN_PANEL and HQL_PROPERTIES_NOT_IN_USE_IN_PANEL.
	 */
	private static final String PANEL_ID = "panelId";
	
	private static final String HQL_UPDATE_PANEL_ORDER = "update MessagePanel set orderNum = :orderNum where id = :id";
	
	private static final String HQL_IS_PANEL_AND_APPLICATION_ACTIVE = "select m.isActive from MessagePanel m, Application a where m.applicationId = a.id and a.isActive = 'Y' and m.id = :panelId";
	private static final String HQL_GET_APPLICATION_NAME_BY_PANEL_ID = "select a.name from MessagePanel m, Application a where m.applicationId = a.id and m.id = :panelId";
	private static final String SQL_CHECK_IF_FAX_ENABLED 
	    = "SELECT ot.DVC_TYPE FROM ORG_DVC_TYPES ot INNER JOIN APPLICATION ap ON ap.ORG_ID = ot.ORG_ID INNER JOIN MESSAGE_PANEL mp ON mp.APPLICATION_ID = ap.APPLICATION_ID WHERE ot.DVC_TYPE = 'FAX' AND mp.MESSAGE_PANEL_ID = :panelId";
	
	private static final String SQL_CHECK_IF_MESSAGE_IS_DEPLOYABLE 
	= "SELECT mp.message_panel_id FROM message_panel mp INNER JOIN application app ON mp.application_id = app.application_id WHERE mp.message_panel_id = :panelId AND mp.is_active = 'Y' AND app.is_active = 'Y'";
	
	private PropertyDAO propertyDAO;
	
	/**
	 * Items from the panel's sections with type value 1, sorted by their property's upper-cased
	 * name. The panel id is bound through the named parameter PANEL_ID.
	 */
	private static final String HQL_PANEL_SECTION_ITEMS_IN_PANEL = " SELECT psi FROM PanelSectionItem psi, PanelSection ps, MessagePanel mp " +
            														" WHERE psi.panelSection.id = ps.id and ps.messagePanelId = mp.id " +
            														" AND ps.sectionTypeDBValue = 1" +
            														" AND mp.id = :" + PANEL_ID +
            														" ORDER BY UPPER(psi.property.name) ASC";
	
	/**
	 * Builds the property query for one panel, with the panel id bound through the named parameter
	 * PANEL_ID. Only non-system properties of the panel's own application are returned, sorted by
	 * upper-cased name.
	 */
	private static String buildQueryPropertiesWithRespectToPanel(boolean inUse)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select property from Property property, MessagePanel messagePanel ");
		sb.append("where property.system = 'N' and property.applicationId = messagePanel.applicationId ");
		sb.append("and messagePanel.id = :").append(PANEL_ID).append(" and property.id ");
		if ( !inUse ) {
			sb.append("not");
		}
		sb.append(" in ( select p.id from Property p, PanelSectionItem psc, PanelSection ps, MessagePanel mp ");
		sb.append("where p.id = psc.property.id and psc.panelSection.id = ps.id and ps.messagePanelId = mp.id ");
		sb.append("and p.applicationId = mp.applicationId ");
		if ( inUse ) {
			sb.append("and ps.sectionTypeDBValue = 1 ");
		}
		sb.append("and mp.id = :").append(PANEL_ID).append(" ) order by upper(property.name) asc");
		return sb.toString();
	}
	
	public void setPropertyDAO(PropertyDAO propertyDAO)
	{
		this.propertyDAO = propertyDAO;
	}

	/**
	 * The new and import flags are read before save or merge runs. A new panel is saved, which
	 * assigns its id. An existing panel is merged, and the managed copy that merge returns
	 * replaces the argument, so the caller gets the persisted instance. New or imported panels
	 * also get a person-level form permission, which is skipped when person is null.
	 */
	public MessagePanel saveMessagePanel(Person person, MessagePanel messagePanel)
	{
		boolean isNewPanel = messagePanel.isNew();
		boolean isImport = messagePanel.isImport();
		
		if(isNewPanel){
			getHibernateTemplate().save(messagePanel);
		}
		else{
			messagePanel = getHibernateTemplate().merge(messagePanel);
		}

		if ((isNewPanel||isImport) && person != null)
		{
			// Uses the id of the panel returned by save or merge.
			FormPermission permission = new FormPermission(messagePanel.getId(),person.getFullName(),String.format("%s (%s)", person.getFullName(), person.getTargetName()));
			permission.setPersonId(person.getId());

			getHibernateTemplate().saveOrUpdate(permission);

		}
		
		return messagePanel;
	}
	
	public MessagePanel getById(final long id)
	{
		return getHibernateTemplate().get(MessagePanel.class, id);
	}
	
	public String getPanelNameById(final long panelId){
		String panelName = "";
		// An unknown id gives an empty string, not null.
		List<String> valueList = (List) getHibernateTemplate().find(HQL_GET_PANEL_NAME_BY_ID, panelId);
		if(valueList != null && !valueList.isEmpty() ){
			panelName = valueList.get(0);
		}
		return panelName;
	}
	
	public void deletePanelById(final long id)
	{
		// Deleting an unknown id does nothing.
		MessagePanel messagePanel = getById(id);
		if( messagePanel != null ){
			getHibernateTemplate().delete(messagePanel);
		}
	}
	
	/**
	 * Deletes every section of the panel except the recipients section. Deleting a
	 * handling-options section also deletes the property behind each of its items.
	 */
	public void deleteSections(long messagePanelId)
	{
		List<PanelSection> panelSections = retrievePanelSections(messagePanelId);
		
		for (PanelSection section : panelSections){
			if (section.getSectionType() != PanelSectionType.RECIPIENTS){
				getHibernateTemplate().delete(section);
			}
			
			//Deletion of a Handling Options section deletes all the Handling Options as well.
			if (section.getSectionType() == PanelSectionType.HANDLING_OPTIONS){
				List<PanelSectionItem> sectionItems = section.getItems();
				for (PanelSectionItem sectionItem : sectionItems){
					propertyDAO.delete(sectionItem.getProperty());
				}
			}
		}
		// Flush so the deletes are issued now rather than when the session ends.
		getHibernateTemplate().flush();
	}
	
	public List<MessagePanel> getAllPanelsByApplication(final long applicationId)
	{
		return (List) getHibernateTemplate().find(HQL_GET_ALL_PANELS_BY_APP_ID, applicationId);
	}
	
	/**
	 * One id per administrative group of the person; these are the role ids used by the permission
	 * queries.
	 */
	private List<Long> getRoleIds(Person person) {
		List<Long> roleIds = new ArrayList<Long>();
		for(AdministrativeGroup group : person.getAdministrativeGroups()){
			roleIds.add(group.getId());
		}
		
		return roleIds;
	}
	
	/**
	 * Retrieves the message panels associated with of the specified application for the specified person.
	 * 
	 * @param person the specified person.
	 * @param applicationId the specified application.
	 * @return the message panels associated with of the specified application for the specified person.
	 */
	public List<MessagePanel> getPermittedPanelsByApplication(Person person, final long applicationId)
	{
		// The id set is the union of panels granted to the person directly, to any of the person's
		// roles, and through scenario permissions. The LinkedHashSet drops duplicates across the
		// sources. None of these lookups filters by application; only the final query does.
		LinkedHashSet<Long> panelIds = new LinkedHashSet<Long>();
		
		//First or default by person permissions.
		List<Long> panelIdsOfPerson = (List) getHibernateTemplate().find(HQL_GET_PERMIITED_PANEL_IDS_FOR_PERSON, person.getId());
		panelIds.addAll(panelIdsOfPerson);
		
		//Next, find ones by role permissions.
		List<Long> roleIds = getRoleIds(person);
		if (!roleIds.isEmpty()) {
			Query query = getSession().createQuery(HQL_GET_PERMITTED_PANEL_IDS_FOR_ROLES);
			query.setParameterList("roles", roleIds);
			
			List<Long> panelIdsOfRoles = (List<Long>)query.list();
			panelIds.addAll(panelIdsOfRoles);
		}
		
		//Find the panel whose has permission to access the scenario.
		Set<Long> panelIdsOfScenario = getActivePanelIdsWithAccessibleScenario(person, applicationId);
		panelIds.addAll(panelIdsOfScenario);
		
		// An empty set would produce "in ()", which is not valid HQL, so an empty list is returned
		// instead.
		if (panelIds.isEmpty()){
			return new ArrayList<MessagePanel>();
		}
		
		// To build the hql just like "IN (1,3,6 ......)".
		List<MessagePanel> permittedPanels = (List) getHibernateTemplate().find(String.format(HQL_GET_PANELS_BY_APP_AND_PANEL_ID, getPanelIds(panelIds)), applicationId);
		
		return permittedPanels;	
		
	}

	/**
	 * Same grant lookup as getPermittedPanelsByApplication, but without scenario permissions, and
	 * only panels flagged as REST ('Y') are returned.
	 */
	public List<MessagePanel> getWebservicePanelsByApplication(Person person, long applicationId) {
		LinkedHashSet<Long> panelIds = new LinkedHashSet<Long>();
		
		//First or default by person permissions.
		List<Long> panelIdsOfPerson = (List) getHibernateTemplate().find(HQL_GET_PERMIITED_PANEL_IDS_FOR_PERSON, person.getId());
		panelIds.addAll(panelIdsOfPerson);
		
		//Next, find ones by role permissions.
		List<Long> roleIds = getRoleIds(person);
		if (!roleIds.isEmpty()) {
			Query query = getSession().createQuery(HQL_GET_PERMITTED_PANEL_IDS_FOR_ROLES);
			query.setParameterList("roles", roleIds);
			
			List<Long> panelIdsOfRoles = (List<Long>)query.list();
			panelIds.addAll(panelIdsOfRoles);
		}
		
		// Avoids building "in ()" from an empty set.
		if (panelIds.isEmpty()){
			return new ArrayList<MessagePanel>();
		}
		
		// To build the hql just like "IN (1,3,6 ......)".
		List<MessagePanel> permittedPanels = (List) getHibernateTemplate().find(String.format(HQL_GET_WEBSERVICE_PANELS_BY_APP_ID,  getPanelIds(panelIds)), applicationId);
		
		return permittedPanels;
	}
	
	/**
	 * Joins the ids with ", " for an IN list, e.g. {4, 9, 12} gives "4, 9, 12". The ids are longs,
	 * so the text holds only digits, minus signs and separators. An empty set gives "".
	 */
	private String getPanelIds(Set<Long> panelIds) {
		if (panelIds.isEmpty())
		{
			return "";
		}
		
		StringBuilder hqlBuilder = new StringBuilder();
		boolean firstPanel = true;
		for (long id:panelIds)
		{
			if (firstPanel)
			{
				hqlBuilder.append(id);
				firstPanel = false;
			}
			else
			{
				hqlBuilder.append(", ").append(id);
			}
		}
		return hqlBuilder.toString();
	}

	/**
	 * If the passed-in panel section is new, then add it to the List of panel sections so it can be saved. Otherwise, update
	 * the panel section on the List of sections (replace the things that need updating), and save the updated List.
	 * 
	 * @param sectionToSave The panel section to either update in, or add to, the List of panel sections. Must not be null.
	 * @param order The order of the SectionToSave 
	 */
	public void saveOrUpdatePanelSection(PanelSection sectionToSave, short order)
	{
		NullUtil.assertNotNull(sectionToSave, "sectionToSave");

		List<PanelSection> currentSections = retrievePanelSections(sectionToSave.getMessagePanelId());

		// This depends on PanelSection equality to drop the stored copy. A new section is not
		// found, and the list is left unchanged.
		currentSections.remove(sectionToSave);

		// An order past the end of the list is clamped to the list size. For example, a new
		// section placed at 7 on a panel with 3 sections goes to index 3 and becomes order 3 after
		// renumbering. A negative order makes add throw IndexOutOfBoundsException.
		if(order > currentSections.size())
		{
			order = (short)currentSections.size();
		}
		
		currentSections.add(order, sectionToSave);

		// Renumbers all sections 0..n-1 so the orders stay contiguous after the move.
		renumberList(currentSections);
		
		savePanelSections(sectionToSave.getMessagePanelId(), currentSections);
	}
	
	/**
	 * A section already stored for the panel, matched by PanelSection equality, is merged; any
	 * other is saved as new. Stored sections missing from the given list are left untouched.
	 */
	public void savePanelSections(long panelId, List<PanelSection> panelSections)
	{
		List<PanelSection> currentSections = retrievePanelSections(panelId);
		
		for (PanelSection section : panelSections){		
			if (currentSections.contains(section)){
				getHibernateTemplate().merge(section);
			}			
			else{
				getHibernateTemplate().save(section);
			}		
		}
	}
	
	public PanelSection savePanelSection(PanelSection sectionToSave)
	{
		NullUtil.assertNotNull(sectionToSave, "sectionToSave");
		
		// Looks the section up by UUID to choose between save and merge. The merged copy is
		// returned in place of the argument.
		PanelSection existingSection = getPanelSectionById(sectionToSave.getUuid());
		
		if (existingSection == null){
			getHibernateTemplate().save(sectionToSave);
		}
		else{
			sectionToSave = getHibernateTemplate().merge(sectionToSave);
		}
		return sectionToSave;
	}

	/**
	 * Use a Hibernate template to retrieve a List of panel sections, for a given message panel, sorted by order in ASC order.
	 *
	 * @param panelId
	 *            The id of the message panel for which to retrieve panel sections.
	 * @return A List of all the panel sections for a given message panel, sorted by order in ASC order.
	 */
	public List<PanelSection> retrievePanelSections(long panelId)
	{
		return (List) getHibernateTemplate().find(HQL_GET_SECTIONS_BY_PANEL_ID, Long.valueOf(panelId));
	}

	/**
	 * Returns a list of custom (form) sections for a specific message panel.
	 *
	 * @param panelId
	 *            The id of the MessagePanel for which to retrieve the list of custom sections
	 * @return A list of PanelSection objects containing the custom panel sections for the specified panel.
	 */
	public List<PanelSection> retrievePanelCustomSections(long panelId)
	{
		@SuppressWarnings("unchecked")
		List<PanelSection> panelSections = (List) getHibernateTemplate().find(HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE,
				new Object[] { Long.valueOf(panelId), Short.valueOf(PanelSectionType.CUSTOM_SECTION.getDBTypeId()) });

		return panelSections;
	}

	/**
	 * Indicates if the specified panel has a section with the specified type.
	 *
	 * @param panelId
	 *            The id of the panel.
	 * @param sectionType
	 *            The type of the section.
	 * @return true if the panel has a section with the specified type.
	 */
	public boolean hasSection(long panelId, PanelSectionType sectionType)
	{
		// COUNT always yields one row, holding a Long.
		final List<Object> rawRows = (List) getHibernateTemplate().find("SELECT COUNT(*) FROM PanelSection section where section.messagePanelId=? and section.sectionTypeDBValue=?",
															new Object[] { Long.valueOf(panelId), sectionType.getDBTypeId() });

		return rawRows.size() > 0 && ((Long)rawRows.get(0)).longValue() >= 1;
	}
	
	/**
	 * Use a Hibernate template to determine if there is a section of the specified type for a specified message panel.
	 * 
	 * @param panelId The id of the message panel for which to determine whether or not there is at least one such section.
	 * @param sectionTypeId The id of the section type for which to retrieve panel sections.
	 * @return <code>true</code> if there is at least one section of the specified type for the specified message panel.
	 */
	public boolean doesMessagePanelHaveSectionType(long panelId, short sectionTypeId)
	{
		boolean doesMessagePanelHaveSectionType = true;
		
		@SuppressWarnings("unchecked")
		List<PanelSection> panelSections = (List) getHibernateTemplate().find(HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE,
				new Object[]{panelId, sectionTypeId});
		
		if(panelSections.size() == 0)
		{
			doesMessagePanelHaveSectionType = false;
		}
		
		return doesMessagePanelHaveSectionType;
	}

	/**
	 * Retrieve a panel section by section ID. Always use this method to retrieve a panel section, do not retrieve the panel section
	 * directly from a message panel.
	 *
	 * @param id
	 *            The ID of the panel section to retrieve, cannot be null.
	 * @return The panel section, or null if one could not be found.
	 */
	public PanelSection getPanelSectionById(GwtFriendlyUuid id)
	{
		return getHibernateTemplate().get(PanelSection.class, id);
	}

	/**
	 * Returns the list of available Properties to be added to panel Section for the specified panel. Properties already in use
	 * in the specified panel are excluded. Only non-system Properties belonging to the specified panel's application are included.
	 *
	 * @param panelId
	 *            id of the Panel to filter
	 * @return The list of available Properties, or empty list if no available properties are found.
	 */
	public List<Property> retrieveAvailablePropertiesForAdd(long panelId)
	{
		// A property used in any section of this panel is left out, whatever the section type.
		List<Property> rawResult = (List) getHibernateTemplate().findByNamedParam(HQL_PROPERTIES_NOT_IN_USE_IN_PANEL, PANEL_ID, panelId);
		
		return rawResult;
	}
	
	/**
	 * Returns a list of the non-system properties that are in use in the specified panel.
	 *
	 * @param panelId  id of the Panel to get Properties
	 * @return List of the non-system properties in use in the specified panel.
	 */
	public List<Property> retrievePropertiesForTextMessageDesigner(long panelId)
	{
		// Returns a new list, so the caller can modify it without touching the query result.
		final List<Property> rawResult = (List) getHibernateTemplate().findByNamedParam(HQL_PROPERTIES_IN_USE_IN_PANEL, PANEL_ID, panelId);

		return new ArrayList<Property>(rawResult);
	}
	
	
	/**
	 * Returns the list of Available Property and property section association to display on Text Message Designer Handling Options.
	 *
	 * @param panelId
	 *        id of the Panel
	 * @return List or PanelSectionItems  
	 */
	public List<PanelSectionItem> retrievePanelSectionItemsForTextMessageDesigner(long panelId)
	{	
		final List<PanelSectionItem> rawResult = (List) getHibernateTemplate().findByNamedParam(HQL_PANEL_SECTION_ITEMS_IN_PANEL, PANEL_ID, panelId);
		
		return new ArrayList<PanelSectionItem>(rawResult);
	}
	

	/**
	 * Given a Panel Name, retrieve its MessagePanel. If the name is found, then the
	 * Hibernate query will have returned a single item in the List; return the single item.
	 *
	 * @param panelName
	 *            panelName to get
	 * @param applicationId
	 *            id of the Application to which the panel (panelName) belongs
	 * @return The single MesagePanel with the given name, or null if the given name was not found
	 */
	public MessagePanel retrieveMessagePanelByName(String panelName, Long applicationId)
	{
		MessagePanel messagePanel = null;
		
		Object[]queryParams = new Object[] {panelName, applicationId};
		
		@SuppressWarnings("unchecked")
		List<MessagePanel> panelList = (List) getHibernateTemplate().find(HQL_GET_PANEL_BY_NAME_AND_APP_ID, queryParams);
		// The name match ignores case. If several panels match, the first one returned is used.
		if(panelList != null && !panelList.isEmpty())
		{
			messagePanel = panelList.get(0);		
		}
		return messagePanel;
	}

	/**
	 * Indicates if the specified panel's name is unique.
	 * 
	 * @param panel the specified panel.
	 * @return true if the specified panel's name is unique.
	 */
	public boolean isMessagePanelNameUnique(MessagePanel panel) {
		boolean isUnique = true;
		MessagePanel messagePanel = retrieveMessagePanelByName(panel.getName(), panel.getApplicationId());
		// A match with the same id is the panel itself, so an existing panel can keep its current
		// name.
		if (messagePanel != null && messagePanel.getId() != panel.getId()) {
			isUnique = false;
		}
		
		return isUnique;
	}

	/**
	 * Returns the presentation with the specified id.
	 *
	 * @param presentationId
	 *            id of the Presentation to get
	 * @return The presentation, or null if one could not be found.
	 */
	public Presentation getPresentationById(long presentationId)
	{
		return getHibernateTemplate().get(Presentation.class, presentationId);
	}
	
	/**
	 * Renumber the list of items according to the order in the list - we'll start at zero
	 * and increment for each element. This is accomplished by calling HasOrder.setOrderForDAO
	 * on each element in the list.
	 *  
	 * @param list The list to reorder.
	 */
	private static void renumberList(List<? extends HasOrder> list)
	{
		// Orders start at 0 and follow list position.
		short order = 0;
		
		for (HasOrder elementToUpdate : list)
		{
			elementToUpdate.setOrderForDAO(order);
			order++;
		}
	}

	/**
	 * Indicates whether the specified property is used by any voice script step in the specified presentation.
	 *
	 * @param propertyId
	 *          The ID to get
	 * @param presentationId
	 * 			presentation id to get
	 * @return true if at least one voice script step in the presentation uses the property.
	 */
	public boolean isPropertyInUseByVoiceScriptSteps(long propertyId, long presentationId)
	{
		Object[]queryParams = new Object[] {propertyId, presentationId};
		List<?> propList = getHibernateTemplate().find(HQL_IS_PROPERTY_IN_USE_BY_VOICE_SCRIPT, queryParams);
		return !propList.isEmpty();
	}
	
	public void updateMessagePanelOrder(List<Long> messagePanelIds)
	{
		// getCurrentSession needs a session already bound to the current context.
		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
		
		// Each panel's orderNum becomes its position in the list, e.g. [42, 7] sets panel 42 to 0
		// and panel 7 to 1. An id with no panel updates no row. These are bulk HQL updates, so
		// MessagePanel objects already loaded in the session keep their old order.
		long order = 0;
		for ( long panelId : messagePanelIds )
		{
			Query query = session.createQuery(HQL_UPDATE_PANEL_ORDER);
			query.setLong("id", panelId);
			query.setLong("orderNum", order);
			query.executeUpdate();
			order ++;
		}
	}
	
	public void saveOrUpdate(MessagePanel messagePanel){
		getHibernateTemplate().saveOrUpdate(messagePanel);
	}
	
	public boolean isPanelAndApplicationActive(long panelId){
		// Returns the panel's active flag only when its application is active. No row (an unknown
		// panel or an inactive application) gives false.
		List<?> list = getHibernateTemplate().findByNamedParam(HQL_IS_PANEL_AND_APPLICATION_ACTIVE, PANEL_ID, panelId);
		if ( list.size() == 1 ) {
			return (Boolean)list.get(0);
		}
		return false;
	}
	
	/**
	 * Gets the name of the application associated with the panel, given its id.
	 * 
	 * @param panelId The id of the panel.
	 * @return The name of the application
	 */
	public String retrieveApplicationName(long panelId)
	{
		Query q = getSession().createQuery(HQL_GET_APPLICATION_NAME_BY_PANEL_ID);
		q.setLong("panelId", panelId);
		// uniqueResult gives null when no panel matches.
		return (String)q.uniqueResult();	
	}

	/**
	 * check if FAX device capabilities are enabled in the organization of the panel's application.
	 * 
	 * @param panelId The id of the panel.
	 * @return true if FAX device capabilities is enabled in that organization otherwise false.
	 */
	public boolean isFaxEnabled(long panelId) {
		boolean isFaxEnabled = false;
		Query q = getSession().createSQLQuery(SQL_CHECK_IF_FAX_ENABLED);
		q.setParameter("panelId", panelId);
		List<Object[]> list = q.list();
		// Any row means the organisation of the panel's application has the FAX device type.
		if(!list.isEmpty()){
			isFaxEnabled = true;
		}
		return isFaxEnabled;
	}
	
	/**
	 * checks if the given message can be deployed to device by evaluating message's active state
	 * and parent application's active state.
	 * 
	 * @param panelId sms/tts/fax message panel id
	 * @return true if the message can be deployed else false.
	 */
	public boolean isMessagePanelDeployable(long panelId){
		Query q = getSession().createSQLQuery(SQL_CHECK_IF_MESSAGE_IS_DEPLOYABLE);
		q.setParameter("panelId", panelId);
		List<Object[]> result = q.list();
		// A row exists only when both the panel and its application are active ('Y').
		return !result.isEmpty();
	}

	/**
	 * Panels tied to a scenario permitted to the person or to one of the person's roles. DISTINCT
	 * and the set drop duplicates.
	 */
	private Set<Long> getActivePanelIdsWithAccessibleScenario(Person person, long applicationId) {
		Set<Long> panelIds = new LinkedHashSet<Long>();
		Query q = getSession().createQuery(HQL_GET_PERMIITED_SCENARIO_AND_PANEL_IDS_FOR_PERSON);
		q.setLong("pid", person.getId());
		panelIds.addAll(q.list());
		
		Query rolesQuery = getSession().createQuery(HQL_GET_PERMITTED_PANEL_AND_SCENARIO_IDS_FOR_ROLES);		
		List<Long> list = new ArrayList<Long>();
		if (!getRoleIds(person).isEmpty()) {
			rolesQuery.setParameterList("roles", getRoleIds(person));
			list = (List<Long>) rolesQuery.list();
		}
	
		panelIds.addAll(list);
		return panelIds;
	}
}
