package com.quabelor.reb.services.panel;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.client.panel.FormPermission;
import com.quabelor.reb.client.panel.HasOrder;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.MessagePanelConferenceSetting;
import com.quabelor.reb.client.panel.PanelSection;
import com.quabelor.reb.client.panel.PanelSectionItem;
import com.quabelor.reb.client.panel.PanelSectionType;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.system.GlobalSystemMessagePanel;
import com.quabelor.reb.client.system.GlobalSystemMessageType;
import com.quabelor.reb.client.system.SystemMessagePanel;
import com.quabelor.reb.client.system.SystemMessageType;
import com.quabelor.reb.client.system.SystemPanelSection;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.helper.UuidGeneratorHelper;
import com.quabelor.reb.services.properties.PropertyDAO;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

/**
 * DAO for the message panel
 */
public class MessagePanelDAO extends GenericDAOImpl
{    
    private static final String HQL_GET_PANEL_BY_NAME_AND_APP_ID = 
            "FROM  MessagePanel panel where lower(panel.name) = lower(:panelName) and panel.applicationId=:appId";

    private static final String HQL_GET_SECTIONS_BY_PANEL_ID = 
            "FROM PanelSection section where section.messagePanelId=:messagePanelId order by section.order ASC";

    private static final String HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE_NO_ORDER = 
            "FROM PanelSection section where section.messagePanelId=:messagePanelId and section.sectionTypeDBValue=:sectionTypeDBValue";

    private static final String HQL_GET_SYSTEM_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE_NO_ORDER = 
    		"FROM SystemPanelSection section where section.messagePanelId=:messagePanelId and section.sectionTypeDBValue=:sectionTypeDBValue";

    private static final String HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE = 
            "FROM PanelSection section where section.messagePanelId=:messagePanelId and section.sectionTypeDBValue=:sectionTypeDBValue order by section.order ASC";

    /**
     * The join to Application with orgId ensures panels of an application belonging to another
     * organisation are not returned.
     */
    private static final String HQL_GET_ALL_PANELS_BY_APP_ID = "SELECT panel \nFROM MessagePanel panel, Application app \n"
            + "WHERE panel.applicationId = app.id \nAND panel.applicationId = :applicationId \nAND app.orgId = :orgId \nORDER BY panel.orderNum ASC, UPPER(panel.name)";
    
    /**
     * Only USER applications that are not built in are counted, so built-in forms never add to the
     * count.
     */
    private static final String SQL_GET_COUNT_ALL_USER_PANELS_BY_ORG_ID =
    		"SELECT count(mp.message_panel_id) "
    		+"from message_panel mp "
    		+"INNER JOIN application app on mp.application_id = app.application_id "
    		+"WHERE app.org_id = :orgId and app.type = 'USER' and (app.built_in = false)";
    
    private static final String HQL_GET_PERMITTED_PANEL_IDS_FOR_PERSON = "select panelId from FormPermission where personId = :personId";
    private static final String HQL_GET_PERMITTED_SCENARIO_AND_PANEL_IDS_FOR_PERSON = "select distinct mp.id from MessagePanel mp, RebScenarioPermission rsp, RebScenario rs where mp.id = rs.messagePanelId AND rsp.rebScenarioId = rs.id AND rsp.personId = :pid";

    private static final String HQL_GET_PERMITTED_PANEL_IDS_FOR_ROLES = "select panelId from FormPermission where roleId in (:roles)";
    private static final String HQL_GET_PERMITTED_PANEL_AND_SCENARIO_IDS_FOR_ROLES = "select distinct mp.id from MessagePanel mp, RebScenarioPermission rsp, RebScenario rs where rsp.rebScenarioId = rs.id AND  mp.id = rs.messagePanelId AND rsp.roleId in (:roles)";
    
    private static final String HQL_GET_PANEL_NAME_BY_ID = "select name from MessagePanel panel where panel.id=:panelId";
    private static final String HQL_GET_PANEL_DESCRIPTION_BY_ID = "select description from MessagePanel panel where panel.id=:panelId";
    
    // check for existence of a single step
    private static final String HQL_IS_PROPERTY_IN_USE_BY_VOICE_SCRIPT = 
            "SELECT 1 FROM InternationalizedVoiceScriptStep as iStep join iStep.voiceScriptSteps as step "
            + " WHERE step.property.id = :propertyId and iStep.presentationId = :presentationId";

    private static final String HQL_PROPERTIES_IN_USE_IN_PANEL = buildQueryPropertiesWithRespectToPanel(true);
    private static final String HQL_PROPERTIES_NOT_IN_USE_IN_PANEL = buildQueryPropertiesWithRespectToPanel(false);

    /**
     * Both property queries share one shape and differ only here. With inUse=true a property of
     * the panel's application is returned when some section item of type 1 on this panel refers to
     * it. With inUse=false the type filter is dropped, so a property is returned only when no
     * section of any type on this panel refers to it. Example: P1 is used in a type-1 section and
     * P2 only in a type-3 section. P1 is "in use", P2 is in neither list, and an unreferenced P3
     * is "not in use".
     */
    private static String buildQueryPropertiesWithRespectToPanel(boolean inUse)
    {
        StringBuilder sb = new StringBuilder();
        // Property.system = 'N' keeps system properties out of both lists.
        sb.append("select property from Property property, MessagePanel messagePanel ")
                .append("where property.system = 'N' and property.applicationId = messagePanel.applicationId ")
                .append("and messagePanel.id = :").append(PANEL_ID).append(" and property.id ");
        // The "not" turns the subquery into an exclusion list. The surrounding spaces come from
        // the neighbouring fragments.
        if (!inUse)
        {
            sb.append("not");
        }
        sb.append(" in ( select p.id from Property p, PanelSectionItem psc, PanelSection ps, MessagePanel mp ")
                .append("where p.id = psc.property.id and psc.panelSection.id = ps.id and ps.messagePanelId = mp.id ")
                .append("and p.applicationId = mp.applicationId ");
        // The section-type filter applies only to the in-use variant. Adding it to the other
        // variant would offer already-placed properties for adding again.
        if (inUse)
        {
            sb.append("and ps.sectionTypeDBValue = 1 ");
        }
        sb.append("and mp.id = :").append(PANEL_ID).append(" ) order by upper(property.name) asc");
        return sb.toString();
    }
    
    /**
     * Being a compile-time constant, this value is inlined wherever it is used. The query strings
     * built above during class initialisation therefore already see "panelId", even though this
     * declaration comes after them.
     */
    private static final String PANEL_ID = "panelId"; 

    private static final String HQL_UPDATE_PANEL_ORDER = "update MessagePanel set orderNum = :orderNum where id = :id";
    
