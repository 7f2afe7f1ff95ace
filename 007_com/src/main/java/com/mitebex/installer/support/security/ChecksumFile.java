package com.mitebex.installer.support.security;

import com.mitebex.installer.support.xml.JDOMDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Collects file checksums under one base directory and writes them to an XML file.
 */
public class ChecksumFile
{
	// Static values
	final static String STR_ROOT_ELEMENT = "directory-item";
	final static String STR_FILEITEM = "file-item";
	final static String STR_DIRECTORY = "basedir";
	final static String STR_CHECKSUM = "checksum";
	final static String STR_FILENAME = "filename";
	final static String STR_ALGORITHM = "algorithm";

	// Instance values
	protected ArrayList<ChecksumFileItem> theChecksums = new ArrayList<ChecksumFileItem>();
	protected String theBaseDir;

	/**
	 * Main constructor.
	 * @throws Exception If there is a problem with the setup.
	 */
	public ChecksumFile( String theBaseDir ) throws Exception
	{
		this.theBaseDir = theBaseDir;
	}

	public void addChecksum( ChecksumFileItem theChecksum ) throws Exception
	{
		this.theChecksums.add( theChecksum );
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made by the caller alter what
	 * saveToFile writes.
	 */
	public ArrayList getChecksums()
	{
		return theChecksums;
	}

	public int size()
	{
		return this.theChecksums.size();
	}

	/**
	 * Save the contents to the XML file.
	 * @param theFilename String containing the file to write.  Include the full path.
	 * @param theAlgorithm Name of the hash algorithm stored on the root element.
	 * @throws Exception If there is an error writing the file.
	 */
	public void saveToFile( String theFilename, String theAlgorithm ) throws Exception
	{
		Element theRootElement = new Element( ChecksumFile.STR_ROOT_ELEMENT );
		Document theDocument = new Document( theRootElement  );
		Iterator theIterator = this.theChecksums.iterator();

		// The base directory and algorithm are written once, on the root element. Each file-item
		// carries only its path and checksum, in insertion order. An empty list writes a root
		// element with no children.
		theRootElement.setAttribute( ChecksumFile.STR_DIRECTORY, this.theBaseDir );
		theRootElement.setAttribute( ChecksumFile.STR_ALGORITHM, theAlgorithm );

		// Add an element for each checksum
		while( theIterator.hasNext() )
		{
			ChecksumFileItem theChecksum = ((ChecksumFileItem)theIterator.next());
			Element theElement = new Element( ChecksumFile.STR_FILEITEM );
			theElement.setAttribute( ChecksumFile.STR_FILENAME, theChecksum.getFilePath() );
			theElement.setAttribute( ChecksumFile.STR_CHECKSUM, theChecksum.getChecksum() );
			theRootElement.addContent( theElement );
		}

		( new JDOMDocument( theDocument ) ).outputXML( new File( theFilename ) );
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.theChecksums.clear();
	}
}
