/*
 * Persists and queries event templates, using HQL on EventTemplateImpl for entity lookups and
 * native SQL on evs_tml and related tables for bulk deletes, name lists and property values. The
 * paged listing in findEventTemplates and its total in findEventTemplatesCount both take their
 * FROM and WHERE text from getEventTemplateSQL, so a page and its total share one visibility
 * filter. That filter shows company admins, and holders of ability.act.ViewAllScheduledMessages,
 * every template in their organization, and shows anyone else only the templates they own. Named
 * parameters are gathered in a map while the SQL is built and are bound afterwards by
 * addQueryParameters.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.event.EventTemplateImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.services.scheduledmessages.ScheduledMessageSortingUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

/**
 * Implementation class for the <code>Event Template DAO</code>.
 */
public class EventTemplateDAOImpl extends GenericDAOImpl implements EventTemplateDAO {
    private static final String QUERY_EVENT_TEMPLATES = "FROM " + EventTemplateImpl.class.getName() + " as et ";
    /**
     * Native bulk delete that runs straight against evs_tml without loading the matching templates
     * as entities.
     */
    private static final String DELETE_EVENT_TEMPLATE_BY_PRESENTATION_ID =
                    "delete from evs_tml where presentation_id = :presentation_id";
    private static final String COUNT_QUERY_EVENT_TEMPLATES = "SELECT count(et) FROM " + EventTemplateImpl.class.getName() + " as et ";
    /**
     * Native SQL listing the names of the templates linked to one message panel, sorted
     * case-insensitively by comparing upper-cased names.
     */
    private static final String SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_MESSAGE_PANEL_ID = "SELECT et."
                    + "name" + " FROM " + "EVS_TML" + " et WHERE et."
                    + "message_panel_id" + " = :messagePanelId ORDER BY UPPER(et."
                    + "NAME" + ")";
    /**
     * Finds the names of active templates in one organization whose communication has a field with
     * the given name. The first condition keeps only field names whose first 9 characters are
     * 'xappprop_', and the second matches the whole name case-insensitively. For example, the
     * bound value 'xappprop_color' matches a field named 'XAppProp_Color'.
     */
    private static final String SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_PROPERTY_NAME = "SELECT "
                    + "evs_tml.name"
                    + "   FROM comm_flds"
                    + "     INNER JOIN comm ON comm.comm_id = comm_flds.comm_id"
                    + "     INNER JOIN evs_tml ON evs_tml.ev_tml_id = comm.comm_ev_tml_id"
                    + "   WHERE lower(substring(comm_flds.name, 1, 9)) = 'xappprop_'"
                    + "     AND lower(comm_flds.name) = lower(:name)"
                    + "     AND evs_tml.company_id = :org_id"
                    + "     AND evs_tml.status = 'ACTIVE'";
    /**
     * Returns the list entries of one named property on one template, joining each property value
     * to its list values, matching the property name case-insensitively and ordering by order_num.
     */
    private static final String SQL_GET_EVENT_TEMPLATE_PROPERTY_LIST_BY_PROPERTY_NAME = "SELECT "
                    + "value"
                    + "   FROM event_property_values as ev"
                    + "      JOIN event_property_list_values as el on ev.event_property_value_id = el.event_property_value_id"
                    + "   WHERE ev_tml_id = :template_id"
                    + "      AND lower(name) = lower(:property_name)"
                    + "  ORDER BY order_num";

    /**
     * HQL matching templates whose owner association equals the bound Person entity.
     */
    private static final String QUERY_EVENT_TEMPLATES_BY_OWNER = "FROM " + EventTemplateImpl.class.getName() + " as et "
        + "WHERE et.owner = :owner";

    /**
     * HQL matching the template whose schedule carries the given scheduled job UUID.
     */
    private static final String QUERY_EVENT_TEMPLATES_BY_SCHEDULED_JOB_UUID =
        "FROM " + EventTemplateImpl.class.getName() + " as et "
        + "WHERE schedule.scheduledJobId = :uuid";

    /**
     * Counts templates that have the same name and owner id, leaving out the template whose id is
     * bound as eventId; checkIfTemplateNameExists reads a count above zero as a clash.
     */
    private static final String COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID =
        "SELECT count(et) FROM " + EventTemplateImpl.class.getName() + " as et "
        + " WHERE et.name = :name"
        + " AND et.id != :eventId"
        + " AND et.owner.id = :ownerId";