    /**
     * a.isActive = 'Y' filters out inactive applications here, so the selected value only reflects
     * the panel's own flag.
     */
    private static final String HQL_IS_PANEL_AND_APPLICATION_ACTIVE = "select m.isActive from MessagePanel m, Application a where m.applicationId = a.id and a.isActive = 'Y' and m.id = :panelId";

    private static final String HQL_GET_APPLICATION_NAME_BY_PANEL_ID = "select a.name from MessagePanel m, Application a where m.applicationId = a.id and m.id = :panelId";

    /**
     * Both flags must be 'Y'. Any other stored value counts as not deployable.
     */
    private static final String SQL_CHECK_IF_MESSAGE_IS_DEPLOYABLE = 
          "SELECT mp.message_panel_id"
        + " FROM message_panel mp"
        + " INNER JOIN application app ON mp.application_id = app.application_id"
        + " WHERE mp.message_panel_id = :panelId AND mp.is_active = 'Y' AND app.is_active = 'Y'";
    
    /**
     * Only items in sections of type 1 are returned, the same filter as the in-use property query.
     * They are sorted by property name, ignoring case.
     */
    private static final String HQL_PANEL_SECTION_ITEMS_IN_PANEL = " SELECT psi FROM PanelSectionItem psi, PanelSection ps, MessagePanel mp " +
            " WHERE psi.panelSection.id = ps.id and ps.messagePanelId = mp.id " +
            " AND ps.sectionTypeDBValue = 1 " +
            " AND mp.id = :panelId ORDER BY UPPER(psi.property.name) ASC";

    /**
     * DELETED_ID = -1 marks a domain that has not been deleted. Only domains tied directly to this
     * panel are matched.
     */
    private static final String SQL_GET_ACTIVE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID =
        "SELECT sd.* FROM SUB_DMN sd " + 
        " WHERE  sd.MESSAGE_PANEL_ID = :messagePanelId AND sd.DELETED_ID = -1";

    /**
     * DISTINCT collapses a domain that matches several of the listed properties into one row.
     */
    private static final String SQL_GET_ACTIVE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID_AND_PROPERTY_ID =
        "SELECT DISTINCT sd.* FROM SUB_DMN sd " +
        " JOIN SUB_DMN_PROP sdp ON sd.SUB_DMN_ID = sdp.SUB_DMN_ID " +
        " WHERE  sdp.PROPERTY_ID IN (:propertyIds) AND sd.MESSAGE_PANEL_ID = :messagePanelId AND sd.DELETED_ID = -1";

    /**
     * The other panels are found through the application that owns the given panel. Only the given
     * panel itself is excluded.
     */
    private static final String SQL_DOES_OTHER_MESSAGE_PANEL_EXIST =
        "SELECT COUNT(*) " +
        " FROM MESSAGE_PANEL mp WHERE mp.APPLICATION_ID in " +
        " ( SELECT APPLICATION_ID FROM MESSAGE_PANEL WHERE MESSAGE_PANEL_ID = :messagePanelId )" +
        " AND mp.MESSAGE_PANEL_ID <> :messagePanelId";

    /**
     * Plan-wide domains are those with no MESSAGE_PANEL_ID in the same application as the panel.
     */
    private static final String SQL_GET_ACTIVE_COMMUNICATION_PLAN_WIDE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID =
        "SELECT DISTINCT sd.* FROM SUB_DMN sd " +
        " JOIN MESSAGE_PANEL mp on sd.APPLICATION_ID = mp.APPLICATION_ID " +
        " WHERE  mp.MESSAGE_PANEL_ID = :messagePanelId " +
        " AND sd.MESSAGE_PANEL_ID is NULL " +
        " AND sd.DELETED_ID = -1";

    private static final String SQL_GET_ACTIVE_COMMUNICATION_PLAN_WIDE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID_AND_PROPERTY_ID =
        "SELECT DISTINCT sd.* FROM SUB_DMN sd " +
        " JOIN SUB_DMN_PROP sdp ON sd.SUB_DMN_ID = sdp.SUB_DMN_ID " +
        " JOIN MESSAGE_PANEL mp ON sd.APPLICATION_ID = mp.APPLICATION_ID " +
        " WHERE  mp.MESSAGE_PANEL_ID = :messagePanelId " +
        " AND sd.MESSAGE_PANEL_ID is NULL " +
        " AND sdp.PROPERTY_ID IN (:propertyIds) AND sd.DELETED_ID = -1";

    // Returns the property ids that are unique to the message panel
    private static final String SQL_GET_UNIQUE_PROPERTIES_IN_MESSAGE_PANEL = 
            "SELECT DISTINCT property_id" +
            " FROM (" +
            "    SELECT mp.message_panel_id, psi.property_id, COUNT(*) over (PARTITION BY property_id) as property_count" +
            "    FROM MESSAGE_PANEL mp" +
            "    JOIN PANEL_SECTION ps on ps.MESSAGE_PANEL_ID = mp.MESSAGE_PANEL_ID" +
            "    JOIN PANEL_SECTION_ITEM psi on psi.PANEL_SECTION_ID = ps.SECTION_ID" +
            "    WHERE mp.APPLICATION_ID IN" +
            "     ( SELECT APPLICATION_ID FROM MESSAGE_PANEL WHERE MESSAGE_PANEL_ID = :messagePanelId )" +
            "    ) as MESSAGE_PANEL_X_PROPERTY_TUPLE" +
            " WHERE property_count = 1 AND message_panel_id = :messagePanelId ";

    private static final String SQL_GET_PANELS_BY_APP_AND_PANEL_IDS = 
            "SELECT mp.MESSAGE_PANEL_ID AS id, "+
            " mp.APPLICATION_ID AS applicationId, mp.NAME AS name, mp.DESCRIPTION AS description, "+
            " mp.IS_ACTIVE AS isActive, mp.IS_REST AS isREST, mp.IS_MOBILE_ENABLED as isMobileEnabled, "+
            " mp.ORDER_NUM AS orderNum, mp.IS_SEND_REST AS isSendREST" +
            " FROM MESSAGE_PANEL mp" +
            " JOIN APPLICATION ap ON mp.APPLICATION_ID = ap.APPLICATION_ID" +
            " WHERE ap.APPLICATION_ID = :applicationId AND mp.MESSAGE_PANEL_ID IN (:messagePanelIds)";
    
    private static final String SQL_GET_ALL_PANELS_BY_APP_AND_PANEL_IDS = 
            "SELECT mp.MESSAGE_PANEL_ID AS id, "+
            " mp.APPLICATION_ID AS applicationId, mp.NAME AS name, mp.DESCRIPTION AS description, "+
            " mp.IS_ACTIVE AS isActive, mp.IS_REST AS isREST, mp.IS_MOBILE_ENABLED as isMobileEnabled, "+
            " mp.ORDER_NUM AS orderNum, mp.IS_SEND_REST AS isSendREST" +
            " FROM MESSAGE_PANEL mp" +
            " JOIN APPLICATION ap ON mp.APPLICATION_ID = ap.APPLICATION_ID" +
            " WHERE ap.APPLICATION_ID = :applicationId AND mp.MESSAGE_PANEL_ID IN (:messagePanelIds) ORDER BY mp.ORDER_NUM, UPPER(mp.NAME)";
    
