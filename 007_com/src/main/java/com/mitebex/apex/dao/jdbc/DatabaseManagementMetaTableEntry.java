/*
 * Plain bean for one meta table row. The column constants and COLUMNS give the names and select
 * order that a reader uses to fill the bean through its setters.
 */
package com.mitebex.apex.dao.jdbc;

/**
 * One row of an archive or revision meta table: a table to purge, the table it depends on and the
 * primary key column used to purge it in batches.
 */
public class DatabaseManagementMetaTableEntry {

    public static final String PARENT_TABLE_COLUMN = "PARENT_TABLE";

    public static final String TABLE_NAME_COLUMN = "TABLE_NAME";

    public static final String PRIMARY_KEY_COLUMN = "PRIMARY_KEY";

    /** The columns read from a meta table, in select order. */
    public static final String[] COLUMNS = { PARENT_TABLE_COLUMN, TABLE_NAME_COLUMN, PRIMARY_KEY_COLUMN };

    private String parentTable;

    private String tableName;

    private String primaryKey;

    /**
     * Setters store names exactly as given, with no trimming or case change, so the names keep
     * whatever case the meta table returned.
     */
    public String getParentTable() {
        return parentTable;
    }

    public void setParentTable(String parentTable) {
        this.parentTable = parentTable;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
