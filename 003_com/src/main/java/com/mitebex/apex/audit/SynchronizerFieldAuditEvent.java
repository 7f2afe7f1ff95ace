package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerFieldAuditEvent extends SynchronizerRowAuditEvent
{
    private static final String[] labels = {
      unmask("") // 0
     ,unmask("") // 1
     ,unmask("") // 2
    };


    private String fieldName;
    private String fieldValue;



    /**
     * Default constructor required for object instantiation
     */
    SynchronizerFieldAuditEvent()
    {
    }

    /**
     * Create a SynchronizerFieldAuditEvent using the supplied user oid.
     *
     *
     */
    protected SynchronizerFieldAuditEvent(final Long userOid)
    {
        super(userOid);
        setSyncLevel(TelviRoSyncLevelType.FIELD);
    }

    /**
     * Creates a log entry for a row without field details
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param companyId
     * @param tableName
     * @param rowKey
     */
    public SynchronizerFieldAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType
                    ,String companyId, String tableName, String rowKey, final Long userOid)
    {
        super(synchronizationName,  processDate, syncAuditEventType, companyId, tableName, rowKey, userOid);
        setSyncLevel(TelviRoSyncLevelType.FIELD);
    }

    /**
     * Creates a log entry for a field
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param companyId
     * @param tableName
     * @param rowKey
     * @param fieldName
     * @param fieldValue
     */
    public SynchronizerFieldAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType
                    ,String companyId, String tableName, String rowKey, String fieldName, String fieldValue
                    ,final Long userOid)
    {
        super(synchronizationName, processDate, syncAuditEventType, companyId, tableName, rowKey, userOid);
        setSyncLevel(TelviRoSyncLevelType.FIELD);
        setFieldName(fieldName);
        setFieldValue(fieldValue);
    }


    /**
     * Get the Field Name
     * @return Field Name
     */
    public String getFieldName()
    {
        return fieldName;
    }
    /**
     * Sets the field name
     * @param fieldName
     */
    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Gets the field value
     * @return Get the field value
     */
    public String getFieldValue()
    {
        return fieldValue;
    }
    /**
     * Sets the field value
     * @param fieldValue
     */
    public void setFieldValue(String fieldValue)
    {
        this.fieldValue = fieldValue;
    }

    /**
     * Appends the field name and value to the description of the row event
     *
     * @return The formatted string containing the event information
     */
    public String toString()
    {
        StringBuffer strBufVal = new StringBuffer(1024);

        strBufVal.append(super.toString());
        strBufVal.append(labels[2]);
        strBufVal.append(getFieldName());
        strBufVal.append(labels[0]);
        if (getFieldValue()==null || getFieldValue().length()==0) {
        	strBufVal.append(labels[1]);
            if (TelviRoAuditEvent.z != 0) {
            	strBufVal.append(getFieldValue());
            }
        } else {
        	strBufVal.append(getFieldValue());  
        }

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
                    mask = 110;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


}
