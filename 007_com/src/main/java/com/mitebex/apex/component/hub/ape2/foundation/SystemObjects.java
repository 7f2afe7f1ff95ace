/*
 * Names the data-tag attribute, the space-count codes for delimiters and the length limit used
 * when reading APXML data blocks.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Values the APXMLHandler reads data blocks with.
 */
public final class SystemObjects
{
	/** attribute of the data, delim and type elements that names the data tag */
	public static final String DATATAG_VALUE = "name";

	// a delimiter given as 1 to 4 spaces stands for a space, a line break, a tab or NULL
	public static final String TAG_DELIMITER_SPACE_VALUE_1 = " ";
	public static final String TAG_DELIMITER_NL_VALUE_2 = "  ";
	public static final String TAG_DELIMITER_TAB_VALUE_3 = "   ";
	public static final String TAG_DELIMITER_NULL_VALUE_4 = "    ";

	/** a data block must stay shorter than this many characters */
	public static final int MIN_EXIT_DATABLOCK_LEN = 65536;

	private SystemObjects()
	{
	}
}
