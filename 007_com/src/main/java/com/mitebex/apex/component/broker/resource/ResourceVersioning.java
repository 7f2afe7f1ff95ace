/*
 * Builds and parses file names shaped as base, optional dash and version, dot, suffix. fileEncode
 * joins the parts; fileDecode reverses it by cutting at the last dot and then at a last dash
 * followed only by digits; fileSplitSuffix does just the dot step.
 */
package com.mitebex.apex.component.broker.resource;

import org.apache.commons.lang.StringUtils;

public class ResourceVersioning 
{
	static final String FILE_VERSIONING_INDICATOR = "-";
	static final String FILE_SUFFIX_INDICATOR = ".";

	/**
	 * Private constructor, because the class only offers static helpers.
	 */
	private ResourceVersioning()
	{
	}
	
	public static String getFileVersioningIndicator() { return FILE_VERSIONING_INDICATOR; }
	public static String getFileSuffixIndicator() { return FILE_SUFFIX_INDICATOR; }
	
	public static String fileEncode(String base, String version, String suffix)
	{
		StringBuffer encodedResult = new StringBuffer();
		
		encodedResult.append(base);
		// An empty or "0" version leaves out the dash: ("report","0","txt") gives report.txt and
		// ("report","3","txt") gives report-3.txt; the dot is appended even when the suffix is
		// empty.
		if (version.length() != 0 && !(version.equals("0")))
		{
			encodedResult.append(getFileVersioningIndicator());
			encodedResult.append(version);
		}
		encodedResult.append(getFileSuffixIndicator());
		encodedResult.append(suffix);
		return encodedResult.toString();
	}
	public static String[] fileDecode(String encoded)
	{
		String[] decodedResult = {"", "", ""};
		
		int suffixIdx = encoded.lastIndexOf(getFileSuffixIndicator());
		// The index must be above 0, so a name that starts with its only dot, such as .profile,
		// keeps the whole text as base with an empty suffix.
		if (suffixIdx > 0)
		{
			decodedResult[2] = encoded.substring(suffixIdx + 1);
			encoded = encoded.substring(0, suffixIdx);
		}
		int versionIdx = encoded.lastIndexOf(getFileVersioningIndicator());
		// my-file-12 gives base my-file and version 12, while my-file stays whole; as with the
		// dot, a dash at position 0 is never treated as a version mark.
		if (versionIdx > 0)
		{
			// Now, we only want to treat this dash as a versioning dash if there are only numbers after the dash (otherwise, it's just part of the file name)
			if (StringUtils.isNumeric(encoded.substring(versionIdx+1)))
			{
				decodedResult[1] = encoded.substring(versionIdx + 1);
				encoded = encoded.substring(0, versionIdx);
			}
		}
		decodedResult[0] = encoded;
		return decodedResult;
	}
	public static String[] fileSplitSuffix(String encoded)
	{
		// Uses the same rule as the first step of fileDecode: archive.tar.gz splits into
		// archive.tar and gz.
		String[] splitResult = {"", ""};
		
		int suffixIdx = encoded.lastIndexOf(getFileSuffixIndicator());
		if (suffixIdx > 0)
		{
			splitResult[1] = encoded.substring(suffixIdx + 1);
			encoded = encoded.substring(0, suffixIdx);
		}
		splitResult[0] = encoded;
		return splitResult;
	}
}
