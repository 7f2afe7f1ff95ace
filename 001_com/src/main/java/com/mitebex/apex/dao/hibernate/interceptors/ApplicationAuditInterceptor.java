/*
 * Hooks into Hibernate in two places: entity and collection events, and the SQL text of each
 * prepared statement. On insert, flush and delete events it stamps the acting user id, updater
 * UUID and organization UUID onto entities. It writes the same values into Hibernate's state
 * arrays, and it queues audit revisions with the revision auditing service. Those queued revisions
 * are emitted only after a committed transaction. In inspect, non-select statements on registered
 * tables are either swapped for stored-procedure calls or rewritten to set WEB_UPDATED and related
 * columns. The acting user comes from internalUserId when set, otherwise from the logged-in user
 * registry.
 */
package com.mitebex.apex.dao.hibernate.interceptors;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.mitebex.apex.model.AbstractAuditServiceRevisionable;
import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.AuditableTableRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.registry.CustomerRegistry;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.model.time.Group;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.revisions.AuditServiceRevision;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureChildObject;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObject;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObjectBase;
import com.quabelor.revisions.AuditServiceRevisionableChangeCaptureObjectGWTSafe;
import com.quabelor.revisions.AuditServiceRevisionableChildObject;
import com.quabelor.revisions.AuditServiceRevisionableObject;
import com.quabelor.revisions.GroupSupervisorAuditServiceRevisionableObject;
import com.quabelor.revisions.service.RevisionAuditingService;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.collection.spi.PersistentList;
import org.hibernate.collection.spi.PersistentSet;
import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;

public class ApplicationAuditInterceptor extends EmptyInterceptor implements StatementInspector {

    private static final long serialVersionUID = -696148275429520368L;

    /**
     * Property name searched for, case-insensitively, in Hibernate's property name array when
     * comparing a person's previous and current web credential.
     */
    private static final String WEB_CREDENTIAL = "webCredential";

    private LoggedInUserRegistry loggedInUserRegistry;

    private AuditableTableRegistry auditableTableRegistry;

    /**
     * Reassigned on every non-select call to inspect from the registry's table name values, so it
     * reflects the registry at the time of each statement; it is empty when no registry is set.
     */
    private Collection<String> auditableTables;

	/**
	 * When non-null, this id replaces the logged-in user's id everywhere getUserId is used, both
	 * in entity stamping and in generated SQL.
	 */
	private Long internalUserId;

	private CustomerRegistry customerRegistry;

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Optional collaborator; every revision step below first checks it for null, so leaving it
     * unset turns off revision queuing and emission while keeping the field stamping and SQL
     * rewriting.
     */
    private transient RevisionAuditingService revisionAuditingService;

    public void setRevisionAuditingService(RevisionAuditingService revisionAuditingService) {
        this.revisionAuditingService = revisionAuditingService;
    }

    /**
     * Stamps webUpdated on the entity and its state before removal, then queues a DELETE revision
     * if the service says this delete is auditable.
     */
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (entity instanceof AuditableModelObject) {
            updateWebUpdated(entity, state, propertyNames);
        }

