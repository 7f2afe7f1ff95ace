/*
 * Reads and writes the REB scenarios of a message panel through Hibernate, with HQL queries that
 * find, count and order scenarios by panel and that check or delete property values and
 * recipients. saveOrUpdate merges an edited scenario into the stored one found by UUID: it
 * rebuilds the property values and recipients as new objects and refills the stored collections in
 * place. The property-value lookup query is used directly to test whether properties still hold
 * content in any scenario. Wrapped as a subquery, the same query drives a bulk delete of those
 * values.
 */
package com.quabelor.reb.services.scenario;

import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.scenario.RebScenario;
import com.quabelor.reb.client.scenario.RebScenarioPropertyValue;
import com.quabelor.reb.client.scenario.RebScenarioRecipient;
import com.quabelor.reb.client.scenario.RebScenarioTranslation;
import com.quabelor.reb.client.scenario.RebScenarioValueItem;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

@SuppressWarnings("unchecked")
public class RebScenarioDAO extends HibernateDaoSupport {

    /**
     * The positional parameter is the panel id, and results come sorted by the scenario's order
     * property.
     */
    private static final String HQL_RETRIEVE_ALL_SCENARIOS_BY_FORM_ID = new StringBuilder()
            .append("FROM ")
            .append(RebScenario.class.getName())
            .append(" WHERE messagePanelId = ? ")
            .append("order by order")
            .toString();

    /**
     * Matches case-insensitively only if the bound name is already lower-case, as
     * isScenarioNameUnique makes it.
     */
    private static final String HQL_RETRIEVE_SCENARIOS_BY_NAME_AND_FORM_ID = new StringBuilder()
            .append("FROM ")
            .append(RebScenario.class.getName())
            .append(" WHERE messagePanelId = ? and lower(name) = ?")
            .toString();

    /**
     * Yields null when the panel has no scenarios, which getMaxRebScenarioOrderNum turns into -1.
     */
    private static final String SQL_MAX_ORDER_REB_SCENARIOS = new StringBuilder()
            .append("select max(RS.order) ")
            .append("FROM ")
            .append(RebScenario.class.getName())
            .append(" as RS WHERE messagePanelId = ?")
            .toString();

    private static final String SQL_COUNT_REB_SCENARIOS = new StringBuilder()
            .append("select count(*) ")
            .append("FROM ")
            .append(RebScenario.class.getName())
            .append(" WHERE messagePanelId = ?")
            .toString();

    /**
     * Joins scenarios to their property values and keeps those of one panel whose property id is
     * in the bound list; both parameters are named.
     */
    private static final String HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID = new StringBuilder()
            .append("SELECT value FROM ")
            .append(RebScenario.class.getName())
            .append(" as sc inner join sc.propertyValues as value")
            .append(" WHERE sc.messagePanelId = :panelId and value.propertyId in (:propId)")
            .toString();

    /**
     * Reuses the lookup query as a subquery, so the same panelId and propId parameters drive the
     * bulk delete.
     */
    private static final String HQL_DELETE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID = new StringBuilder()
            .append("DELETE FROM ")
            .append(RebScenarioPropertyValue.class.getName())
            .append(" as val WHERE val in (")
            .append(HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID)
            .append(")")
            .toString();

    /**
     * Filters on recipientId alone, so it matches recipient rows of every scenario on every panel.
     */
    private static final String SQL_DELETE_REB_SCENARIO_RECIPIENT = new StringBuilder()
            .append("DELETE ")
            .append(RebScenarioRecipient.class.getName())
            .append(" WHERE  recipientId = ?")
            .toString();

    /**
     * Returns all REB scenarios associated to the specified REB message panel.
     *
     * @param panelId
     * @return all REB scenarios associated to the specified REB message panel.
     */
    public List<RebScenario> retrieveRebScenarios(long panelId) {
        // Binds the panel id to the single positional parameter; a panel with no scenarios gives
        // an empty list.
        return (List) getHibernateTemplate().find(HQL_RETRIEVE_ALL_SCENARIOS_BY_FORM_ID,
                panelId);
    }

    public short getMaxRebScenarioOrderNum(long messagePanelId) {
        Query countQuery = getSession().createQuery(SQL_MAX_ORDER_REB_SCENARIOS);
        countQuery.setParameter(0, messagePanelId);
        // The cast relies on order being mapped as a short; max over no rows, or over only null
        // orders, gives null.
        Short maxOrderNum = (Short) countQuery.uniqueResult();
        if (maxOrderNum != null) {
            return maxOrderNum;
        }
        // Returned when the panel has no scenario with an order set.
        return -1;
    }

    /**
     * @param messagePanelId
     * @return the scenario count
     */
    public long getRebScenarioCount(long messagePanelId) {
        Query countQuery = getSession().createQuery(SQL_COUNT_REB_SCENARIOS);
        countQuery.setParameter(0, messagePanelId);
        // count(*) comes back as a Long in HQL and always yields one row, so the unboxing never
        // meets null; a panel with no scenarios gives 0.
        return (Long) countQuery.uniqueResult();
    }

