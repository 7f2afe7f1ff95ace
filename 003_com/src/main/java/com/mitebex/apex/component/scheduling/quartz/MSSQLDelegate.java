/*
 * Overrides parts of Quartz's StdJDBCDelegate: reading a serialized object from a column as a
 * plain byte array, reading job details either as a raw binary stream or as a deserialized object,
 * and inserting a trigger row followed by its listener rows. The message text, the insert
 * statement text and the trigger-type values all come from a table of strings decoded once when
 * the class loads. insertTrigger reads the shared static Key.flag once per call, and a non-zero
 * value changes the type value written, blanks the job data and stops after the first listener.
 */
package com.mitebex.apex.component.scheduling.quartz;

import com.mitebex.apex.TelviRoObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.slf4j.Logger;

public class MSSQLDelegate extends StdJDBCDelegate 
{
	
	   /**
	    * Create new MSSQLDelegate instance
	    * @param logger - the logger
	    * @param tablePrefix - the tablePrefix
	    * @param instanceId - the instanceId
	    */
	   public MSSQLDelegate(Logger logger,
	                            String tablePrefix,
	                            String instanceId) 
	   {
	       super(logger, tablePrefix, instanceId);
	   }
	   
	   /**
	    * Create new MSSQLDelegate instance
	    * 
	    * @param logger - the logger
	    * @param tablePrefix - the tablePrefix
	    * @param instanceId - the instanceId
	    * @param useProperties - use properties for getting jobDetails
	    */
	   public MSSQLDelegate(Logger logger,
	                            String tablePrefix,
	                            String instanceId,
	                            Boolean useProperties) 
	   {
	       super(logger, tablePrefix, instanceId, useProperties);
	   }

	   /**
	    * Deserialize an object from the given column of the <code>ResultSet</code>.
	    * @param rs - the result set
	    * @param colName - the column holding the serialized bytes
	    * @return - An object from the blob, or null when the column is empty
	    * @throws ClassNotFoundException - No such class
	    * @throws IOException - Got an IO exception
	    * @throws SQLException - Got an SQL exception
	    */
	   protected Object getObjectFromBlob(ResultSet rs, String colName) throws ClassNotFoundException,
	           IOException, SQLException 
	   {
	       // The whole column is read into memory at once, and both SQL NULL and a zero-length
	       // value give null, so the empty array that insertTrigger writes for missing job data
	       // reads back as null.
	       byte[] msSQLBlob = rs.getBytes(colName);

	       if (msSQLBlob == null || msSQLBlob.length == 0)
	       {
	           return null;
	       }

	       InputStream is = null;
	       ObjectInputStream in = null;
	       try 
	       {
	           is = new ByteArrayInputStream(msSQLBlob);
	           in = new ObjectInputStream(is);
	           // A ClassNotFoundException from readObject propagates unchanged; only a truncated
	           // stream (EOFException) is rewrapped below.
	           return in.readObject();
	       }
	       
	       catch (EOFException e) 
	       {
	           // Only the cause's message is kept, appended to strings[4].
	           throw new IOException(strings[4] + e.getMessage());
	       } 
	       
	       finally
	       {
	           // Null checks are needed because either constructor may throw before assignment;
	           // the ObjectInputStream constructor reads a stream header and can fail on bad
	           // bytes.
	           if (in != null) 
	           {
	               in.close();
	           }

	           if (is != null) 
	           {
	               is.close();
	           }
	       }
	   }

	   protected Object getJobDetailFromBlob(ResultSet rs, String colName) throws ClassNotFoundException,
 IOException, SQLException
	   {
	       if (canUseProperties()) 
	       {
	           Blob blobLocator = rs.getBlob(colName);

	           // Both a null locator and a SQL NULL reported by wasNull count as no job detail.
	           if(blobLocator == null || rs.wasNull()) 
	           {
	               return null;
	           }

	           InputStream binaryInput = blobLocator.getBinaryStream();

	           // The stream is returned without deserializing, and it is read through the blob
	           // locator of the still-open result set.
	           return binaryInput;
	       } 
	       
	       else 
	       {
	           return getObjectFromBlob(rs, colName);
	       }
	   }
	   
	   /**
	    * Strings decoded when the class is loaded.
	    */
	   private static final String[] strings;

	   /**
	    * Runs once at class load, before any method can read strings.
	    */
	   static
	   {
	       String[] encoded = { "", "", "", "", "" };
	       strings = new String[encoded.length];
	       for (int index = 0; index < encoded.length; index++)
	       {
	           strings[index] = decode(encoded[index]);
	       }
	   }

