/*
 * Holds one file's path and checksum string, which ChecksumFile.saveToFile writes as the filename
 * and checksum attributes of a file-item element.
 */
package com.mitebex.installer.support.security;

public class ChecksumFileItem
{
	// Instance values
	String theFilePath;
	/**
	 * Both fields are package-private, so other classes in this package can change them after
	 * construction.
	 */
	String theChecksum;

	/**
	 * Main constructor.
	 */
	public ChecksumFileItem( String theFilePath, String theChecksum )
	{
		this.theFilePath = theFilePath;
		this.theChecksum = theChecksum;
	}

	public String getFilePath()
	{
		return this.theFilePath;
	}

	public String getChecksum()
	{
		return this.theChecksum;
	}
}
