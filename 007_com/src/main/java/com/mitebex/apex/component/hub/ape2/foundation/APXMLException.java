/*
 * Signals an APXML failure with a message only, passed up to ChainingException.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Thrown when an APXML message cannot be parsed, built or transformed.
 */
public class APXMLException extends ChainingException
{
	private static final long serialVersionUID = 1L;

	public APXMLException(String message)
	{
		super(message);
	}
}
