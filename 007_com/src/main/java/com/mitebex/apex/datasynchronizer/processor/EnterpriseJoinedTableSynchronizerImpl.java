package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseJoinedTableFieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Reads the rows of a staging table that belong to one parent row: those whose parentLinkField
 * matches parentKey. Each row goes to the row synchronizer.
 */
public class EnterpriseJoinedTableSynchronizerImpl extends AbstractTableSynchronizer {

    private Object collectionObject;
    private String parentKey; // value of the parent's link field used to select the joined rows
    private String parentLinkField; // field used to join parent and joined table in the sql query

    @SuppressExceptionLogging
    @Override
    public void process() {

        // report the process
        this.getReportKeeper().startProcess(ProcessLevel.JOINED_TABLE, this.getStagingTableName());

        try {

            // get the row synchronizer
            EnterpriseJoinedTableRowSynchronizer rowSynchronizer = (EnterpriseJoinedTableRowSynchronizer) this.getRowSynchronizer();
            // populate each of the field synchronizers with a reference to the appropriate object
            for (EnterpriseJoinedTableFieldSynchronizer fs : rowSynchronizer.getJoinedTableFieldSynchronizers().values()) {
                // Must happen before doQuery, since rows are handled while the query runs and the
                // field synchronizers need their model object by then.
                fs.setModelObject(this.getCollectionObject());
            }

            // perform the join table query
            this.doQuery();
        } catch (RuntimeException ex) {
            // The failure is reported and rethrown. endProcess in finally closes the report entry
            // either way.
            this.getReportKeeper().submitFailure("Joined Table failed.", new HashMap<>(), ex);
            throw ex;
        } finally {
            this.getReportKeeper().endProcess(ProcessLevel.JOINED_TABLE, this.getStagingTableName());
        }
    }

    /**
     * Rows are streamed to the row synchronizer one at a time, not collected first.
     */
    protected void doQuery() {
        // create jdbc template from staging datasource so that we can use it's convenient features
        JdbcTemplate jdbcTemplate = new JdbcTemplate(this.getStagingDataSource());
        // execute query, handing each row to the row callback handler
        jdbcTemplate.query(
                new PreparedStatementCreator() {

                    public PreparedStatement createPreparedStatement(final Connection conn) throws SQLException {
                        PreparedStatement preparedStatement = conn.prepareStatement(makeStagingSQL());
                        // bind the parent key to the equality placeholder
                        preparedStatement.setString(1, String.valueOf(getParentKey()));
                        return preparedStatement;
                    }
                },
                this.getRowCallbackHandler());
    }

    /**
     * The row synchronizer must also implement RowCallbackHandler; otherwise processing stops with
     * a bad model object exception.
     */
    protected RowCallbackHandler getRowCallbackHandler() {
        RowSynchronizer rowSynchronizer = this.getRowSynchronizer();
        if (!(rowSynchronizer instanceof RowCallbackHandler)) {
            throw new TelviRoBadModelObjectException(
                    "Row Synchronizer is not a RowCallbackHandler: " + rowSynchronizer.getClass().toString());
        }
        return (RowCallbackHandler) rowSynchronizer;
    }

    /**
     * For fields a and b with columns, table T and link field p, this builds "SELECT a, b FROM T
     * WHERE p = ? ". Fields without a column are left out, so at least one joined field needs a
     * column to form a select list.
     */
    protected String makeStagingSQL() {
        // get the row synchronizer from the component
        EnterpriseJoinedTableRowSynchronizer joinedRowSync = (EnterpriseJoinedTableRowSynchronizer) this.getRowSynchronizer();

        // we'll use a string buffer so we don't have to copy the string each time
        StringBuffer results = new StringBuffer(500);
        // if more than one field synchronizer is found in the database, we need to append a "," between
        // the column/field names
        boolean appendComma = false;
        // get the results
        results.append("SELECT ");

        // loop through each joined table field synchronizer
        for (FieldSynchronizer fieldSynchronizer : joinedRowSync.getJoinedTableFieldSynchronizers().values()) {
            // verify if the field has a column related to it in the database table
            if (fieldSynchronizer.hasDbColumn()) {
                // add the comma only if we aleady found a valid field synchronizer
                if (appendComma) {
                    results.append(", ");
                } else {
                    appendComma = true;
                }
                // add the field name (column name)

                String fieldName = fieldSynchronizer.getStageFieldName();


                results.append(fieldName);
            }
        }

        // add the table and "join" clause; the parent key is bound as a parameter
        results.append(" FROM ");
        // Table and link field names go into the text as they are; only the parent key is a bind
        // parameter.
        results.append(this.getStagingTableName());
        results.append(" WHERE ");
        results.append(this.getParentLinkField());
        results.append(" = ? ");

        return results.toString();
    }

    /**
     * @return the parentKey
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * @param parentKey the parentKey to set
     */
    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getParentLinkField() {
        return parentLinkField;
    }

    public void setParentLinkField(String parentLinkField) {
        this.parentLinkField = parentLinkField;
    }

    /**
     * @return the collectionObject
     */
    public Object getCollectionObject() {
        return collectionObject;
    }

    /**
     * @param collectionObject the collectionObject to set
     */
    public void setCollectionObject(Object collectionObject) {
        this.collectionObject = collectionObject;
    }
}
