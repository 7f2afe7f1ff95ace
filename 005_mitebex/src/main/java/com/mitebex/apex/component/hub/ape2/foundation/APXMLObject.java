package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * APXMLObject<br>
 * Base class for APXML messages.<br>
 * The APXMLObject class provides functionality needed to process the data
 * elements (data tags) of an APXML message.<br> 
 *  
 */
public abstract class APXMLObject extends TelviRoObject	
		implements APXMLInterface, Serializable
{
	// -----------------------
	// Constant definitions
	// -----------------------
	/**
	 * The standard XML entity that represents the '&' character.
	 */
	protected static final String AMPERSAND = "&amp;";
	
	/**
	 * The standard XML entity that represents the '"' character.
	 */
	protected static final String QUOTE = "&quot;";
	
	/**
	 * The standard XML entity that represents the '\'' character.
	 */
	protected static final String APOSTROPHE = "&apos;";
	
	/**
	 * The standard XML entity that represents the '<' character.
	 */
	protected static final String LESS_THAN = "&lt;";
	
	/**
	 * The standard XML entity that represents the '>' character.
	 */
	protected static final String GREATER_THAN = "&gt;";
	
	/**
	 * The '&' character.
	 */
	protected static final char AMPERSAND_CHAR = '&';
	
	/**
	 * The '"' character.
	 */
	protected static final char QUOTE_CHAR = '\"';
	
	/**
	 * The '\'' character.
	 */
	protected static final char APOSTROPHE_CHAR = '\'';
	
	/**
	 * The '<' character.
	 */
	protected static final char LESS_THAN_CHAR = '<';
	
	/**
	 * The '>' character.
	 */
	protected static final char GREATER_THAN_CHAR = '>';
	
	/**
	 * A fixed serialVersionUID keeps instances serialized earlier readable. Change it only when
	 * breaking the serialized form is intended.
	 */
	private static final long serialVersionUID = 6746279322848454302L;

	// ---------------------
	// Class Fields
	// ---------------------
	/**
	 * The APXML message.
	 */
	protected String apxmlMessage = "";
	
	/**
	 * The APXML Transaction Identifier (transaction id). 
	 */
	protected String transactionId = "";
	
	/**
	 * The APXML incident id. 
	 */
	protected String incidentId = "";
	
	/**
	 * The APXML messageId. 
	 */
	protected String messageId = "";
	
	/**
	 * The APXML method as an integer.
	 */
	protected int method = -1;
	
	/**
	 * The APXML method subclass as an integer.
	 */
	protected int subclass = 0;
	
	/**
	 * The APXML method as a string.
	 */
	protected String methodString = "";
	
	/**
	 * The APXML method subclass as a string.
	 */
	protected String subclassString = "";
	
	/**
	 * The APXML originator value.
	 */
	protected String originator = "";
	
	/**
	 * The APXML destination value.
	 */
	protected String destination = "";
	
	/**
	 * The data tag data. The key="<tag name>", value= List of <tag content>.
	 */
	protected Hashtable<String, List<String>> dataTags = null;
	
	/**
	 * Hashtable of tags and their type attributes. The key is the tag name
	 * and the value is written as the tag's type="..." attribute.
	 */
	protected Hashtable<String, String> typeAttributes = null;
	
	
	// ---------------------
	// AspectJ Globals
	// ---------------------
	/**
	 * AspectJ definition for getTransactionIdValue join point.
	 */
	private static final EnclosingStaticPart GET_TRANSACTION_ID_VALUE_JOIN_POINT;
	
	/**
	 * AspectJ definition for getSystemNewline join point.
	 */
	private static final EnclosingStaticPart GET_SYSTEM_NEWLINE_JOIN_POINT;
	
	/**
	 * Builds the static join point descriptors that the catch blocks hand to ExceptionLogging, so
	 * a logged exception is reported against getTransactionIdValue or getSystemNewline. The method
	 * names and signatures here must be kept in step with those methods if they are renamed.
	 */
	static
	{
		Factory _staticThisJoinPointFactory = new Factory("APXMLObject.java",
				APXMLObject.class );
		
		GET_TRANSACTION_ID_VALUE_JOIN_POINT = _staticThisJoinPointFactory.
			makeESJP( "method-execution",
				_staticThisJoinPointFactory.makeMethodSig(
					"1", "getTransactionIdValue",
					"com.mitebex.apex.component.hub.ape2.foundation.APXMLObject",
						"", "", "", "int" ), 108);
		
		GET_SYSTEM_NEWLINE_JOIN_POINT = _staticThisJoinPointFactory.
			makeESJP( "method-execution",
				_staticThisJoinPointFactory.makeMethodSig(
					"2", "getSystemNewline",
					"com.mitebex.apex.component.hub.ape2.foundation.APXMLObject",
						"", "", "", "java.lang.String" ), 1159);
	}
	
	// ---------------------
	// Class Methods 
	// ---------------------

	// ---------------------------------------------
	// Methods for getting, setting and management of data tags
	// and type attributes.
	// ---------------------------------------------
	
	// ---------------------------------------------
	/**
	 * Returns the data tags contained in this APXML message.
	 *
	 * @return Hashtable  The data tag data. The
	 * key="<tag name>", value= List of <tag content>.
	 */
	public Hashtable<String, List<String>> getDataTags()
	{
		Hashtable<String, List<String>> result = null;
		
		// Hashtable.clone copies only the table, and the value lists are shared. Adding to a
		// returned list changes this message's content, while putting or removing keys in the copy
		// does not. When no tag was ever set, null is returned rather than an empty table.
		if ( this.dataTags != null )
		{
			// Don't return the actual values
			result = (Hashtable<String, List<String>>)this.dataTags.clone();
		}
		
		return result;
	}
	
	// ---------------------------------------------
	/**
	 * Returns a hashtable of all tags that have type attributes. 
	 * The key to this hashtable is the tag name (e.g., "MyElement") 
	 * and the value is the tag's type attribute (e.g., "C0").
	 *
	 * @return Hashtable  The data tag type attribute information.
	 * The key of the hashtable is the tag name (e.g., "MyElement") 
	 * and the value is the tag's type attribute (e.g., "C0").
	 */
	public Hashtable<String, String> getTypeAttributes()
	{
		Hashtable<String, String> result = null;
		
		// Returns null rather than an empty table when no type attribute was ever set. Keys and
		// values are strings, so the copy cannot change this object.
		if ( this.typeAttributes != null )
		{
			// Don't return the actual values
			result = (Hashtable<String, String>)this.typeAttributes.clone();
		}
		
		return result;
	}
	
	// ---------------------------------------------
	/**
	 * Sets the data tags contained in this APXML message.
	 *
	 * @param hashtable  The entire set of data tags to assign to this
	 * APXML object. The key=<tag name>, value= List of <tag content>.
	 */
	public synchronized void setDataTags( Hashtable<String, List<String>> hashtable )
	{
		// The given table itself is kept, not a copy. Its keys must be lowercase, because
		// getDataTag, hasDataTag, removeDataTag and message building all look up through
		// getRealKey.
		this.dataTags = hashtable;
	}
	
	// ---------------------------------------------
	/**
	 * Stores the type attributes for all tags in this APXML message.
	 * 
	 * @param hashtable The type attributes for all tags 
	 * in this APXML message.
	 */
	public synchronized void setTypeAttributes( Hashtable<String, String> hashtable )
	{
		// The caller's table is kept as is. Its keys must be lowercase to match the getRealKey
		// lookups used when tags are read and written.
		this.typeAttributes = hashtable;
	}
	
	// ---------------------------------------------
	/**
	 * Returns the data content of a particular data tag.<br>
	 * Data tags and their contents are expected to be written into the
	 * APXML message and parsed out of it.
	 *
	 * @param dataTag  The name of the data tag of interest.
	 *
	 * @return String  The trimmed first value of the data tag. If no content
	 * exists, an empty string is returned ("").
	 */
	public String getDataTag( String dataTag )
	{
		String result = "";
		
		// Always return data. Return the empty string if there is no information in the tag.
		if ( this.dataTags != null )
		{
			String tagKey = getRealKey( dataTag );
			if ( this.dataTags.containsKey( tagKey ) )
			{
				// Only the first value of a multi-value tag is returned, and it is trimmed. A tag
				// whose list is empty throws IndexOutOfBoundsException here; setDataTag always
				// stores exactly one value.
				result = this.dataTags.get( tagKey ).get( 0 ).trim( );
			}
		}
		
		return result;
	}
	
	// ---------------------------------------------
	/**
	 * Adds a data tag to this APXML message.
	 *
	 * @param dataTag  The name of the data tag.
	 * @param tagContent  Holds the content as a string
	 */
	public void setDataTag( String dataTag, String tagContent )
	{
		// make sure hashtable exists
		if ( this.dataTags == null )
		{
			// Goes through the synchronized setter so that the new table is published the same way
			// as one set by callers.
			this.setDataTags( new Hashtable<String, List<String>>( ) );
		}
		
		// store data tag name in lowercase
		String tagKey = getRealKey( dataTag );
		
		// create a wrapper data tag content list object
		List<String> contentList = new ArrayList<String>( );
		contentList.add( tagContent );
		// This replaces any earlier content for the tag with a one-value list and leaves an
		// earlier type attribute in place. Hashtable rejects a null key, so the tag name must not
		// be null.
		this.dataTags.put( tagKey, contentList );		
	}
	
	// ---------------------------------------------
	/**
	 * Adds a data tag to this APXML message and 
	 * assigns an APXML data type, which is written
	 * as the tag's type attribute.
	 *
	 * @param dataTag  The name of the data tag.
	 * @param tagContent  The values contained in the data tag
	 * @param type  The APXML data type.
	 */
	public void setDataTag( String dataTag, String tagContent, String type )
	{
		// store data tag name in lowercase
		String tagKey = getRealKey( dataTag );
		// tagKey is already lowercase, and the second lowercasing inside setDataTag leaves it
		// unchanged.
		setDataTag( tagKey, tagContent );
		
		// make sure hashtable exists
		if ( this.typeAttributes == null )
		{
			setTypeAttributes( new Hashtable<String, String>( ) );
		}
		// Hashtable rejects null values, so a null type throws NullPointerException after the
		// content has already been stored.
		this.typeAttributes.put( tagKey, type );
	}
	
	// ---------------------------------------------
	/**
	 * Removes a data tag from this APXML message.
	 *
	 * @param dataTag  The name of the tag to be removed.
	 *
	 * @return boolean  Returns true if the data tag existed and was removed. 
	 */
	public boolean removeDataTag( String dataTag )
	{
		boolean result = false;
	
		if ( this.dataTags != null )
		{
			String tagKey = getRealKey( dataTag );
			
			// Tests if this tag name exists in the hashtable
			if ( this.dataTags.containsKey( tagKey ) )
			{
				this.dataTags.remove( tagKey );
				result = !( this.dataTags.containsKey( tagKey ) );
			}
		}
	
		// The type attribute is removed even when no data tag of that name existed. The return
		// value reflects only the data tag.
		if ( this.typeAttributes != null )
		{
			String tagKey = getRealKey( dataTag );
			
			// Tests if this tag name exists in the hashtable
			if ( this.typeAttributes.containsKey( tagKey ) )
			{
				this.typeAttributes.remove( tagKey );
			}			
		}		
		
		return result;
	}
	
	/**
	 * Returns true if the APXML message contains the specified APXML data
	 * tag.
	 *
	 * @param dataTag  The name of the data tag to be tested.
	 *
	 * @return boolean  True if APXML message contains the data tag.
	 */
	public boolean hasDataTag( String dataTag )
	{
		boolean result = false;
		
		if ( this.dataTags != null )
		{
			String tagKey = getRealKey( dataTag );
			if ( this.dataTags.containsKey( tagKey ) )
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Tests to see if the data tag contents are the same (ignoring case)
	 * as the expected value given by 'compareValue'. A missing data tag
	 * is treated as having the empty string as its value.
	 *
	 * @param dataTag  The data tag.
	 * @param compareValue  The value the data tag is expected to contain.
	 *
	 * @return boolean  True if the data tag value equals the specified value.
	 */
	public boolean hasDataTagValue( String dataTag, String compareValue )
	{
		boolean result = false;
		
		// A missing tag compares as "", so an absent tag matches compareValue "". The stored value
		// is trimmed but compareValue is not, and a null compareValue gives false.
		String currentValue = getDataTag( dataTag );
		
		if ( currentValue.equalsIgnoreCase( compareValue ) )
		{
			result = true;
		}
		
		return result;
	}
	
	// -----------------------------------------------------------------
	// Methods for getting, setting attributes of the APXML message itself
	// and for testing attribute values.
	// -----------------------------------------------------------------

	// --------------------------------------------
	/**
	 * Returns the APXML originator value.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getOriginator()
	 *  
	 * @return String  The originator value.
	 */
	public String getOriginator()
	{
		// Reads the "originator" data tag, not the originator field.
		return getDataTag( "originator" );
	}

	// --------------------------------------------
	/**
	 * Returns the APXML transaction id value as a string. 
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getTransactionId()
	 *  
	 * @return String  The transaction id as a String.
	 */
	public String getTransactionId()
	{
		return this.transactionId;
	}

	// --------------------------------------------
	/**
	 * Returns the APXML transaction id value, converted to an
	 * integer.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getTransactionIdValue()
	 *  
	 * @return int  The transaction id as an integer.
	 */
	public int getTransactionIdValue( )
	{
		// 0 is returned for a null or blank id and for one that does not parse, so 0 cannot tell a
		// missing id from a real id of zero.
		int result = 0;
		
		String transactionIdValueString = getTransactionId();
		
		if ( transactionIdValueString != null &&
		        transactionIdValueString.trim( ).length() > 0 )
		{
			try
			{
				// The blank test trims, but parseInt sees the untrimmed text. " 42" therefore
				// fails to parse, is logged and gives 0.
				result = Integer.parseInt( transactionIdValueString );
			}
			catch (NumberFormatException numberFormatException)
			{
				ExceptionLogging exceptionLogger = ExceptionLogging.aspectOf();
				// The caught exception goes to the ExceptionLogging aspect with this method's join
				// point descriptor, and the method then returns 0 instead of propagating it.
				exceptionLogger.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(numberFormatException, GET_TRANSACTION_ID_VALUE_JOIN_POINT);
			}
		}
		
		return result;
	}

	// --------------------------------------------
	/**
	 * Returns the APXML incident id value. 
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getIncidentId()
	 *  
	 * @return String  The incident id as a String.
	 */
	public String getIncidentId()
	{
		// Reads the "incident_id" data tag, not the incidentId field.
		return getDataTag( "incident_id" );
	}

	// --------------------------------------------
	/**
	 * Returns the APXML destination value.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getDestination()
	 *  
	 * @return String  The destination value.
	 */
	public String getDestination( )
	{
		// Reads the "destination" data tag. setDestination writes only the destination field,
		// which this method does not read.
		return getDataTag( "destination" );
	}

	// --------------------------------------------
	/**
	 * Returns the APXML method value as an integer.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getMethod()
	 *  
	 * @return int  The method value.
	 */
	public int getMethod()
	{
		return this.method;
	}

	// --------------------------------------------
	/**
	 * Returns the APXML subclass (method subclass, if exists) value as an integer.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getMethodSubclass()
	 *  
	 * @return int  The method subclass value.
	 */
	public int getMethodSubclass()
	{
		return this.subclass;
	}
	
	// --------------------------------------------
	/** 
	 * Returns true if AgentOK APXML message.
	 * 
	 * @return boolean  True if message is AgentOK.
	 */
	public boolean isAgentOK()
	{
		if ( isAgent() && isSubclass( "OK" ) )
		{
			return true;
		}
		
		return false;		
	}
	
	// --------------------------------------------
	/** 
	 * Returns true if AgentError APXML message.
	 * 
	 * @return boolean  True if message is AgentError.
	 */
	public boolean isAgentError()
	{		
		if ( isAgent( ) && isSubclass( "ERROR" ) )
		{
			return true;
		}
		
		return false;		
	}
	
	// --------------------------------------------
	/** 
	 * Returns true if OK APXML message.
	 * 
	 * @return boolean  True if message is ok.
	 */
	public boolean isOK()
	{
		// Method code 1 is "OK". Subclass code 0 covers both no subclass and an unrecognised one.
		return isMessage( 1, 0 );	
	}
	
	// --------------------------------------------
	/** 
	 * Returns true if ERROR APXML message.
	 * 
	 * @return boolean  True if message is Error.
	 */
	public boolean isError()
	{
		// Method code 0 is "ERROR", which normalizeMethod also returns for a null or empty method
		// string.
		return isMessage( 0, 0 );	
	}
	
	// --------------------------------------------
	/**
	 * Returns true if message is of method Agent.
	 * 
	 * @return boolean  True if message is agent.
	 */
	public boolean isAgent( )
	{
		return isMethod( "Agent" );
	}
	
	// --------------------------------------------
	/**
	 * Tests to see if the APXML message is "methodString", "methodSubclassString".
	 * Both must match in order to return true.
	 * 
	 * @param methodString The string representation of the APXML method.
	 * @param methodSubclassString The string representation of the APXML subclass.
	 *  
	 * @return boolean  True if the APXML message's method and subclass value
	 * is the same as 'methodString' and 'methodSubclassString'.
	 */
	public boolean isMessage( String methodString, String methodSubclassString )
	{
		if ( isMethod( methodString ) && isSubclass( methodSubclassString ) )
		{
			return true;
		}
		
		return false;	
	}
	
	// --------------------------------------------
	/**
	 * Tests to see if the APXML message is "methodString".
	 * 
	 * @param methodString The string representation of the APXML method.
	 *  
	 * @return boolean  True if the APXML message's method value
	 * is the same as 'methodString'.
	 */
	public boolean isMethod( String methodString )
	{
		boolean result = false;
		
		// ask for String method
		methodString = (String)normalizeMethod( methodString, false );
		
		// The argument is normalized the same way as the stored value, so case does not matter.
		// Any unrecognised name becomes "UNKNOWN" and so matches a message whose own method was
		// unrecognised. Before setMethod is called the stored string is "", which never matches.
		if ( getMethodString().equalsIgnoreCase( methodString ) )
		{
			result = true;
		}
		
		return result;
	}
	
	// --------------------------------------------
	/**
	 * Tests to see if the APXML message is "methodSubclassString".
	 * 
	 * @param methodSubclassString The string representation of the APXML subclass.
	 *  
	 * @return boolean  True if the APXML message's subclass value
	 * is the same as 'methodSubclassString'.
	 */
	public boolean isSubclass( String methodSubclassString )
	{
		boolean result = false;
		
		// ask for String subclass
		methodSubclassString = (String)normalizeMethodSubclass( methodSubclassString, false );
		
		// Empty and unrecognised subclass names both normalize to "". isSubclass("") is therefore
		// true both for a message with no subclass and for one with an unrecognised subclass.
		if ( getMethodSubclassString().equalsIgnoreCase( methodSubclassString ) )
		{
			result = true;
		}
		
		return result;
	}
	
	// --------------------------------------------
	/**
	 * Tests to see if the APXML message is "methodInt", "subclassInt". Both must match
	 * in order to return true.
	 * 
	 * @param methodInt The integer representation of the APXML method.
	 * @param subclassInt The integer representation of the APXML subclass.
	 *  
	 * @return boolean  True if the APXML message's method and subclass value
	 * is the same as 'methodInt' and 'subclassInt'.
	 */
	public boolean isMessage( int methodInt, int subclassInt )
	{
		if ( isMethod( methodInt ) && isSubclass( subclassInt ) )
		{
			return true;
		}
		
		return false;	
	}
	
	// --------------------------------------------
	/**
	 * Returns true if the incoming method value is the same as
	 * this message's method value.
	 *
	 * @param methodInt  The integer representation of an APXML method.
	 *
	 * @return boolean True if the incoming method value is the same as
	 * this message's method value.
	 */
	public boolean isMethod( int methodInt )
	{
		boolean result = false;
		
		if ( getMethod() == methodInt )
		{
			result = true;
		}
		
		return result;
	}
	
	// --------------------------------------------
	/**
	 * Returns true if the incoming subclass value is the same as
	 * this message's method subclass value.
	 *
	 * @param subclassInt The integer representation of an APXML subclass method.
	 *
	 * @return boolean True if the incoming subclass is the same as
	 * this message's method subclass.
	 */
	public boolean isSubclass( int subclassInt )
	{
		boolean result = false;
		
		if ( getMethodSubclass() == subclassInt )
		{
			result = true;
		}
		
		return result;
	}

	// --------------------------------------------
	/**
	 * Returns the APXML message value.
	 *
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#getAPXMLMessage()
	 *  
	 * @return String  The APXML message.
	 */
	public String getAPXMLMessage()
	{
		// Cautionary test. Rebuild message if 
		// apxmlMessage was never created.
		if ( this.apxmlMessage == null ||
				this.apxmlMessage.trim( ).equals("") ) 
		{
			// Builds the APXML message
			rebuild();
		}
		
		// The stored text is regenerated only when it is null or blank. After changing tags,
		// method or ids, call rebuild() first, or this returns the text built before the change.
		return this.apxmlMessage;
	}
	
	// -----------------------------------------------------------------
	// APXML Utility methods
	// -----------------------------------------------------------------
	
	// --------------------------------------------
	/**
	 * Takes a list of data tag values and converts them
	 * to one string.  The value delimiter indicates how
	 * multiple values are separated.  If the value delimiter
	 * is null, a default of "," will be used.
	 * 
	 * @param dataTagValues  A list of values contained in a data tag. 
	 * @param valDelimiter  The delimiter to be used in separating list items.
	 *
	 * @return String  The combined list values.
	 */
	public static String dataContentToString( List<String> dataTagValues, String valDelimiter )
	{
		// A null delimiter falls back to ",", while an empty one joins values with nothing between
		// them. The list itself must not be null.
		if ( valDelimiter == null )
		{
			valDelimiter = ",";
		}
		
		// No value or a single value
		if ( dataTagValues.size() == 0 )
		{
			return "";
		}
		else if ( dataTagValues.size() == 1 )
		{
			return ( (String)dataTagValues.get( 0 ) );
		}
		
		if ( dataTagValues.size() > 1 )
		{
			String valList = "";
			
			// The delimiter goes only between values. For example, ["a", "b", "c"] with ";" gives
			// "a;b;c", and a single value is returned without any delimiter.
			for ( int i = 0; i < ( dataTagValues.size() -1 ); i++ )
			{
				valList = valList + (String)dataTagValues.get( i ) + valDelimiter;					
			}
			
			valList = valList + (String)dataTagValues.get( dataTagValues.size() - 1 );
			
			return valList;
		}
		
		return null;
	}
	
	// --------------------------------------------
	/**
	 * Takes a single string and decodes the XML character
	 * entities (&amp;, &quot;, &apos;, &lt;, &gt;) it contains.
	 *
	 * @param decodeThis  The data to be decoded.
	 *
	 * @return String  String with decoded elements.
	 */
	public static String characterEntityDecode( String decodeThis )
	{
		String result = null;
		
		StringBuffer resultBuffer = new StringBuffer( 256 );
		char c;
		int index = 0;
		
		// Blank or whitespace-only input is returned as given, untrimmed. A null argument throws
		// NullPointerException here.
		if ( decodeThis.trim( ).length() > 0 )
		{
			// This is a single left-to-right pass, so "&amp;lt;" decodes to "&lt;", not "<". Only
			// the five entities above are recognised; numeric references and any other "&"
			// sequence are copied unchanged.
			while ( index < decodeThis.length() )
			{
				c = decodeThis.charAt( index );
				if ( c == AMPERSAND_CHAR ) 
				{
					// Check to see if this is encoded ampersand. 
					// If not, then this is just an ampersand.
					if ( decodeThis.startsWith( AMPERSAND, index ) )
					{
						// Replace encoded ampersand
						resultBuffer.append( AMPERSAND_CHAR );
						index = index + AMPERSAND.length();
					}
					else if ( decodeThis.startsWith( QUOTE, index ) )
					{
						// Replace encoded quote
						resultBuffer.append( QUOTE_CHAR );
						index = index + QUOTE.length();
					}
					else if ( decodeThis.startsWith( APOSTROPHE, index ) )
					{
						// Replace encoded apostrophe
						resultBuffer.append( APOSTROPHE_CHAR );
						index = index + APOSTROPHE.length();
					}
					else if ( decodeThis.startsWith( LESS_THAN, index ) )
					{
						// Replace encoded less than sign
						resultBuffer.append( LESS_THAN_CHAR );
						index = index + LESS_THAN.length();
					}
					else if ( decodeThis.startsWith( GREATER_THAN, index ) )
					{
						// Replace encoded greater than sign
						resultBuffer.append( GREATER_THAN_CHAR );
						index = index + GREATER_THAN.length();
					}
					else
					{
						// Not part of a known sequence, just add it
						resultBuffer.append( decodeThis.charAt( index ) );
						index++;
					}
				}
				else 
				{
					// Not a character we need to decode.
					resultBuffer.append( decodeThis.charAt( index ) );
					index++;
				}
			}
			
			result = resultBuffer.toString( );
		}
		else
		{
			// Text to decode is blank
			result = decodeThis;
		}
		
		return result;
	}

	// --------------------------------------------
	/**
	 * Takes potentially dangerous characters in a list
	 * of strings and encodes characters needed for transport 
	 * in APXML. Ampersands (&amp;), apostrophes (&apos;),
	 * quotes (&quot;), greater than (&gt;), and less than
	 * (&lt;) are encoded. Blank strings are left out of the result.
	 *
	 * @param encodeTarget  The data to be encoded.
	 *
	 * @return List  The list with encoded elements.
	 */
	public static List<String> characterEntityEncode( List<String> encodeTarget )
	{
		List<String> result = new ArrayList<String>( );
		
		StringBuffer resultBuffer = new StringBuffer( 256 );
		char c;
		
		for ( String encodeThis : encodeTarget )
		{		
			int index = 0;
			// The one buffer is reused for every element, so it must be emptied first or output
			// would pile up across elements.
			resultBuffer.setLength( 0 );
			
			// Blank or whitespace-only strings are skipped entirely, so the result can be shorter
			// than the input list. A null element throws NullPointerException here.
			if ( encodeThis.trim().length() > 0 )
			{
				while ( index < encodeThis.length() )
				{
					c = encodeThis.charAt( index );
					switch ( c ) 
					{
						// An ampersand that already starts one of the five known entities is
						// copied through unchanged, so encoding an encoded string gives the same
						// string. As a result, a value meant to carry the literal text "&lt;" is
						// sent as "&lt;" and decodes to "<".
						case AMPERSAND_CHAR:
							// Check to see if this is already encoded.
							if ( encodeThis.startsWith( AMPERSAND, index ) )
							{
								resultBuffer.append( AMPERSAND );
								index = index + AMPERSAND.length();			
							}
							else if ( encodeThis.startsWith( QUOTE, index ) )
							{
								resultBuffer.append( QUOTE );
								index = index + QUOTE.length();
							}
							else if ( encodeThis.startsWith( APOSTROPHE, index ) )
							{
								resultBuffer.append( APOSTROPHE );
								index = index + APOSTROPHE.length();
							}						
							else if ( encodeThis.startsWith( LESS_THAN, index ) )
							{
								resultBuffer.append( LESS_THAN );
								index = index + LESS_THAN.length();
							}
							else if ( encodeThis.startsWith( GREATER_THAN, index ) )
							{
								resultBuffer.append( GREATER_THAN );
								index = index + GREATER_THAN.length();
							}
							else
							{
								// Replace with encoded ampersand
								resultBuffer.append( AMPERSAND );
								index = index + 1;
							}
							break;
							
						case QUOTE_CHAR:
							// Replace with encoded quote
							resultBuffer.append( QUOTE );
							index = index + 1;
							break;
							
						case APOSTROPHE_CHAR:
							// Replace with encoded apostrophe
							resultBuffer.append( APOSTROPHE );
							index = index + 1;
							break;
							
						case LESS_THAN_CHAR:
							// Replace with encoded less than sign
							resultBuffer.append( LESS_THAN );
							index = index + 1;
							break;
							
						case GREATER_THAN_CHAR:
							// Replace with encoded greater than sign
							resultBuffer.append( GREATER_THAN );
							index = index + 1;
							break;
					
						default:
							// Not a character we need to encode.
							resultBuffer.append( encodeThis.charAt( index ) );
							index = index + 1;
					}
				}
				result.add( resultBuffer.toString( ) );
			}
		}
		
		return result;
	}

	// -----------------------------------------------------------------
	// APXML message formatting and debugging
	// -----------------------------------------------------------------
	
	// --------------------------------------------
	/**
	 * Builds an APXML formatted string using data values contained in the
	 * APXML object. This message contains no newlines or indentation.
	 * The stored message is not changed.
	 */
	public String getRebuildMessage( )
	{
		// Regenerates from the current fields on each call and, unlike rebuild, leaves the stored
		// message untouched.
		return getRebuild( );
	}
	
	// --------------------------------------------
	/**
	 * Builds an APXML formatted string using data values contained in the
	 * APXML object. This message contains no newlines or indentation.
	 * The stored message is not changed.
	 */
	public String getRebuild( )
	{
		return generateAPXMLMessage( );
	}
	
	// --------------------------------------------
	/**
	 * Attempts to rebuilt the APXML message following recent changes
	 * to the APXML message. Does not return anything. Message is stored.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#rebuildMessage()
	 *  
	 */
	public void rebuildMessage( )
	{
		rebuild();
	}

	// --------------------------------------------
	/**
	 * Attempts to rebuilt the APXML message following recent changes
	 * to the APXML message. Does not return anything. Message is stored.
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface#rebuild()
	 *  
	 */
	public void rebuild( )
	{
		// Rebuild the APXML message
		setAPXMLMessage( generateAPXMLMessage() );
	}
	
	// --------------------------------------------
	/**
	 * Attempts to return a nice formatted string version 
	 * through static method createAPXMLMessage.
	 * 
	 * @return String representation of the APXML Object.  
	 */
	public String toFormattedString( )
	{
		String result = "";
		
		// Uses the system line separator and four-space indentation. The result is for display
		// only and is not stored, so it differs from getAPXMLMessage in whitespace.
		result = createAPXMLMessage( getTransactionId(), getMethodString(),
				getMethodSubclassString(), getDataTags(),
				getTypeAttributes( ),
				getSystemNewline( ), "    " );
		
		return result;
	}
	
	// --------------------------------------------
	/**
	 * Generates an APXML message given a transaction Id value (optional if
	 * null or zero length string), method value, subclass method value, 
	 * data tags and type attributes. The message contains no newlines or
	 * indentation.
	 * 
	 * @param transactionIdValue  The APXML transaction id attribute. Enter
	 * zero length string to indicate no transaction id.
	 * @param methodValue  The method of the APXML message.
	 * @param subclassValue  The method subclass attribute. Enter
     * zero length string to indicate no subclass value.
	 * @param dataTagsData  The data tags.
	 * @param typeAttributes  The type attributes of the data tags.
	 *
	 * @return String  The APXML message String.
	 */
	public static String createAPXMLMessage( String transactionIdValue, 
												String methodValue,
												String subclassValue,
												Map<String, List<String>> dataTagsData ,
												Map<String, String> typeAttributes )
	{
		// Empty newline and tab give the compact form, the same form generateAPXMLMessage produces
		// for storage.
		return createAPXMLMessage( transactionIdValue, methodValue, subclassValue, dataTagsData, typeAttributes, "", "" );
	}
	
	// --------------------------------------------
	/**
	 * Builds a well formed APXML message from its components, using the
	 * given newline and tab sequences for easier reading.
	 * 
	 * @param transactionIdValue  The APXML transaction id attribute. Enter
	 * zero length string to indicate no transaction id.
	 * @param methodValue  The method of the APXML message.
	 * @param subclassValue  The method subclass attribute. Enter
     * zero length string to indicate no subclass value.
	 * @param dataTagsData  The data tags.
	 * @param typeAttributes  The type attributes of the data tags.
	 * @param newline  The line termination sequence (newline, carriage return, line separator)
	 * @param tab  The indentation sequence.
	 *
	 * @return String  The APXML message String.
	 */
	private static String createAPXMLMessage( String transactionIdValue, 
												String methodValue,
												String subclassValue,
												Map<String, List<String>> dataTagsData,
												Map<String, String> typeAttributes,
												String newline, String tab )
	{
		// message header info
		StringBuffer apxmlMessage = new StringBuffer( 1024 );
		Set<String> keys = null;
		Iterator<String> iterator = null;
		String dataTag = "";
		String dataTagType = "";
		
		// dataTagContent is a list of data tag values
		List<String> dataTagContent = new ArrayList<String>( );
		
		// get the list value delimiter
		String valueDelimiter = ",";
		// A data tag named "-list-item-delimiter" supplies the separator used to join multi-value
		// tags, and only its first value counts. The loop below does not skip it, so it is also
		// written out as an ordinary tag.
		if ( dataTagsData != null && dataTagsData.containsKey( "-list-item-delimiter" ) ) 
		{
			valueDelimiter = dataTagsData.get( "-list-item-delimiter" ).get( 0 );
		}
		
		// start of XML we need to add
		apxmlMessage.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		// newline and tab are "" for the stored compact form, and the system line separator plus
		// four spaces for toFormattedString. Header and data elements get one tab; method,
		// subclass and each data tag get two.
		apxmlMessage.append( newline );
		
		// stylize the <transaction> tags to include transaction id, if it exists
		if ( transactionIdValue != null &&
			    transactionIdValue.trim( ).length() > 0 )
		{
			// Only a non-blank id is written as an attribute; a null or blank id produces a bare
			// <transaction> element.
			apxmlMessage.append( '<' );
			apxmlMessage.append( "transaction" );
			apxmlMessage.append( ' ' );
			apxmlMessage.append( "id" );
			apxmlMessage.append( "=\"" );
			apxmlMessage.append( transactionIdValue );
			apxmlMessage.append( "\">" );			
		}
		else
		{
			apxmlMessage.append( '<' );
			apxmlMessage.append( "transaction" );
			apxmlMessage.append( '>' );			
		}
		apxmlMessage.append( newline );
		
		apxmlMessage.append( tab );
		apxmlMessage.append( '<' );
		apxmlMessage.append( "header" );
		apxmlMessage.append( '>' );
		apxmlMessage.append( newline );
	
		// add method
		apxmlMessage.append( tab );
		apxmlMessage.append( tab );
		apxmlMessage.append( '<' );
		apxmlMessage.append( "method" );
		apxmlMessage.append( ">" );
		apxmlMessage.append( methodValue );
		apxmlMessage.append( "</" );
		apxmlMessage.append( "method" );
		apxmlMessage.append( '>' );
		apxmlMessage.append( newline );
		
		// add subclass
		if ( subclassValue != null &&
			    subclassValue.trim( ).length() > 0 )
		{
			// Add <subclass>
			apxmlMessage.append( tab );
			apxmlMessage.append( tab );
			apxmlMessage.append( '<' );
			apxmlMessage.append( "subclass" );
			apxmlMessage.append( '>' );
			apxmlMessage.append( subclassValue );
			apxmlMessage.append( "</" );
			apxmlMessage.append( "subclass" );
			apxmlMessage.append( '>' );
			apxmlMessage.append( newline );
		}
		
		apxmlMessage.append( tab );
		apxmlMessage.append( "</" );
		apxmlMessage.append( "header" );
		apxmlMessage.append( '>' );
		apxmlMessage.append( newline );
		
		// prepare dataTags info for use 
		if ( dataTagsData != null )
		{
			if ( dataTagsData.isEmpty( ) == false )
			{
				// Hashtable does not keep insertion order, so tags are written in whatever order
				// the table yields them. Receivers must not depend on the order of tags inside
				// <data>.
				keys = dataTagsData.keySet( );
				iterator = keys.iterator( );
				
				apxmlMessage.append( tab );
				apxmlMessage.append( "<" );
				apxmlMessage.append( "data" );
				apxmlMessage.append( ">" );
				apxmlMessage.append( newline );
				
				String realDataTag;
				while ( iterator.hasNext( ) )
				{
					dataTag = (String)iterator.next( );
					
					// Tag names are written using the key exactly as stored, but content and type
					// are looked up under its lowercase form. Maps passed in must therefore use
					// lowercase keys, as setDataTag produces; with a mixed-case key the lookup
					// finds no list.
					realDataTag = getRealKey( dataTag );
					
					// get the tag data
					dataTagContent = (List<String>)dataTagsData.get( realDataTag );
					
					// If type attribute exists, add type attribute
					if ( typeAttributes != null )
					{
						if ( typeAttributes.containsKey( realDataTag ) )
						{
							// add type value
							dataTagType = " type=\"" + (String) typeAttributes.get( realDataTag ) + "\"";
						}
						else
						{
							dataTagType = "";
						}
					}
					else
					{
						dataTagType = "";
					}
					
					// Only the first value decides the branch. When it starts with "<?xml" after
					// trimming, all values are joined and placed in a CDATA section without entity
					// encoding, so an embedded document keeps its markup.
					if ( dataTagContent.isEmpty( ) == false &&
							dataTagContent.get( 0 ).trim( ).startsWith( "<?xml" ) )
					{
						apxmlMessage.append( tab );
						apxmlMessage.append( tab );
						apxmlMessage.append( '<' );
						apxmlMessage.append( dataTag );
						apxmlMessage.append( dataTagType );
						apxmlMessage.append( '>' );
						
						// embedded XML documents are wrapped in a CDATA section
						apxmlMessage.append( "<![CDATA[" );
					
						apxmlMessage.append( dataContentToString( dataTagContent, valueDelimiter ).replace( "]]>", "]]]]><![CDATA[>" ) );
						
						// close CDATA
						apxmlMessage.append( "]]>" );
						
						// close tag
						apxmlMessage.append( "</" );
						apxmlMessage.append( dataTag );
						apxmlMessage.append( '>' );
						apxmlMessage.append( newline );
					}
					else
					{
						// Encoding drops blank values before they are joined. For example, ["a<b",
						// " ", "c"] with delimiter "," becomes "a&lt;b,c".
						dataTagContent = characterEntityEncode( dataTagContent );
						
						apxmlMessage.append( tab );
						apxmlMessage.append( tab );
						apxmlMessage.append( '<' );
						apxmlMessage.append( dataTag );
						apxmlMessage.append( dataTagType );
						apxmlMessage.append( '>' );
						apxmlMessage.append( dataContentToString( dataTagContent, valueDelimiter ) );
						apxmlMessage.append( "</" );
						apxmlMessage.append( dataTag );
						apxmlMessage.append( '>' );
						apxmlMessage.append( newline );
					}
				}
				
				// Clean up
				dataTag = "";
				dataTagContent = null;
				
				apxmlMessage.append( tab );
				apxmlMessage.append( "</" );
				apxmlMessage.append( "data" );
				apxmlMessage.append( '>' );
				apxmlMessage.append( newline );
			}
			else
			{
				// No tags
				apxmlMessage.append( tab );
				// An empty tag table produces a self-closing <data/> element, the same as a null
				// one.
				apxmlMessage.append( '<' );
				apxmlMessage.append( "data" );
				apxmlMessage.append( "/>" );
				apxmlMessage.append( newline );
			}
		}
		else
		{
			// No tags
			apxmlMessage.append( tab );
			apxmlMessage.append( '<' );
			apxmlMessage.append( "data" );
			apxmlMessage.append( "/>" );
			apxmlMessage.append( newline );
		}
		
		// Add closing </transaction>
		apxmlMessage.append( "</" );
		apxmlMessage.append( "transaction" );
		apxmlMessage.append( '>' );
		apxmlMessage.append( newline );
		
		return apxmlMessage.toString( );
		
	}
	
	// --------------------------------------------
	/**
	 * Generate an APXML message from the existing APXML object's data tags and method data.
	 * 
	 * @return String  The APXML message String.
	 */
	private String generateAPXMLMessage( )
	{
		// Hand off
		return createAPXMLMessage( getTransactionId(),
									   getMethodString(),
										   getMethodSubclassString(),
											   getDataTags( ),
												   getTypeAttributes( ),
													   "", "" );
	}

	// --------------------------------------------
	/**
	 * Sets the APXML message value.
	 * 
	 * @param message  The APXML message.
	 */
	protected void setAPXMLMessage( String message )
	{
		this.apxmlMessage = message;
	}
	
	// --------------------------------------------
	/**
	 * Sets the method value as a string and identifies
	 * the equivalent integer value.
	 *
	 * @param methodString  The String method value to parse.
	 * 
	 */
	public void setMethod( String methodString )
	{
		// Both forms come from the same input, so getMethod and getMethodString stay consistent.
		// Setting only one would let isMessage(int, int) and isMessage(String, String) disagree.
		setMethodString( methodString );
		setMethodInt( methodString );
	}
	
	// --------------------------------------------
	/**
	 * Sets the APXML destination value.
	 * 
	 * @param destination  The destination value.
	 */
	public void setDestination( String destination )
	{
		this.destination = destination;
	}
	
	// --------------------------------------------
	/**
	 * Sets the transaction id value.
	 * 
	 * @param transactionIdValue  The value of the APXML message's
	 * transaction id attribute.
	 * 
	 */
	public void setTransactionId( String transactionIdValue )
	{
		this.transactionId = transactionIdValue;
	}
	
	// --------------------------------------------
	/**
	 * Sets the transaction id value.
	 * 
	 * @param transactionIdValue  The value of the APXML message's
	 * transaction id attribute.
	 * 
	 */
	public void setTransactionId( int transactionIdValue )
	{
		setTransactionId( Integer.toString( transactionIdValue ) );
	}
	
	// --------------------------------------------
	/**
	 * Sets the method subclass (if any) value.
	 *
	 * @param subclassValue  The String value to parse.
	 * 
	 */
	public void setMethodSubclass( String subclassValue )
	{
		// Both subclass forms come from the same input, so the int and string checks agree.
		setMethodSubclassString( subclassValue );
		setMethodSubclassInt( subclassValue );
	}
	
	// --------------------------------------------
	/**
	 * Returns the string of the method subclass.
	 *
	 * @return String  The string method subclass value.
	 */
	public String getMethodSubclassString()
	{
		return this.subclassString;
	}
	
	// --------------------------------------------
	/**
	 * Returns the string of the method.
	 *
	 * @return String  The string method value.
	 */
	public String getMethodString()
	{
		return this.methodString;
	}

	// --------------------------------------------
	/**
	 * Returns the system's line separator string.  This is the value of
	 * the "line.separator" property.  If reading the property fails,
	 * "\n" is returned.
	 *
	 * @return String  the system's line separator string.
	 */
	private String getSystemNewline()
	{
		String result = "\n";
		
		try
		{
			// Reads the standard "line.separator" property. If reading it throws, for example a
			// SecurityException under a security manager, the exception is logged and "\n" is
			// kept.
			result = System.getProperty("line.separator");
		}
		catch ( Exception e )
		{
			ExceptionLogging exceptionLogger = ExceptionLogging.aspectOf();
			exceptionLogger.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, GET_SYSTEM_NEWLINE_JOIN_POINT);
		}
		
		return result;
	}

	// --------------------------------------------
	/**
	 * Returns the "real" key name. In this implementation, the tag is
	 * all converted to all lowercase characters.
	 *
	 * @param p_key  The key to translate to it's "real" value.
	 *
	 * @return String  The "real" key value.
	 */
	private static String getRealKey( String p_key )
	{
		String result = p_key;
		
		// Every store and lookup in this class goes through this method, so tag names are
		// case-insensitive: "Destination" and "destination" are the same tag. Values that
		// StringUtility treats as empty are returned unchanged.
		if ( !StringUtility.isEmptyString( p_key ) )
		{
			result = p_key.toLowerCase();
		}
		
		return result;		
	}
	
	// --------------------------------------------
	/**
	 * Stores the normalized string method value.
	 * 
	 * @param methodString  The String method value.
	 */
	private void setMethodString( String methodString )
	{
		// protect reserved method values
		this.methodString = (String)normalizeMethod( methodString, false );
	}
		
	// --------------------------------------------
	/**
	 * Stores the integer equivalent of the string method value.
	 * Note: Unknown values are set to -1.
	 * 
	 * @param methodString  The String method value.
	 */
	private void setMethodInt( String methodString )
	{
		// protect reserved method values
		this.method = ((Integer)normalizeMethod( methodString, true )).intValue();
	}

	// --------------------------------------------
	/**
	 * Returns the normalized name of the APXML method. Method value
	 * is checked against the set of reserved method words for 
	 * validation and normalized in order to prevent user typos from
	 * corrupting the system.
	 * 
	 * @param methodString  The String method value.
	 * 
	 * @return String  The normalized name of the APXML method.
	 */
	public static String getNormalizedMethod( String methodString )
	{
		return (String)normalizeMethod( methodString, false );
	}
	
	// --------------------------------------------
	/**
	 * Returns an Object (String or Integer) based on flag received.
	 * Gets the name of the APXML method. Method value
	 * is checked against the set of reserved method words for 
	 * validation and normalized to set values in order to prevent 
	 * user typos from corrupting the system.
	 * 
	 * @param methodString  The String method value.
	 * @param asInt  True if method is to be returned as an Integer
	 * object.
	 * 
	 * @return Object  The normalized name of the APXML method as
	 * either an Integer or a String.
	 */
	private static Object normalizeMethod( String methodString, boolean asInt )
	{
		Object result = null;
		
		// set a default value
		if ( methodString == null || methodString.length() == 0 )
		{
			// A null or empty method is treated as "ERROR" (code 0). A whitespace-only one is not
			// empty and ends as "UNKNOWN" (-1).
			methodString = "ERROR";
		}
		
		// Matching is case-insensitive, and the returned string uses the canonical spelling. For
		// example, "agent" gives "Agent" as a string and 30 as an int.
		if ( methodString.equalsIgnoreCase( "ERROR" ) )
		{
			if ( asInt == true )
			{
				// methodValue
				result = new Integer( 0 );
			}
			else
			{
				result = "ERROR";
			}
		}
		else if ( methodString.equalsIgnoreCase( "OK" ) ) 
		{
			if ( asInt == true )
			{
				result = new Integer( 1 );
			}
			else
			{
				result = "OK";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Add" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 2 );
			}
			else
			{
				result = "Add";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Del" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 3 );
			}
			else
			{
				result = "Del";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Suspend" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 4 );
			}
			else
			{
				result = "Suspend";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Resume" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 5 );
			}
			else
			{
				result = "Resume";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Log" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 6 );
			}
			else
			{
				result = "Log";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Run" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 7 );
			}
			else
			{
				result = "Run";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Request" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 8 );
			}
			else
			{
				result = "Request";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Response" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 9 );
			}
			else
			{
				result = "Response";
			}
		}
		else if ( methodString.equalsIgnoreCase( "ENQ" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 10 );
			}
			else
			{
				result = "ENQ";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Alive" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 11 );
			}
			else
			{
				result = "Alive";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Query" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 12 );
			}
			else
			{
				result = "Query";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Change" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 13 );
			}
			else
			{
				result = "Change";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Delete" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 14 );
			}
			else
			{
				result = "Delete";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Send" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 15 );
			}
			else
			{
				result = "Send";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Ready" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 16 );
			}
			else
			{
				result = "Ready";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Action" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 17 );
			}
			else
			{
				result = "Action";
			}
		}
		else if ( methodString.equalsIgnoreCase( "ActionStatus" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 18 );
			}
			else
			{
				result = "ActionStatus";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Callin" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 19 );
			}
			else
			{
				result = "Callin";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Execute" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 20 );
			}
			else
			{
				result = "Execute";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Notify" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 21 );
			}
			else
			{
				result = "Notify";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Maintain" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 22 );
			}
			else
			{
				result = "Maintain";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Property" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 23 );
			}
			else
			{
				result = "Property";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Diagnostic" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 24 );
			}
			else
			{
				result = "Diagnostic";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Refresh" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 25 );
			}
			else
			{
				result = "Refresh";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Submit" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 26 );
			}
			else
			{
				result = "Submit";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Register" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 27 );
			}
			else
			{
				result = "Register";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Status" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 28 );
			}
			else
			{
				result = "Status";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Agent" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 30 );
			}
			else
			{
				result = "Agent";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Reset" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 31 );
			}
			else
			{
				result = "Reset";
			}
		}
		else if ( methodString.equalsIgnoreCase( "Halt" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 32 );
			}
			else
			{
				result = "Halt";
			}
		}
		else
		{
			// Default value
			if ( asInt == true )
			{
				// -1 is also the initial value of the method field, so getMethod cannot tell an
				// unrecognised method from one never set.
				result = new Integer( -1 );
			}
			else
			{
				result = "UNKNOWN";
			}			
		}
		
		return result;
	}
	
	// --------------------------------------------
	/**
	 * Stores the normalized method subclass string value.
	 *
	 * @param subclassValue  The string subclass value to assign.
	 * 
	 */
	private void setMethodSubclassString( String subclassValue )
	{
		// protect reserved method subclass values
		this.subclassString = (String)normalizeMethodSubclass( subclassValue, false );
	}
		
	// --------------------------------------------
	/**
	 * Stores the integer equivalent of the method subclass string value.
	 * Note: Values outside the range of supplied values is set to zero.
	 *
	 * @param subclassValue  The string method subclass value.
	 * 
	 */
	private void setMethodSubclassInt( String subclassValue )
	{
		// protect reserved method subclass values
		this.subclass = ((Integer)normalizeMethodSubclass( subclassValue, true )).intValue();
	}
	
	// --------------------------------------------
	/**
	 * Returns the normalized name of the APXML method sublcass. Method subclass value
	 * is checked against the set of reserved method word values 
	 * and normalized in order to prevent user typos.
	 * 
	 * @param subclassValue The String method subclass value.
	 * 
	 * @return String  The normalized name of the APXML message
	 * subclass.
	 */
	public static String getNormalizedMethodSubclass( String subclassValue )
	{
		return (String)normalizeMethodSubclass( subclassValue, false );
	}
	
	// --------------------------------------------
	/**
	 * Returns an Object (String or Integer) based on flag received.
	 * Gets the name of the APXML method subclass. Value
	 * is checked against the set of reserved method subclass  
	 * values for validation and normalized to set values in 
	 * order to prevent user typos from corrupting the system.
	 * 
	 * @param subclassValue  The String method subclass value.
	 * @param asInt  True if subclass is to be returned as an Integer
	 * object.
	 * 
	 * @return Object  The normalized name of the APXML method as
	 * either an Integer or a String.
	 */
	private static Object normalizeMethodSubclass( String subclassValue, boolean asInt )
	{
		Object result = null;
		
		// set a default value
		if ( subclassValue == null )
		{
			subclassValue = "";			
		}
		
		// The test is equals without trimming, so "  " is not treated as empty here. It falls to
		// the final branch, which also yields "" and 0.
		if ( subclassValue.equals( "" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 0 );
			}
			else
			{
				result = "";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Action" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 1 );
			}
			else
			{
				result = "Action";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Store" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 2 );
			}
			else
			{
				result = "Store";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Spawn" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 3 );
			}
			else
			{
				result = "Spawn";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Erase" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 4 );
			}
			else
			{
				result = "Erase";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Schema" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 5 );
			}
			else
			{
				result = "Schema";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Record" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 6 );
			}
			else
			{
				result = "Record";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Announcement" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 7 );
			}
			else
			{
				result = "Announcement";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Session" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 8 );
			}
			else
			{
				result = "Session";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Event" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 9 );
			}
			else
			{
				result = "Event";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Object" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 10 );
			}
			else
			{
				result = "Object";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "DBSynchronization" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 11 );
			}
			else
			{
				result = "DBSynchronization";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Databases" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 12 );
			}
			else
			{
				result = "Databases";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Services" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 13 );
			}
			else
			{
				result = "Services";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Resources" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 14 );
			}
			else
			{
				result = "Resources";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "On" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 15 );
			}
			else
			{
				result = "On";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Off" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 16 );
			}
			else
			{
				result = "Off";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Phone" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 20 );
			}
			else
			{
				result = "Phone";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Pager" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 21 );
			}
			else
			{
				result = "Pager";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Email" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 22 );
			}
			else
			{
				result = "Email";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Fax" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 23 );
			}
			else
			{
				result = "Fax";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Web" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 24 );
			}
			else
			{
				result = "Web";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Agent" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 25 );
			}
			else
			{
				result = "Agent";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Client" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 26 );
			}
			else
			{
				result = "Client";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "OK" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 27 );
			}
			else
			{
				result = "OK";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "ERROR" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 28 );
			}
			else
			{
				result = "ERROR";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Status" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 29 );
			}
			else
			{
				result = "Status";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "Scenario" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 30 );
			}
			else
			{
				result = "Scenario";
			}
		}
		else if ( subclassValue.equalsIgnoreCase( "RETRY" ) )
		{
			if ( asInt == true )
			{
				result = new Integer( 31 );
			}
			else
			{
				result = "RETRY";
			}
		}
		else
		{
			// Catches values not in list
			if ( asInt == true )
			{
				// Unrecognised subclasses cannot be told apart from no subclass. Because
				// createAPXMLMessage omits a blank subclass, they also disappear from rebuilt
				// messages.
				result = new Integer( 0 );
			}
			else
			{
				result = "";
			}
		}
			
		return result;
	}
}
