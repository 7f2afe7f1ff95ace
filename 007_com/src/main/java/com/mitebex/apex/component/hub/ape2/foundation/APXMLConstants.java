/*
 * Holds the APXML element and attribute names, plus the literal fragments that, joined together,
 * turn a classic message into an APXML document; the class cannot be instantiated.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Markup of APXML messages, as read by the APXMLHandler: root element APEXML, method element
 * holding the methodtag and subclass elements, then the data elements.
 */
public final class APXMLConstants
{
	/** every APXML message starts with the XML declaration */
	public static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";

	public static final String REQUEST_ELEMENT = "APEXML";
	public static final String TRANSACTION_ATTRIBUTE = "transid";
	public static final String METHOD_ELEMENT = "method";
	public static final String METHOD_NAME_ELEMENT = "methodtag";
	public static final String METHOD_SUBCLASS_ELEMENT = "subclass";
	public static final String DATA_LIST_ELEMENT = "data";

	/**
	 * ATTRIBUTE_ASSIGNMENT opens an attribute value and DOUBLE_QUOTE closes it, so name +
	 * ATTRIBUTE_ASSIGNMENT + value + DOUBLE_QUOTE yields name="value".
	 */
	public static final String ATTRIBUTE_ASSIGNMENT = "=\"";
	public static final String DOUBLE_QUOTE = "\"";
	public static final String COMPLETE_ELEMENT_END = "</";

	// pieces of the translation of a classic message
	public static final String REQUEST_TRANSACTION_TAG_START = "<?xml version=\"1.0\"?><APEXML transid=\"";
	public static final String TRANSACTION_TAG_END = "\"><method><methodtag>";
	public static final String OPEN_METHOD_SUBCLASS_TAG = "</methodtag><subclass>";
	public static final String TAG_END = "</subclass></method><data>";
	public static final String METHOD_SUBCLASS_EMPTY_TAG = "</methodtag><subclass/></method><data>";
	public static final String DATA_LIST_END_ELEMENT = "</data></APEXML>";

	/**
	 * Translation of a classic message that cannot be read: an APXML message without a method,
	 * which the parser rejects.
	 */
	public static final String PSUEDO_EMPTY_BEHAVIOR = "<?xml version=\"1.0\"?><APEXML/>";

	// values of the type attribute of a data element
	public static final String CONTENT_STRING = "string";
	public static final String CONTENT_NUMBER = "number";

	private APXMLConstants()
	{
	}
}
