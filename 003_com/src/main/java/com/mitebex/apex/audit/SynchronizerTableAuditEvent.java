package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerTableAuditEvent extends SynchronizerOrganizationAuditEvent
{
    private static final String TABLE_LABEL = unmask("");

    private String tableName;

    /**
     * Default constructor required for object instantiation
     */
    SynchronizerTableAuditEvent()
    {
    }

    /**
     * Create a SynchronizerTableAuditEvent using the supplied user oid.
     *
     *
     */
    protected SynchronizerTableAuditEvent(final Long userOid)
    {
        super(userOid);
        setSyncLevel(TelviRoSyncLevelType.TABLE);
    }

    /**
     * Creates a log entry for a table within a specified organization
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param companyId
     * @param tableName
    */
    public SynchronizerTableAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType,
                    String companyId, String tableName, final Long userOid)
    {
        super(synchronizationName, processDate, syncAuditEventType, companyId, userOid);
        setSyncLevel(TelviRoSyncLevelType.TABLE);
        setTableName(tableName);
    }


    /**
     * Get the table name
     * @return table name
     */
    public String getTableName()  {
        return tableName;
    }
    /**
     * Set the table name
     * @param tableName
     */
    public void setTableName(String tableName)  {
        this.tableName = tableName;
    }
    

    /**
     * Appends the table name to the description of the organization event
     *
     * @return The formatted string containing the event information
     */
    public String toString()
    {
        StringBuffer strBufVal = new StringBuffer(1024);

        strBufVal.append(super.toString());
        strBufVal.append(TABLE_LABEL);
        strBufVal.append(getTableName());

        return strBufVal.toString();
    }

    /**
     * Restores a masked label by XOR-ing each character with a rotating five-value mask.
     */
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
