package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingPropertyException;
import com.mitebex.apex.datasynchronizer.processor.EnterpriseJoinedTableSynchronizerImpl;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Field synchronizer for joined table collections. Collections of one table in
 * a collection of another table.
 *
 * Handles one collection at a time using a joined table synchronizer for the child table,
 * linked by the external key of the parent row that owns the child rows.
 */
public class EnterpriseCollectionFieldSynchronizerImpl extends AbstractFieldSynchronizer implements EnterpriseCollectionFieldSynchronizer {
    private EnterpriseJoinedTableSynchronizerImpl joinedTableSynchronizer;

    private DataSynchronizationService dataSynchronizationService;

    private long orgId;
    /**
     * Shared empty arrays for looking up and calling no-argument getters. They are never written.
     */
    private static final Class<?>[] parameterClasses = new Class[] {};
    private static final Object[] arguments = new Object[] {};
    /**
     * Do the sync, it will handle this itself
     */
    @Override
    public void copyStagingToModel() {
        // Records this field's name and staged value in the audit event factory before any child
        // rows are processed.
        SynchronizerAuditEventFactory.setFieldName(this.getStageFieldName());
        SynchronizerAuditEventFactory.setFieldValue(this.getStageFieldValue());

        final EnterpriseJoinedTableSynchronizerImpl tsync = this.getJoinedTableSynchronizer();
        final SynchronizableModelObject modelObject = (SynchronizableModelObject) this.getModelObject();

        try {
            // need to instantiate a new collection and populate it from the joined table processor
            final Object collectionObject = this.getModelTypeMapper().getModelClass().newInstance();

            // Parent key, service and target collection must all be set before process(), which
            // fills collectionObject with the child rows for this parent.
            tsync.setParentKey(modelObject.getExternalKey());

            tsync.setDataSynchronizationService(this.getDataSynchronizationService());

            tsync.setCollectionObject(collectionObject);

            tsync.process();

            // get the children
            final Collection property = this.getModelCollection(modelObject);
            final Collection stagingCollection = (Collection) collectionObject;

            // now do a simple dirty replace so that the internal bits are upserted.
            property.retainAll(stagingCollection);
            property.addAll(stagingCollection);

        } catch (final InstantiationException e) {
            this.throwInstantiationException(modelObject, e);
        } catch (final IllegalAccessException e) {
            this.throwInstantiationException(modelObject, e);
        }

    }

    /**
     * @see com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer#getModelCollection(java.lang.Object)
     */
    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    @Override
    public Collection getModelCollection(final Object modelObject) {
        // Every catch branch throws, so this placeholder is never returned.
        Collection property = new ArrayList(1);
        try {
            final String initCapModelPropertyName = this.getInitCapName(this.getModelPropertyName());

            final Method m = modelObject.getClass()
                .getMethod(new StringBuilder().append("get").append(initCapModelPropertyName).toString(), parameterClasses);

            property = (Collection) m.invoke(modelObject, arguments);
        } catch (final IllegalAccessException e) {
            // Reported as a collection instantiation failure and audited at field level.
            this.throwInstantiationException(modelObject, e);
        } catch (final InvocationTargetException e) {
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.GET, e);
        } catch (final NoSuchMethodException e) {
            throw this.buildNoMethodException(this.getModelPropertyName(), modelObject.getClass().toString(), e);
        }

        return property;

    }

    @Override
    public long getOrgId() {
        return this.orgId;
    }

    /**
     * Sets the organization id here and on the joined table synchronizer and the model type mapper.
     */
    @Override
    public void setOrgId(final long orgId) {
        // The joined table synchronizer and the model type mapper must be set before this is
        // called, because the org id is pushed to both.
        this.orgId = orgId;
        this.getJoinedTableSynchronizer().setOrgId(orgId);
        this.getModelTypeMapper().setOrgId(orgId);
    }

    /**
     * Collection values come from the joined table, not from a column of the parent row.
     */
    @Override
    public void extractStagingValue(final ResultSet resultSet) {
        // not supported
    }

    @Override
    public boolean hasDbColumn() {
        return false;
    }

    /**
     * Build out our error message, log it, and throw an exception
     * @param modelObject Model object we couldn't instantiate a collection for
     * @param e exception that was thrown
     */
    private void throwInstantiationException(final Object modelObject, final Exception e) {
        // The same message goes into the audit event and the thrown exception.
        final StringBuilder sb = new StringBuilder();
        sb.append("Could not instantiate collection for: ");
        sb.append(this.getModelPropertyName());
        sb.append(" with class: ");
        sb.append(modelObject.getClass().toString());
        sb.append(" :: ");
        sb.append(e.getMessage());

        final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
            TelviRoSyncAuditEventType.INSTANTIATE_COLLECTION_FIELD_FAILED, TelviRoSyncStatusType.FAILURE);
        sae.setAuditMessage(sb.toString());
        this.getAuditSyncService().logErrorAuditEvent(sae);

        throw new TelviRoMissingPropertyException(sb.toString(), e);

    }

    /**
     * @see com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer#getJoinedTableSynchronizer()
     */
    @Override
    public EnterpriseJoinedTableSynchronizerImpl getJoinedTableSynchronizer() {
        return this.joinedTableSynchronizer;
    }

    /**
     * @see com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer#setJoinedTableSynchronizer(com.mitebex.apex.datasynchronizer.processor.EnterpriseJoinedTableSynchronizerImpl)
     */
    @Override
    public void setJoinedTableSynchronizer(final EnterpriseJoinedTableSynchronizerImpl joinedTableSynchronizer) {
        this.joinedTableSynchronizer = joinedTableSynchronizer;
    }

    /**
     * @see com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer#getDataSynchronizationService()
     */
    @Override
    public DataSynchronizationService getDataSynchronizationService() {
        return this.dataSynchronizationService;
    }

    /**
     * @see com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer#setDataSynchronizationService(com.mitebex.apex.datasynchronizer.services.DataSynchronizationService)
     */
    @Override
    public void setDataSynchronizationService(final DataSynchronizationService dataSynchronizationService) {
        this.dataSynchronizationService = dataSynchronizationService;
    }

}