    private LogProxy logProxy = new LogProxy(getClass());

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#saveEventTemplate(com.mitebex.apex.model.event.EventTemplate)
     */
    public void saveEventTemplate(EventTemplate eventTemplate)  {
        saveOrUpdate(eventTemplate);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#deleteEventTemplate(com.mitebex.apex.model.event.EventTemplate)
     */
    public void deleteEventTemplate(EventTemplate eventTemp) {
        // A null template is ignored without error.
        if (eventTemp != null) {
            delete(eventTemp);
        }
    }

    /**
     * Deletes event templates with specified presentation ID.
     *
     * @param presentationId the presentation ID
     * @return the number of deleted rows
     */
    public int deleteEventTemplateByPresentationId(long presentationId) {
        Query query = getSession().createNativeQuery(DELETE_EVENT_TEMPLATE_BY_PRESENTATION_ID);
        query.setParameter("presentation_id", presentationId);

        // executeUpdate returns the number of rows removed, which is 0 when no template has this
        // presentation id.
        return query.executeUpdate();
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#getEventTemplates()
     */
    public List<EventTemplate> getEventTemplates() {
        // Loads every template, with no owner or organization filter.
        return find("from " + EventTemplateImpl.class.getName());
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#getEventTemplateById(long)
     */
    public EventTemplate getEventTemplateById(long eventTemplateId) {
        return get(EventTemplateImpl.class, eventTemplateId);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#getEventTemplateByScheduledJobUuid(UUID)
     */
    @Override
    public EventTemplate getEventTemplateByScheduledJobUuid(UUID uuid) {

        Query query = getSession().createQuery(QUERY_EVENT_TEMPLATES_BY_SCHEDULED_JOB_UUID);
        query.setParameter("uuid", uuid);

        return HibernateCastUtil.listFirst(query, null);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#getRefreshedEventTemplateById(long)
     */
    public EventTemplate getRefreshedEventTemplateById(long eventTemplateId) {
        EventTemplate et = get(EventTemplateImpl.class, eventTemplateId);
        if (et != null) {
            // refresh re-reads the row from the database, so values changed outside this session
            // replace whatever the session-cached instance held.
            getSession().refresh(et);
        }

        return et;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.EventTemplateDAO#getEventTemplatesByOwner(Person)
     */
    public List<EventTemplate> getEventTemplatesByOwner(Person owner) {
        Query query = getSession().createQuery(QUERY_EVENT_TEMPLATES_BY_OWNER);
        query.setParameter("owner", owner);

        return HibernateCastUtil.list(query);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.hibernate.GenericDAOImpl#saveOrUpdate(java.lang.Object)
     */
    @Override
    public void saveOrUpdate(EventTemplate eventTemplate) {
        // Rejects null with the save-failure exception, formatted with the INVALID_PERM_PERSIST
        // message, before the generic save runs.
        if (eventTemplate == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_PERM_PERSIST));
        }

        super.saveOrUpdate(eventTemplate);
    }

    /**
     * Gets the log proxy.
     *
     * @return the log proxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Returns one page of the templates visible to the person. totalSize comes from a separate
     * count query run first, so it is the full visible count no matter which page is asked for.
     * Rows are selected as et.* and mapped to EventTemplateImpl through addEntity.
     */
    public BufferedResults<EventTemplate> findEventTemplates(int startIndex, int bufferSize,
                                                             SortableField sortingField, boolean sortAscending,
                                                             Person person) {
        long totalSize = findEventTemplatesCount(person);
        Map<String, Object> queryParameterMap = new HashMap<>();

        StringBuilder sql = new StringBuilder("select et.* ");
        sql = getEventTemplateSQL(sql, person, queryParameterMap);

        // With no sorting field no ORDER BY is appended, and the database decides the row order.
        if (sortingField != null) {
            sql.append(ScheduledMessageSortingUtil.buildOrderByClause(sortingField, sortAscending));
        }

        NativeQuery q = getSession().createNativeQuery(sql.toString()).addEntity(EventTemplateImpl.class);

        // A startIndex of 0 or less leaves the offset unset, and a bufferSize of 0 or less leaves
        // the row limit unset, which returns every row from the offset onward. For example,
        // startIndex 40 and bufferSize 20 return rows 41 to 60, while totalSize still holds the
        // whole count.
        if (startIndex > 0) {
            q.setFirstResult(startIndex);
        }

        if (bufferSize > 0) {
            q.setMaxResults(bufferSize);
        }

        // Binds the orgId or ownerId value that getEventTemplateSQL stored in the map.
        addQueryParameters(q, queryParameterMap);
        List<EventTemplate> results = HibernateCastUtil.list(q);
        BufferedResults<EventTemplate> bufferedResults = new BufferedResults<EventTemplate>();
        // The requested start and size are echoed back unchanged, not the number of rows actually
        // returned.
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(bufferSize);
        bufferedResults.setTotalSize(totalSize);
        bufferedResults.setResults(results);

        return bufferedResults;
    }

    @Override
    public List<String> getScheduledMessageNamesByMessagePanelId(long messagePanelId) {
        Query query = getSession().createNativeQuery(SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_MESSAGE_PANEL_ID);
        query.setParameter("messagePanelId", messagePanelId);

        return HibernateCastUtil.list(query);
    }

    @Override
    public List<String> getScheduledMessageNamesByPropertyName(String name, long org_id) {
        // A null or empty name returns an empty list without running any query.
        if (StringUtils.isEmpty(name)) {
            return Collections.emptyList();
        }

        final Query query = getSession().createNativeQuery(SQL_GET_SCHEDULED_MESSAGE_NAMES_BY_PROPERTY_NAME);
        // The name gets the 'xappprop_' prefix and is lower-cased so that it passes the SQL's
        // lower-cased prefix check. For example, 'Color' becomes 'xappprop_color'.
        query.setParameter("name", "xappprop_" + name.toLowerCase());
        query.setParameter("org_id", org_id);

        return HibernateCastUtil.list(query);
    }

    @Override
    public List<String> getEventTemplatePropertyValueByPropertyName(Long eventTemplateId, String propertyName) {
        // A null or empty property name returns an empty list without running any query.
        if (StringUtils.isEmpty(propertyName)) {
            return Collections.emptyList();
        }

        final Query query = getSession().createNativeQuery(SQL_GET_EVENT_TEMPLATE_PROPERTY_LIST_BY_PROPERTY_NAME);
        query.setParameter("template_id", eventTemplateId);
        query.setParameter("property_name", propertyName);

        return HibernateCastUtil.list(query);
    }

    /**
     * Appends the FROM clause, its joins and the visibility WHERE clause to the given select
     * prefix, stores the one parameter that clause needs in the map, and returns the same builder.
     * The schedule joins also bring in the legacy qrtz_triggers row whose trigger name is
     * 'ScheduledMessageTrigger-' followed by the template id.
     */
    private StringBuilder getEventTemplateSQL(StringBuilder sql, Person person, Map<String, Object> queryParameterMap) {
        sql.append("from evs_tml et left join recipients r on et.owner = r.recipient_id");
        sql.append(" left join persons p on (r.recipient_id = p.person_id)");
        sql.append(" left join evs_tml_schedule cron on et.ev_tml_id = cron.ev_tml_schedule_id");
        sql.append(" left join qrtz_triggers cron_legacy ON ('ScheduledMessageTrigger-' || et.ev_tml_id = cron_legacy.trigger_name) ");

        // Admins and holders of the view-all permission are limited by the owner recipient's
        // org_id; anyone else is limited to templates whose owner is themselves.
        if (person.isCompanyAdmin() || person.hasPermission("ability.act.ViewAllScheduledMessages")) {
            sql.append("where r.org_id = :orgId ");
            queryParameterMap.put("orgId", person.getOrgId());
        } else {
            sql.append("where r.recipient_id = :ownerId ");
            queryParameterMap.put("ownerId", person.getId());
        }

        return sql;
    }

    /**
     * Builds the count with the same joins and filter as the paged listing, and reads the aliased
     * column c as a Long.
     */
    public long findEventTemplatesCount(Person person) {
        Map<String, Object> queryParameterMap = new HashMap<>();
        StringBuilder sql = new StringBuilder("select count(et) c ");
        sql = getEventTemplateSQL(sql, person, queryParameterMap);

        NativeQuery q = getSession().createNativeQuery(sql.toString()).addScalar("c", StandardBasicTypes.LONG);
        addQueryParameters(q, queryParameterMap);
        return (Long) q.uniqueResult();
    }

    /**
     * Date values are bound with the UTC timestamp type and anything else with Hibernate's default
     * typing; the shown callers only put ids into the map.
     */
    private void addQueryParameters(Query q, Map<String, Object> queryParameterMap) {
            for (Map.Entry<String, Object> e : queryParameterMap.entrySet()) {
                if (e.getValue() instanceof Date) {
                    q.setParameter(e.getKey(), e.getValue(), TimestampUTCUserType.INSTANCE);
                } else {
                    q.setParameter(e.getKey(), e.getValue());
                }
            }
    }

    /**
     * Check to see if a template name already exists in our database.  You can optionally pass in an event id that
     * will be used to exclude a template with a certain event id.
     */
    @Override
    public boolean checkIfTemplateNameExists(final String input, final Long eventId, final Long ownerId)
    {
        // A null or empty name is rejected with an invalid-data exception.
        if (StringUtility.isEmptyString(input))
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .format(LogMessages.INVALID_ATTRIBUTE));
        }

        // A null eventId is replaced by 0 in the exclusion test. When an eventId is given, an
        // ownerId must also be given or an exception is thrown. For example, name 'Weekly',
        // eventId 12 and ownerId 5 count owner 5's templates named 'Weekly' other than template
        // 12.
        Long id = eventId;
        if (id == null)
        {
            id = 0L;
        }
        else if (ownerId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .format(LogMessages.INVALID_ATTRIBUTE));
        }

        final Query query = getSession().createQuery(COUNT_QUERY_EVENT_TEMPLATES_NAME_EXISTS_BY_NAME_EVENTID_OWNERID);
        query.setParameter("name", input);
        query.setParameter("eventId", id);
        query.setParameter("ownerId", ownerId);

        final Long result = (Long) query.uniqueResult();

        // A null count is read as "no clash", so the method returns false.
        return (result != null) && (result > 0);
    }
}
