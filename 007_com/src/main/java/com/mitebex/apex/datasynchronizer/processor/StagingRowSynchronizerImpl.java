package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseJoinedTableFieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.ModelReferenceKeyTypeMapper;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

/**
 * Synchronizes a single row of data from an enterprise system to the staging
 * area.
 * 
 */
public class StagingRowSynchronizerImpl extends AbstractRowSynchronizer implements StagingRowSynchronizer {

    /**
     * The object being synchronized. Subclasses may set a proxy here instead of the object that
     * was passed in.
     */
    private Object modelObject;
    private String externalKey;
    /**
     * Parallel lists: index i of each holds one value and its java.sql.Types code. Every generate
     * method clears them first, so only one statement's parameters are pending at a time.
     */
    private final List<Object> statementArgs = new ArrayList<Object>();
    private final List<Integer> statementArgTypes = new ArrayList<Integer>();

    /**
     * Default behaviour attaches the object to the service and uses it directly as the model
     * object.
     */
    protected void attachAndInitModelObject(Object modelObject) {
        getDataSynchronizationService().attachObject(modelObject);
        setModelObject(modelObject);
    }

    protected String getExternalKeyFieldName() {
        return "external_key";
    }

    protected String retrieveExternalKey() {
        FieldSynchronizer externalKeyField = getFieldSynchronizers().get(getExternalKeyFieldName());
        externalKeyField.setModelObject(getModelObject());

        externalKey = ensureExternalKey(externalKeyField);
        return externalKey;
    }

    /**
     * A null or empty key is replaced by a generated one and written back to the model object.
     * Later steps and commitModelChanges then use that same key.
     */
    protected String ensureExternalKey(FieldSynchronizer externalKeyField) {
        String externalKey = externalKeyField.getModelPropertyValue();
        if (externalKey == null || externalKey.length() == 0) {
            externalKey = getDataSynchronizationService().generateExternalKey(getModelObject());
            getDataSynchronizationService().setExternalKey(getModelObject(), externalKey);
        }
        return externalKey;
    }

