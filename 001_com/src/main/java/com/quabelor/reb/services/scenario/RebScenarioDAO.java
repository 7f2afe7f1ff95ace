/*
 * Hibernate data access for scenarios that belong to a message panel, all run through the session
 * from GenericDAOImpl. Lookups by panel use HQL cached in a region named after RebScenario, while
 * the per-user lookup uses native SQL over the permission table. saveOrUpdate, deleteScenario and
 * getPropertyValue all load through getById. For an existing scenario, saveOrUpdate copies the
 * incoming state onto the persistent instance instead of attaching the incoming object. The HQL
 * delete of property values embeds the HQL retrieval query as a subquery, so both bind the same
 * panelId and propId parameters.
 */
package com.quabelor.reb.services.scenario;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.scenario.RebScenarioPropertyValue;
import com.quabelor.reb.client.scenario.RebScenarioRecipient;
import com.quabelor.reb.client.scenario.RebScenarioTranslation;
import com.quabelor.reb.client.scenario.RebScenarioValueItem;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

public class RebScenarioDAO extends GenericDAOImpl
{
    /**
     * Returns every scenario of the panel sorted by its order property, with the panel id bound as
     * formId.
     */
    private static final String HQL_RETRIEVE_ALL_SCENARIOS_BY_FORM_ID = "FROM " + RebScenario.class.getName() +
                                                                        " WHERE messagePanelId = :formId order by order";
    /** Method {@link #isScenarioNameUnique(com.quabelor.reb.client.scenario.RebScenario)} depends on that constant.
     * Make sure that when constant changes "name" field is retrieved from DB and parameters for the query are
     * corresponding with the RebScenario fields.
     */
    private static final String HQL_RETRIEVE_SCENARIOS_BY_NAME_AND_FORM_ID = "FROM " + RebScenario.class.getName() +
                                                                             " WHERE messagePanelId = :formId and lower(name) = :name";
    /**
     * DISTINCT is needed because one scenario can match a person row and several role rows in
     * reb_scenario_perms, and the join would return it once per row. retrieveRebScenariosForUser
     * removes the exact substring " OR rsp.role_id in (:roleIdList)", so changing its spacing or
     * wording leaves the role clause in place with an unbound parameter.
     */
    private static final String SQL_RETRIEVE_SCENARIOS_BY_FORM_ID_FOR_USER =
                                "SELECT DISTINCT sc.* FROM reb_scenario AS sc INNER JOIN reb_scenario_perms AS rsp " +
                                "ON sc.reb_scenario_id = rsp.reb_scenario_id " +
                                "WHERE sc.message_panel_id = :formId AND (rsp.person_id = :personId OR rsp.role_id in (:roleIdList)) " +
                                "ORDER BY sc.order_num";

    /**
     * max() yields null when the panel has no scenarios, and getMaxRebScenarioOrderNum turns that
     * into -1.
     */
    private static final String SQL_MAX_ORDER_REB_SCENARIOS = "select max(RS.order) FROM " + RebScenario.class.getName() +
                                                              " as RS WHERE messagePanelId = :formId";

    private static final String SQL_COUNT_REB_SCENARIOS = "select count(*) FROM " + RebScenario.class.getName() +
                                                          " WHERE messagePanelId = :formId";

    /**
     * Selects the joined value entities, not scenarios, so the result is a list of
     * RebScenarioPropertyValue.
     */
    private static final String HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID =
                                                        "SELECT value FROM " + RebScenario.class.getName() + " as sc " +
                                                        "inner join sc.propertyValues as value WHERE sc.messagePanelId = :panelId " +
                                                        "and value.propertyId in (:propId)";
    /**
     * The retrieval query is used as a subquery so that the bulk delete only hits values of
     * scenarios on the given panel. Both named parameters of the subquery must be bound on the
     * delete.
     */
    private static final String HQL_DELETE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID = "DELETE FROM " +
                                                                         RebScenarioPropertyValue.class.getName() + " as val " +
                                                                         "WHERE val in (" +
                                                                         HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID + ")";

    /**
     * Removes the recipient id from every scenario that holds it, not just from one scenario.
     */
    private static final String SQL_DELETE_REB_SCENARIO_RECIPIENT = "DELETE " +
                                                                    RebScenarioRecipient.class.getName() +
                                                                    " WHERE  recipientId = :recipientId";
    /**
     * Limits the result to values of one scenario that carry a non-null recording phrase.
     */
    private static final String HQL_RETRIEVE_SCENARIO_TEXT_PROPERTY_RECORDING_PHRASES =
                                                        "SELECT value FROM " + RebScenario.class.getName() + " as sc " +
                                                        "inner join sc.propertyValues as value WHERE sc.id = :scenarioId " +
                                                        "and value.propertyId in (:propId) and value.recordingPhrase is not null";
    