    private static final String SQL_GET_ACTIVE_PANELS_BY_APP_AND_PANEL_IDS = 
            "SELECT mp.MESSAGE_PANEL_ID AS id, "+
            " mp.APPLICATION_ID AS applicationId, mp.NAME AS name, mp.DESCRIPTION AS description, "+
            " mp.IS_ACTIVE AS isActive, mp.IS_REST AS isREST, mp.IS_MOBILE_ENABLED as isMobileEnabled, "+
            " mp.ORDER_NUM AS orderNum, mp.IS_SEND_REST AS isSendREST" +
            " FROM MESSAGE_PANEL mp" +
            " JOIN APPLICATION ap ON mp.APPLICATION_ID = ap.APPLICATION_ID" +
            " WHERE ap.APPLICATION_ID = :applicationId AND mp.MESSAGE_PANEL_ID IN (:messagePanelIds) AND mp.IS_ACTIVE = 'Y' ORDER BY mp.ORDER_NUM, UPPER(mp.NAME)";

    private static final String HQL_GET_SYSTEM_MESSAGE_BY_TYPE = 
    		"from SystemMessagePanel systemPanel where systemPanel.systemMessageType = :systemMessageType ";
    private static final String HQL_GET_GLOBAL_SYSTEM_MESSAGE = "from " + GlobalSystemMessagePanel.class.getName();
    /**
     * This extends the unfiltered global query with the type condition. Changing the base string
     * changes both.
     */
    private static final String HQL_GET_GLOBAL_SYSTEM_MESSAGE_BY_TYPE = HQL_GET_GLOBAL_SYSTEM_MESSAGE + " where globalSystemMessageType = :stype";

    /**
     * This constant is public, unlike the other queries, so it can be used outside this DAO.
     */
    public static final String GET_CONFERENCE_SETTING = "FROM " + MessagePanelConferenceSetting.class.getName()
            + " where messagePanelId = :msgPanelId";
    
    // Queries for the UUID migration
    private static final String HQL_GET_PANELS_WITHOUT_UIDS = "FROM MessagePanel panel where panel.uuid is null";
    private static final String HQL_COUNT_PANELS_WITHOUT_UIDS = "select count(*) FROM MessagePanel panel where panel.uuid is null";
    private static final String HQL_GET_PANEL_BY_UUID = "FROM MessagePanel panel where panel.uuid = :uuid";

    // Reads the count directly from the native message_panel table
    private static final String SQL_GET_GENERAL_FILLCOUNT_BY_MESSAGE_PANEL_ID = "select general_fill_count from message_panel where message_panel_id = :messagePanelId";
    
    /**
     * The joins go from panel to application to organisation. An unknown panel id yields null.
     */
    private static final String HQL_GET_ORG_BY_MESSAGE_PANEL_ID = "SELECT org FROM MessagePanel mp, Application app, Organization org WHERE mp.applicationId = app.id AND app.orgId = org.id AND mp.id = :panelId";
    
    // This query will return the textResponse of the response choices of the 
    // built-in form which has the same name as the given message panel.
    private static final String HQL_GET_BUILT_IN_RESPONSE_CHOICES = "SELECT rc.textResponse" +
            " FROM MessagePanel mp, Application a, Application user_a, MessagePanel user_mp INNER JOIN mp.presentation as p INNER JOIN p.responseChoices as rc" +
            " WHERE a.id = mp.applicationId AND user_a.builtIn = true" +
            " AND user_a.integrationConfigType = a.integrationConfigType" +
            " AND user_mp.applicationId = user_a.id AND user_mp.name = mp.name" +
            " AND a.orgId = :templateOrgId AND user_mp.id = :messagePanelId";
    private PropertyDAO propertyDAO;
    
    
    /**
     * Constructor 
     *
     */
    public MessagePanelDAO()
    {
    }
    
    /**
     * Sets the property DAO.
     * 
     * @param propertyDAO
     *            The property DAO.
     */
    public void setPropertyDAO(final PropertyDAO propertyDAO)
    {
        this.propertyDAO = propertyDAO;
    }
        
    /**
     * saveMessagePanel the message panel and return the persisted message
     * panel. The provided messagePanel may be a transient object but the return
     * value will be a persisted object.
     * 
     * @param person
     *            currently logged in user (or null if not available)
     * @param messagePanel
     *            {@link MessagePanel} message panel
     * @return Message panel
     */
    public MessagePanel saveMessagePanel(final Person person, final MessagePanel messagePanel)
    {
        // Both flags are read before save or merge, while they still describe the caller's object.
        boolean isNewPanel = messagePanel.isNew();
        boolean isImport = messagePanel.isImport();
        MessagePanel persistedMessagePanel = messagePanel;
        if (isNewPanel == true)
        {
            getSession().save(persistedMessagePanel);
        }
        else
        {
            // merge returns a separate managed copy, and the argument stays detached. Only the
            // returned object is guaranteed to carry the persisted state and id.
            persistedMessagePanel = (MessagePanel) getSession().merge(messagePanel);
        }
        // A permission is granted only for a new or imported panel, and only when a person is
        // known. Plain edits never add permissions.
        if ((isNewPanel == true || isImport == true) && person != null)
        {
            // if we are creating a new panel or importing, then the logged in person gets permission to this panel
            FormPermission fp = new FormPermission(persistedMessagePanel.getId(), person.getFullName(), String.format("%s (%s)", person.getFullName(), person.getTargetName()));
            fp.setPersonId(person.getId());
            getSession().saveOrUpdate(fp);
        }

        return persistedMessagePanel;
    }
    
    /**
     * Load the message panel for the provided id. This method is a convenient
     * to load the panel. Note that there is a similar method in 'Generic DAO',
     * but this method will cast and hence prevents the user from having to do a
     * cast.
     * 
     * @param id
     *            Message panel id
     * @return Message panel
     */
    public MessagePanel getById(final long id)
    {
        // Session.get returns null for an unknown id, so deletePanelById does nothing in that
        // case.
        return (MessagePanel) getSession().get(MessagePanel.class, id);
    }
    
