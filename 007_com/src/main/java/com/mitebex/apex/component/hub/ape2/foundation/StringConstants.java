/*
 * Shared literal strings for building and splitting APXML and classic messages, held in a class
 * that cannot be instantiated.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Strings of the APXML and classic message formats.
 */
public final class StringConstants
{
	public static final String EMPTY_STRING = "";
	public static final String SPACE = " ";
	public static final String UNDEFINED = "undefined";

	/** creator and route id of messages made by the server itself */
	public static final String SERVER = "server";

	/** name of the type attribute of a data element */
	public static final String TYPE = "type";

	// data tags
	public static final String MESSAGE = "message";
	public static final String SUBMITTER = "submitter";
	public static final String TIMESTAMP = "timestamp";
	public static final String CLUSTER_ID = "cluster_id";

	// classic format: "transactionId:method subclass {[name]=value ...}"
	public static final String TRANSACTION_ID_SEPARATOR = ":";
	/**
	 * Ends the bracketed data name in the classic form, so splitting [text]=hello at the first ]=
	 * gives [text and hello.
	 */
	public static final String DATA_NAME_VALUE_SEPARATOR = "]=";
	public static final String ARRAY_DATA_SEPARATOR = ",";

	/**
	 * Wrapping a value in these two markers carries markup characters through XML unparsed. The
	 * value itself must not contain ]]>, which would end the section early.
	 */
	public static final String CDATA_START = "<![CDATA[";
	public static final String CDATA_END = "]]>";

	/** random generator used for message checksums; java.util.Random if it cannot be loaded */
	public static final String RANDOM_CLASS = "java.security.SecureRandom";

	private StringConstants()
	{
	}
}
