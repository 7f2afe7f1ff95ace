/*
 * Stores and queries integrations and the records that belong to an application: endpoints,
 * constants, shared functions, script steps with their inputs and outputs, logs, log counters,
 * person associations and agent links. Each method builds an HQL or native SQL query on the
 * session from the inherited getSession(), binds named parameters, and returns entities, counts or
 * maps, so every call joins whatever transaction the caller has open. The save methods first load
 * by id and then either insert the object or merge it. Integration saves also check that the
 * trigger id is unique and use makeCompatible when the stored subclass differs from the incoming
 * one. Name checks reuse the by-name lookups, and the buffered methods pair a count query with a
 * paged list query.
 */
package com.quabelor.reb.services.integrations;

import com.cronutils.utils.StringUtils;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.model.flow.FlowBlock;
import com.quabelor.model.integrations.Integration;
import com.quabelor.model.integrations.IntegrationAssociation;
import com.quabelor.model.integrations.IntegrationConstant;
import com.quabelor.model.integrations.IntegrationEndpoint;
import com.quabelor.model.integrations.IntegrationEndpointType;
import com.quabelor.model.integrations.IntegrationLog;
import com.quabelor.model.integrations.IntegrationLogCounter;
import com.quabelor.model.integrations.IntegrationLogStatus;
import com.quabelor.model.integrations.IntegrationOperation;
import com.quabelor.model.integrations.IntegrationScript;
import com.quabelor.model.integrations.IntegrationScriptStep;
import com.quabelor.model.integrations.IntegrationScriptStepField;
import com.quabelor.model.integrations.IntegrationScriptStepInput;
import com.quabelor.model.integrations.IntegrationScriptStepOutput;
import com.quabelor.model.integrations.IntegrationSharedFunction;
import com.quabelor.model.integrations.IntegrationType;
import com.quabelor.model.integrations.OutboundIntegration;
import com.quabelor.model.integrations.SendToIaIntegration;
import com.quabelor.model.integrations.SendWebhookIntegration;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.security.permission.PermissionConstants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

/**
 * All state lives in the inherited session, so objects returned here stay attached to it until the
 * caller's session ends or evicts them.
 */
public class IntegrationDAO extends GenericDAOImpl {

    /**
     * Sorting on lower(name) makes the order case-insensitive, so "alpha" comes before "Beta".
     */
    private static final String GET_INTEGRATIONS_BY_APPLICATION_ID = "from Integration where applicationId = :applicationId ORDER BY lower(name)";
    /**
     * The type is compared with the enum's name string, which getIntegationsByFormUUIDAndType
     * binds.
     */
    private static final String GET_INTEGRATIONS_BY_FORM_UUID_AND_TYPE = "from Integration where defaultFormUuid = :formUUID and type = :type ORDER BY lower(name)";
    private static final String GET_INTEGRATION_SCRIPT_BY_APPLICATION_ID = "from IntegrationScript where applicationId = :applicationId";
    /**
     * Both sides are lowercased, so "Sync" and "sync" match the same row; callers use uniqueResult
     * and expect at most one match per application.
     */
    private static final String GET_INTEGRATION_BY_NAME_AND_APPLICATION_ID = "from Integration where lower(name) = lower(:name) and applicationId = :applicationId";
    private static final String GET_INTEGRATION_BY_UUID = "from Integration where uuid = :uuid";
    private static final String GET_INTEGRATION_BY_TRIGGER_ID = "from Integration where triggerId = :triggerId";
    /**
     * Bulk HQL update: it writes straight to the table, and Integration objects already loaded in
     * the session keep their old deployed and flood-control values.
     */
    private static final String UPDATE_INTEGRATION_STATUS = "UPDATE Integration SET deployed = :deployed, flood_control = :flood_control WHERE id = :id";

    private static final String GET_INTEGRATION_ASSOCIATION_BY_PERSON = "from IntegrationAssociation where integrationId = :integrationId and personId = :personId";

    /**
     * XM_FORM endpoints are left out; rows are sorted by type descending, then by case-insensitive
     * name.
     */
    private static final String GET_INTEGRATION_ENDPOINTS_BY_APPLICATION_ID = "from IntegrationEndpoint where applicationId = :applicationId AND type != 'XM_FORM' order by type desc, lower(name)";
    /**
     * Uses the same filter as the list query above, so the total reported by
     * getIntegrationEndpointsBuffered matches the rows that can be paged.
     */
    private static final String GET_INTEGRATION_ENDPOINT_COUNT_BY_APPLICATION_ID = "SELECT count (*) FROM IntegrationEndpoint WHERE applicationId = :applicationId AND type != 'XM_FORM'";
    private static final String GET_INTEGRATION_ENDPOINT_BY_NAME_AND_APPLICATION_ID = "from IntegrationEndpoint where lower(name) = lower(:name) and applicationId = :applicationId";
    private static final String GET_INTEGRATION_ENDPOINTS_BY_TYPE_AND_APPLICATION_ID = "from IntegrationEndpoint where type = :type and applicationId = :applicationId";

    private static final String GET_INTEGRATION_CONSTANTS_BY_APPLICATION_ID = "from IntegrationConstant where applicationId = :applicationId order by name";
    private static final String GET_INTEGRATION_CONSTANT_COUNT_BY_APPLICATION_ID = "SELECT count(*) FROM IntegrationConstant WHERE applicationId = :applicationId";
    /**
     * Unlike the other by-name lookups, constant names are compared with exact case, which matches
     * the equals check in isIntegrationConstantNameUnique.
     */
    private static final String GET_INTEGRATION_CONSTANT_BY_NAME_AND_APPLICATION_ID = "from IntegrationConstant where name = :name and applicationId = :applicationId";

    private static final String GET_INTEGRATION_SHARED_FUNCTION_BY_APPLICATION_ID = "from IntegrationSharedFunction where applicationId = :applicationId order by name";
    private static final String GET_INTEGRATION_SHARED_FUNCTION_BY_NAME_AND_APPLICATION_ID = "from IntegrationSharedFunction where lower(name) = lower(:name) and applicationId = :applicationId";

    /**
     * The counter row is keyed by integration id, and getIntegrationLogCounterById loads it by
     * that same id.
     */
    private static final String GET_INTEGRATION_LOG_COUNT_BY_INTEGRATION_ID = "from IntegrationLogCounter where integrationId = :integrationId";