    /**
     *  Return true if the message panel belongs to the organization, false otherwise
     * @param panelId long - id of the panel
     * @param orgId long - id of the organization
     * @return boolean 
     */
    public boolean doesFormBelongsToOrg(final long panelId, final long orgId)
    {
    	NativeQuery query = getSession().createNativeQuery(
    			"SELECT count(1) FROM message_panel panel\n" +
    					" LEFT JOIN application app ON app.application_id = panel.application_id\n" +
    							" WHERE app.org_id = :orgId AND message_panel_id = :panelId "
    				);
    	query.setParameter("orgId", orgId);
		query.setParameter("panelId", panelId);
		
		// Returns true only when the count is exactly 1. The WHERE condition on app.org_id drops
		// rows with no matching application, so a panel in another org, or with no application,
		// yields 0.
		BigInteger count = (BigInteger) query.uniqueResult();
		return count.intValue() == 1;
    }
    
    /**
     * Returns a panel by system generated UUID
     * 
     * @param uuid
     * @return MessagePanel
     */
    public MessagePanel getByUuid(final String uuid)
    {
        final Query query = getSession().createQuery(HQL_GET_PANEL_BY_UUID);
        query.setParameter("uuid", uuid);
        return (MessagePanel) query.uniqueResult();
    }

    /**
     * Get Panel Name By Panel ID
     * 
     * @param panelId
     * @return Panel name
     */
    public String getPanelNameById(final long panelId)
    {
        final Query query = getSession().createQuery(HQL_GET_PANEL_NAME_BY_ID).setParameter("panelId", panelId);
        // Returns an empty string, not null, when the panel does not exist.
        return HibernateCastUtil.iterateFirst(query, "");
    }

    /**
     * Get Panel Description By Panel ID
     * 
     * @param panelId
     * @return Panel description
     */
    public String getPanelDescriptionById(final long panelId)
    {
        final Query query = getSession().createQuery(HQL_GET_PANEL_DESCRIPTION_BY_ID).setParameter("panelId", panelId);
        return HibernateCastUtil.iterateFirst(query, "");
    }
    
    /**
     * Deletes a message panel
     * 
     * @param id
     *            Message panel id
     */
    public void deletePanelById(final long id)
    {
        MessagePanel messagePanel = getById(id);
        if (messagePanel != null)
        {
            getSession().delete(messagePanel);
        }
    }
    
    /**
     * Deletes all the panel sections associated with the provided message panel
     * and their items
     * 
     * @param messagePanelId
     *            message panel id
     */
    public void deleteSections(final long messagePanelId)
    {
        List<PanelSection> panelSections = retrievePanelSections(messagePanelId);

        for (PanelSection section : panelSections)
        {
            // The external property set item is deleted explicitly because deleting the section
            // here does not remove it.
            if (section.getSectionType() == PanelSectionType.EXTERNAL_PROPERTY_SET
                    && section.getPanelSectionExternalPropertySetItem() != null)
            {
                getSession().delete(section.getPanelSectionExternalPropertySetItem());
            }
            // Recipients sections are kept. Every other section type is deleted.
            if (section.getSectionType() != PanelSectionType.RECIPIENTS)
            {
                getSession().delete(section);
            }
            // For handling-options sections, the properties behind the items are removed as well.
            // The item list is still readable from the in-memory section after its delete has been
            // scheduled.
            if (section.getSectionType() == PanelSectionType.HANDLING_OPTIONS)
            {
                List<PanelSectionItem> sectionItems = section.getItems();
                for (PanelSectionItem sectionItem : sectionItems)
                {
                    propertyDAO.delete(sectionItem.getProperty());
                }
            }
        }
        // Flushing pushes all scheduled deletes to the database before the caller continues.
        getSession().flush();
    }
    
    /**
     * Gets a list of all {@link MessagePanel}s for a given {@link Application},
     * irrespective of {@link FormPermission}. The returned list will be sorted
     * by order number, then by name.
     * 
     * 
     * @param orgId
     *            Organization id
     * @param applicationId
     *            Application id
     * @return all message panels in "Apex form" for a particular org and
     *         application
     */
	public List<MessagePanel> getAllPanelsByApplication(final long orgId, final long applicationId)
	{
		final Query query = getSession()
				.createQuery(HQL_GET_ALL_PANELS_BY_APP_ID)
		        .setParameter("orgId", orgId)
		        .setParameter("applicationId", applicationId);
		return HibernateCastUtil.list(query);
	}
	
    /**
     * Gets the user defined {@link MessagePanel}s count for a given organization.
     * 
     *  Built in form is excluded from the count. (message_panel is_built_in = false in Application for this End Point type)
     * 
     * @param orgId
     *            Organization id
     * @return The count of user defined panel count
     */
	public int getPanelCountByOrgId(final long orgId)
	{
		final Query query = getSession()
				.createNativeQuery(SQL_GET_COUNT_ALL_USER_PANELS_BY_ORG_ID )
		        .setParameter("orgId", orgId).setFetchSize(1).setMaxResults(1);
		
		@SuppressWarnings("unchecked")
		List<BigInteger> list =  HibernateCastUtil.list(query);
		
		if(list != null && !list.isEmpty())
		{
			// A count query returns one row. The empty-list fallback to 0 guards only the shape of
			// the result.
			return list.get(0).intValue();
		}
		
		return 0;

	}
	
	/**
	 * Every administrative group of the person is treated as a role. A person with no groups gets
	 * an empty list.
	 */
	private List<Long> getRoleIds(Person person)
	{
		List<Long> roleIds = new ArrayList<Long>();
		for (AdministrativeGroup group : person.getAdministrativeGroups())
		{
			roleIds.add( Long.valueOf(group.getId()) );
		}
		
		return roleIds;
	}
	/**
     * Check whether the panel is permitted for the user
     * 
     * @param person
     *            A {@link Person} instance
	 * @param panelId
	 *            The panel ID
	 * 
	 * @return True if permitted
	 */
	public boolean isPanelPermittedForPerson(Person person, long panelId)
    {
		//if they have a person level permission, no need to bother further. The panel is permitted
		boolean personPermission = false == getSession().createQuery("select panelId from FormPermission where personId = :personId AND panelId = :panelId")
				.setParameter("personId", person.getId())
				.setParameter("panelId", panelId)
				.list().isEmpty();
		
		if(personPermission) return true;

		//at this point we didn't get permission for the person so we check with roles.
		//We don't yet have permission, current role might still be permitted for the panel
        final List<Long> roleIds = getRoleIds(person);
        
        // Returning early avoids binding an empty list to the IN clause below.
        if (CollectionUtils.isEmpty(roleIds))
		{
			return false;
		}

        return false == getSession().createQuery("select panelId from FormPermission where roleId in (:roles) AND panelId = :panelId")
				.setParameterList("roles", roleIds).setParameter("panelId", panelId).list().isEmpty();
    }