    @SuppressWarnings("unchecked")
    public List<RebScenario> retrieveRebScenarios(long panelId)
    {
        // Results are cached under the class's canonical name, so every cached scenario query
        // shares that one region.
        Query query = getSession().createQuery(HQL_RETRIEVE_ALL_SCENARIOS_BY_FORM_ID); //NOSONAR named parameters are used, no injection possible
        query.setParameter("formId", panelId);
        query.setCacheable(true);
        query.setCacheRegion(RebScenario.class.getCanonicalName());
        return HibernateCastUtil.list(query);
    }

    @SuppressWarnings("unchecked")
    public List<RebScenario> retrieveRebScenariosForUser(long panelId, long personId, List<Long> roleIdList)
    {
        // With no roles the role clause is cut out, so the query needs no list parameter. For
        // example, [] gives "... AND (rsp.person_id = :personId) ...". roleIdList must not be
        // null, because isEmpty is called on it.
        String sql = roleIdList.isEmpty()
                     ? SQL_RETRIEVE_SCENARIOS_BY_FORM_ID_FOR_USER.replace(" OR rsp.role_id in (:roleIdList)", "")
                     : SQL_RETRIEVE_SCENARIOS_BY_FORM_ID_FOR_USER;
        NativeQuery query = getSession().createNativeQuery(sql);
        // Maps the sc.* columns onto RebScenario entities instead of returning raw rows.
        query.addEntity(RebScenario.class);
        query.setParameter("formId", panelId);
        query.setParameter("personId", personId);
        // The list is bound only when the placeholder survived the replace above.
        if (!roleIdList.isEmpty())
        {
            query.setParameterList("roleIdList", roleIdList);
        }
        query.setCacheable(true);
        query.setCacheRegion(RebScenario.class.getCanonicalName());
        List<RebScenario> scenarios = HibernateCastUtil.list(query);
        return scenarios;
    }

    /**
     * Returns the highest order number on the panel, or -1 when it has none, so max + 1 gives 0
     * for a first scenario. The cast assumes the mapped order property is a short.
     */
    public short getMaxRebScenarioOrderNum(long messagePanelId)
    {
        Query countQuery = getSession().createQuery(SQL_MAX_ORDER_REB_SCENARIOS);
        countQuery.setParameter("formId", messagePanelId);
        Short maxOrderNum = (Short) countQuery.uniqueResult();
        if (maxOrderNum != null) {
            return maxOrderNum;
        }
        return -1;
    }
    
    public long getRebScenarioCount(long messagePanelId)
    {
        Query countQuery = getSession().createQuery(SQL_COUNT_REB_SCENARIOS);
        countQuery.setParameter("formId", messagePanelId);
        // HQL count(*) yields a Long, which the cast unboxes.
        return (long)countQuery.uniqueResult();
    }

