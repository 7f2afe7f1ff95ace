package com.mitebex.installer.support.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Hashes a whole file once, at construction, with the named MessageDigest algorithm. An unknown
 * name throws before the file is opened.
 */
public class MessageHash
{
	static private final int MAX_BUFFER_SIZE = 8196;

	/**
	 * Digest holding the hash of the file contents.
	 */
	private MessageDigest digestInstance;

	/**
	 * Supported hash algorithms
	 */
	static public String HASH_SHA = "SHA";
	static public String HASH_MD5 = "MD5";

	/**
	 * digest() also resets the digest, so only the first call to this method or toString gives the
	 * file's hash.
	 */
	public String toHexString()
	{
		int intIndex = 0;
		byte byHash[] = null;
		StringBuffer hexBuffer = null;

		// Extract the message hash
		byHash = this.digestInstance.digest();

		// Each byte becomes two uppercase hex digits: 0x0A gives "0A", and -1 masked to 255 gives
		// "FF". A 16-byte MD5 hash gives 32 characters.
		hexBuffer = new StringBuffer( byHash.length * 2 );

		for( intIndex = 0; intIndex < byHash.length; intIndex++ )
		{
			// prepend a zero if we have a single hex digit only
			if( ( byHash[intIndex] & 0xFF ) < 0x10 )
			{
				hexBuffer.append( "0" );
			}

			// convert hash byte to hex string
			hexBuffer.append( Long.toString( byHash[intIndex] & 0xFF, 16 ).toUpperCase() );
		}

		return( hexBuffer.toString() );
	}

	/**
	 * Returns the raw hash bytes as a String.
	 */
	@Override
	public String toString()
	{
		// Extract the message hash
		return( new String( this.digestInstance.digest() ) );
	}

	/**
	 * Main constructor.
	 * @param theFileObject The file to hash.
	 * @param hashAlgorithm The name of the hash algorithm to use.
	 * @throws Exception If there is a problem with the setup.
	 */
	public MessageHash( File theFileObject, String hashAlgorithm ) throws Exception
	{
		// Local variables
		FileInputStream streamIn = null;		// Set to the file to hash
		byte byBuffer[] = null;					// Byte buffer to hash
		// read returns -1 only at end of file, so an empty file yields the hash of empty input.
		int bytesRead = 0;						// Tally of bytes read

		// Setup the requested digest
		this.digestInstance = MessageDigest.getInstance( hashAlgorithm );

		// Open file for read
		streamIn = new FileInputStream( theFileObject );

		// Allocate a buffer for the bytes to hash
		byBuffer = new byte[MessageHash.MAX_BUFFER_SIZE];

		// Read the entire file
		while( ( bytesRead = streamIn.read( byBuffer ) ) > -1 )
		{
			// Read the entire buffer
			this.digestInstance.update( byBuffer, 0, bytesRead );
		} // while( bytesRead > -1 )

		// Clean up
		streamIn.close();
	}
}