	/**
     * Gets a list of permitted {@link MessagePanel}s for a user and a given
     * {@link Application}. The returned list will be sorted by order number,
     * then by name.
     * 
     * @param person
     *            A {@link Person} instance
     * @param applicationId
     *            Application id
     * @param firstRecordOnly
     *            if true, only the first returned {@link MessagePanel} will be
     *            returned
     * @param activePanelOnly
     *            if true, only return the active messagePanels
     * 
     * @return a list of {@link MessagePanel}
     */
    public List<MessagePanel> getPermittedPanelsByApplication(final Person person, final long applicationId,
            final boolean firstRecordOnly, final boolean activePanelOnly)
    {
    	
    	// The insertion-ordered set merges person, role and scenario grants without duplicates.
    	// The final order still comes from the SQL ORDER BY, not from this set.
    	LinkedHashSet<Long> panelIds = new LinkedHashSet<Long>();
    	
    	final Query personQuery = getSession()
				.createQuery(HQL_GET_PERMITTED_PANEL_IDS_FOR_PERSON)
		        .setParameter("personId", person.getId());
		
		final List<Long> list = HibernateCastUtil.list(personQuery);
		panelIds.addAll(list);


        final List<Long> roleIds = getRoleIds(person);
		if (!CollectionUtils.isEmpty(roleIds))
		{
			Query query = getSession().createQuery(HQL_GET_PERMITTED_PANEL_IDS_FOR_ROLES);
			query.setParameterList("roles", roleIds);
			panelIds.addAll(HibernateCastUtil.list(query));
		}
		panelIds.addAll( getActivePanelIdsWithAccessibleScenario(person)  );
    	
		// With nothing collected, the method returns before the IN clause, which would otherwise
		// receive an empty list.
		if(panelIds.isEmpty())
		{
			return new ArrayList<MessagePanel>();
		}
		
		String queryString = SQL_GET_ALL_PANELS_BY_APP_AND_PANEL_IDS;
		if(activePanelOnly)
		{
			queryString = SQL_GET_ACTIVE_PANELS_BY_APP_AND_PANEL_IDS;
		}
		
		// Native query with scalar aliases. Each alias must match a MessagePanel bean property for
		// aliasToBean, so renaming a column alias or a setter breaks the mapping. The rows come
		// back as plain beans, not session-managed entities, so changes to them are not persisted
		// automatically.
		NativeQuery queryPanels = getSession().createNativeQuery(queryString);
		queryPanels.addScalar("id", StandardBasicTypes.LONG);
		queryPanels.addScalar("applicationId", StandardBasicTypes.LONG);
		queryPanels.addScalar("name", StandardBasicTypes.STRING);
		queryPanels.addScalar("description", StandardBasicTypes.STRING);
		// YES_NO turns the 'Y'/'N' columns into booleans.
		queryPanels.addScalar("isActive", StandardBasicTypes.YES_NO);
		queryPanels.addScalar("isREST", StandardBasicTypes.YES_NO);
		queryPanels.addScalar("isSendREST", StandardBasicTypes.YES_NO);
		queryPanels.addScalar("isMobileEnabled", StandardBasicTypes.YES_NO);
		queryPanels.addScalar("orderNum", StandardBasicTypes.SHORT);
		queryPanels.setParameter("applicationId", applicationId);
		queryPanels.setParameterList("messagePanelIds", panelIds);

        // only load the first panel when requested
        if (firstRecordOnly == true)
        {
        	// Both query variants sort by ORDER_NUM and then upper-cased name, so the single row
        	// returned is the first panel in display order.
        	queryPanels.setMaxResults(1);
        }
		
		queryPanels.setResultTransformer(Transformers.aliasToBean(MessagePanel.class));
		
		return HibernateCastUtil.list(queryPanels);
    }

    /**
     * Checks whether a user has at least one permitted {@link MessagePanel}
     * for a given {@link Application}.
     * 
     * @param person
     *            A {@link Person} instance
     * @param applicationId
     *            Application id
     * @return true if at least one permitted form exists
     */
    public boolean hasPermittedPanelsByApplication(final Person person, final long applicationId)
    {
        // Only existence matters here. One row is fetched, and inactive panels count as permitted.
        return getPermittedPanelsByApplication(person, applicationId, true, false).isEmpty() == false;
    }

    public void saveOrUpdatePanelSection(final PanelSection sectionToSave, final short order)
    {
        NullUtil.assertNotNull(sectionToSave, "sectionToSave");
        final List<PanelSection> currentSections = retrievePanelSections(sectionToSave.getMessagePanelId());
        int orderToUse = order;
        //We need to remove the old copy before adding a new reference in case of re-ordering
        currentSections.remove(sectionToSave);
        // The order is clamped so the insert index stays within the list. For a new section N
        // added to [A,B] with order 5, the index becomes 2 and the list ends as [A,B,N]. A
        // negative order makes the insert throw.
        if(orderToUse > (currentSections.size()))
        {
            orderToUse = currentSections.size();
        }
        currentSections.add(orderToUse, sectionToSave);
        // After the insert, orders are rewritten as 0..n-1 in list position. For example, [C,A,B]
        // becomes C=0, A=1, B=2.
        renumberList(currentSections);
        savePanelSections(sectionToSave.getMessagePanelId(), currentSections);
    }

    /**
     * @param panelId
     *            panel id
     * @param panelSections
     *            a list of {@link PanelSection}
     */
    public void savePanelSections(final long panelId, final List<PanelSection> panelSections)
    {
        final List<PanelSection> currentSections = retrievePanelSections(panelId);
        
        for (PanelSection section : panelSections)
        {
            // contains uses PanelSection equality. Sections already stored are merged, and the
            // rest are saved as new rows.
            if (currentSections.contains(section)) 
            {
                getSession().merge(section);                
            }
            else
            {   
                getSession().save(section);
            }
        }
    }
    
    public PanelSection savePanelSection(final PanelSection sectionToSave)
    {
        NullUtil.assertNotNull(sectionToSave, "sectionToSave");
        // Existence is decided by the section's UUID, which is its key.
        final PanelSection existingSection = getPanelSectionById(sectionToSave.getUuid());
        if(existingSection == null)
        {
            getSession().save(sectionToSave);
        }
        else
        {
            getSession().merge(sectionToSave);
        }
        // The argument is returned even after a merge. In that case it is not the managed copy
        // held by the session.
        return sectionToSave;
    }
    
    /**
     * @param panelId
     *            panel id
     * @return a list of {@link PanelSection}
     */
    public List<PanelSection> retrievePanelSections(final long panelId)
    {
        final Query query = getSession().createQuery(HQL_GET_SECTIONS_BY_PANEL_ID).setParameter("messagePanelId",
                panelId);
        return HibernateCastUtil.list(query);
    }

    /**
     * @param panelId
     *            panel id
     * @return a list of {@link PanelSection}
     */
    public List<PanelSection> retrievePanelCustomSections(final long panelId)
    {
        final Query query = getSession().
    			createQuery(HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE).
    	    	setParameter("messagePanelId",panelId).
    	    	setParameter("sectionTypeDBValue", PanelSectionType.CUSTOM_SECTION.getDBTypeId());
        return HibernateCastUtil.list(query);
    }

