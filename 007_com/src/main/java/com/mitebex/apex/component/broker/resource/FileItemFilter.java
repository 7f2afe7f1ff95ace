package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The FileItemFilter is a simple class used to evaluate whether a file name
 * is or is not acceptable to filter operations.
 */
public class FileItemFilter 
	extends TelviRoObject
    implements FilenameFilter 
{
	/***********************************************************************************************
	 * Static Attributes
	 ***********************************************************************************************/
	public static boolean extensionSplit = true;

	/**
	 * Shared control flag of the compiled component, read by ResourceRegistration; false unless set.
	 */
	public static boolean z;


	/***********************************************************************************************
	 * Internal Attributes
	 ***********************************************************************************************/
	private String prefix = "";
	/**
	 * Stays empty when the filter has no usable dot or splitting is off, which limits accept to an
	 * exact match or the prefix-and-dash form.
	 */
	private String suffix = "";
	
	
	/***********************************************************************************************
	 * Constructor
	 ***********************************************************************************************/
	public FileItemFilter(String filterName) 
	{
		//	Split our filter at the last dot into a prefix and a suffix (extension). Both are
		//	later matched case-insensitively against the file name, allowing a dash-separated
		//	incrementation between them.
		int index = filterName.lastIndexOf(".");
		// Requiring index > 0 keeps a leading-dot name such as ".cfg" whole as the prefix.
		// extensionSplit is read only here, so changing it affects only filters built afterwards.
		if( (index > 0) && (extensionSplit) )
		{
			this.prefix = filterName.substring(0, index);
			this.suffix = filterName.substring(index + 1);
		}
		else
		{
			this.prefix = filterName;
			this.suffix = "";
		}
	}
	

	
    /***********************************************************************************************
     * Public Methods ( FilenameFilter )
     ***********************************************************************************************/	
	public boolean accept(File dir, String name)
	{  
		//	If our filters are set to zero length nothing can be matched, and we should not
		//	respond in the affirmative.
		if( (this.prefix == null) || (this.prefix.length() == 0) || (this.suffix == null) )
		{
			// An empty prefix always rejects, as happens with an empty filter name.
			return(false);
		}

		//	As long as our file's name does not contain relative path information this code should
		//	be highly accurate.
		if( (this.suffix.length() == 0) && (name.equalsIgnoreCase(this.prefix)) )
		{
			return(true);
		}

		// With filter "report.txt" this accepts "REPORT.TXT", and the dash check below accepts
		// "report-2.txt".
		if( (this.suffix.length() > 0) && 
			(name.equalsIgnoreCase(this.prefix + "." + this.suffix)) )
		{
			return(true);
		}

		//	If we are matching a prefix and a suffix, see if the character right after the prefix
		//	is a dash - this is the file incrementation process.
		if( (name.toLowerCase().startsWith(this.prefix.toLowerCase())) && 
			(name.toLowerCase().endsWith(this.suffix.toLowerCase())) &&
			(name.length() > this.prefix.length()) )
		{
			// The length check above keeps this one-character substring within the name.
			String page = name.substring(this.prefix.length(), this.prefix.length() + 1);
			// With an empty suffix, any name that starts with the prefix followed by a dash
			// matches, so filter "report" accepts "report-3.log".
			if( (page.equals("-")) )
			{
				return(true);
			}
		}
		return(false);
	}
}
