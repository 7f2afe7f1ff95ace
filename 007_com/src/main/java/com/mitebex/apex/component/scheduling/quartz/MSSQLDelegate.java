/*
 * Stores and reads Quartz job and trigger data over JDBC, on top of the standard Quartz delegate.
 * Serialized objects are read back from byte columns, and job details come back either as a raw
 * stream or as a deserialized object. A trigger is stored as one sixteen-parameter row, and its
 * listener rows are added only after that row goes in. All the SQL text and the fixed values come
 * from the shared strings array, which is filled once when the class loads.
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

import org.slf4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

public class MSSQLDelegate extends StdJDBCDelegate
{
	
	/**
	 * Index 0 is the message prefix for truncated serialized data, indexes 1 to 3 are the trigger
	 * type values for simple, cron and any other trigger, and index 4 is the insert statement
	 * passed through rtp.
	 */
	private static final String[] strings;
	static
	{
		// Each of the five entries is built the same way: every character is XORed with the key
		// character at position i % 5.
		String as[] = new String[5];
		String s = "";
		char ac[] = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
			ac[i] ^= "oSNg\025".charAt(i % 5);

		as[0] = (new String(ac)).intern();
		s = "";
		ac = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
			ac[i] ^= "oSNg\025".charAt(i % 5);

		as[1] = (new String(ac)).intern();
		s = "";
		ac = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
			ac[i] ^= "oSNg\025".charAt(i % 5);

		as[2] = (new String(ac)).intern();
		s = "";
		ac = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
			ac[i] ^= "oSNg\025".charAt(i % 5);

		as[3] = (new String(ac)).intern();
		s = "";
		ac = s.toCharArray();
		for(int i = 0; i < ac.length; i++)
			ac[i] ^= "oSNg\025".charAt(i % 5);

		as[4] = (new String(ac)).intern();
		strings = as;
	}

	public MSSQLDelegate( Logger log, String tablePrefix, String instanceId )
	{
		super( log, tablePrefix, instanceId );
	}

	public MSSQLDelegate( Logger log, String tablePrefix, String instanceId, Boolean useProperties )
	{
		super( log, tablePrefix, instanceId, useProperties );
	}

	protected Object getObjectFromBlob( ResultSet rs, String colName )
		throws ClassNotFoundException, IOException, SQLException
	{
		ObjectInputStream in = null;
		// The column is read with getBytes, not getBlob, and a null or zero-length value returns
		// null before any stream is opened.
		byte[] data = rs.getBytes( colName );
		
		if( data == null || data.length == 0 )
		{
			return null;
		}
		
		try
		{
			in = new ObjectInputStream( new ByteArrayInputStream( data ) );
			return in.readObject();
		}
		catch ( EOFException e )
		{
			// An EOFException is wrapped so that callers see only an IOException, while a
			// ClassNotFoundException passes through unchanged.
			throw new IOException( strings[0] + e.getMessage() );
		}
		finally
		{
			// in stays null if the ObjectInputStream constructor itself threw, so the stream is
			// closed only if it was opened.
			if( in != null )
			{
				in.close();
			}
		}
	}
	
	protected Object getJobDetailFromBlob( ResultSet rs, String colName )
		throws ClassNotFoundException, IOException, SQLException
	{
		// In properties mode the stored bytes are returned as an unread stream; wasNull is checked
		// after getBlob to catch a SQL NULL.
		if( canUseProperties() )
		{
			Blob blob = rs.getBlob( colName );
			if( blob != null && !rs.wasNull() )
			{
				return blob.getBinaryStream();
			}
			else
			{
				return null;
			}
		}
		return getObjectFromBlob( rs, colName );
	}
	
	public int insertTrigger( Connection connection, Trigger trigger, String state, JobDetail jobDetail )
		throws SQLException, IOException
	{
		ByteArrayOutputStream baos = null;
		// An empty map leaves baos null, so parameter 15 is set to a zero-length array, which
		// getObjectFromBlob reads back as null.
		if( trigger.getJobDataMap().size() > 0 )
		{
			baos = serializeJobData( trigger.getJobDataMap() );
		}
		
		int insertResult = 0;
		PreparedStatement ps = null;
		
		try
		{
			ps = connection.prepareStatement( rtp( strings[4] ) );
			ps.setString( 1, trigger.getName() );
			ps.setString( 2, trigger.getGroup() );
			ps.setString( 3, trigger.getJobName() );
			ps.setString( 4, trigger.getJobGroup() );
			setBoolean( ps, 5, trigger.isVolatile() );
			ps.setString( 6, trigger.getDescription() );
			// The next fire time must be non-null here. Times are stored as epoch milliseconds,
			// converted to BigDecimal through their string form.
			ps.setBigDecimal( 7, new BigDecimal( String.valueOf( trigger.getNextFireTime().getTime() ) ) );
			
			// A missing previous fire time is stored as -1, while a missing end time is stored as
			// 0.
			long prevFireTime = -1;
			if( trigger.getPreviousFireTime() != null )
			{
				prevFireTime = trigger.getPreviousFireTime().getTime();
			}
			ps.setBigDecimal( 8, new BigDecimal( String.valueOf( prevFireTime ) ) );
			ps.setString( 9, state );
			// This is an exact class comparison, so a subclass of SimpleTrigger or CronTrigger
			// gets strings[3].
			if( trigger.getClass() == SimpleTrigger.class )
			{
				ps.setString( 10, strings[1] );
			}
			else if( trigger.getClass() == CronTrigger.class )
			{
				ps.setString( 10, strings[2] );
			}
			else
			{
				ps.setString( 10, strings[3] );
			}
			ps.setBigDecimal( 11, new BigDecimal( String.valueOf( trigger.getStartTime().getTime() ) ) );
			
			long endTime = 0L;
			if( trigger.getEndTime() != null )
			{
				endTime = trigger.getEndTime().getTime();
			}
			ps.setBigDecimal( 12, new BigDecimal( String.valueOf( endTime ) ) );
			ps.setString( 13, trigger.getCalendarName() );
			ps.setInt( 14, trigger.getMisfireInstruction() );
			
			if( baos != null )
			{
				ps.setBytes( 15, baos.toByteArray() );
			}
			else
			{
				ps.setBytes( 15, new byte[0] );
			 }
			ps.setInt( 16, trigger.getPriority() );
			insertResult = ps.executeUpdate();
		}
		finally
		{
			closeStatement( ps );
		}
		// Listener rows are written only when the trigger row was inserted, after its statement is
		// closed, and a null name array skips the loop.
		if( insertResult > 0 )
		{
			String[] trigListeners = trigger.getTriggerListenerNames();
			for(int i = 0; trigListeners != null && i < trigListeners.length; i++)
			{
				insertTriggerListener(connection, trigger, trigListeners[i]);
			}

		}
		return insertResult;
	}
	
}