    /**
     * @param panelId
     *            panel id
     * @return a list of {@link SystemPanelSection}
     */
    public List<SystemPanelSection> retrieveSystemPanelCustomSections(final long panelId)
    {
        // The query has no ORDER BY, so the sections come back in no guaranteed order, unlike the
        // PanelSection variants.
        final Query query = getSession().
    			createQuery(HQL_GET_SYSTEM_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE_NO_ORDER).
    	    	setParameter("messagePanelId",panelId).
    	    	setParameter("sectionTypeDBValue", PanelSectionType.CUSTOM_SECTION.getDBTypeId());
        return HibernateCastUtil.list(query);
    }

    /**
     * @param panelId
     *            panel id
     * @param type
     *            section type
     * @return true if the panel has at least one section of the given type
     */
    public boolean hasSection(final long panelId, final PanelSectionType type)
    {
        // The count is read as Number so the check does not depend on the concrete numeric type
        // returned.
        Number count = (Number) getSession().
    			createQuery("SELECT COUNT(*) FROM PanelSection section where section.messagePanelId=:messagePanelId and section.sectionTypeDBValue=:sectionTypeDBValue").
    	    	setParameter("messagePanelId",panelId).
    	    	setParameter("sectionTypeDBValue", type.getDBTypeId()).
    	    	uniqueResult();

        return count.longValue() > 0;
    }

    public boolean doesMessagePanelHaveSectionType(final long panelId, final short dbTypeId)
    {
        // Only the presence of a first match matters, so at most one section needs to be read.
        Object panelSections = findFirstBy(HQL_GET_PANEL_SECTIONS_BY_PANEL_ID_SECTIONTYPE, "messagePanelId", panelId, "sectionTypeDBValue", dbTypeId);
        
        return panelSections != null;
    }

    /**
     * @param id
     *            section id
     * @return a panel section panel id
     */
    public PanelSection getPanelSectionById(final GwtFriendlyUuid id)
    {
        final PanelSection section = (PanelSection) getSession().get(PanelSection.class, id);
        return section;
    }

    /**
     * @param panelId
     *            panel id
     * @return a list of available {@link Property} that are available to add to
     *         the panel
     */
    @SuppressWarnings("unchecked")
    public List<Property> retrieveAvailablePropertiesForAdd(final long panelId)
    {
        return (List<Property>) findByNamedParam(HQL_PROPERTIES_NOT_IN_USE_IN_PANEL, PANEL_ID, panelId);
    }

	
	/**
     * @param panelId
     *            panel id
     * @return a list of {@link Property} for the text message builder
     */
    public List<Property> retrievePropertiesForTextMessageDesigner(final long panelId)
    {
        List<Property> rawResult = findByNamedParam(HQL_PROPERTIES_IN_USE_IN_PANEL, PANEL_ID,
                panelId);
        // The copy gives the caller its own list, separate from the one the query returned.
        return new ArrayList<Property>(rawResult);
    }

	/**
     * @param panelId
     *            panel id
     * @return a list of {@link PanelSectionItem} for the text message builder
     */
    public List<PanelSectionItem> retrievePanelSectionItemsForTextMessageDesigner(final long panelId)
    {
        List<PanelSectionItem> rawResult = findByNamedParam(HQL_PANEL_SECTION_ITEMS_IN_PANEL, PANEL_ID,
                panelId);
        // The copy gives the caller its own list, separate from the one the query returned.
        return new ArrayList<PanelSectionItem>(rawResult);
    }
    
    /**
     * @param name
     *            panel name
     * @param applicationId
     *            the application id
     * @return the first {@link MessagePanel} matching the panel name, or null
     */
    public MessagePanel retrieveMessagePanelByName(final String name, final Long applicationId)
    {
        // Matching ignores case. When more than one panel matches, only the first is returned.
        return (MessagePanel)findFirstBy(HQL_GET_PANEL_BY_NAME_AND_APP_ID, "panelName", name, "appId", applicationId);
    }
    
    /**
     * Returns a boolean indicating whether the panel provided contains a unique
     * name within its application
     * 
     * @param panel
     *            {@link MessagePanel} message panel
     * 
     * @return True when the name is unique, false otherwise
     */
    public boolean isMessagePanelNameUnique(MessagePanel panel)
    {
        boolean isUnique = true;

        // The name lookup is case-insensitive through lower(), so "Alerts" and "alerts" clash
        // within one application.
        final MessagePanel messagePanel = retrieveMessagePanelByName(panel.getName(), panel.getApplicationId());

        // A match on the panel itself does not count, so saving a panel under its current name
        // still passes.
        if ((messagePanel != null) && (messagePanel.getId() != panel.getId()))
        {
            isUnique = false;
        }
        
        return isUnique;
    }

    /**
     * Fetches the presentation
     * 
     * @param presentationId
     *            presentation id
     * @return Presentation
     */
    public Presentation getPresentationById(final long presentationId)
    {
        return this.get(Presentation.class, presentationId);
    }        

    /**
     * Orders start at 0 and increase by 1 in list order.
     */
    private static void renumberList(final List<? extends HasOrder> list)
    {
        short order = 0;
        for (HasOrder elementToUpdate : list)
        {
            elementToUpdate.setOrderForDAO(order);
            ++order;
        }
    }
    
    /**
     * Determines if the specified property is associated with any
     * internationalized voice script steps in any of the languages.
     * 
     * @param propertyId
     *            The property id.
     * @param presentationId
     *            The presentation id.
     * 
     * @return <code>true</code> if the property is referenced in any of the
     *         voiceProperties.
     */
    public boolean isPropertyInUseByVoiceScriptSteps(final long propertyId,
            final long presentationId)
    {
        Object property = findFirstBy(HQL_IS_PROPERTY_IN_USE_BY_VOICE_SCRIPT, "propertyId",
                propertyId, "presentationId", presentationId);
        
        return property != null;
    }

    /**
     * Updates one or more forms order
     * 
     * @param messagePanelIds
     *        A list of message panel ids to sort
     */
    public void updateMessagePanelOrder(final List<Long> messagePanelIds)
    {
    	// Each panel's position in the list becomes its orderNum, starting at 0. For [7, 3, 9],
    	// panel 7 gets 0, panel 3 gets 1 and panel 9 gets 2.
    	long order = 0;
        for (Long panelId : messagePanelIds)
        {
        	Query query = getSession().createQuery(HQL_UPDATE_PANEL_ORDER);
        	query.setParameter("id", panelId);
        	query.setParameter("orderNum", order);
        	// A bulk HQL update writes straight to the database. Panels already loaded in this
        	// session keep their old orderNum in memory.
        	query.executeUpdate();

        	order += 1;
        }
    }

