package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerOrganizationAuditEvent extends SynchronizerAuditEvent
{
    private static final String ORGANIZATION_LABEL = unmask("");

    private Timestamp processDate;
    private String organization;

    /**
     * Default constructor required for object instantiation
     */
    SynchronizerOrganizationAuditEvent()
    {
        super();
    }

    /**
     * Create a SynchronizerOrganizationAuditEvent using the supplied user oid.
     *
     *
     */
    protected SynchronizerOrganizationAuditEvent(final Long userOid)
    {
        super(userOid);
        setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
    }

    /**
     * Creates a log entry within a specified organization
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param organization
     */
    public SynchronizerOrganizationAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType,
                    String organization, final Long userOid )
    {
        super(synchronizationName, syncAuditEventType, userOid);
        setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
        setProcessDate(processDate);
        setOrganization(organization);
    }

    /**
     * Creates a log entry within a specified organization
     * @param synchronizationName
     * @param processDate
     * @param syncAuditEventType
     * @param status
     * @param organization
     */
    public SynchronizerOrganizationAuditEvent(final String synchronizationName, final Timestamp processDate, final TelviRoSyncAuditEventType syncAuditEventType,
                    final TelviRoSyncStatusType status,
                    String organization, final Long userOid )
    {
        this(synchronizationName, processDate, syncAuditEventType, organization, userOid);
        setStatus(status);
    }


    /**
     * Get the organization name
     * @return organization name
     */
    public String getOrganization()  {
        return organization;
    }

    /**
     * Set the organization
     * @param organization
     */
    public void setOrganization(String organization)  {
        this.organization = organization;
    }

    /**
     * Get the process date
     * @return the process date
     */
    public Timestamp getProcessDate() {
        return processDate;
    }
    
    /**
     * Set the process date
     * @param processDate
     */
    public void setProcessDate(Timestamp processDate) {
        this.processDate = processDate;
    }


    /**
     * Appends the organization to the description of the synchronizer event
     *
     * @return The formatted string containing the event information
     */
    public String toString()
    {

        StringBuffer strBufVal = new StringBuffer(1024);

        strBufVal.append(super.toString());
        strBufVal.append(ORGANIZATION_LABEL);
        strBufVal.append(getOrganization());

       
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
                    mask = 111;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
