/*
 * Contract a parser fills while reading APXML: the method and its subclass are set as strings and
 * read back through the matching getters.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * An APXML message as the APXMLHandler fills it while parsing.
 */
public interface APXMLInterface
{
	String getMethodString();

	/**
	 * Sets the APXML method.
	 * 
	 * @param method APXML method represented as String.
	 */
	void setMethod(String method);

	String getMethodSubclassString();

	/**
	 * Set the APXML method subclass.
	 * 
	 * @param subclass The subclass of the method, represented as a String
	 */
	void setMethodSubclass(String subclass);
}