    /**
     * The comparison is strict, so a log completed at exactly the given time is not counted as
     * new.
     */
    private static final String COUNT_LOG_SINCE_TSTAMP_FOR_INTEGRATION = "SELECT count(integrationLog) FROM IntegrationLog integrationLog WHERE integrationId = :integrationId AND jobCompletedTime > :since_tstamp";
    /**
     * Native query: the jsonb minus operator removes the "job" key from job_result before it is
     * cast back to json. Every alias must match a property of IntegrationLog for the aliasToBean
     * transformer to fill it.
     */
    private static final String GET_INTEGRATION_LOGS_BY_TIME_DESC = "SELECT integration_log_id AS id, org_id AS orgId, application_id AS applicationId, integration_id AS integrationId, created_date_utc AS createdDate, when_created AS whenCreated, uuid, CAST(CAST(job_result AS jsonb) - 'job' AS json) AS jobResult, job_completed_time AS jobCompletedTime FROM integration_logs where integration_id = :integrationId order by job_completed_time desc";
    /**
     * The org filter means a UUID that belongs to another org returns no row.
     */
    private static final String GET_INTEGRATION_LOGS_BY_UUID = "from IntegrationLog where uuid = :uuid and orgId = :orgId";

    private static final String UPDATE_INTEGRATION_OPERATION = "UPDATE Integration SET operation = :operation WHERE id = :id";

    /**
     * Excludes built-in steps and shared steps, because a null applicationId never equals the
     * bound id.
     */
    private static final String GET_INTEGRATION_SCRIPT_STEP_BY_APPLICATION_ID = "from IntegrationScriptStep where applicationId = :applicationId AND builtInType IS NULL order by name";
    // shared steps are stored with a null applicationId
    private static final String GET_INTEGRATION_SCRIPT_STEP_BY_APPLICATION_ID_INCLUDING_SHARED_STEPS = "from IntegrationScriptStep where applicationId = :applicationId OR applicationId IS NULL order by name";

    /**
     * Inputs are returned in their stored position order.
     */
    private static final String GET_INTEGRATION_SCRIPT_STEP_INPUT_BY_SCRIPT_STEP_ID = "from IntegrationScriptStepInput where scriptStep = :scriptStepId order by position";
    private static final String GET_INTEGRATION_SCRIPT_STEP_OUTPUT_BY_SCRIPT_STEP_ID = "from IntegrationScriptStepOutput where scriptStep = :scriptStepId order by position";
    private static final String GET_INTEGRATION_SCRIPT_STEP_BY_NAME_AND_APPLICATION_ID = "from IntegrationScriptStep where lower(name) = lower(:name) and applicationId = :applicationId";
    /**
     * The bound names must already be lowercase; getScriptStepsByNames lowercases them.
     */
    private static final String GET_INTEGRATION_SCRIPT_STEP_BY_NAMES_AND_APPLICATION_ID = "from IntegrationScriptStep where lower(name) in (:names) and applicationId = :applicationId";

    /**
     * Matches steps of the application plus shared steps, which have a null applicationId.
     */
    private static final String GET_INTEGRATION_SCRIPT_STEP_BY_IDS_AND_APPLICATION_ID = "from IntegrationScriptStep where uuid in (:uuids)  and (applicationId = :applicationId OR applicationId IS NULL)";

    /**
     * Joins through Application to scope integrations by org, since an integration only holds its
     * application id.
     */
    private static final String GET_INTEGRATIONS_BY_ORG_ID = "SELECT integ FROM Integration integ, Application app WHERE integ.applicationId = app.id AND app.orgId = :orgId";
    /**
     * The integration's UUID is cast to a string to match the message panel's string uuid; only
     * integrations with triggeredBy set are returned.
     */
    private static final String GET_INTEGRATIONS_BY_FORM_ID_AND_TYPE = "SELECT integ FROM Integration integ, MessagePanel mp WHERE cast(integ.defaultFormUuid as string) = mp.uuid AND mp.id = :formId AND integ.type = :type AND integ.triggeredBy IS NOT NULL";
    private static final String GET_OUTBOUND_INTEGRATIONS_BY_FORM_ID = "SELECT integ FROM OutboundIntegration integ, MessagePanel mp WHERE cast(integ.defaultFormUuid as string) = mp.uuid AND mp.id = :formId AND integ.triggeredBy IS NOT NULL";

    /**
     * Counts only integrations whose application is of type USER and not built in.
     */
    private static final String SQL_GET_COUNT_USER_INTEGRATIONS_BY_ORG_ID = "SELECT count(*) from integrations int " +
            "INNER JOIN application app on int.application_id = app.application_id " +
            "WHERE app.org_id = :orgId and app.type = 'USER' and (app.built_in = false)";


    private static final String GET_ENDPOINT_BY_UUID = "from IntegrationEndpoint where uuid = :uuid";

    /**
     * Selects the person ids owning the API keys of the agents linked with the integration.
     * 1) 'integrations_xagents' links integrations with agents.
     * 2) xagents_api_keys joins the agents with their person api keys.
     * 3) person_api_keys provides the person_id.
     */
    private static final String SQL_GET_INTEGRATION_OWNERS = "SELECT person_api_keys.person_id as userId " +
            "FROM integrations_xagents " +
            "LEFT JOIN xagents ON integrations_xagents.xagent_uuid = xagents.uuid " +
            "LEFT JOIN xagents_api_keys ON xagents_api_keys.xagent_uuid = xagents.uuid " +
            "LEFT JOIN person_api_keys ON person_api_keys.api_key = xagents_api_keys.person_api_key " +
            "WHERE integrations_xagents.integration_id = :id";

    /**
     * Counts flow edges that leave a block whose step_id is this integration's uuid and whose step
     * type is INTEGRATION or OUTBOUND_WEBHOOK; any count above zero means the integration is wired
     * into a flow canvas.
     */
    private static final String SQL_CHECK_IF_INTEGRATION_HAS_FLOW_DESIGN = "SELECT COUNT(1)\n" +
            "    FROM flow_edges edge\n" +
            "    INNER JOIN flow_blocks fromBlock ON edge.from_block_id = fromBlock.flow_block_id\n" +
            "                                     AND edge.flow_canvas_id = fromBlock.flow_canvas_id\n" +
            "    INNER JOIN integrations i ON fromBlock.step_id = i.uuid \n" +
            "    WHERE i.integration_id = :id\n" +
            "    AND (fromBlock.step_type = 'INTEGRATION'\n" +
            "         -- HACK remove the check for OUTBOUND_WEBHOOK when BUG-13264 is fixed.\n" +
            "         OR fromBlock.step_type = 'OUTBOUND_WEBHOOK')\n";