    /**
     * Simple saveOrUpdate
     * @param messagePanel
     */
	public void saveOrUpdate(MessagePanel messagePanel)
	{
		getSession().saveOrUpdate(messagePanel);
	}
    
    public boolean isPanelAndApplicationActive(long panelId)
    {
    	Query query = getSession()
				.createQuery(HQL_IS_PANEL_AND_APPLICATION_ACTIVE)
		        .setParameter("panelId", panelId).setFetchSize(1).setMaxResults(1);
		

		// Yields false when the panel does not exist or its application is inactive. Otherwise it
		// is the panel's own isActive flag.
		Boolean active = HibernateCastUtil.listFirst( query, false);
		return active.booleanValue();
    }
    
    public String retrieveApplicationName(long panelId)
    {
        Query query = getSession().createQuery(HQL_GET_APPLICATION_NAME_BY_PANEL_ID);
        query.setParameter("panelId", panelId);

        String applicationName = (String) query.uniqueResult();
        return applicationName;
    }
    
    /**
     * Check if the message is deployable.
     *
     * @param panelId a long value representing the panel id
     * @return a boolean
     */
    public boolean isMessagePanelDeployable(final long panelId) {
        // Deployable means that both the panel and its application are flagged 'Y'. Only existence
        // is checked, so one row is enough.
        final Query q = getSession().createNativeQuery(SQL_CHECK_IF_MESSAGE_IS_DEPLOYABLE);
        q.setParameter("panelId", panelId);

        final Query query = q.setMaxResults(1).setFetchSize(1);

        return HibernateCastUtil.list(query).isEmpty() == false;

    }

    /**
     * Get Active subscription domain bind to message panel
     * @param messagePanelId message panel id
     * @return the active subscription domains
     */
    public List<SubscriptionDomain> getActiveSubscriptionDomainByMessagePanel(final long messagePanelId) {
        final NativeQuery q = getSession().createNativeQuery(SQL_GET_ACTIVE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID);

        q.setParameter("messagePanelId", messagePanelId);
        q.addEntity("sd", SubscriptionDomainImpl.class);
        // Declaring the synchronized entity makes Hibernate flush pending subscription domain
        // changes before this native query runs.
        q.addSynchronizedEntityClass(SubscriptionDomainImpl.class);

        return HibernateCastUtil.list(q);
    }

    /**
     * Get Active subscription domain bind to message panel having one property in list of properties
     * @param messagePanelId message panel id
     * @param propertyIds list of property
     * @return the active subscription domains
     */
    public List<SubscriptionDomain> getActiveSubscriptionDomainByMessagePanelAndProperties(final long messagePanelId,
                                                                                           final List<Long> propertyIds) {
        final NativeQuery q = getSession().createNativeQuery(SQL_GET_ACTIVE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID_AND_PROPERTY_ID);

        q.setParameter("messagePanelId", messagePanelId);
        // The property id list goes straight into an IN clause. A domain is returned when any one
        // of its properties is listed.
        q.setParameterList("propertyIds", propertyIds);
        q.addEntity("sd", SubscriptionDomainImpl.class);
        q.addSynchronizedEntityClass(SubscriptionDomainImpl.class);

        return HibernateCastUtil.list(q);
    }

    /**
     * Check if other message panel exist in the parent communication plan
     * @param messagePanelId
     * @return true if no other message panel exists in the communication plan
     */
    public boolean isLastMessagePanelOfCommunicationPlan(final long messagePanelId) {
        final NativeQuery q = getSession().createNativeQuery(SQL_DOES_OTHER_MESSAGE_PANEL_EXIST);

        q.setParameter("messagePanelId", messagePanelId);
        q.addSynchronizedEntityClass(MessagePanel.class);

        // The count covers the other panels in the same application. An unknown panel id also
        // gives 0, so it reports true.
        return ((Number) q.uniqueResult()).longValue() == 0;
    }

    /**
     * Get Active communication plan wide subscription domain accessible by message panel
     * @param messagePanelId message panel id
     * @return the active subscription domains
     */
    public List<SubscriptionDomain> getActiveWideSubscriptionDomainByMessagePanel(final long messagePanelId) {
        final NativeQuery q = getSession().createNativeQuery(SQL_GET_ACTIVE_COMMUNICATION_PLAN_WIDE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID);

        q.setParameter("messagePanelId", messagePanelId);
        q.addEntity("sd", SubscriptionDomainImpl.class);
        q.addSynchronizedEntityClass(SubscriptionDomainImpl.class);

        return HibernateCastUtil.list(q);
    }

    /**
     * Get Active communication plan wide subscription domain accessible by message panel having one property in list of properties
     * @param messagePanelId message panel id
     * @param propertyIds list of property
     * @return the active subscription domains
     */
    public List<SubscriptionDomain> getActiveWideSubscriptionDomainByMessagePanelAndProperties(final long messagePanelId,
                                                                                            final List<Long> propertyIds) {
        final NativeQuery q = getSession().createNativeQuery(SQL_GET_ACTIVE_COMMUNICATION_PLAN_WIDE_SUBSCRIPTION_DOMAINS_BY_MESSAGE_PANEL_ID_AND_PROPERTY_ID);

        q.setParameter("messagePanelId", messagePanelId);
        q.setParameterList("propertyIds", propertyIds);
        q.addEntity("sd", SubscriptionDomainImpl.class);
        q.addSynchronizedEntityClass(SubscriptionDomainImpl.class);

        return HibernateCastUtil.list(q);
    }

    /**
     * Get property ids that are unique to this message panel
     * @param messagePanelId message panel id
     * @return property ids
     */
    @SuppressWarnings("unchecked")
    public List<Long> getUniquePropertyIdByMessagePanel(final long messagePanelId) {
        // The native driver decides the numeric type of property_id. The results are read as
        // Number and widened to long for that reason.
        final Query q = getSession().createNativeQuery(SQL_GET_UNIQUE_PROPERTIES_IN_MESSAGE_PANEL).addSynchronizedEntityClass(SubscriptionDomainImpl.class)
                .setParameter("messagePanelId", messagePanelId);
        @SuppressWarnings("unchecked") List<Number> queryResult = HibernateCastUtil.list(q);
        // The conversion keeps the query's row order.
        return queryResult.stream().map(Number::longValue).collect(Collectors.toList());
    }