    /**
     * Creates or updates the specified REB scenario.
     *
     * @param scenario - REB scenario to save or update
     */
    public void saveOrUpdate(RebScenario scenario) {
        //Copy values to the stored instance
        RebScenario rebScenario = getById(scenario.getUuid());

        // A stored scenario is updated field by field, and incoming collections are copied into
        // fresh objects rather than attached as they are.
        if (rebScenario != null) {
            //copy property values
            if (scenario.getPropertyValues() != null) {
                // Each incoming property value is rebuilt from its property id, boolean, number,
                // hierarchy value and recording phrase, plus copies of its list values and
                // translations.
                Set<RebScenarioPropertyValue> newSet = new HashSet<RebScenarioPropertyValue>();
                for (RebScenarioPropertyValue val : scenario.getPropertyValues()) {
                    RebScenarioPropertyValue value = new RebScenarioPropertyValue(val.getPropertyId(),
                            val.getValueBoolean(),
                            val.getValueNumber(),
                            val.getHierarchyValue(),
                            val.getRecordingPhrase());

                    if (val.getListValues() != null) {
                        HashSet<RebScenarioValueItem> listValues = new HashSet<RebScenarioValueItem>();
                        for (RebScenarioValueItem item : val.getListValues()) {
                            listValues.add(new RebScenarioValueItem(item.getListValue()));
                        }

                        // The freshly built value may or may not already hold a set; either way it
                        // is cleared and refilled with the copies.
                        Set<RebScenarioValueItem> values = value.getListValues();
                        if (values == null) {
                            values = new HashSet<RebScenarioValueItem>();
                        }
                        values.clear();
                        values.addAll(listValues);
                        value.setListValues(values);
                    }

                    if (val.getListTranslations() != null) {
                        HashSet<RebScenarioTranslation> listValues = new HashSet<RebScenarioTranslation>();
                        for (RebScenarioTranslation translation : val.getListTranslations()) {
                            listValues.add(new RebScenarioTranslation(translation.getLanguageCode(), translation.getTextValue()));
                        }

                        Set<RebScenarioTranslation> values = value.getListTranslations();
                        if (values == null) {
                            values = new HashSet<RebScenarioTranslation>();
                        }
                        values.clear();
                        values.addAll(listValues);
                        value.setListTranslations(values);
                    }

                    newSet.add(value);
                }

                // The stored set is cleared and refilled rather than replaced, so the collection
                // instance the stored scenario already holds is kept; only a null stored set is
                // swapped for the new one.
                if (rebScenario.getPropertyValues() != null) {
                    rebScenario.getPropertyValues().clear();
                    rebScenario.getPropertyValues().addAll(newSet);

                } else {
                    rebScenario.setPropertyValues(newSet);
                }
            }

            // A null incoming collection leaves the stored one untouched, while an empty one
            // clears it.
            if (scenario.getRecipients() != null) {
                Set<RebScenarioRecipient> newRecipients = new HashSet<RebScenarioRecipient>();

                for (RebScenarioRecipient recipient : scenario.getRecipients()) {
                    // Only the recipient id is carried over to each new recipient.
                    RebScenarioRecipient newRecipient = new RebScenarioRecipient(recipient.getRecipientId());
                    newRecipients.add(newRecipient);
                }
                if (rebScenario.getRecipients() != null) {
                    rebScenario.getRecipients().clear();
                    rebScenario.getRecipients().addAll(newRecipients);
                } else {
                    rebScenario.setRecipients(newRecipients);
                }
            }

            //copy other scenario vals to the stored instance
            rebScenario.setDescription(scenario.getDescription());
            // Of the plain fields only description, name and order are copied; others, such as the
            // panel id, keep their stored values.
            rebScenario.setName(scenario.getName());
            rebScenario.setOrder(scenario.getOrder());
        } else {
            // No stored scenario has that UUID, so the incoming object itself is saved.
            rebScenario = scenario;
        }
        getHibernateTemplate().saveOrUpdate(rebScenario);
    }

    public void deleteScenario(GwtFriendlyUuid scenarioUuid) {
        RebScenario scenario = getById(scenarioUuid);
        // Does nothing when no scenario has that UUID.
        if (scenario != null) {
            getHibernateTemplate().delete(scenario);
        }
    }

    public void mergeRebScenario(RebScenario rebScenario) {
        rebScenario = getHibernateTemplate().merge(rebScenario);
    }

    public RebScenario getById(GwtFriendlyUuid scenarioId) {
        // Returns null when no scenario has the id.
        return getHibernateTemplate().get(RebScenario.class,
                scenarioId);
    }

