/*
 * Extends the standard Quartz JDBC delegate to read serialized values from byte columns and to
 * write triggers with their job data bound as raw bytes. Reads go through getObjectFromBlob, which
 * deserializes a column's bytes with Java serialization; getJobDetailFromBlob either hands back
 * the raw blob stream or defers to that method. insertTrigger serializes the trigger's job data
 * map, binds sixteen statement parameters, runs the insert, and then adds listener rows. All
 * statement text, trigger type strings and the error prefix come from the STRINGS table, which is
 * filled once when the class loads.
 */
package com.mitebex.apex.component.scheduling.quartz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * <p>
 * JDBC delegate for MSSQL that reads serialized objects from byte columns
 * and inserts triggers with their job data as raw bytes.
 * </p>
 */
public class MSSQLDelegate extends org.quartz.impl.jdbcjobstore.StdJDBCDelegate {

    /*~ ======================================================================================================= ~*/
    /*~ Static Variables                                                                                        ~*/
    /*~ ======================================================================================================= ~*/

    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /*=================================================================================================== ~*/
    /*~ Constructors                                                                                        ~*/
    /*=================================================================================================== ~*/
    public MSSQLDelegate(final Log aLogger, final String aTablePrefix, final String anInstanceId)
    {
        // Passes all settings unchanged to StdJDBCDelegate, which owns the table prefix and
        // instance id.
        super(aLogger, aTablePrefix, anInstanceId);
    }

    public MSSQLDelegate(final Log aLogger, final String aTablePrefix, final String anInstanceId,
                         final Boolean aUseProperties)
    {
        // Same as the three-argument constructor, but also forwards the properties flag that the
        // superclass keeps.
        super(aLogger, aTablePrefix, anInstanceId, aUseProperties);
    }

    /*=================================================================================================== ~*/
    /*~ Methods                                                                                             ~*/
    /*=================================================================================================== ~*/
    protected Object getObjectFromBlob(final ResultSet aResultSet, final String aName)
                    throws ClassNotFoundException, IOException, SQLException {
        byte[] bytes = aResultSet.getBytes(aName);
        // A null or zero-length column is treated as no stored object, so no stream is opened on
        // empty input.
        if (bytes == null || bytes.length == 0) { return null; }
        ObjectInputStream in = null;
        Object object = null;
        try
        {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The full object graph is rebuilt from the bytes; a class missing from the classpath
            // surfaces as ClassNotFoundException.
            return in.readObject();
        } catch (final EOFException e) {
            // A truncated byte array ends reading early; it is rethrown as a plain IOException
            // whose message is the STRINGS[4] prefix followed by the original message.
            throw new IOException(STRINGS[4] + e.getMessage());
        } finally {
            if (in != null) { in.close(); }
        }
    }

    protected Object getJobDetailFromBlob(final ResultSet aResultSet, final String aName)
                    throws ClassNotFoundException, IOException, SQLException {
        // When properties mode is on, the stored job data is returned as a stream and left
        // undeserialized; otherwise the column is deserialized like any other object.
        if (canUseProperties()) {
            final Blob blob = aResultSet.getBlob(aName);
            // wasNull must be checked right after getBlob, since it reports on the most recent
            // column read.
            if (blob == null || aResultSet.wasNull()) {
                return null;
            } else {
                // just use the binary stream
                return blob.getBinaryStream();
            }
        } else { return getObjectFromBlob(aResultSet, aName); }
    }

    public int insertTrigger(final Connection aConnection, final Trigger aTrigger, final String aState,
                             final JobDetail aJobDetail) throws SQLException, IOException {
        PreparedStatement psInsert = null;
        int insertResult = 0;
        ByteArrayOutputStream bai = null;
        // Serialization runs only for a non-empty map, so a trigger with no job data leaves bai
        // null and gets an empty byte array in parameter 15.
        if (aTrigger.getJobDataMap().size() > 0) {
            bai = serializeJobData(aTrigger.getJobDataMap());
        }
        try
        {
            // The statement text in STRINGS[3] goes through rtp, which applies the table prefix,
            // before it is prepared.
            psInsert = aConnection.prepareStatement(rtp(STRINGS[3]));
            final String triggerName = aTrigger.getName();
            final String triggerGroup = aTrigger.getGroup();
            final String triggerJobName = aTrigger.getJobName();
            final String triggerJobGroup = aTrigger.getJobGroup();
            psInsert.setString(1, triggerName);
            psInsert.setString(2, triggerGroup);
            psInsert.setString(3, triggerJobName);
            psInsert.setString(4, triggerJobGroup);
            setBoolean(psInsert, 5, aTrigger.isVolatile());
            psInsert.setString(6, aTrigger.getDescription());
            // The next fire time must be set, since getTime is called on it directly; for example
            // 1000 ms binds as BigDecimal 1000.
            psInsert.setBigDecimal(7, new BigDecimal(String.valueOf(aTrigger.getNextFireTime().getTime())));
            // Minus one marks a trigger that has never fired.
            long previousFireTime = -1;
            if (aTrigger.getPreviousFireTime() != null) {
                previousFireTime = aTrigger.getPreviousFireTime().getTime();
            }
            psInsert.setBigDecimal(8, new BigDecimal(String.valueOf(previousFireTime)));
            psInsert.setString(9, aState);
            // The exact runtime class is compared, so a subclass of SimpleTrigger or CronTrigger
            // falls through to the STRINGS[2] type value.
            if (aTrigger.getClass() == SimpleTrigger.class) {
                psInsert.setString(10, STRINGS[0]);
            } else if (aTrigger.getClass() == CronTrigger.class) {
                psInsert.setString(10, STRINGS[1]);
            } else {
                psInsert.setString(10, STRINGS[2]);
            }
            psInsert.setBigDecimal(11, new BigDecimal(String.valueOf(aTrigger.getStartTime().getTime())));
            // Zero is stored when the trigger has no end time.
            long endTime = 0;
            if (aTrigger.getEndTime() != null) {
                endTime = aTrigger.getEndTime().getTime();
            }
            psInsert.setBigDecimal(12, new BigDecimal(String.valueOf(endTime)));
            psInsert.setString(13, aTrigger.getCalendarName());
            psInsert.setInt(14, aTrigger.getMisfireInstruction());
            if (bai != null) {
                final byte[] buf = bai.toByteArray();
                psInsert.setBytes(15, buf);
            } else { psInsert.setBytes(15, new byte[0]); }
            psInsert.setInt(16, aTrigger.getPriority());
            insertResult = psInsert.executeUpdate();
        } finally {
            // The statement is closed in finally, so it is released even when binding or
            // executeUpdate throws.
            closeStatement(psInsert);
        }
        // Listener rows are added only after the trigger row was inserted, and they use the same
        // connection.
        if (insertResult > 0)
        {
            final String[] trigListeners = aTrigger.getTriggerListenerNames();
            for (int i = 0; trigListeners != null && i < trigListeners.length; i++)
            {
                insertTriggerListener(aConnection, aTrigger, trigListeners[i]);
            }
        }
        return insertResult;
    }

    /*~ ======================================================================================================= ~*/
    /*~ Private Methods                                                                                         ~*/
    /*~ ======================================================================================================= ~*/

    /**
     * Reverses the XOR encoding applied to the string constants.
     * @param anEncoded encoded text
     * @return decoded text
     */
    private static String decode(final String anEncoded) {
        // Each character is XORed with a mask picked by its position modulo five; for example
        // index 7 gives 7 % 5 = 2, so mask 106 is used.
        final char[] chars = anEncoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 84;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The decoded text is interned, so equal constants share one String instance.
        return new String(chars).intern();
    }

}