	/**
	 * Return all EndPoint IDs with accessible Scenario.
	 * 
	 * @param person
	 * @return the ids of the panels with a scenario accessible by the person or their roles
	 */
    private Set<Long> getActivePanelIdsWithAccessibleScenario(Person person) {
        Set<Long> panelIds = new LinkedHashSet<Long>();
        
        //First, we check person level permissions
        Query q = getSession().createQuery(HQL_GET_PERMITTED_SCENARIO_AND_PANEL_IDS_FOR_PERSON);
        q.setParameter("pid", person.getId());
        panelIds.addAll( HibernateCastUtil.list(q) );
            
        //Then check for roles assigned to the person
        final List<Long> roleIds = this.getRoleIds(person);
        // Skipped when the person has no roles, so the IN clause never receives an empty list.
        if (!CollectionUtils.isEmpty(roleIds))
        {
            Query rolesQuery = getSession().createQuery(HQL_GET_PERMITTED_PANEL_AND_SCENARIO_IDS_FOR_ROLES);
            rolesQuery.setParameterList("roles", roleIds);        
            panelIds.addAll( HibernateCastUtil.list(rolesQuery) );
        }
        
        return panelIds;
    }
    
    
    /**
     * Retrieves System message panel given type
     * @param systemMessageType the system message type
     * @return System Message panel
     */
    public SystemMessagePanel retrieveSystemMessagePanelByType(SystemMessageType systemMessageType)
    {
        Query query = getSession().
        		createQuery(HQL_GET_SYSTEM_MESSAGE_BY_TYPE).
        		setParameter("systemMessageType", systemMessageType.toString());
        // Yields null when no panel of that type exists.
        SystemMessagePanel panel = HibernateCastUtil.iterateFirst(query, null);
        
        return panel;
    }

    public GlobalSystemMessagePanel retrieveGlobalSystemMessagePanelByType(
            GlobalSystemMessageType systemMessageType) 
    {
        Query query = getSession().createQuery(HQL_GET_GLOBAL_SYSTEM_MESSAGE_BY_TYPE).setParameter("stype",
                systemMessageType.name()).setFetchSize(1).setMaxResults(1);
        return HibernateCastUtil.listFirst( query, null);
    }


    /**
     * @return list of system message templates
     */
    public List<GlobalSystemMessagePanel> retrieveGlobalSystemMessagePanels()
    {
        Query query = this.getSession().createQuery(HQL_GET_GLOBAL_SYSTEM_MESSAGE);
        return HibernateCastUtil.list(query);
    }

    public void createOrUpdateConferenceSetting(final MessagePanelConferenceSetting conferenceSetting)
    {
        getSession().saveOrUpdate(conferenceSetting);
    }

    public MessagePanelConferenceSetting retrieveConferenceSettingByMessagePanelId(final long messagePanelId)
    {
        Query query = getSession().createQuery(GET_CONFERENCE_SETTING).setParameter("msgPanelId",
                Long.valueOf(messagePanelId)).setFetchSize(1).setMaxResults(1);
        // Returns null when the panel has no conference setting. The delete below relies on that
        // to do nothing.
        return (MessagePanelConferenceSetting) HibernateCastUtil.listFirst( query, null);
    }

    public void deleteConferenceSettingByMessagePanelId(final long messagePanelId)
    {
        final MessagePanelConferenceSetting conferenceSetting = retrieveConferenceSettingByMessagePanelId(messagePanelId);
        if (conferenceSetting != null)
        {
            getSession().delete(conferenceSetting);
        }
    }
    
    /**
     * Count MessagePanel without UUID
     * 
     * @return the count of MessagePanel without UUID (0 if none)
     */
    @SuppressWarnings("unchecked")
    public int countMessagePanelsWithoutUuids()
    {
        // The count is read as Number because the type of an HQL count result is left to
        // Hibernate.
        Query query = getSession().createQuery(HQL_COUNT_PANELS_WITHOUT_UIDS);
        return ((Number) query.uniqueResult()).intValue();
    }
    
    /**
     * Add UUID to MessagePanel that do not have yet one.
     *
     * @param batchSize maximum number of panels to update, no limit if not positive
     * @return the number of MessagePanel updated (0 if none)
     */
    @SuppressWarnings("unchecked")
    public int addUuidToMessagePanels(final int batchSize)
    {
        Query query = getSession().createQuery(HQL_GET_PANELS_WITHOUT_UIDS);
        // A positive batch size caps how many panels are updated per call. Callers can repeat
        // until the count above reaches 0.
        if (batchSize > 0)
        {
            query.setMaxResults(batchSize);
        }
        List<MessagePanel> panels = HibernateCastUtil.list(query);
        if (!panels.isEmpty())
        {
            for (MessagePanel panel : panels)
            {
                // Each panel gets a freshly generated UUID. The changes are written through
                // saveOrUpdateAll.
                panel.setUuid(UuidGeneratorHelper.uuid());
            }
            // The updated panels are written in one call after all UUIDs are set.
            saveOrUpdateAll(panels);
        }
        // Returns the number of panels changed in this batch. A count below the batch size means
        // none were left at query time.
        return panels.size();
    }

    // Reads the count directly from the native message_panel table
    int getGeneralFillCount(long messagePanelId) 
    {   
        int generalFillCount = 0;
        
        NativeQuery query = getSession().createNativeQuery(SQL_GET_GENERAL_FILLCOUNT_BY_MESSAGE_PANEL_ID);
        // Registering the MESSAGE_PANEL table lets Hibernate flush pending panel changes first, so
        // the count read is current.
        query.addSynchronizedQuerySpace("MESSAGE_PANEL");        
        query.setParameter("messagePanelId", messagePanelId);                
        // The panel must exist. A missing row gives a null result and the unboxing fails.
        generalFillCount = ((Number)query.uniqueResult()).intValue();
        
        return generalFillCount;
    }

    /**
     * @param messagePanelId The ID of the panel for which to return the organization
     * @return The organization to which the panel belongs or null
     */
    public Organization getOrganizationByMessagePanelId (final long messagePanelId) {
       Organization org = null;

        Query q = getSession().createQuery(HQL_GET_ORG_BY_MESSAGE_PANEL_ID);
        q.setParameter("panelId", messagePanelId);

        // uniqueResult expects at most one organisation. The chain of ids leads from one panel to
        // a single application and organisation.
        org = (Organization) q.uniqueResult();
        
        return org;
    }
	
    /**
     * @param messagePanelId The ID of the panel for which to return the response choices text value of the built-in forms which
     *                       have the same panel name and are of the same application type.
     * @return The response choice texts.
     */
	@SuppressWarnings("unchecked")
    public List<String> getBuiltInResponseChoiceTexts(final long messagePanelId)
	{   
        Query query = getSession().createQuery(HQL_GET_BUILT_IN_RESPONSE_CHOICES);
        query.setParameter("messagePanelId", messagePanelId);
        // The template organisation id is fixed, so only built-in forms owned by that organisation
        // are matched.
        query.setParameter("templateOrgId", Organization.TEMPLATE_ORG_ID);
        return HibernateCastUtil.list(query);
    }    
}