        if ((entity instanceof AuditServiceRevisionableObject)
                && (revisionAuditingService != null)
                && revisionAuditingService.isAuditableDelete((AuditServiceRevisionableObject) entity)) {
            AuditServiceRevision revision = new AuditServiceRevision(AuditServiceRevision.Operation.DELETE, (AuditServiceRevisionableObject) entity);
            revisionAuditingService.enqueueRevision(revision);
        }
    }

    /**
     * Revisions queued during the transaction are emitted only when it ended with COMMITTED
     * status; any other status skips emission here.
     */
    @Override
	public void afterTransactionCompletion(Transaction tx)
	{
		if ((tx.getStatus() == TransactionStatus.COMMITTED) && (revisionAuditingService != null))
			revisionAuditingService.emitRevisions();
	}

    /**
     * Hibernate treats a true return as a sign that the state array was changed and uses the new
     * values for the insert. Each step below ORs its result into stateUpdated, so one change from
     * any step is enough.
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        boolean stateUpdated = false;

        // Only logs a warning with a generated stack trace; the save still goes ahead unchanged.
        if (entity instanceof Person && !isWebCredsIsValid((Person) entity))
        {
            logger.warn("ACTO-394 issue detected - recipient has org id but recipient's web credential doesn't contain any for person: " + entity.toString(),
                    new RuntimeException("This exception was generated to get the stacktrace and is expected"));
        }

        if (entity instanceof AuditableModelObject) {
            stateUpdated = updateWebUpdated(entity, state, propertyNames);
        }

        if ((entity instanceof AuditServiceRevisionableObject)
                && (revisionAuditingService != null)
                && revisionAuditingService.isAuditableInsert((AuditServiceRevisionableObject) entity)) {
            AuditServiceRevision revision = new AuditServiceRevision(
            		AuditServiceRevision.Operation.INSERT, (AuditServiceRevisionableObject) entity
            );
            revisionAuditingService.enqueueRevision(revision);
        }

        // Saving a child also saves its owning revisionable object through the service, so the
        // parent's revision handling runs on child inserts.
        if ((entity instanceof AuditServiceRevisionableChildObject) && (revisionAuditingService != null)) {
            revisionAuditingService.saveRevisionableObject(((AuditServiceRevisionableChildObject) entity).getRevisionableObject());
        }

        // Stamping happens for any of the three change-capture kinds. The updater UUID is always
        // overwritten, while the organization UUID is filled only when the state holds null.
        if (entity instanceof AuditServiceRevisionableChangeCaptureObjectBase
                || entity instanceof AuditServiceRevisionableChangeCaptureChildObject
                || entity instanceof AuditServiceRevisionableChangeCaptureObjectGWTSafe) {
            stateUpdated |= updateUpdatedByUuid((AuditServiceRevisionableChangeCaptureObjectBase) entity, state, propertyNames);
            stateUpdated |= updateOrganizationUuid((AuditServiceRevisionableChangeCaptureObjectBase) entity, state, propertyNames);
        }

        return stateUpdated; 
    }
    
    /**
     * Flush-time counterpart of onSave, run for entities Hibernate found dirty. currentState is
     * the array Hibernate will write, so the helpers patch it in place. The return value tells
     * Hibernate whether they did.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,  String[] propertyNames, Type[] types) {

        boolean stateUpdated = false;

        // Compares the web credential in the previous and current state arrays rather than reading
        // the entity, so it catches a credential that loses its organization during this flush.
        if (entity instanceof Person && !isWebCredsIsValid(currentState, previousState, propertyNames))
        {
            logger.warn("ACTO-394 issue detected - recipient has org id but recipient's web credential doesn't contain any for person: " + entity.toString(),
                    new RuntimeException("This exception was generated to get the stacktrace and is expected"));
        }

        if (entity instanceof AuditableModelObject) {
            stateUpdated = updateWebUpdated(entity, currentState, propertyNames);
        }

        if ((entity instanceof AuditServiceRevisionableObject) && (revisionAuditingService != null))
        {
            // The operation is derived from the deletedId value in the state about to be written,
            // so a soft delete flushed as an update is queued as a DELETE revision.
            AuditServiceRevision.Operation operation = getOperation(currentState, propertyNames);

            if (revisionAuditingService.isAuditableUpdate((AuditServiceRevisionableObject) entity,
                currentState,
                previousState,
                propertyNames))
            {
                AuditServiceRevision revision = new AuditServiceRevision(operation,(AuditServiceRevisionableObject) entity);
                revisionAuditingService.enqueueRevision(revision);
            }
        }

        if ((entity instanceof AuditServiceRevisionableChildObject) && (revisionAuditingService != null)) {
            revisionAuditingService.saveRevisionableObject(((AuditServiceRevisionableChildObject) entity).getRevisionableObject());
        }

        // Here the first type checked is AuditServiceRevisionableChangeCaptureObject, whereas
        // onSave checks AuditServiceRevisionableChangeCaptureObjectBase.
        if (entity instanceof AuditServiceRevisionableChangeCaptureObject
                || entity instanceof AuditServiceRevisionableChangeCaptureChildObject
                || entity instanceof AuditServiceRevisionableChangeCaptureObjectGWTSafe) {
            stateUpdated |= updateUpdatedByUuid((AuditServiceRevisionableChangeCaptureObjectBase) entity, currentState, propertyNames);
            stateUpdated |= updateOrganizationUuid((AuditServiceRevisionableChangeCaptureObjectBase) entity, currentState, propertyNames);
        }

        return stateUpdated;
    }

    /**
     * For a group supervisor set with a stored snapshot, every person in the snapshot is reported
     * as a removed supervisor of the owning Group. Other collections only get the list stamping.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCollectionRemove(Object collection, Serializable key)
    {
        updatePersistentList(collection);

        if ((collection instanceof PersistentSet) &&
            (revisionAuditingService != null) &&
            revisionAuditingService.isGroupSupervisors((PersistentSet<Person>) collection) &&
            ((PersistentSet) collection).getStoredSnapshot() != null)
        {
            PersistentSet<Person> persistentSet = (PersistentSet<Person>) collection;
            emitGroupSupervisorsRemoved((Group) persistentSet.getOwner(),
                                        Sets.newHashSet(((Map<Serializable, Person>)persistentSet.getStoredSnapshot()).values()));
        }
    }

    /**
     * Diffs the stored snapshot against the live set to emit only real changes. For example, a
     * snapshot of {A, B} and a live set of {B, C} give added {C} and removed {A}, while B produces
     * no revision. Nothing is emitted when there is no snapshot.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public void onCollectionUpdate(Object collection, Serializable key)
    {
        updatePersistentList(collection);

        if ((collection instanceof PersistentSet) &&
            (revisionAuditingService != null) &&
            revisionAuditingService.isGroupSupervisors((PersistentSet<Person>) collection))
        {
            PersistentSet<Person> persistentSet = (PersistentSet<Person>) collection;
            Group group = (Group) persistentSet.getOwner();

            if (((PersistentSet) collection).getStoredSnapshot() != null)
            {
                Set<Person> oldSet = Sets.newHashSet(((Map<Serializable, Person>) persistentSet.getStoredSnapshot()).values());
                // The persistent set itself is the new membership. Sets.difference returns views
                // over both sets, so they are read while the emit loops run.
                Set<Person> newSet = persistentSet;

                Set<Person> addedPeople = Sets.difference(newSet, oldSet);
                emitGroupSupervisorsAdded(group, addedPeople);
                Set<Person> removedPeople = Sets.difference(oldSet, newSet);
                emitGroupSupervisorsRemoved(group, removedPeople);
            }
        }
    }

    /**
     * A recreated collection has no usable prior state, so every current member of a group
     * supervisor set is reported as added.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCollectionRecreate(Object collection, Serializable key)
    {
        updatePersistentList(collection);

        if ((collection instanceof PersistentSet) &&
            (revisionAuditingService != null) &&
            revisionAuditingService.isGroupSupervisors((PersistentSet<Person>) collection) )
        {
            PersistentSet<Person> persistentSet = (PersistentSet<Person>) collection;
            emitGroupSupervisorsAdded((Group) persistentSet.getOwner(), persistentSet);
        }
    }

    /**
     * Only PersistentList contents are touched. Each AbstractAuditServiceRevisionable element gets
     * the current updater UUID and organization UUID on the object itself, not in any state array.
     */
    private void updatePersistentList(Object collection)
    {
        if (collection instanceof PersistentList) {
            @SuppressWarnings("unchecked")
            PersistentList<Object> persistentList = (PersistentList<Object>)collection;
            Iterator<Object> iterator = persistentList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof AbstractAuditServiceRevisionable) {
                    AbstractAuditServiceRevisionable auditServiceRevisionable = (AbstractAuditServiceRevisionable) object;
                    auditServiceRevisionable.setUpdatedByUuid(getUpdatedByUuid());
                    auditServiceRevisionable.setOrgUuid(getOrganizationUuid());
                }
            }
        }
    }

    /**
     * Builds one GroupSupervisorAuditServiceRevisionableObject per added person, tagged with the
     * acting user id. An INSERT revision is queued only when the service deems that object
     * auditable.
     */
    private void emitGroupSupervisorsAdded(@Nonnull Group group, @Nonnull Set<Person> addedPeople)
    {
        if (revisionAuditingService == null)
        {
            return;
        }

        for(Person addedPerson : addedPeople)
        {
            GroupSupervisorAuditServiceRevisionableObject object =
                    new GroupSupervisorAuditServiceRevisionableObject(group, addedPerson.getUUID(), getUserId());
            if (revisionAuditingService.isAuditable(object))
            {
                AuditServiceRevision revision = new AuditServiceRevision(AuditServiceRevision.Operation.INSERT, object);
                revisionAuditingService.enqueueRevision(revision);
            }
        }
    }

    /**
     * Mirror of the added case, queuing DELETE revisions. An empty set queues nothing.
     */
    private void emitGroupSupervisorsRemoved(@Nonnull Group group, @Nonnull Set<Person> removedPeople)
    {
        if (revisionAuditingService == null)
        {
            return;
        }

        for(Person removedPerson : removedPeople)
        {
            GroupSupervisorAuditServiceRevisionableObject object = new GroupSupervisorAuditServiceRevisionableObject(group, removedPerson.getUUID(), getUserId());
            if (revisionAuditingService.isAuditable(object))
            {
                AuditServiceRevision revision = new AuditServiceRevision(AuditServiceRevision.Operation.DELETE, object);
                revisionAuditingService.enqueueRevision(revision);
            }
        }
    }

    /**
     * The name match ignores case and stops at the first match. The value is set on the entity and
     * then copied into state[i]. Hibernate builds the SQL from the state array, so changing only
     * the entity would not reach the database for this operation. Returns false if the entity has
     * no such property.
     */
    private boolean updateWebUpdated(Object entity, Object[] state, String[] propertyNames) {
        for (int i = 0; i < state.length; i++) {
            if (propertyNames[i].equalsIgnoreCase("webUpdated")) {
                ((AuditableModelObject) entity).setWebUpdated(getUserId());
                state[i] = ((AuditableModelObject) entity).getWebUpdated();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike updateWebUpdated, it goes on past the first match, so every matching property is
     * overwritten. The GWT-safe kind gets the UUID rebuilt from its string form as a
     * GwtFriendlyUuid, or null when no updater UUID is known. Other kinds get the UUID as is.
     */
    private boolean updateUpdatedByUuid(AuditServiceRevisionableChangeCaptureObjectBase entity, Object[] state, String[] propertyNames) {
        boolean propertyUpdated = false;
        for (int i = 0; i < state.length; i++) {
            if (isUpdatedByUuidProperty(propertyNames[i])) {
                if (entity instanceof AuditServiceRevisionableChangeCaptureObjectGWTSafe) {
                    UUID updatedBy = getUpdatedByUuid();
                    ((AuditServiceRevisionableChangeCaptureObjectGWTSafe) entity).setUpdatedByUuid(updatedBy == null ? null : new GwtFriendlyUuid(updatedBy.toString()));
                    state[i] = ((AuditServiceRevisionableChangeCaptureObjectGWTSafe) entity).getUpdatedByUuid();
                } else {
                    ((AuditServiceRevisionableChangeCaptureObject) entity).setUpdatedByUuid(getUpdatedByUuid());
                    state[i] = ((AuditServiceRevisionableChangeCaptureObject) entity).getUpdatedByUuid();
                }
                propertyUpdated = true;
            }
        }
        return propertyUpdated;
    }

    /**
     * Only fills a null organization slot, so an organization already present in the state is
     * kept. For example, a state with orgUuid already set returns false and leaves the entity
     * unchanged.
     */
    private boolean updateOrganizationUuid(AuditServiceRevisionableChangeCaptureObjectBase entity, Object[] state, String[] propertyNames) {
        boolean propertyUpdated = false;
        for (int i = 0; i < state.length; i++) {
            if (isOrgUuidProperty(propertyNames[i]) && state[i] == null) {
                if (entity instanceof AuditServiceRevisionableChangeCaptureObjectGWTSafe) {
                    UUID orgUuid = getOrganizationUuid();
                    ((AuditServiceRevisionableChangeCaptureObjectGWTSafe) entity).setOrgUuid(orgUuid == null ? null : new GwtFriendlyUuid(orgUuid.toString()));
                    state[i] = ((AuditServiceRevisionableChangeCaptureObjectGWTSafe) entity).getOrgUuid();
                } else {
                    ((AuditServiceRevisionableChangeCaptureObject) entity).setOrgUuid(getOrganizationUuid());
                    state[i] = ((AuditServiceRevisionableChangeCaptureObject) entity).getOrgUuid();
                }
                propertyUpdated = true;
            }
        }
        return propertyUpdated;
    }

    /**
     * A deletedId of -1 yields UPDATE, and any other value yields DELETE. For example, deletedId
     * 42 makes the flush a DELETE revision. Entities without a deletedId property always give
     * UPDATE. The value is read as a Long.
     */
    private AuditServiceRevision.Operation getOperation(Object[] state, String[] propertyNames) {
        for (int i = 0; i < state.length; i++) {
            if (isDeletedIdProperty(propertyNames[i])) {
                if (((Long) state[i]).longValue() != -1L) {
                    return AuditServiceRevision.Operation.DELETE;
                }            
            }
        }
        return AuditServiceRevision.Operation.UPDATE;
    }

    /**
     * Matches case-insensitively on the full name or a suffix, so both "updatedByUuid" and a name
     * such as "shiftUpdatedByUuid" count.
     */
    private boolean isUpdatedByUuidProperty(String propertyName) {
        return "updatedByUuid".equalsIgnoreCase(propertyName) || propertyName.toLowerCase().endsWith("updatedbyuuid");
    }

    /**
     * Same suffix rule: "orgUuid" and any name ending in "orguuid", ignoring case.
     */
    private boolean isOrgUuidProperty(String propertyName) {
        return "orgUuid".equalsIgnoreCase(propertyName) || propertyName.toLowerCase().endsWith("orguuid");
    }

    /**
     * Same suffix rule for the deletedId property used by getOperation.
     */
    private boolean isDeletedIdProperty(String propertyName) {
        return "deletedId".equalsIgnoreCase(propertyName) || propertyName.toLowerCase().endsWith("deletedid");
    }

    /**
     * Keys must equal the lowercased SQL text exactly, spacing and parentheses included, because
     * lookups use sql.toLowerCase() with no normalization. Each value keeps the statement's
     * placeholders in their original order. It then appends %%%LOGGED_IN_ID%%% as a final
     * argument, which is replaced with getUserId() as text before the call is returned.
     */
    private static final Map<String, String> SQL_REPLACE_MAP = ImmutableMap.<String, String>builder()
            .put("delete from persons_func where person_id=? and func_id=?", 
                    "CALL dbjs_soft_delete_persons_proc(?, ?, %%%LOGGED_IN_ID%%%)")
            .put("delete from person_sups where person_id=?", 
                    "CALL dbjs_soft_delete_person_sups_proc(?, %%%LOGGED_IN_ID%%%)")
            .put("delete from person_sups where person_id=? and sup_id=?", 
                    "CALL dbjs_soft_delete_person_sups_v2_proc(?, ?, %%%LOGGED_IN_ID%%%)")
            .put("delete from message_panel_recipient where recipient_id=?", 
                    "CALL dbjs_soft_delete_message_panel_recipient(?, %%%LOGGED_IN_ID%%%)")
            .put("delete from tm_mbrships where tm_id=? and ( mbr_seq_num != -1) ", 
                    "CALL dbjs_tm_mbrships_deleted_items(?, %%%LOGGED_IN_ID%%%) ") 
            .put("insert into tm_mbrships (tm_id, mbr_seq_num, org_uuid, recipient_id, updated_by_uuid) values (?, ?, ?, ?, ?)",
                    "CALL dbjs_tm_mbrships_inserted_items_hibernate(?, ?, ?, ?, ?, %%%LOGGED_IN_ID%%%) ") 
            .put("delete from grp_sups where grp_id=? and person_id=?", 
                    "CALL dbjs_grp_sups_deleted_items(?, ?, %%%LOGGED_IN_ID%%%)") 
            .put("insert into grp_sups (grp_id, person_id) values (?, ?)",
                    "CALL dbjs_grp_sups_inserted_items(?, ?, %%%LOGGED_IN_ID%%%)") 
            .put("delete from grp_observers where grp_id=? and role_id=?",
                    "CALL dbjs_grp_observers_deleted_items(?, ?, %%%LOGGED_IN_ID%%%)")
            .put("insert into grp_observers (grp_id, role_id) values (?, ?)",
                    "CALL dbjs_grp_observers_inserted_items(?, ?, %%%LOGGED_IN_ID%%%)")
            .put("update tm set descrion=?, escalated=?, escalation_schedule=?, last_contacted_index=?, last_rotation_date=?, next_rotation_date=?, grp_id=?, rotation_grp_tf_id=?, rotation_direction=?, rotation_int_units=?, rotation_int_value=?, rotation_start_date=?, shift_rotation_version=?, deleted_id=?, org_uuid=?, updated_by_uuid=?, tm_type=?, use_emerg_dvc=?, visible=?, web_updated=? where tm_id=?", 
                    "CALL dbjs_tm_updated_hibernate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, %%%LOGGED_IN_ID%%%)")
            .put("insert into tm (descrion, escalated, escalation_schedule, last_contacted_index, last_rotation_date, next_rotation_date, grp_id, rotation_grp_tf_id, rotation_direction, rotation_int_units, rotation_int_value, rotation_start_date, shift_rotation_version, deleted_id, org_uuid, updated_by_uuid, tm_type, use_emerg_dvc, visible, web_updated, tm_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "CALL dbjs_tm_inserted_items_hibernate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, %%%LOGGED_IN_ID%%%)")
            .put("update grp_tf set date_rng_id=?, deleted_id=?, sync_external_key=?, is_externally_owned=?, group_uuid=?, sync_last_sync_date=?, name=?, org_uuid=?, grp_id=?, assignee_rotation_count=?, assignee_rotation_freq=?, drs_id=?, org_tz_id=?, updated_by_uuid=?, uuid=?, web_updated=?, tm_id=? where grp_tf_id=?",
                    "CALL dbjs_grp_tf_updated_name_on_creation_hibernate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, %%%LOGGED_IN_ID%%%)")
			.put("update grp_tf set name=? where deleted_id = -1 and tm_id=?",
					"CALL dbjs_grp_tf_updated_name_only(?, ?, %%%LOGGED_IN_ID%%%)")
            .build();

	/**
	 * StatementInspector hook. The string returned here is the SQL that will be executed, so any
	 * rewrite must keep the same placeholders in the same order as Hibernate's bound parameters.
	 */
	public String inspect(String sql) {
        if (logger.isDebugEnabled()) {
            logger.debug("ApplicationAuditInterceptor: Entering Method onPrepareStatement using SQL '"+sql+"'.");
        }

        // Select statements are never changed or examined further.
        if (!sql.toLowerCase().startsWith("select")) {
            auditableTables = (auditableTableRegistry == null) ? new HashSet<String>() : auditableTableRegistry.getDisplayNameTableNameMap().values();

            // For updates, the replacement map is consulted before the table registry. A listed
            // update becomes a procedure call even when its table is not registered as auditable.
            if (sql.startsWith("update")) {
                String tableName = getTableName(sql, StatementType.UPDATE);

                if (SQL_REPLACE_MAP.containsKey(sql.toLowerCase())) {
                    String newSql = SQL_REPLACE_MAP.get(sql.toLowerCase()).replace("%%%LOGGED_IN_ID%%%", getUserId().toString());
                    if (logger.isDebugEnabled()) {
                        logger.debug("ApplicationAuditInterceptor: Replace sql. sql: '" + sql + "', newSql: '" + newSql + "'");
                    }
                    return newSql;
                }

                if (auditableTables.contains(tableName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("ApplicationAuditInterceptor: Updating table '" + tableName + "' with UserId = '" + getUserId() + "'");
                    }
                    return injectWebUpdated(sql, tableName, StatementType.UPDATE);
                }
            } else if (sql.toLowerCase().startsWith("insert")) {
                String tableName = getTableName(sql, StatementType.INSERT);

                if (auditableTables.contains(tableName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("ApplicationAuditInterceptor: Inserting into table '" + tableName + "' with UserId = '" + getUserId() + "'");
                    }

                    if (SQL_REPLACE_MAP.containsKey(sql.toLowerCase())) {
                        String newSql = SQL_REPLACE_MAP.get(sql.toLowerCase()).replace("%%%LOGGED_IN_ID%%%", getUserId().toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("ApplicationAuditInterceptor: Replace sql. sql: '" + sql + "', newSql: '" + newSql + "'");
                        }
                        return newSql;
                    }

                    return injectWebUpdated(sql, tableName, StatementType.INSERT);
                }
            } else if (sql.toLowerCase().startsWith("delete")) {
                return replaceSqlIfNeeded(sql);
            }
        }

        return sql;
	}

    /**
     * Returns the mapped procedure call with the user id filled in when the lowercased SQL is a
     * key, and otherwise the SQL unchanged.
     */
    private String replaceSqlIfNeeded(String sql) {
        if (SQL_REPLACE_MAP.containsKey(sql.toLowerCase())) {
            String newSql = SQL_REPLACE_MAP.get(sql.toLowerCase()).replace("%%%LOGGED_IN_ID%%%", getUserId().toString());
            if (logger.isDebugEnabled()) {
                logger.debug("ApplicationAuditInterceptor: Replace sql. sql: '" + sql + "', newSql: '" + newSql + "'");
            }
            return newSql;
        }
        return sql;
    }

    /**
     * The registry is used here without a null check. inspect only calls this for a table found in
     * auditableTables, and that set is empty when the registry is null. The contains checks are
     * case-sensitive and look only for the upper-case column names.
     */
    private String injectWebUpdated(String sql, String tableName, StatementType type) {
        StringBuilder sb = new StringBuilder(500);

        final boolean containsWebUpdated = sql.contains("WEB_UPDATED");
        final boolean containsLastChangedSource = sql.contains("LAST_CHANGED_SOURCE");

        Set<String> lastChangedSourceTableNames = auditableTableRegistry.getLastChangedSourceTableNames();
        final boolean hasLastChangedSourceColumn = lastChangedSourceTableNames != null && lastChangedSourceTableNames.contains(tableName);

        // The extra column is added only for tables the registry lists as having it, and only when
        // the statement does not already mention it.
        final boolean addLastChangedSource = !sql.contains("LAST_CHANGED_SOURCE") && hasLastChangedSourceColumn;

        if (type == StatementType.UPDATE) {
            if(containsWebUpdated && containsLastChangedSource) {
                return sql;
            }

            // Rebuilds the statement token by token on single spaces and inserts the extra
            // assignments just before the WHERE token. For example, "update foo set a=? where
            // id=?" with user 7 becomes "update foo set a=? , WEB_UPDATED = 7 where id=? ". If no
            // token equals WHERE, nothing is injected but each token still gets a trailing space.
            String[] tokens = sql.split(" ");

            for (int i = 0; i < tokens.length; i++) {
                if (!tokens[i].equalsIgnoreCase("WHERE")) {
                    sb.append(tokens[i]);
                    sb.append(" ");
                } else {
                    if(!containsWebUpdated) {
                        sb.append(", WEB_UPDATED = ");
                        sb.append(getUserId());
                        sb.append(" ");
                    }

                    if (addLastChangedSource) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding last_changed_source for tableName " + tableName);
                        }

                        // The value is a string literal in the SQL, not a bound parameter, so it
                        // adds no placeholder.
                        sb.append(", LAST_CHANGED_SOURCE = 'EPIC' ");
                        sb.append(" ");
                    }

                    sb.append(tokens[i]);
                    sb.append(" ");
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("last_changed_source final sql " + sb.toString());
            }
            
            return sb.toString();
        }
        
        else if (type == StatementType.INSERT) {
            // Tables whose names the registry returns from getWebCreatedTableNames also get
            // WEB_CREATED, filled with the same user id.
            final Set<String> webCreatedTableNames = auditableTableRegistry.getWebCreatedTableNames();
            final boolean hasWebUpdatedColumn = webCreatedTableNames != null && webCreatedTableNames.contains(tableName);

            final boolean addWebCreated = !sql.contains("WEB_CREATED") && hasWebUpdatedColumn;

            // No rewrite is needed when WEB_UPDATED is already present and neither extra column
            // has to be added.
            if(containsWebUpdated && !addWebCreated && !addLastChangedSource) {
                return sql;
            }

            // Assumes the first ")" closes the column list and the second closes the values list.
            // Columns go just before the first and values just before the second. For example,
            // "insert into foo (a, b) values (?, ?)" with user 7 becomes "insert into foo (a,
            // b,WEB_UPDATED) values (?, ?,7)".
            final int firstCloseBraceIdx = sql.indexOf(")");
            final int secondCloseBraceIdx = sql.indexOf(")", firstCloseBraceIdx +1);

            sb.append(sql.substring(0, firstCloseBraceIdx));

            if(!containsWebUpdated) {
                sb.append(",WEB_UPDATED");
            }
            if(addWebCreated) {
                sb.append(",WEB_CREATED");
            }
            if(addLastChangedSource) {
                sb.append(", LAST_CHANGED_SOURCE");
            }

            // The added columns and the added values are appended in the same order, WEB_UPDATED
            // then WEB_CREATED then LAST_CHANGED_SOURCE. Each column therefore lines up with its
            // value.
            sb.append(sql.substring(firstCloseBraceIdx, secondCloseBraceIdx));

            if(!containsWebUpdated) {
                sb.append(",").append(getUserId());
            }
            if(addWebCreated) {
                sb.append(",").append(getUserId());
            }
            if (addLastChangedSource) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding last_changed_source for tableName " + tableName);
                }

                sb.append(",").append("'EPIC'");
            }

            sb.append(sql.substring(secondCloseBraceIdx));

            if (logger.isDebugEnabled()) {
                logger.debug("last_changed_source insert final one " + sb.toString());
            }

            return sb.toString();
        }
        
        // Reached only for a type other than UPDATE or INSERT; inspect passes just those two.
        return "";
    }

    /**
     * Uses the same bracket-splitting as the insert path of injectWebUpdated but adds only
     * WEB_CREATED set to the user id. It returns the SQL unchanged if WEB_CREATED is already
     * present, and an empty string for non-insert types.
     */
    private String injectWebCreated(String sql, String tableName, StatementType type) {
        StringBuilder sb = new StringBuilder(500);

        if(sql.contains("WEB_CREATED")) {
            return sql;
        }

        if (type == StatementType.INSERT) {
            int firstCloseBraceIdx = sql.indexOf(")");
            int secondCloseBraceIdx = sql.indexOf(")", firstCloseBraceIdx+1);

            sb.append(sql.substring(0, firstCloseBraceIdx));
            sb.append(",WEB_CREATED");
            sb.append(sql.substring(firstCloseBraceIdx, secondCloseBraceIdx));
            sb.append(",");
            sb.append(getUserId());
            sb.append(sql.substring(secondCloseBraceIdx));

            return sb.toString();
        }

        return "";
    }


    /**
     * Picks the table name by token position after splitting on single spaces. For example,
     * "update foo set ..." gives index 1, "foo", and "insert into foo (...)" gives index 2, "foo".
     * It returns an empty string when the index is -1 or beyond the token count.
     */
    private String getTableName(String sql, StatementType type) {
        String[] tokens = sql.split(" ");
        
        int tableNameIdx = type.getTableNameIdx();
        
        if (tableNameIdx < tokens.length && tableNameIdx != -1) {
            return tokens[type.getTableNameIdx()];
        }
        
        return "";
    }

    public LoggedInUserRegistry getLoggedInUserRegistry() {
        return loggedInUserRegistry;
    }

    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }

    public CustomerRegistry getCustomerRegistry() {
        return customerRegistry;
    }

    public void setCustomerRegistry(CustomerRegistry customerRegistry) {
        this.customerRegistry = customerRegistry;
    }

    /**
     * Each constant gives the position of the table name in a statement split on spaces: "insert
     * into T" and "delete from T" put it at 2, "update T" at 1. The base method returns -1, which
     * getTableName treats as no table.
     */
    private enum StatementType{
        INSERT{
            @Override
            public int getTableNameIdx() {
                return 2;
            }
        },
        UPDATE{
            @Override
            public int getTableNameIdx() {
                return 1;
            }
        },
        DELETE{
            @Override
            public int getTableNameIdx() {
                return 2;
            }
        };
        
        public int getTableNameIdx(){
            return -1;
        }        
        
    }

	/**
	 * internalUserId wins when set. Otherwise the logged-in user registry must be present, since
	 * it is dereferenced without a check.
	 */
	private Long getUserId() { 
		return (getInternalUserId() != null ? getInternalUserId() : getLoggedInUserRegistry().getLoggedInUserId()); 
	} 
    /**
     * Always taken from the logged-in user registry; internalUserId has no UUID counterpart and is
     * not consulted.
     */
    private UUID getUpdatedByUuid() {
        return getLoggedInUserRegistry().getLoggedInUserUuid(); 
    } 
    /**
     * The customer registry's value is preferred when that registry is set and returns non-null.
     * Otherwise it falls back to the logged-in organization, which may itself be null.
     */
    private UUID getOrganizationUuid() { 
        UUID orgUuid = null;
        if (getCustomerRegistry() != null) {
            orgUuid = getCustomerRegistry().get();            
        }
        if (orgUuid == null) {
            orgUuid = getLoggedInUserRegistry().getLoggedInOrgUuid();
        }
        return orgUuid;
    }

    public AuditableTableRegistry getAuditableTableRegistry() {
        return auditableTableRegistry;
    }

    public void setAuditableTableRegistry(AuditableTableRegistry auditableTableRegistry) {
        this.auditableTableRegistry = auditableTableRegistry;
    }

	public Long getInternalUserId() {
		return internalUserId;
	}

	public void setInternalUserId(Long internalUserId) {
		this.internalUserId = internalUserId;
	}
	
	/**
	 * Returns false only when the web credential changes from one with an organization to one
	 * without. A credential that was null before, or a missing state array, counts as valid. An
	 * empty or null property name array returns true at once.
	 */
	@VisibleForTesting
	boolean isWebCredsIsValid(Object[] currentState, Object[] previousState, String[] propertyNames)
	{
		if(ArrayUtils.isEmpty(propertyNames))
		{
			return true;
		}
		final int webCredentialIdx = indexOfWebCredentialProperty(propertyNames);

		if(webCredentialIdx != -1 && previousState != null && currentState != null)
		{
			WebCredential previous = (WebCredential) previousState[webCredentialIdx];
			WebCredential current = (WebCredential) currentState[webCredentialIdx];
			if(previous != null && previous.getOrganization() != null &&
				current != null && current.getOrganization() == null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks only the person's current values, with no earlier state to compare; a person without
	 * an organization or without a web credential always passes.
	 */
	@VisibleForTesting
	boolean isWebCredsIsValid(Person person)
	{
		// if the Person is set with an org id but the web creds are not set with an org id, we've got
		// a problem.
		return person.getOrganization() == null || person.getWebCredential() == null ||
			person.getWebCredential().getOrganization() != null;
	}

	/**
	 * Case-insensitive match on "webCredential"; returns the first matching index, or -1 when no
	 * property has that name.
	 */
	private int indexOfWebCredentialProperty(String[] propertyNames)
	{
		for(int x = 0; x < propertyNames.length; ++x)
		{
			if(propertyNames[x].equalsIgnoreCase(WEB_CREDENTIAL))
			{
				return x;
			}
		}
		return -1;
	}
}