    /**
     * If a scenario with the same uuid exists, its collections and listed scalar fields are
     * overwritten with copies of the incoming data. Otherwise the incoming object itself is saved.
     * A null collection on the incoming scenario leaves the stored one untouched, while an empty
     * one clears it.
     */
    public void saveOrUpdate(RebScenario scenario, Map<Long, Property> propertiesByIds)
    {
        RebScenario rebScenario = getById(scenario.getUuid());

        if (rebScenario != null) // if scenario already exists
        {
            if (scenario.getPropertyValues() != null) // clone propertyValues
            {
                Set<RebScenarioPropertyValue> newSet = new HashSet<>();
                for (RebScenarioPropertyValue val : scenario.getPropertyValues())
                {
                    // Each value is rebuilt from its fields so that the persistent scenario
                    // receives new objects and never the incoming instances.
                    RebScenarioPropertyValue value = new RebScenarioPropertyValue(val.getPropertyId(), val.getValueBoolean(), val.getValueNumber(), val.getHierarchyValue(), val.getRecordingPhrase());

                    if (val.getListValues() != null) // copy list values
                    {
                        HashSet<RebScenarioValueItem> listValues = new HashSet<>();
                        for (RebScenarioValueItem item : val.getListValues())
                        {
                            listValues.add(new RebScenarioValueItem(item.getListValue()));
                        }
                        // Reuses the set the constructor may have created, or makes one when it
                        // left it null.
                        Set<RebScenarioValueItem> values = value.getListValues();
                        if (values == null)
                        {
                            values = new HashSet<>();
                        }
                        values.clear();
                        values.addAll(listValues);
                        value.setListValues(values);
                    }

                    if (val.getListTranslations() != null) // copy list translations
                    {
                        HashSet<RebScenarioTranslation> listValues = new HashSet<>();
                        for (RebScenarioTranslation translation : val.getListTranslations())
                        {
                            listValues.add(new RebScenarioTranslation(translation.getLanguageCode(), translation.getTextValue()));
                        }
                        Set<RebScenarioTranslation> values = value.getListTranslations();
                        if (values == null)
                        {
                            values = new HashSet<>();
                        }
                        values.clear();
                        values.addAll(listValues);
                        value.setListTranslations(values);
                    }

                    newSet.add(value);
                }

                // The existing collection is cleared and refilled rather than replaced, so the
                // instance owned by the persistent entity stays in place.
                if (rebScenario.getPropertyValues() != null)
                {
                    rebScenario.getPropertyValues().clear();
                    rebScenario.getPropertyValues().addAll(newSet);
                }
                else
                {
                    rebScenario.setPropertyValues(newSet);
                }
            }
            
            // Recipients get the same treatment as property values: they are rebuilt from id and
            // fill count, and a null incoming set leaves the stored recipients as they are.
            if (scenario.getRecipients() != null) // clone recipients
            {
                Set<RebScenarioRecipient> newRecipients = new HashSet<>();

                for (RebScenarioRecipient recipient : scenario.getRecipients())
                {
                    RebScenarioRecipient newRecipient = new RebScenarioRecipient(recipient.getRecipientId(), recipient.getFillCount());
                    newRecipients.add(newRecipient);
                }

                if (rebScenario.getRecipients() != null)
                {
                    rebScenario.getRecipients().clear();
                    rebScenario.getRecipients().addAll(newRecipients);
                }
                else
                {
                    rebScenario.setRecipients(newRecipients);
                }
            }

            // update instance
            rebScenario.setDescription(scenario.getDescription());
            // Only these scalar fields are copied. Any other field of the incoming object, such as
            // its panel id, is ignored for an existing scenario.
            rebScenario.setName(scenario.getName());
            rebScenario.setOrder(scenario.getOrder());
            rebScenario.setGeneralFillCount(scenario.getGeneralFillCount());
            rebScenario.setExternalConferenceId(scenario.getExternalConferenceId());
            rebScenario.setBridgeNumber(scenario.getBridgeNumber());
        }
        else // create new scenario
        {
            // For a new scenario the caller's object becomes the one the session manages.
            rebScenario = scenario;
        }

        getSession().saveOrUpdate(rebScenario);
    }

    /**
     * Sets the bridge number on every scenario linked to the external conference in one bulk
     * statement. As with any HQL bulk update, scenarios already loaded in the session keep their
     * old value.
     */
    public void updateScenariosWithBridgeNumber(GwtFriendlyUuid externalConferenceId, String bridgeNumber)
    {
        String SQL_BULK_UPDATE_REB_SCENARIOS_BRIDGE_NUMBER = "UPDATE " + RebScenario.class.getName() +
                                                " set bridgeNumber = :bridgeNumber where externalConferenceId = :extConfId";
        Query query = getSession().createQuery(SQL_BULK_UPDATE_REB_SCENARIOS_BRIDGE_NUMBER);
        query.setParameter("extConfId", externalConferenceId);
        query.setParameter("bridgeNumber", bridgeNumber);
        query.executeUpdate();
    }

    public void deleteScenario(GwtFriendlyUuid scenarioUuid)
    {
        RebScenario scenario = getById(scenarioUuid);
        // When no scenario has this uuid, nothing is deleted and no error is raised.
        if (scenario != null)
        {
            getSession().delete(scenario);
        }
    }

    public void mergeRebScenario(RebScenario rebScenario)
    {
        // merge copies the state onto the session's instance, and the passed object itself stays
        // unattached.
        getSession().merge(rebScenario);
    }

    public RebScenario getById(GwtFriendlyUuid scenarioId)
    {
        // Returns null when no scenario has this uuid.
        return (RebScenario) getSession().get(RebScenario.class, scenarioId);
    }

    public RebScenarioPropertyValue getPropertyValue(long messagePanelId, long propertyId, GwtFriendlyUuid scenarioId)
    {
        // Returns the first value whose property id matches. It returns null when scenarioId is
        // null, when the scenario does not exist or when no value matches.
        if (scenarioId != null)
        {
            RebScenario rebScenario = getById(scenarioId);
            if (rebScenario != null)
            {
                Set<RebScenarioPropertyValue> scenarioValues = rebScenario.getPropertyValues();

                for (RebScenarioPropertyValue rebScenarioPropertyValue : scenarioValues)
                {
                    if (rebScenarioPropertyValue.getPropertyId() == propertyId)
                    {
                        return rebScenarioPropertyValue;
                    }
                }
            }
        }

        return null;
    }