    /**
     * HQL on FlowBlock, matched by the endpoint UUID bound in getFlowBlocksUsingEndpoint.
     */
    private static final String SQL_GET_INTEGRATION_ENDPOINTS_USED_IN_FLOW_BLOCKS = "FROM FlowBlock WHERE endpoint = :endpoint_id";
    /**
     * Navigates from each block to its canvas to filter on the canvas's applicationId.
     */
    private static final String SQL_GET_FLOW_BLOCKS_IN_PLAN = "FROM FlowBlock WHERE canvas.applicationId = :application_id";

    public List<Integration> getIntegrationsByApplicationId(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATIONS_BY_APPLICATION_ID).setParameter("applicationId", applicationId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Native count of user-application integrations in an org; the cast to BigInteger follows the
     * type the driver returns for count(*).
     */
    public int getIntegrationCountByOrgId(long orgId) {
        Query query = getSession().createNativeQuery(SQL_GET_COUNT_USER_INTEGRATIONS_BY_ORG_ID)
                .setParameter("orgId", orgId)
                .setFetchSize(1)
                .setMaxResults(1);


        List<BigInteger> results = HibernateCastUtil.list(query);

        // A missing or empty result is reported as zero rather than failing on get(0).
        if (results == null || results.isEmpty()) {
            return 0;
        } else {
            return results.get(0).intValue();
        }

    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed formUUID before any query
     * runs.
     */
    public List<Integration> getIntegationsByFormUUIDAndType(String formUUID, IntegrationType type) {
        Query query = getSession().createQuery(GET_INTEGRATIONS_BY_FORM_UUID_AND_TYPE)
                .setParameter("formUUID", UUID.fromString(formUUID))
                .setParameter("type", type.name());
        return HibernateCastUtil.list(query);
    }

    /**
     * Finds integrations through the message panel's numeric id rather than its UUID; the join is
     * in GET_INTEGRATIONS_BY_FORM_ID_AND_TYPE.
     */
    public List<Integration> getIntegrationsByMsgPanelIdAndType(long messagePanelId, IntegrationType type) {
        Query query = getSession().createQuery(GET_INTEGRATIONS_BY_FORM_ID_AND_TYPE);
        query.setParameter("formId", messagePanelId);
        query.setParameter("type", type.name());
        return HibernateCastUtil.list(query);
    }

    /**
     * Returns only OutboundIntegration rows that are linked to the panel and have triggeredBy set.
     */
    public List<OutboundIntegration> getOutboundIntegrationsByMsgPanelId(long messagePanelId) {
        Query query = getSession().createQuery(GET_OUTBOUND_INTEGRATIONS_BY_FORM_ID);
        query.setParameter("formId", messagePanelId);
        return query.list();
    }

    /**
     * setMaxResults(1) keeps uniqueResult from failing when an application has more than one
     * script; the result is null when it has none.
     */
    public IntegrationScript getIntegrationScriptByApplicationId(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_BY_APPLICATION_ID);
        query.setParameter("applicationId", applicationId);
        query.setMaxResults(1);
        return (IntegrationScript) query.uniqueResult();
    }

    /**
     * Runs two queries: a count of logs completed after lastCompletedTime, and the per-integration
     * counter row. For example, three logs completed after that time give newLogs 3; with no
     * counter row, loggedRequestsRemaining is left as the new IntegrationLogStatus set it.
     */
    public IntegrationLogStatus getIntegrationLogStatusByTime(long integrationId, Date lastCompletedTime) {
        IntegrationLogStatus integrationLogStatus = new IntegrationLogStatus();

        Query query = getSession().createQuery(COUNT_LOG_SINCE_TSTAMP_FOR_INTEGRATION);
        query.setParameter("integrationId", integrationId);
        query.setParameter("since_tstamp", lastCompletedTime);

        Long newLogCount = (Long) query.uniqueResult();
        // A null result is turned into 0 so the intValue call below cannot throw.
        if (newLogCount == null || newLogCount < 1) {
            newLogCount = 0l;
        }
        integrationLogStatus.setNewLogs(newLogCount.intValue());

        query = getSession().createQuery(GET_INTEGRATION_LOG_COUNT_BY_INTEGRATION_ID);
        query.setParameter("integrationId", integrationId);
        IntegrationLogCounter integrationLogCounter = (IntegrationLogCounter) query.uniqueResult();
        if (integrationLogCounter != null) {
            integrationLogStatus.setLoggedRequestsRemaining(integrationLogCounter.getRequestsToLog());
        }

        return integrationLogStatus;
    }

    /**
     * Returns at most the 50 newest logs. Each alias is given its Hibernate type, and the job
     * result has the "job" key removed by the SQL.
     */
    public List<IntegrationLog> getIntegrationLogsByIntegrationId(long integrationId) {
        NativeQuery query = getSession().createNativeQuery(GET_INTEGRATION_LOGS_BY_TIME_DESC);

        query.setParameter("integrationId", integrationId);
        query.setMaxResults(50); // cap on the number of returned logs

        query.addScalar("id", StandardBasicTypes.LONG);
        query.addScalar("orgId", StandardBasicTypes.LONG);
        query.addScalar("applicationId", StandardBasicTypes.LONG);
        query.addScalar("integrationId", StandardBasicTypes.LONG);

        // createdDate maps as a date only, while whenCreated and jobCompletedTime keep the time of
        // day.
        query.addScalar("createdDate", StandardBasicTypes.DATE);
        query.addScalar("whenCreated", StandardBasicTypes.TIMESTAMP);

        query.addScalar("uuid", StandardBasicTypes.UUID_CHAR);
        query.addScalar("jobCompletedTime", StandardBasicTypes.TIMESTAMP);
        // No type is given here, so Hibernate infers the type of the json column.
        query.addScalar("jobResult");

        // Builds IntegrationLog objects from the aliases. They are plain beans, not managed
        // entities, so changing them persists nothing.
        query.setResultTransformer(Transformers.aliasToBean(IntegrationLog.class));

        return HibernateCastUtil.list(query);
    }

    /**
     * Returns null when the UUID is unknown or belongs to another org; a malformed logUUID throws
     * IllegalArgumentException.
     */
    public IntegrationLog getIntegrationLogByLogUUID(long orgId, String logUUID) {
        Query query = getSession().createQuery(GET_INTEGRATION_LOGS_BY_UUID)
                .setParameter("uuid", UUID.fromString(logUUID))
                .setParameter("orgId", orgId);
        return ((IntegrationLog) query.uniqueResult());
    }

    /**
     * Sets both flags in one bulk update; an unknown id changes no rows and raises no error.
     */
    public void updateIntegrationStatus(boolean deployed, boolean floodControlEnabled, long id) {
        Query query = getSession().createQuery(UPDATE_INTEGRATION_STATUS);
        query.setParameter("deployed", deployed);
        query.setParameter("flood_control", floodControlEnabled);
        query.setParameter("id", id);
        query.executeUpdate();
    }

    /**
     * Stores the operation as its enum name; makeCompatible uses this to write the new operation
     * after evicting the old object.
     */
    public void updateIntegrationOperation(IntegrationOperation operation, long id) {
        Query query = getSession().createQuery(UPDATE_INTEGRATION_OPERATION);
        query.setParameter("operation", operation.name());
        query.setParameter("id", id);
        query.executeUpdate();
    }

    /**
     * Reloads by id so that a detached or partly filled Integration can still be deleted; an id
     * with no row is ignored.
     */
    public void delete(Integration integration) {
        Integration loaded = getSession().get(Integration.class, integration.getId());
        if (loaded != null) {
            getSession().delete(loaded);
        }
    }

    public Integration getIntegrationById(long integrationId) {
        return getSession().get(Integration.class, integrationId);
    }

    /**
     * Looks up by the public UUID instead of the numeric id; a malformed string throws
     * IllegalArgumentException.
     */
    public Integration getIntegrationByUuid(String integrationUuid) {
        Query query = getSession().createQuery(GET_INTEGRATION_BY_UUID);
        query.setParameter("uuid", UUID.fromString(integrationUuid));
        return ((Integration) query.uniqueResult());
    }

    public IntegrationAssociation getIntegrationAssociationById(long integrationAssociationId) {
        return getSession().get(IntegrationAssociation.class, integrationAssociationId);
    }

    /**
     * uniqueResult returns null when there is no association and throws when more than one row
     * matches.
     */
    public IntegrationAssociation getIntegrationAssociationByPerson(long integrationId, long personId) {
        Query query = getSession().createQuery(GET_INTEGRATION_ASSOCIATION_BY_PERSON);
        query.setParameter("integrationId", integrationId);
        query.setParameter("personId", personId);
        return ((IntegrationAssociation) query.uniqueResult());
    }

    public IntegrationScript getIntegrationScriptById(long scriptId) {
        return getSession().get(IntegrationScript.class, scriptId);
    }

    public IntegrationEndpoint getIntegrationEndpointById(long endpointId) {
        return getSession().get(IntegrationEndpoint.class, endpointId);
    }

    public IntegrationEndpoint getIntegrationEndpointByUUID(UUID uuid) {
        Query q = getSession().createQuery(GET_ENDPOINT_BY_UUID);
        q.setParameter("uuid", uuid);
        return ((IntegrationEndpoint) q.uniqueResult());
    }

    public IntegrationConstant getIntegrationConstantById(long constantId) {
        return getSession().get(IntegrationConstant.class, constantId);
    }

    public IntegrationSharedFunction getIntegrationSharedFunctionById(long sharedFunctionId) {
        return getSession().get(IntegrationSharedFunction.class, sharedFunctionId);
    }

    public IntegrationScriptStep getIntegrationScriptStepById(long scriptStepId) {
        return getSession().get(IntegrationScriptStep.class, scriptStepId);
    }

    /**
     * The counter's primary key is the integration id, so this takes the integration id, not a
     * separate counter id.
     */
    public IntegrationLogCounter getIntegrationLogCounterById(long integrationId) {
        return getSession().get(IntegrationLogCounter.class, integrationId);
    }

    /**
     * Case-insensitive lookup within one application, shared by the name checks below.
     */
    public Integration getIntegrationByNameAndApplicationId(String name, long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_BY_NAME_AND_APPLICATION_ID);
        query.setParameter("name", name);
        query.setParameter("applicationId", applicationId);
        return ((Integration) query.uniqueResult());
    }