    public RebScenarioPropertyValue getPropertyValue(long messagePanelId,
                                                     long propertyId,
                                                     GwtFriendlyUuid scenarioId) {
        // Returns null for a null id, an unknown scenario or no value with the given property id;
        // otherwise it returns the first match met while iterating the set.
        if (scenarioId != null) {
            RebScenario rebScenario = getById(scenarioId);
            if (rebScenario != null) {
                Set<RebScenarioPropertyValue> scenarioValues = rebScenario.getPropertyValues();
                for (RebScenarioPropertyValue rebScenarioPropertyValue : scenarioValues) {
                    if (rebScenarioPropertyValue.getPropertyId() == propertyId) {
                        return rebScenarioPropertyValue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check whether a property that need to be deleted is in use in any of REB scenarios
     *
     * @param panelId
     * @param inUsedPropertyIds id of properties that need be checked if they are in use
     * @return <code>true</code> if there is at least one property in use in REB scenario
     * <code>false</code> otherwise
     */
    public boolean isPropertiesWithScenarioValues(long panelId, List<Long> inUsedPropertyIds) {
        // An empty id list ends at false before any query runs, so no IN clause with an empty list
        // is sent.
        if (inUsedPropertyIds.isEmpty()) {
            return false;
        } else {
            String q = HQL_RETRIEVE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID;
            Query query = getSession().createQuery(q);
            query.setParameter("panelId", panelId);
            query.setParameterList("propId", inUsedPropertyIds);

            List<RebScenarioPropertyValue> values = query.list();

            for (RebScenarioPropertyValue value : values) {
                // A matching row counts as in use only if it holds content; for example, a value
                // whose boolean and number are null, whose phrase and hierarchy are empty and
                // whose list items and translations have only empty texts does not count.
                if (isRebScenarioPropertyValueValid(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delete all properties of scenarios associated with the deleted REB properties
     * @param panelId
     * @param propIds list of properties which where used in scenarios and need be deleted
     */
    public void deleteOrphanesScenarioPropertyValues(long panelId, List<Long> propIds) {
        // A null or empty list does nothing, which also avoids an empty IN clause.
        if ((propIds == null) || propIds.isEmpty()) {
            //do nothing
        } else {
            Query query = getSession().createQuery(HQL_DELETE_SCENARIO_PROPERTY_VALUES_BY_PROP_ID);
            query.setParameter("panelId", panelId);
            query.setParameterList("propId", propIds);

            // Runs as one bulk HQL delete, so values already loaded into the session are not
            // changed by it.
            query.executeUpdate();
        }
    }

    public boolean isScenarioNameUnique(RebScenario scenario) {
        // The name is trimmed and lower-cased to fit the lower(name) comparison, so " Alarm" and
        // "alarm" on one panel collide; the scenario must have a non-null name.
        List<RebScenario> scenarioList = (List) getHibernateTemplate().find(HQL_RETRIEVE_SCENARIOS_BY_NAME_AND_FORM_ID,
                new Object[]{scenario.getMessagePanelId(), scenario.getName().trim().toLowerCase()});

        if (scenarioList.isEmpty()) {
            return true;
        } else {
            // if the retrieved list contains only the same scenario as specified then
            // return true
            // else return false
            for (RebScenario s : scenarioList) {
                // Any match with a different UUID means another scenario on the panel already has
                // the name; matches that are this scenario itself, as when it is saved again, are
                // ignored.
                if (!scenario.getUuid().equals(s.getUuid())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Deletes recipient.
     *
     * @param recipientId - id of recipient
     */
    public void deleteRecipient(long recipientId) {
        Query query = getSession().createQuery(SQL_DELETE_REB_SCENARIO_RECIPIENT);
        // Binds the recipient id and runs a bulk delete; the number of rows removed is not
        // checked.
        query.setParameter(0, recipientId);
        query.executeUpdate();
    }

    /**
     * Checks whether at least one of fields of scenario is not empty:
     * value boolean, value number, phrase, hierarchy, list values or
     * translations.
     *
     * @param value - field to check
     * @return <code>true</code> if at least one field is valid
     *         <code>false</code> otherwise
     */
    private boolean isRebScenarioPropertyValueValid(RebScenarioPropertyValue value) {
        // True when the boolean or the number is set, the phrase or the hierarchy value is
        // non-empty, or some list item or translation has non-empty text.
        boolean valid = ((value.getValueBoolean() != null)
                || (value.getValueNumber() != null)
                || !StringUtility.isEmptyString(value.getRecordingPhrase())
                || !StringUtility.isEmptyString(value.getHierarchyValue()))
                || isListValuesValid(value.getListValues())
                || isTranslationsValid(value.getListTranslations());

        return valid;
    }

    /**
     * False for a null set or for one whose items all have empty list values.
     */
    private boolean isListValuesValid(Set<RebScenarioValueItem> values) {
        if (values != null) {
            for (RebScenarioValueItem value : values) {
                if (!StringUtility.isEmptyString(value.getListValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a null set or for one whose translations all have empty text values.
     */
    private boolean isTranslationsValid(Set<RebScenarioTranslation> values) {
        if (values != null) {
            for (RebScenarioTranslation value : values) {
                if (!StringUtility.isEmptyString(value.getTextValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