    /**
     * Order matters. The key must exist before the existence check. The START audit event is saved
     * before any SQL runs. The parent row is written before collection rows, which link to it by
     * key. The model object is saved last.
     */
    @Override
    public void processModelObject(Object modelObject) {

        // Load the actual object and stash its reference
        attachAndInitModelObject(modelObject);

        // Retrieve the external key
        String externalKey = retrieveExternalKey();

        // Check to see if the model object already exists in the staging area
        boolean existsInStaging = checkExistance(externalKey);
        // The existence check uses the local key. The field is set afterwards, and the audit row
        // key and collection statements read it from here.
        setExternalKey(externalKey);

        SynchronizerAuditEventFactory.setRowKey(getExternalKey());
        getAuditSyncService().saveOrUpdateAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.START));

        // Is the externally owned flag set?
        Boolean isExternallyOwned = getDataSynchronizationService().getExternallyOwned(getModelObject());
        // A null ownership flag counts as not externally owned.
        setIsExternallyOwned(isExternallyOwned == null ? false : isExternallyOwned.booleanValue());

        // Split the field synchronizers into collection and non-collection fields.
        Collection<FieldSynchronizer> fieldSynchronizers = getFieldSynchronizers().values();
        // Collection synchronizers do not map to parent-row columns. They are written to their own
        // tables by processCollectionFields.
        Collection<FieldSynchronizer> nonCollectionFS = new ArrayList<FieldSynchronizer>();
        Collection<EnterpriseCollectionFieldSynchronizer> collectionFS = new ArrayList<EnterpriseCollectionFieldSynchronizer>();

        for (FieldSynchronizer fs : fieldSynchronizers) {
            if (fs instanceof EnterpriseCollectionFieldSynchronizer) {
                collectionFS.add((EnterpriseCollectionFieldSynchronizer) fs);
            }
            else {
                nonCollectionFS.add(fs);
            }
        }

        String stmt = null;
        // If the record exists in staging, update the staging record with the
        // current data. If the record does not exist in staging, then insert a
        // new record.
        if (existsInStaging) {
            // The update generator skips collection synchronizers itself, so it needs no filtered
            // list.
            stmt = generateUpdateStatement(externalKey);
        }
        else {
            stmt = generateInsertStatement(getTableName(), getModelObject(), nonCollectionFS);
        }

        // Commit the insert or update statement
        commitInsertorUpdate(stmt);

        // Process the collection fields
        processCollectionFields(externalKey, collectionFS);

        // Model changes are saved only after every staging statement has run. An exception from
        // any SQL step skips the save.
        commitModelChanges(externalKey);
    }

    /**
     * For each collection, all staging rows linked to the parent key are deleted, then one row is
     * inserted per element. A null or empty collection is skipped entirely, so its existing
     * staging rows stay.
     */
    protected void processCollectionFields(String externalKey,
            Collection<EnterpriseCollectionFieldSynchronizer> collectionFields) {

        for (EnterpriseCollectionFieldSynchronizer efs : collectionFields) {

            EnterpriseJoinedTableSynchronizerImpl ejts = efs
                    .getJoinedTableSynchronizer();
            EnterpriseJoinedTableRowSynchronizer ejtrs = (EnterpriseJoinedTableRowSynchronizer) ejts
                    .getRowSynchronizer();
            Collection modelCollection = efs.getModelCollection(getModelObject());

            // If there is no data, then no need to build any statements.
            if (modelCollection == null || modelCollection.size() < 1) {
                continue;
            }

            // Start by allocating a structure to hold our generated SQL
            // statements.
            List<String> sqlStatements = new ArrayList<String>(modelCollection.size() + 1);
            List<Object[]> sqlArgs = new ArrayList<Object[]>(modelCollection.size() + 1);
            List<int[]> sqlArgTypes = new ArrayList<int[]>(modelCollection.size() + 1);

            // Then, we have to queue up the statement that removes all related
            // data.
            StringBuilder removeStatement = new StringBuilder(100);
            removeStatement.append("DELETE FROM ");
            removeStatement.append(ejts.getStagingTableName());
            removeStatement.append(" WHERE ");
            removeStatement.append(ejts.getParentLinkField());
            removeStatement.append(" = ?");
            sqlStatements.add(removeStatement.toString());
            // The DELETE binds getExternalKey(). processModelObject sets this to the same value as
            // the externalKey parameter.
            sqlArgs.add(new Object[] { getExternalKey() });
            sqlArgTypes.add(new int[] { Types.VARCHAR });

            for (Object collectionEntity : modelCollection) {

                // For each collection item data element, we build an insert
                // statement with values
                String stmt = generateJTInsertStatement(ejts.getParentLinkField(), getExternalKey(),
                        ejts.getStagingTableName(), collectionEntity, ejtrs.getJoinedTableFieldSynchronizers()
                                .values());
                sqlStatements.add(stmt);
                // Both calls return new arrays, so clearing the lists afterwards leaves the queued
                // arguments intact.
                sqlArgs.add(getStatementArgs());
                sqlArgTypes.add(getStatementArgTypes());
                clearStatementArgs();
            }

            // Execute all statements in order.
            JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());
            // Statements run in list order, so the DELETE always precedes the inserts for the same
            // parent.
            for (int i = 0; i < sqlStatements.size(); i++) {
                jdbcTemplate.update(sqlStatements.get(i), sqlArgs.get(i), sqlArgTypes.get(i));
            }
        }

    }

    /**
     * Key, ownership and sync date are written back before saving. The sync date is the same
     * process timestamp bound to the staging row's last_sync_date.
     */
    protected void commitModelChanges(String externalKey) {
        DataSynchronizationService ds = getDataSynchronizationService();
        ds.setExternalKey(getModelObject(), externalKey);
        ds.setExternallyOwned(getModelObject(), getIsExternallyOwned());
        ds.setLastSyncDate(modelObject, getProcessTimestamp());
        saveModelObject();

    }

    protected void saveModelObject() {
        try {
            getDataSynchronizationService().saveOrUpdate(getModelObject());
        } catch (Exception e) {
            throwCannotSaveException(e);
        }
    }

    /**
     * Always throws. The message is, for example, "Failed to process model object with external
     * key 'K1' in Organization 42", followed by the text the audit service derives from the
     * exception.
     */
    protected void throwCannotSaveException(Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to process model object with external key '");
        sb.append(externalKey);
        sb.append("' in Organization ");
        sb.append(getOrgId());
        sb.append(getAuditSyncService().processHibernateException(e));
        throw new TelviRoBadModelObjectException(sb.toString(), e);
    }

    /**
     * Determine if the passed in external key exists within the staging area
     * table.
     * 
     * @param externalKey
     *            key to search by
     * @return true if the row exists, false otherwise
     */
    protected boolean checkExistance(final String externalKey) {

        // Only the number of matching rows matters. The fetch size of 1 reflects that only
        // existence is needed.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());

        List result = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                PreparedStatement preparedStatement = conn.prepareStatement(queryStagingSQL());
                preparedStatement.setFetchSize(1);
                preparedStatement.setString(1, externalKey);
                return preparedStatement;
            }
        }, new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                ArrayList<Object> results = new ArrayList<Object>(1);
                // The mapped value is a placeholder; its content is never read.
                results.add("");
                return results;
            }
        });

        // Any number of matching rows, duplicates included, counts as existing.
        if (result.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the SQL query string for checking whether the record exists
     * 
     * @return The generated SQL query string
     */
    protected String queryStagingSQL() {
        // For example, "SELECT external_key FROM <table> WHERE external_key = ?".
        StringBuilder sb = new StringBuilder(200);
        sb.append("SELECT ");
        sb.append(getExternalKeyFieldName());
        sb.append(" FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append(getExternalKeyFieldName());
        sb.append(" = ?");

        return sb.toString();
    }

    /**
     * Executes the given INSERT or UPDATE statement, binding the values
     * collected while it was generated, or the process timestamp alone if no
     * values were collected.
     * 
     * @param insertStatement
     *            - INSERT or UPDATE statement
     */
    protected void commitInsertorUpdate(String insertStatement) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());

        Object[] params;
        final int[] types;
        // Both generators in this class always add the timestamp argument. This fallback therefore
        // only fits a statement with a single timestamp placeholder that collected no arguments.
        if (statementArgs.isEmpty()) {
            params = new Object[] { getProcessTimestamp() };
            types = new int[] { Types.TIMESTAMP };
        }
        else {
            params = getStatementArgs();
            types = getStatementArgTypes();
        }
        // Arguments are cleared before executing, so a failing update leaves nothing stale for the
        // next statement.
        clearStatementArgs();

        jdbcTemplate.update(insertStatement, params, types);
    }

    /**
     * Generates a parent row insert statemnet
     * 
     * @param tableName
     * @param modelObject
     * @param fieldSynchronizers
     * @return
     */
    protected String generateInsertStatement(String tableName, Object modelObject,
            Collection<FieldSynchronizer> fieldSynchronizers) {
        StringBuilder columnsBuilder = new StringBuilder(300);
        StringBuilder valuesBuilder = new StringBuilder(300);
        boolean addComma = false;
        clearStatementArgs();

        // getModelValue validates every field, null values included, before a null is skipped. A
        // skipped column is simply left out of the INSERT.
        for (FieldSynchronizer fs : fieldSynchronizers) {
            fs.setModelObject(modelObject);

            String fieldName = fs.getStageFieldName();
            SynchronizerAuditEventFactory.setFieldName(fieldName);
            String modelValue = getModelValue(fs);

            if (modelValue == null) {
                continue;
            }
            if (addComma) {
                columnsBuilder.append(", ");
                valuesBuilder.append(", ");
            }
            else {
                addComma = true;
            }

            columnsBuilder.append(fieldName);
            valuesBuilder.append("?");
            addStatementArg(modelValue, Types.VARCHAR);
        }

        // Adjusting for externally owned
        columnsBuilder.append(", ");
        columnsBuilder.append("is_externally_owned");
        if (this.getIsExternallyOwned()) {
            valuesBuilder.append(", 'Y'");
        }
        else {
            valuesBuilder.append(", 'N'");
        }

        // Adjusting for telviro_action
        columnsBuilder.append(", ");
        columnsBuilder.append("telviro_action");
        valuesBuilder.append(", 'E'");

        // Adjusting for last sync date
        columnsBuilder.append(", ");
        columnsBuilder.append("last_sync_date");
        valuesBuilder.append(", ?");
        // The timestamp is always the last argument. For example, two non-null fields give args
        // [v1, v2, ts] with types [VARCHAR, VARCHAR, TIMESTAMP].
        addStatementArg(getProcessTimestamp(), Types.TIMESTAMP);

        return StagingSQLUtil.genericInsertStatement(tableName, columnsBuilder.toString(), valuesBuilder.toString());
    }

    /**
     * Generates a collection row insert statement
     * 
     * @param parentKeyFieldname
     * @param parentKey
     * @param tableName
     * @param modelObject
     * @param fieldSyncs
     * @return
     */
    protected String generateJTInsertStatement(String parentKeyFieldname, String parentKey, String tableName,
            Object modelObject, Collection<EnterpriseJoinedTableFieldSynchronizer> fieldSyncs) {
        // The parent key column always comes first, so every later column takes a leading comma
        // unconditionally.
        StringBuilder columnsBuilder = new StringBuilder(100);
        StringBuilder valuesBuilder = new StringBuilder(100);
        clearStatementArgs();

        columnsBuilder.append(parentKeyFieldname);
        valuesBuilder.append("?");
        addStatementArg(parentKey, Types.VARCHAR);

        for (EnterpriseJoinedTableFieldSynchronizer fs : fieldSyncs) {

            fs.setModelObject(modelObject);

            String fieldName = fs.getStageFieldName();
            SynchronizerAuditEventFactory.setFieldName(fieldName);
            // The value comes straight from the type mapper. Unlike getModelValue, no validation
            // or audit value is recorded here.
            String modelValue = fs.getModelTypeMapper().toStringValue(modelObject);

            // This is called on collection objects. When a join table uses a
            // model reference key, it expects the external key on the object to
            // be present, otherwise the parent record will not persist the
            // object. This means we dig down into the mapper to get the
            // service, to get the external key
            if (modelValue == null && fs.getModelTypeMapper() instanceof ModelReferenceKeyTypeMapper) {
                ModelReferenceKeyTypeMapper mapper = (ModelReferenceKeyTypeMapper) fs.getModelTypeMapper();
                DataSynchronizationService mappedService = (DataSynchronizationService) mapper
                        .getDataSynchronizationService();
                // The generated key is written back to the element, so the element persists with
                // the same key its staging row holds.
                modelValue = mappedService.generateExternalKey(modelObject);
                mappedService.setExternalKey(modelObject, modelValue);
            }
            if (modelValue != null) { // write only non-null values to the DB
                columnsBuilder.append(", ");
                valuesBuilder.append(", ");

                columnsBuilder.append(fieldName);
                valuesBuilder.append("?");
                addStatementArg(modelValue, Types.VARCHAR);
            }
        }

        return StagingSQLUtil.genericInsertStatement(tableName, columnsBuilder.toString(), valuesBuilder.toString());
    }

    /**
     * Generates a parent row update statement
     * 
     * @param externalKey
     * @return
     */
    protected String generateUpdateStatement(String externalKey) {
        // Collection fields are skipped, and the external key column stays out of SET because it
        // is the WHERE key. A null value is written as a literal null, which clears the staged
        // column, whereas the insert omits it.
        StringBuilder updateStatementBuilder = new StringBuilder(600);
        updateStatementBuilder.append("UPDATE ");
        updateStatementBuilder.append(getTableName());
        updateStatementBuilder.append(" SET ");

        boolean addComma = false;
        clearStatementArgs();

        for (FieldSynchronizer fs : getFieldSynchronizers().values()) {
            if (fs instanceof EnterpriseCollectionFieldSynchronizer) {
                continue;
            }

            fs.setModelObject(getModelObject());

            String modelValue = getModelValue(fs);
            String fieldName = fs.getStageFieldName();
            SynchronizerAuditEventFactory.setFieldName(fieldName);

            if (!fieldName.equals(getExternalKeyFieldName())) {
                if (addComma) {
                    updateStatementBuilder.append(", ");
                }
                else {
                    addComma = true;
                }

                updateStatementBuilder.append(fieldName);
                updateStatementBuilder.append(" = ");

                if (modelValue != null) {
                    updateStatementBuilder.append("?");
                    addStatementArg(modelValue, Types.VARCHAR);
                }
                else {
                    // A literal null adds no argument, so the argument list holds only non-null
                    // values and stays aligned with the placeholders.
                    updateStatementBuilder.append("null");
                }
            }
        }

        // Adjusting for telviro_action
        updateStatementBuilder.append(", ");
        updateStatementBuilder.append("telviro_action");
        updateStatementBuilder.append("='E'");

        // Adjusting for last sync date
        updateStatementBuilder.append(", ");
        updateStatementBuilder.append("LAST_SYNC_DATE");
        updateStatementBuilder.append("= ?");
        // Arguments end up as field values, then the timestamp, then the WHERE key. This matches
        // the placeholder order because 'E', 'Y' and 'N' are literals.
        addStatementArg(getProcessTimestamp(), Types.TIMESTAMP);

        // Adjusting for externally owned
        updateStatementBuilder.append(", ");
        updateStatementBuilder.append("is_externally_owned");
        if (this.getIsExternallyOwned()) {
            updateStatementBuilder.append("='Y'");
        }
        else {
            updateStatementBuilder.append("='N'");
        }

        updateStatementBuilder.append(" WHERE ");
        updateStatementBuilder.append(getExternalKeyFieldName());
        updateStatementBuilder.append(" = ?");
        addStatementArg(externalKey, Types.VARCHAR);

        return updateStatementBuilder.toString();
    }

    public Object getModelObject() {
        return modelObject;
    }

    public void setModelObject(Object modelObject) {
        this.modelObject = modelObject;
    }

    @Override
    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    private void addStatementArg(Object value, int sqlType) {
        statementArgs.add(value);
        statementArgTypes.add(Integer.valueOf(sqlType));
    }

    private void clearStatementArgs() {
        statementArgs.clear();
        statementArgTypes.clear();
    }

    private Object[] getStatementArgs() {
        return statementArgs.toArray();
    }

    /**
     * Unboxes to the int[] form that JdbcTemplate.update(String, Object[], int[]) takes.
     */
    private int[] getStatementArgTypes() {
        int[] types = new int[statementArgTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = statementArgTypes.get(i).intValue();
        }
        return types;
    }

    public static class StagingSQLUtil {
        /**
         * Append a quote to the front and end of the generator.toString().
         * 
         * @param quote
         *            string to append
         * @param generator
         *            object used to generate string
         * @return The quoted generator.toString()
         */
        public static String appendQuotes(String quote, Object generator) {
            // For example, appendQuotes("'", 5) returns "'5'".
            StringBuilder sb = new StringBuilder(100);
            sb.append(quote);
            sb.append(generator.toString());
            sb.append(quote);
            return sb.toString();
        }

        /**
         * Escape text for storage in the staging area. Currently this just
         * replaces single quotes (') with two single quotes.
         * 
         * @param text
         *            text to escape
         * @return escape text ready for statement execution
         */
        public static String escapeSQL(String text) {
            // Null text throws NullPointerException. For example, "it's" becomes "it''s".
            String escaped = new String(text);
            escaped = escaped.replace("'", "''");

            return escaped;
        }

        /**
         * Build a generic insert statement.
         * 
         * @param tableName
         *            table into which the data should be inserted
         * @param columnList
         *            columns into which the data should be inserted
         * @param valuesList
         *            values to be inserted
         * @return completed insert statement
         */
        public static String genericInsertStatement(String tableName, String columnList, String valuesList) {
            // For example, ("t", "a, b", "?, ?") gives "INSERT INTO t (a, b) VALUES (?, ?)".
            StringBuilder insertStatementBuilder = new StringBuilder(250);
            insertStatementBuilder.append("INSERT INTO ");
            insertStatementBuilder.append(tableName);
            insertStatementBuilder.append(" (");
            insertStatementBuilder.append(columnList);
            insertStatementBuilder.append(")");
            insertStatementBuilder.append(" VALUES (");
            insertStatementBuilder.append(valuesList);
            insertStatementBuilder.append(")");
            return insertStatementBuilder.toString();
        }
    }

    /**
     * Helper for retrieving model values and handling the boilerplate work that
     * goes with validation
     * 
     * @param fs
     *            - FieldSync to retrieve data value ifrom
     * @return mapped value
     */
    protected String getModelValue(FieldSynchronizer fs) {
        // The audit value is reset first, so if reading the property throws, the audit event does
        // not carry the previous field's value.
        SynchronizerAuditEventFactory.setFieldValue("{empty}");
        SynchronizerAuditEventFactory.setFieldName(fs.getStageFieldName());
        String modelValue = fs.getModelPropertyValue();
        SynchronizerAuditEventFactory.setFieldValue(modelValue == null ? "{empty}"
                : modelValue);
        // Validation runs on the converted value and may throw, aborting statement generation for
        // the whole row.
        fs.validateObjectValue(fs.getModelTypeMapper().toModelObject(modelValue));
        return modelValue;
    }

}