    /**
     * The endpoint type is bound as its enum name; XM_FORM endpoints are not excluded here.
     */
    public List<IntegrationEndpoint> getIntegrationEndpointsByTypeAndApplicationId(IntegrationEndpointType type, long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_ENDPOINTS_BY_TYPE_AND_APPLICATION_ID)
                .setParameter("type", type.name())
                .setParameter("applicationId", applicationId);

        return HibernateCastUtil.list(query);
    }

    public IntegrationEndpoint getIntegrationEndpointByNameAndApplicationId(String name, long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_ENDPOINT_BY_NAME_AND_APPLICATION_ID);
        query.setParameter("name", name);
        query.setParameter("applicationId", applicationId);
        return ((IntegrationEndpoint) query.uniqueResult());
    }

    public IntegrationConstant getIntegrationConstantByNameAndApplicationId(String name, long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_CONSTANT_BY_NAME_AND_APPLICATION_ID);
        query.setParameter("name", name);
        query.setParameter("applicationId", applicationId);
        return ((IntegrationConstant) query.uniqueResult());
    }

    public IntegrationSharedFunction getIntegrationSharedFunctionByNameAndApplicationId(String name, long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SHARED_FUNCTION_BY_NAME_AND_APPLICATION_ID);
        query.setParameter("name", name);
        query.setParameter("applicationId", applicationId);
        return ((IntegrationSharedFunction) query.uniqueResult());
    }

    /**
     * applicationId is a Long here, so the shared-step lookups can pass it through unchanged.
     */
    public IntegrationScriptStep getIntegrationScriptStepByNameAndApplicationId(String name, Long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_STEP_BY_NAME_AND_APPLICATION_ID);
        query.setParameter("name", name);
        query.setParameter("applicationId", applicationId);
        return ((IntegrationScriptStep) query.uniqueResult());
    }

    /**
     * Reports the name as taken only when another integration in the same application, with a
     * different id, has it ignoring case, so saving an integration under its own name passes.
     */
    public boolean isIntegrationNameUnique(Integration integration) {
        NullUtil.assertNotNull(integration, "integration");

        boolean isUnique = true;
        Integration loaded = getIntegrationByNameAndApplicationId(integration.getName(), integration.getApplicationId());
        if (loaded != null && loaded.getName().equalsIgnoreCase(integration.getName()) && loaded.getId() != integration.getId()) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * Returns true when an integration with this name exists in the application, ignoring case,
     * and false otherwise.
     */
    public boolean doesIntegrationNameExist(String name, long applicationId) {
        boolean isUnique = true;
        Integration loaded = getIntegrationByNameAndApplicationId(name, applicationId);
        if (loaded == null || !loaded.getName().equalsIgnoreCase(name)) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * Same rule as for integrations: a case-insensitive match on another endpoint id in the
     * application makes the name non-unique.
     */
    public boolean isIntegrationEndpointNameUnique(IntegrationEndpoint integrationEndpoint) {
        NullUtil.assertNotNull(integrationEndpoint, "integrationEndpoint");

        boolean isUnique = true;
        IntegrationEndpoint loaded = getIntegrationEndpointByNameAndApplicationId(integrationEndpoint.getName(), integrationEndpoint.getApplicationId());
        if (loaded != null && loaded.getName().equalsIgnoreCase(integrationEndpoint.getName()) && loaded.getId() != integrationEndpoint.getId()) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * Returns true only when an endpoint with the name, ignoring case, is found in the
     * application.
     */
    public boolean doesIntegrationEndpointNameExist(String name, long applicationId) {
        boolean isUnique = true;
        IntegrationEndpoint loaded = getIntegrationEndpointByNameAndApplicationId(name, applicationId);
        if (loaded == null || !loaded.getName().equalsIgnoreCase(name)) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * Uses case-sensitive equals, in line with the exact-case constant query, so "Key" and "key"
     * can both exist.
     */
    public boolean isIntegrationConstantNameUnique(IntegrationConstant integrationConstant) {
        NullUtil.assertNotNull(integrationConstant, "integrationConstant");

        boolean isUnique = true;
        IntegrationConstant loaded = getIntegrationConstantByNameAndApplicationId(integrationConstant.getName(), integrationConstant.getApplicationId());
        if (loaded != null && loaded.getName().equals(integrationConstant.getName()) && loaded.getId() != integrationConstant.getId()) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * A case-insensitive match held by a different shared function id makes the name non-unique.
     */
    public boolean isIntegrationSharedFunctionNameUnique(IntegrationSharedFunction integrationSharedFunction) {
        NullUtil.assertNotNull(integrationSharedFunction, "integrationSharedFunction");

        boolean isUnique = true;
        IntegrationSharedFunction loaded = getIntegrationSharedFunctionByNameAndApplicationId(integrationSharedFunction.getName(), integrationSharedFunction.getApplicationId());
        if (loaded != null && loaded.getName().equalsIgnoreCase(integrationSharedFunction.getName()) && loaded.getId() != integrationSharedFunction.getId()) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * The lookup goes through the applicationId of the step itself, so a shared step with a null
     * applicationId is checked against shared steps only if the query matches null, which an
     * equality test does not.
     */
    public boolean isIntegrationScriptStepNameUnique(IntegrationScriptStep integrationScriptStep) {
        NullUtil.assertNotNull(integrationScriptStep, "integrationScriptStep");

        boolean isUnique = true;
        IntegrationScriptStep loaded = getIntegrationScriptStepByNameAndApplicationId(integrationScriptStep.getName(), integrationScriptStep.getApplicationId());
        if (loaded != null && loaded.getName().equalsIgnoreCase(integrationScriptStep.getName()) && loaded.getId() != integrationScriptStep.getId()) {
            isUnique = false;
        }
        return isUnique;
    }

    /**
     * A null or empty trigger id always counts as unique. Otherwise the check looks across all
     * applications and fails if any integration, including this one once saved, already uses the
     * trigger id.
     */
    public boolean isTriggerIdUnique(Integration integration) {
        if (StringUtils.isEmpty(integration.getTriggerId()))
            return true;
        Query query = getSession().createQuery(GET_INTEGRATION_BY_TRIGGER_ID);
        query.setParameter("triggerId", integration.getTriggerId());
        return query.list().size() == 0;
    }

    /**
     * Inserts or merges an integration, and the caller must use the returned object. A new one
     * gets a fresh UUID and the generated id. An existing one has its trigger id checked only when
     * it changes, has a subclass change handled first, and is then merged.
     */
    public Integration save(Integration integration) {
        NullUtil.assertNotNull(integration, "integration");

        // An id with no stored row is treated as a new integration.
        Integration existingIntegration = getIntegrationById(integration.getId());

        if (existingIntegration == null) {
            /*  new integration */
            if (!isTriggerIdUnique(integration)) {
                // Thrown before anything is written, so a duplicate trigger id leaves the database
                // unchanged.
                throw new InvalidParameterException("Integration with trigger name [" + integration.getTriggerId() + "] exists already.");
            }
            integration.setUuid(UUID.randomUUID());
            integration.setId((Long) getSession().save(integration));
        } else {
            // Checking only when the trigger id changes stops the integration's own stored row
            // from failing the uniqueness test.
            if (!StringUtils.isEmpty(integration.getTriggerId()) && !integration.getTriggerId().equals(existingIntegration.getTriggerId())) {
                if (!isTriggerIdUnique(integration)) {
                    throw new InvalidParameterException("Integration with trigger name [" + integration.getTriggerId() + "] exists already.");
                }
            }
            // Exact class comparison, so a change between Integration subclasses is caught even
            // when both share a parent.
            if (existingIntegration.getClass() != integration.getClass()) {
                integration = makeCompatible(integration, existingIntegration);
            }
            // merge copies the state onto the managed instance and returns that instance; the
            // argument stays detached.
            integration = (Integration) getSession().merge(integration);
        }

        return integration;
    }

    /**
     * Clears the fields specific to the old subclass, flushes, evicts the old object and writes
     * the new operation with a bulk update. It then calls save again, which reloads the row and
     * merges it if the classes now match, or runs this method again if they do not. The outer save
     * then merges the returned instance once more.
     */
    private Integration makeCompatible(Integration integration, Integration existingIntegration) {
        // only webhook and integration agent integrations carry type specific data to clean up
        if (existingIntegration instanceof SendWebhookIntegration) {
            // throw away the webhook endpoint data
            SendWebhookIntegration whi = (SendWebhookIntegration) existingIntegration;
            // Clearing the endpoint reference and path keeps the old webhook columns from staying
            // on a row that changes type.
            whi.setEndpointId(null);
            whi.setEndpointPath(null);
            getSession().save(whi);
        } else if (existingIntegration instanceof SendToIaIntegration) {
            // throw away the integration agent data
            SendToIaIntegration sti = (SendToIaIntegration) existingIntegration;
            // Clears the fields specific to the old subclass so they are not left on the row after
            // its type changes.
            sti.setIntegrationService(null);
            sti.setIntegrationAgentId(null);
            getSession().save(sti);
        }
        // after save, the session is reset so the old type is not kept loaded

        getSession().flush();
        // Without the evict, the next get would return the cached object of the old class instead
        // of reading the row again.
        getSession().evict(existingIntegration);

        // restore the operation of the new integration after evict
        updateIntegrationOperation(integration.getOperation(), integration.getId());

        // call save to persist the new integration
        save(integration);
        return integration;
    }

    /**
     * Inserts when no association has this id, otherwise merges; the merged copy is returned.
     */
    public IntegrationAssociation save(IntegrationAssociation integrationAuth) {
        NullUtil.assertNotNull(integrationAuth, "integrationAuthentication");

        IntegrationAssociation existingAuth = getIntegrationAssociationById(integrationAuth.getId());

        if (existingAuth == null) {
            integrationAuth.setId((Long) getSession().save(integrationAuth));
        } else {
            integrationAuth = (IntegrationAssociation) getSession().merge(integrationAuth);
        }

        return integrationAuth;
    }

    /**
     * Same insert-or-merge rule as the other saves, keyed on the script's id.
     */
    public IntegrationScript save(IntegrationScript integrationScript) {
        NullUtil.assertNotNull(integrationScript, "integrationScript");

        IntegrationScript existingScript = getIntegrationScriptById(integrationScript.getId());

        if (existingScript == null) {
            integrationScript.setId((Long) getSession().save(integrationScript));
        } else {
            integrationScript = (IntegrationScript) getSession().merge(integrationScript);
        }

        return integrationScript;
    }

    /**
     * For a new endpoint, save assigns the id and the object itself is returned. For an existing
     * one, a null password keeps the stored password, while an empty string is not null and
     * replaces it.
     */
    public IntegrationEndpoint save(IntegrationEndpoint integrationEndpoint) {
        NullUtil.assertNotNull(integrationEndpoint, "integrationEndpoint");

        IntegrationEndpoint existingEndpoint = getIntegrationEndpointById(integrationEndpoint.getId());

        if (existingEndpoint == null) {
            integrationEndpoint.setId((Long) getSession().save(integrationEndpoint));
            return integrationEndpoint;
        }
        if (integrationEndpoint.getPassword() == null) {  // a null password keeps the existing one
            integrationEndpoint.setPassword(existingEndpoint.getPassword());
        }

        return (IntegrationEndpoint) getSession().merge(integrationEndpoint);
    }

    /**
     * Insert-or-merge keyed on the constant's id; the returned object is the one to keep using.
     */
    public IntegrationConstant save(IntegrationConstant integrationConstant) {
        NullUtil.assertNotNull(integrationConstant, "integrationConstant");

        IntegrationConstant existingConstant = getIntegrationConstantById(integrationConstant.getId());

        if (existingConstant == null) {
            integrationConstant.setId((Long) getSession().save(integrationConstant));
        } else {
            integrationConstant = (IntegrationConstant) getSession().merge(integrationConstant);
        }

        return integrationConstant;
    }

    /**
     * The counter's id is the integration id set by the caller, so persist is used and no
     * generated id is read back.
     */
    public IntegrationLogCounter save(IntegrationLogCounter integrationLogCounter) {
        NullUtil.assertNotNull(integrationLogCounter, "integrationLogCounter");
        IntegrationLogCounter existingLogCounter = getIntegrationLogCounterById(integrationLogCounter.getIntegrationId());

        if (existingLogCounter == null) {
            getSession().persist(integrationLogCounter);
        } else {
            integrationLogCounter = (IntegrationLogCounter) getSession().merge(integrationLogCounter);
        }

        return integrationLogCounter;
    }

    /**
     * Insert-or-merge keyed on the shared function's id.
     */
    public IntegrationSharedFunction save(IntegrationSharedFunction integrationSharedFunction) {
        NullUtil.assertNotNull(integrationSharedFunction, "integrationSharedFunction");

        IntegrationSharedFunction existingSharedFunction = getIntegrationSharedFunctionById(integrationSharedFunction.getId());

        if (existingSharedFunction == null) {
            integrationSharedFunction.setId((Long) getSession().save(integrationSharedFunction));
        } else {
            integrationSharedFunction = (IntegrationSharedFunction) getSession().merge(integrationSharedFunction);
        }

        return integrationSharedFunction;
    }

    /**
     * UUIDs are assigned before the step is written, so the step and all its inputs and outputs
     * have one when save or merge runs.
     */
    public IntegrationScriptStep save(IntegrationScriptStep integrationScriptStep) {
        NullUtil.assertNotNull(integrationScriptStep, "integrationScriptStep");

        IntegrationScriptStep existingScriptStep = getIntegrationScriptStepById(integrationScriptStep.getId());
        boolean isNewScriptStep = existingScriptStep == null;
        integrationScriptStep = prepareSave(integrationScriptStep, isNewScriptStep);
        if (isNewScriptStep) {
            getSession().save(integrationScriptStep);
            return integrationScriptStep;
        }
        return (IntegrationScriptStep) getSession().merge(integrationScriptStep);
    }

    /**
     * A new step gets fresh UUIDs for itself and every input and output, even ones already set. An
     * existing step keeps its UUIDs and fills in only the missing ones.
     */
    private IntegrationScriptStep prepareSave(IntegrationScriptStep integrationScriptStep, boolean isNew) {
        if (isNew || integrationScriptStep.getUuid() == null) {
            integrationScriptStep.setUuid(UUID.randomUUID());
        }
        integrationScriptStep.getInputs().forEach(i -> prepareSave(i, isNew));
        integrationScriptStep.getOutputs().forEach(o -> prepareSave(o, isNew));
        return integrationScriptStep;
    }

    /**
     * Generic over IntegrationScriptStepField so the same UUID rule serves both inputs and
     * outputs.
     */
    private <T extends IntegrationScriptStepField> T prepareSave(T field, boolean isNew) {
        if (isNew || field.getUuid() == null) {
            field.setUuid(UUID.randomUUID());
        }
        return field;
    }

    /**
     * Unpaged list of the application's non-XM_FORM endpoints, in the same order as the buffered
     * version.
     */
    public List<IntegrationEndpoint> getIntegrationEndpoints(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_ENDPOINTS_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Runs the count query, then fetches one page. For example, startIndex 20 and pageSize 10
     * return rows 21 to 30 of the sorted list, while totalSize holds the full count for the pager.
     */
    public BufferedResults<IntegrationEndpoint> getIntegrationEndpointsBuffered(long applicationId, int startIndex, int pageSize) {
        long totalSize = countIntegrationEndpoints(applicationId);
        Query query = getSession().createQuery(GET_INTEGRATION_ENDPOINTS_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId)
                .setFirstResult(startIndex)
                .setMaxResults(pageSize);
        List<IntegrationEndpoint> results = HibernateCastUtil.list(query);

        BufferedResults<IntegrationEndpoint> bufferedResults = new BufferedResults<IntegrationEndpoint>();
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(pageSize);
        bufferedResults.setResults(results);
        bufferedResults.setTotalSize(totalSize);

        return bufferedResults;
    }

    /**
     * HQL count returns a Long, which the cast unboxes; a count query always returns one row, so
     * there is no null to handle.
     */
    private long countIntegrationEndpoints(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_ENDPOINT_COUNT_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId);
        return (long) query.uniqueResult();
    }

    /**
     * Loads the endpoint before deleting it, so an unknown id is a no-op; flow blocks that refer
     * to it can be found with getFlowBlocksUsingEndpoint.
     */
    public void deleteIntegrationEndpoint(long integrationEndpointId) {
        IntegrationEndpoint loaded = getSession().get(IntegrationEndpoint.class, integrationEndpointId);
        if (loaded != null) {
            getSession().delete(loaded);
        }
    }

    public List<IntegrationConstant> getIntegrationConstants(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_CONSTANTS_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Same count-then-page pattern as the endpoints, using the name-ordered constant query.
     */
    public BufferedResults<IntegrationConstant> getIntegrationConstantsBuffered(long applicationId, int startIndex, int pageSize) {
        long totalSize = countIntegrationConstants(applicationId);
        Query query = getSession().createQuery(GET_INTEGRATION_CONSTANTS_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId)
                .setFirstResult(startIndex)
                .setMaxResults(pageSize);
        List<IntegrationConstant> results = HibernateCastUtil.list(query);

        BufferedResults<IntegrationConstant> bufferedResults = new BufferedResults<IntegrationConstant>();
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(pageSize);
        bufferedResults.setResults(results);
        bufferedResults.setTotalSize(totalSize);

        return bufferedResults;
    }

    private long countIntegrationConstants(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_CONSTANT_COUNT_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId);
        return (long) query.uniqueResult();
    }

    /**
     * An unknown id is ignored and no exception is raised.
     */
    public void deleteIntegrationConstant(long integrationConstantId) {
        IntegrationConstant loaded = getSession().get(IntegrationConstant.class, integrationConstantId);
        if (loaded != null) {
            getSession().delete(loaded);
        }
    }

    public List<IntegrationSharedFunction> getIntegrationSharedFunctions(long applicationId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SHARED_FUNCTION_BY_APPLICATION_ID)
                .setParameter("applicationId", applicationId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Without shared steps, built-in steps are excluded too; with shared steps, the query keeps
     * every step of the application or with a null applicationId, built-in ones included.
     */
    public List<IntegrationScriptStep> getIntegrationScriptSteps(long applicationId, boolean includeSharedSteps) {
        Query query = getSession().createQuery((!includeSharedSteps) ?
                GET_INTEGRATION_SCRIPT_STEP_BY_APPLICATION_ID :
                GET_INTEGRATION_SCRIPT_STEP_BY_APPLICATION_ID_INCLUDING_SHARED_STEPS)
                .setParameter("applicationId", applicationId);
        return HibernateCastUtil.list(query);
    }

    /**
     * The parameter is bound to the scriptStep association; results follow their position order.
     */
    public List<IntegrationScriptStepInput> getIntegrationScriptStepInputs(long scriptStepId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_STEP_INPUT_BY_SCRIPT_STEP_ID)
                .setParameter("scriptStepId", scriptStepId);
        return HibernateCastUtil.list(query);
    }

    public List<IntegrationScriptStepOutput> getIntegrationScriptStepOutputs(long scriptStepId) {
        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_STEP_OUTPUT_BY_SCRIPT_STEP_ID)
                .setParameter("scriptStepId", scriptStepId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Loads the shared function first, so deleting an id that is already gone does nothing.
     */
    public void deleteIntegrationSharedFunction(long integrationSharedFunctionId) {
        IntegrationSharedFunction integrationSharedFunction = getSession().get(IntegrationSharedFunction.class, integrationSharedFunctionId);
        if (integrationSharedFunction != null) {
            getSession().delete(integrationSharedFunction);
        }
    }

    public void deleteIntegrationScriptStep(long integrationScriptStepId) {
        IntegrationScriptStep integrationScriptStep = getSession().get(IntegrationScriptStep.class, integrationScriptStepId);
        if (integrationScriptStep != null) {
            getSession().delete(integrationScriptStep);
        }
    }

    /**
     * Returns null for a null or empty value; otherwise the text is decoded with
     * StringUtility.decode and decrypted with aesDecrypt using the integration key constant.
     */
    private String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return null;
        }

        return StringUtility.aesDecrypt(PermissionConstants.INTEGRATION_ENCRYPTION_KEY, StringUtility.decode(encryptedPassword));
    }

    /**
     * The day count is built into the interval literal. Math.abs turns -30 into 30, so the delete
     * always looks back in time instead of forward.
     */
    public void purgeExpiredIntegrationTickets(long archivePeriodDays) {
        // a negative value would turn the interval around and purge current data
        archivePeriodDays = Math.abs(archivePeriodDays);

        // With 30 days, this removes tickets whose expiry time is more than 30 days before now.
        String query = "DELETE FROM integration_tickets WHERE expiry_time < (CURRENT_TIMESTAMP - INTERVAL '" + archivePeriodDays + " DAYS') ";
        NativeQuery q = getSession().createNativeQuery(query);
        q.executeUpdate();
    }

    /**
     * Same pattern as the ticket purge, but the age is measured from when_created instead of an
     * expiry time.
     */
    public void purgeExpiredIntegrationLogs(long archivePeriodDays) {
        // a negative value would turn the interval around and purge current data
        archivePeriodDays = Math.abs(archivePeriodDays);

        String query = "DELETE FROM integration_logs WHERE when_created < (CURRENT_TIMESTAMP - INTERVAL '" + archivePeriodDays + " DAYS') ";
        NativeQuery q = getSession().createNativeQuery(query);
        q.executeUpdate();
    }

    /**
     * Because of the LEFT JOINs, an agent with no linked API key still produces a row with a null
     * userId, and an agent with several keys produces several rows.
     */
    public List<BigInteger> getIntegrationAgentOwners(long integrationId) {

        Query q = getSession().createNativeQuery(SQL_GET_INTEGRATION_OWNERS)
                .addScalar("userId")
                .setParameter("id", integrationId);
        return q.list();
    }

    /**
     * Builds a map from agent UUID to friendly name; the UUID is cast to text in SQL and parsed
     * back here, and a repeated UUID keeps the last name read.
     */
    public Map<UUID, String> getXAgentsForIntegration(long integrationId) {
        String query = "SELECT cast(ia.xagent_uuid as VARCHAR) as uuidStr, ag.friendly_name from integrations_xagents ia " +
                "INNER JOIN xagents ag ON ag.uuid = ia.xagent_uuid " +
                "where ia.integration_id = :integrationId";
        Query q = getSession().createNativeQuery(query)
                .addScalar("uuidStr")
                .addScalar("friendly_name")
                .setParameter("integrationId", integrationId);
        List<Object[]> qres = q.list();
        Map<UUID, String> results = new HashMap<>();
        for (Object[] res : qres) {
            results.put(UUID.fromString((String) res[0]), (String) res[1]);
        }

        return results;
    }

    /**
     * Removes every agent link of the integration and returns the number of rows deleted.
     */
    public int deleteAgents(Integration integration) {
        String query = "DELETE FROM integrations_xagents WHERE integration_id = :integrationId";
        NativeQuery q = getSession().createNativeQuery(query);
        q.setParameter("integrationId", integration.getId());
        return q.executeUpdate();
    }

    /**
     * Only inserts rows, one executeUpdate per UUID on a single reused query with the parameters
     * rebound each time. Replacing an integration's agents takes a deleteAgents call first, and an
     * empty list inserts nothing.
     */
    public void saveAgentsForIntegration(Integration integration, List<UUID> agentsUuid) {
        Long integrationId = integration.getId();
        String query = "INSERT INTO integrations_xagents (integration_id, xagent_uuid) " +
                " VALUES (:integrationId, cast(:xagentUuid as UUID))";
        NativeQuery q = getSession().createNativeQuery(query);
        agentsUuid.forEach(uuid -> {
            q.setParameter("integrationId", integrationId);
            q.setParameter("xagentUuid", uuid.toString());
            q.executeUpdate();
        });
    }

    /**
     * Matches the outbound integration whose responseChoiceId equals the given id; it is null when
     * none matches and throws if several match.
     */
    public OutboundIntegration getIntegratioForResponseChoice(GwtFriendlyUuid id) {
        return (OutboundIntegration) getSession().createQuery("SELECT oi From OutboundIntegration oi where oi.responseChoiceId = :id")
                .setParameter("id", id)
                .uniqueResult();
    }

    /**
     * Maps each integration id to the message panel id found through its default form UUID. An
     * empty input returns early so no query runs with an empty IN list.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Long> getMessagePanelIds(Collection<Long> integrationIds) {
        if (integrationIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Object[]> results = getSession()
                .createNativeQuery("SELECT i.integration_id, mp.message_panel_id FROM integrations i "
                        + "join message_panel mp on cast(i.default_form_uuid as text) = mp.uuid "
                        + "WHERE i.integration_id in (:ids)")
                .setParameterList("ids", integrationIds)
                .list();
        // The casts follow the driver's numeric types for the two columns. Collectors.toMap throws
        // IllegalStateException if one integration matches more than one panel.
        return results.stream()
                .collect(Collectors.toMap(o -> ((BigInteger) o[0]).longValue(), o -> ((BigDecimal) o[1]).longValue()));
    }

    /**
     * Names are lowercased here to match lower(name) in the query. Steps whose applicationId is
     * null never match, so shared steps are not returned.
     */
    public List<IntegrationScriptStep> getScriptStepsByNames(long applicationId, List<String> names) {
        List<String> lowNames = names.stream().map(String::toLowerCase).collect(Collectors.toList());

        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_STEP_BY_NAMES_AND_APPLICATION_ID)
                .setParameter("applicationId", applicationId)
                .setParameterList("names", lowNames);
        return HibernateCastUtil.list(query);
    }

    /**
     * Each identifier must be a valid UUID string, or UUID.fromString throws before the query
     * runs; shared steps are included.
     */
    public List<IntegrationScriptStep> getIntegrationScriptStepsByIdentifiers(long applicationId, List<String> identifiers) {
        Query query = getSession().createQuery(GET_INTEGRATION_SCRIPT_STEP_BY_IDS_AND_APPLICATION_ID)
                .setParameter("applicationId", applicationId)
                .setParameterList("uuids", identifiers.stream().map(i -> UUID.fromString(i)).collect(Collectors.toList()));
        return HibernateCastUtil.list(query);
    }

    /**
     * Integration counts as having a flow design when at least one edge leaves a block that refers
     * to it; the native count comes back as a BigInteger.
     */
    public boolean hasFlowDesigner(long integrationId) {
        Query query = getSession().createNativeQuery(SQL_CHECK_IF_INTEGRATION_HAS_FLOW_DESIGN)
                .setParameter("id", integrationId);
        return ((BigInteger) query.uniqueResult()).intValue() > 0;
    }

    /**
     * Returns all flow blocks that use provided endpoint UUID
     */
    public List<FlowBlock> getFlowBlocksUsingEndpoint(UUID endpointId) {
        // The endpoint's UUID is compared with the block's endpoint field, so callers pass the
        // UUID rather than the numeric id.
        Query query = getSession().createQuery(SQL_GET_INTEGRATION_ENDPOINTS_USED_IN_FLOW_BLOCKS)
                .setParameter("endpoint_id", endpointId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Returns every flow block on any canvas whose applicationId equals the given UUID.
     */
    public List<FlowBlock> getFlowBlocksInApplication(UUID applicationId) {
        Query query = getSession().createQuery(SQL_GET_FLOW_BLOCKS_IN_PLAN)
                .setParameter("application_id", applicationId);
        return HibernateCastUtil.list(query);
    }
}