    public boolean isPropertiesWithScenarioValues(long panelId, List<Long> inUsedPropertyIds)
    {
        // An empty id list returns false before any query is built.
        if (inUsedPropertyIds.isEmpty()) {
            return false;
        }
        
        String q = HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID;
        Query query = getSession().createQuery(q);
        query.setParameter("panelId", panelId);
        query.setParameterList("propId", inUsedPropertyIds);
        List<RebScenarioPropertyValue> values = HibernateCastUtil.list(query);
        // Returns true as soon as one value holds real content, so rows that exist but are blank
        // do not count.
        for (RebScenarioPropertyValue value : values)
        {
            if(isRebScenarioPropertyValueValid(value))
            {
                return true;
            }
        }
        return false;
    }
    
    public void deleteOrphanesScenarioPropertyValues(long panelId, List<Long> propIds)
    {
        // Returns without touching the database for a null or empty list.
        if (propIds == null || propIds.isEmpty()) return;
        
        Query query = getSession().createQuery(HQL_DELETE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID);
        query.setParameter("panelId", panelId);
        query.setParameterList("propId", propIds);
        query.executeUpdate();
    }

    /**
     * Case-insensitive check against scenarios of the same panel that ignores the scenario's own
     * row. For example, if stored "Fire Alarm" has uuid A and a scenario with uuid B is named "
     * fire alarm ", the query matches A and the method returns false. If the scenario being
     * checked is A itself, it returns true.
     */
    public boolean isScenarioNameUnique(RebScenario scenario)
    {
        Query query = getSession().createQuery(HQL_RETRIEVE_SCENARIOS_BY_NAME_AND_FORM_ID).
                                   setParameter("formId", scenario.getMessagePanelId()).
                                   setParameter("name", scenario.getName().trim().toLowerCase());
        List<RebScenario> scenarioList = HibernateCastUtil.list(query);
        if (scenarioList.isEmpty()) return true;
        for (RebScenario s : scenarioList)
        {
            // A match counts as a clash only when it belongs to a different uuid, so renaming a
            // scenario to its own name passes.
            if (!scenario.getUuid().equals(s.getUuid()))
            {
                return false;
            }
        }
        return true;
    }

    public void deleteRecipient(long recipientId)
    {
        Query query = getSession().createQuery(SQL_DELETE_REB_SCENARIO_RECIPIENT);
        query.setParameter("recipientId", recipientId);
        query.executeUpdate();

    }

    /**
     * Maps property id to recording phrase for the given properties of one scenario. If two values
     * share a property id, the later one in the result list wins.
     */
    public Map<Long, String> getTextPropertyRecordingPhrase(GwtFriendlyUuid scenarioId, List<Long> propertyIds)
    {
        String q = HQL_RETRIEVE_SCENARIO_TEXT_PROPERTY_RECORDING_PHRASES;
        Query query = getSession().createQuery(q);
        query.setParameter("scenarioId", scenarioId);
        query.setParameterList("propId", propertyIds);
        List<RebScenarioPropertyValue> values = HibernateCastUtil.list(query);
        Map<Long, String> propertyIdRecPhraseMap = new HashMap<>();
        for (RebScenarioPropertyValue value : values)
        {
            propertyIdRecPhraseMap.put(value.getPropertyId(), value.getRecordingPhrase());
        }
        return propertyIdRecPhraseMap;
    }

    /**
     * A value has content if any of its fields is filled. For example, a value whose only field is
     * a number 0 still counts, because the check is for non-null and not for non-zero.
     */
    private boolean isRebScenarioPropertyValueValid(RebScenarioPropertyValue value)
    {
        return value.getValueBoolean() != null || value.getValueNumber() != null || !StringUtility.isEmptyString(value.getRecordingPhrase()) ||
                                    !StringUtility.isEmptyString(value.getHierarchyValue()) || isListValuesValid(value.getListValues()) ||
                                    isTranslationsValid(value.getListTranslations());
    }

    /**
     * Returns false for a null set or when every item's list value is empty.
     */
    private boolean isListValuesValid(Set<RebScenarioValueItem> values)
    {
        if (values != null)
        {
            for (RebScenarioValueItem value : values)
            {
                if(!StringUtility.isEmptyString(value.getListValue()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for a null set or when every translation's text is empty.
     */
    private boolean isTranslationsValid(Set<RebScenarioTranslation> values)
    {
        if (values != null)
        {
            for (RebScenarioTranslation value : values)
            {
                if(!StringUtility.isEmptyString(value.getTextValue()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
