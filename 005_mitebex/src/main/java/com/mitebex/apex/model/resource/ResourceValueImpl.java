package com.mitebex.apex.model.resource;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.hibernate.Hibernate;

/**
 * Holds resource bytes as a JDBC Blob. Byte access copies the whole blob into memory.
 */
public class ResourceValueImpl implements ResourceValue
{
	private Long id;
	private Blob value;

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceValue#getValue()
	 */
	public Blob getValue()
	{
		return value;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceValue#setValue(java.sql.Blob)
	 */
	public void setValue( Blob value )
	{
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceValue#getValueInBytes()
	 */
	public byte[] getValueInBytes()
	{
		// The whole blob is read on every call. A null blob throws NullPointerException when its
		// stream is opened.
		return toByteArray( this.value );
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceValue#setValueInBytes(byte[])
	 */
	public void setValueInBytes( byte[] value )
	{
		// Wraps the array in a Blob created by Hibernate.
		this.value = Hibernate.createBlob( value );
	}

	@SuppressExceptionLogging
	private byte[] toByteArray( Blob fromBlob )
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			return toByteArrayImpl( fromBlob, baos );
		}
		catch ( SQLException e )
		{
			// Checked SQL and IO failures are rethrown unchecked, so callers of getValueInBytes
			// need not declare them.
			throw new RuntimeException( e );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
		finally
		{
			if ( baos != null )
			{
				try
				{
					// Closing a ByteArrayOutputStream has no effect, so ignoring its exception
					// loses nothing.
					baos.close();
				}
				catch ( IOException ex )
				{
					// ignore
				}
			}
		}
	}


	/**
	 * @param fromBlob
	 *            blob, the input
	 * @param baos
	 *            byte array stream, where the fromBlob is put
	 * @return array of byte[] that corresponds to the fromBlob binary value
	 * @throws SQLException its a SQL Exception
	 * @throws IOException also something does not match fine with IO
	 */
	@SuppressExceptionLogging
	private byte[] toByteArrayImpl( Blob fromBlob, ByteArrayOutputStream baos ) throws SQLException, IOException
	{
		// Reads in 4000-byte chunks and writes only the count each read returns. For example, a
		// 9000-byte blob is copied as 4000, 4000 and 1000.
		byte[] buf = new byte[4000];

		InputStream is = fromBlob.getBinaryStream();
		try
		{
			for ( ;; )
			{
				int dataSize = is.read( buf );

				if ( dataSize == -1 )
					break;
				baos.write( buf, 0, dataSize );
			}
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( IOException ex )
				{
					// ignore
				}
			}
		}
		// Runs after the input stream is closed; the buffer already holds every byte that was
		// read.
		return baos.toByteArray();
	}

	public Long getId()
	{
		return this.id;
	}

	public void setId( Long id )
	{
		this.id = id;
	}
}