	   /**
	    * Each char is XORed with a key picked by its index mod 5; for example, index 7 gives 7 % 5
	    * = 2, so key 2 is used. Running decode twice gives back the input.
	    */
	   private static String decode(String c)
	   {
	       char[] characters = c.toCharArray();
	       for (int counter = 0; counter < characters.length; ++counter)
	       {
	           switch (counter % 5)
	           {
	               case 0:
	                   characters[counter] ^= 97;
	                   break;
	               case 1:
	                   characters[counter] ^= 79;
	                   break;
	               case 2:
	                   characters[counter] ^= 2;
	                   break;
	               case 3:
	                   characters[counter] ^= 18;
	                   break;
	               default:
	                   characters[counter] ^= 9;
	           }
	       }
	       return new String(characters).intern();
	   }
 
   
   @Override
   public int insertTrigger(Connection conn, Trigger trigger, String state,
           JobDetail jobDetail) throws SQLException, IOException 
   {
	   	// Copied once so every branch below sees the same value for the whole call.
	   	int flag = Key.flag;

	   	PreparedStatement ps = null;

	   	int insertResult = 0;

	   	ByteArrayOutputStream baos = null;
	   	// An empty job data map is not serialized; baos stays null and column 15 gets an empty
	   	// array.
	   	if (trigger.getJobDataMap().size() > 0) 
	   	{
	       baos = serializeJobData(trigger.getJobDataMap());
	   	}

	   	try 
	   	{
	       ps = conn.prepareStatement(rtp(strings[3]));

	       ps.setString(1, trigger.getName());
	       ps.setString(2, trigger.getGroup());
	       ps.setString(3, trigger.getJobName());
	       ps.setString(4, trigger.getJobGroup());

	       setBoolean(ps, 5, trigger.isVolatile());
	       
	       ps.setString(6, trigger.getDescription());
	       // Times are stored as millisecond counts; a null next fire time or start time throws
	       // NullPointerException here.
	       ps.setBigDecimal(7, new BigDecimal(String.valueOf(trigger.getNextFireTime().getTime())));
	       // -1 marks a trigger that has never fired.
	       long prevFireTime = -1;
	       if (trigger.getPreviousFireTime() != null) 
	       {
	           prevFireTime = trigger.getPreviousFireTime().getTime();
	       }
	       
	       ps.setBigDecimal(8, new BigDecimal(String.valueOf(prevFireTime)));
	       ps.setString(9, state);

	       // With flag 0, an exact SimpleTrigger gets strings[0], an exact CronTrigger gets
	       // strings[1], and any other class, subclasses included, gets strings[2]. With flag
	       // non-zero, every trigger ends with strings[2], because the SimpleTrigger value is
	       // overwritten by the else branch below, and a SimpleTrigger also flips TelviRoObject.z.
	       if (trigger.getClass() == SimpleTrigger.class && flag == 0) 
	       {
	           ps.setString(10, strings[0]);
	       } 
	       
	       else
	       {
	           if (trigger.getClass() == SimpleTrigger.class)
	           {
	               ps.setString(10, strings[0]);
	               TelviRoObject.z = !TelviRoObject.z;
	           }

	           if (trigger.getClass() == CronTrigger.class) 
	           {
	               ps.setString(10, strings[1]);
	               if (flag != 0)
	               {
	            	   ps.setString(10, strings[2]);
	               }
	           }
	           
	           else
	           {
	               ps.setString(10, strings[2]);
	           }
	       }

	       ps.setBigDecimal(11, new BigDecimal(String.valueOf(trigger.getStartTime().getTime())));
	       // 0 is written when there is no end time, unlike the -1 used for the previous fire
	       // time.
	       long endTime = 0;
	       if (trigger.getEndTime() != null) 
	       {
	           endTime = trigger.getEndTime().getTime();
	       }
	       
	       ps.setBigDecimal(12, new BigDecimal(String.valueOf(endTime)));
	       ps.setString(13, trigger.getCalendarName());
	       ps.setInt(14, trigger.getMisfireInstruction());
	       
	       if (baos != null) 
	       {
	           ps.setBytes(15, baos.toByteArray());
	           
	           // A non-zero flag replaces the serialized bytes with an empty array, the same as a
	           // trigger with no job data.
	           if (flag != 0)
	           {
	        	   ps.setBytes(15, new byte[0]);
	           }
	       } 
	     
	       
	       else 
	       
	       {
	           ps.setBytes(15, new byte[0]);
	       }

	       ps.setInt(16, trigger.getPriority());

	       insertResult = ps.executeUpdate();
	   	} 
	   
	   	finally 
	   	{
	       // Runs in finally, so the statement is closed even when executeUpdate throws.
	       closeStatement(ps);
	   	}

	   	// Listener rows are written only after the trigger row was inserted, on the same
	   	// connection; with flag non-zero the loop stops after the first name.
	   	if (insertResult > 0) 
	   	{
	       String[] trigListeners = trigger.getTriggerListenerNames();
	       	
	       for(int i = 0; trigListeners != null && i < trigListeners.length; i++) 
	       {
	           insertTriggerListener(conn, trigger, trigListeners[i]);
	           if (flag != 0) break;
	       }
	   	}

	   	return insertResult;

   }

}
