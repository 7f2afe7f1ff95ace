package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerRowAuditEvent extends SynchronizerTableAuditEvent
{
    private static final String ROW_LABEL = unmask("");


    private String rowKey;



    /**
     * Default constructor required for object instantiation
     */
    SynchronizerRowAuditEvent()
    {
    }

    /**
     * Create a SynchronizerRowAuditEvent using the supplied user oid.
     *
     *
     */
    protected SynchronizerRowAuditEvent(final Long userOid)
    {
        super(userOid);
        setSyncLevel(TelviRoSyncLevelType.ROW);
    }

    /**
     * Creates a log entry for a specified row
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param companyId
     * @param tableName
     * @param rowKey
     */
    public SynchronizerRowAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType,
                    String companyId, String tableName, String rowKey, final Long userOid)
    {
        super(synchronizationName, processDate, syncAuditEventType, companyId, tableName, userOid);
        setSyncLevel(TelviRoSyncLevelType.ROW);
        setRowKey(rowKey);
    }


    /**
     * Get the row key
     * @return Row Key
     */
    public String getRowKey()  {
        return rowKey;
    }          
    /**
     * Set the row key
     * @param rowKey
     */
    public void setRowKey(String rowKey)  {
        this.rowKey = rowKey;
    }
    

    /**
     * Appends the row key to the description of the table event
     *
     * @return The formatted string containing the event information
     */
    public String toString()
    {
        StringBuffer strBufVal = new StringBuffer(1024);

        strBufVal.append(super.toString());
        strBufVal.append(ROW_LABEL);
        strBufVal.append(getRowKey());
       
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
                    mask = 67;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
