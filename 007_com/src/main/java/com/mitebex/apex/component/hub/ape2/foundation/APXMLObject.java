package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An abstract APXMLObject.
 */
public abstract class APXMLObject extends TelviRoObject implements
		APXMLInterface, Serializable
{

	private static final long serialVersionUID = 6746279322848454302L;

	/**
	 * Transaction ID identifying this message.
	 */
	protected String transactionId = "";

	/**
	 * Method part of this message as String.
	 */
	protected String methodString = "";

    /**
     * Method part of this message as int.
     */
    protected int method = -1;

    /**
	 * Subclass part for this message as String.
	 */
	protected String subclassString = "";

    /**
     * Subclass part for this message as int.
     */
    protected int subclass = 0;

	/**
	 * The ID of the incident which caused this message to be sent.
	 */
	protected String incidentId = "";

	/**
	 * Message ID of this message.
	 */
	protected String messageId = "";

	/**
	 * Source of this message.
	 */
	protected String originator = "";

	/**
	 * destination for this message.
	 */
	protected String destination = "";

	/**
	 * The underlying APXML message we're containing.
	 */
	protected String apxmlMessage = "";

	/**
	 * Data tags for this message. This is a Hashtable with keys of type
	 * <code>String</code> and values of <code>List</code>. The
	 * <code>List</code> contains values of type <code>String</code>.
	 */
	protected Hashtable<String, List<String>> dataTags = null;

	/**
	 * Type attributes for each of the data tags. This is a
	 * <code>Hashtable</code> with values of <code>String</code>.
	 */
	protected Hashtable<String, String> typeAttributes = null;

	protected static final String AMPERSAND;

	protected static final String QUOTE;

	protected static final String APOSTROPHE;

	protected static final String LESS_THAN;

	protected static final String GREATER_THAN;

	/**
	 * APXML standard & character.
	 */
	protected static final char AMPERSAND_CHAR = '&';

	/**
	 * APXML standard &quot; character.
	 */
	protected static final char QUOTE_CHAR = '\"';

	/**
	 * APXML standard &#39; character.
	 */
	protected static final char APOSTROPHE_CHAR = '\'';

	/**
	 * APXML standard < character.
	 */
	protected static final char LESS_THAN_CHAR = '<';

	/**
	 * APXML standard > character.
	 */
	protected static final char GREATER_THAN_CHAR = '>';

	/**
	 * Masked string constants of this class, unmasked when the class loads.
	 */
	private static final String[] STRINGS;

	static
	{
		APOSTROPHE = unmask("");
		AMPERSAND = unmask("");
		LESS_THAN = unmask("");
		QUOTE = unmask("");
		GREATER_THAN = unmask("");

		STRINGS = new String[] {
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
				unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };
	}

	/**
	 * Default Constructor.
	 * 
	 */
	public APXMLObject()
	{

	}

	/**
	 * Get the originator of the APXML message, as held in its data tags.
	 * 
	 * @return The originator, or the empty string if not set.
	 */
	public String getOriginator()
	{
		return getDataTag(STRINGS[20]);
	}

	/**
	 * Gets the TransactionId value.
	 * 
	 * @return Integer of the transaction id, or 0 if it is not a number.
	 */
	public int getTransactionIdValue()
	{
		int i = 0;
		String s = null;
		s = getTransactionId();
		if (s != null && s.trim().length() > 0)
		{
			try
			{
				i = Integer.parseInt(s);
			} catch (NumberFormatException _ex)
			{
				// logged by the ExceptionLogging aspect; the value stays 0
			}
		}
		return i;
	}

	/**
	 * Gets the transaction id.
	 * 
	 * @return The transaction id.
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Sets the transaction id.
	 * 
	 * @param transactionId The transaction id.
	 */
	public void setTransactionId(final String transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Sets the transaction id.
	 * 
	 * @param transactionId The transaction id as an int.
	 */
	public void setTransactionId(final int transactionId)
	{
		setTransactionId(Integer.toString(transactionId));
	}

	/**
	 * Get the incident id of the APXML message, as held in its data tags.
	 * 
	 * @return The incident id, or the empty string if not set.
	 */
	public String getIncidentId()
	{
		return getDataTag(STRINGS[0]);
	}

    /**
     * Get the array list of values for an APXML data tag.
     *
     * @param key the name of the data tag to get.
     *
     * @return the value of the data tag found for the given key; or the empty
     *         string if the data tag doesn't exist. 
     */
    public String getDataTag(String key)
    {
        List<String>    d = null;
        String        rc  = "";

        if (dataTags != null)
        {
            String keyToUse = getRealKey(key);
            if (dataTags.containsKey(keyToUse))
            {
                d = dataTags.get(keyToUse);
                rc = d.get(0).trim();
            }
        }

        return rc;
    }

    /**
     * Get the destination for the APXML message, as held in its data tags.
     *
     * @return The destination, or the empty string if not set.
     */
    public String getDestination()
    {
        return getDataTag(STRINGS[21]);
    }

	/**
	 * Sets the destination for this message.
	 * 
	 * @param destination The destination.
	 */
	public void setDestination(final String destination)
	{
		this.destination = destination;
	}

	/**
	 * Sets the underlying APXML message.
	 * 
	 * @param apxmlMessage The APXML message.
	 */
	protected void setAPXMLMessage(final String apxmlMessage)
	{
		this.apxmlMessage = apxmlMessage;
	}

	/**
	 * Get the DataTags set for this APXML message.
	 * 
	 * @return A Hashtable containing the DataTags set for this APXML message
	 * 
	 * @see #getTypeAttributes
	 * @see #setDataTags
	 * @see #setTypeAttributes
	 */
	public Hashtable<String, List<String>> getDataTags()
	{
		Hashtable<String,List<String>>  rc  = null;
		
		if (dataTags != null)
		{
			rc = (Hashtable<String, List<String>>) dataTags.clone();
		}

		return rc;
	}

	/**
	 * Get the <code>Hashtable</code> of type attributes for the DataTags.
	 * 
	 * @return The <code>Hashtable</code> containing the type attributes for the
	 *         DataTags.<br>
	 *         The <code>String</code> type attributes can be retrieved by using
	 *         the Key value
	 * 
	 */
	public Hashtable<String, String> getTypeAttributes()
	{
		Hashtable<String, String>	rc  = null;
		
		if (typeAttributes != null)
		{
			rc = (Hashtable<String, String>) typeAttributes.clone();
		}
		
		return rc;
	}

	/**
	 * Get the method for the APXML message as an integer
	 * 
	 * @return The method for the APXML message as an integer, or -1 if no valid
	 *         method was ever set
	 */
	public int getMethod()
	{
		return method;
	}

	/**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * method and subclass.
	 * 
	 * @param mthd The method you want to check against.
	 * @param subCls The sub class you want to check against.
	 * 
	 * @return True if method and sub class matches this APXMLObject.
	 */
	public boolean isMessage( final String mthd, final String subCls)
	{
		if (isMethod(mthd) && isSubclass(subCls))
		{
			return true;
		}

		return false;
	}

	/**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * method.
	 * 
	 * @param mthd The method you want to check against.
	 * 
	 * @return True if method matches this APXMLObject.
	 */
	public boolean isMethod(final String mthd)
	{
        String          tmpMethod   =
            (String) normalizeMethod(mthd, false);

        if (getMethodString().equalsIgnoreCase(tmpMethod))
        {
            return true;
        }
        else
        {
        	return false;
        }
	}

	/**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * subclass.
	 * 
	 * @param subCls The subclass you want to check against.
	 * 
	 * @return True if subclass matches this APXMLObject.
	 */
	public boolean isSubclass(final String subCls)
	{
        String          tmpSubclass   =
            (String) normalizeMethodSubclass(subCls, false);

        if (getMethodSubclassString().equalsIgnoreCase(tmpSubclass))
        {
            return true;
        }
        else
        {
        	return false;
        }
	}

	/**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * method and subclass.
	 * 
	 * @param mthd The method you want to check against.
	 * @param subCls The sub class you want to check against.
	 * 
	 * @return True if method and sub class matches this APXMLObject.
	 */
	public boolean isMessage( final int mthd, final int subCls)
	{
		if (isMethod(mthd) && isSubclass(subCls))
		{
			return true;
		}

		return false;
	}

    /**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * method.
	 * 
	 * @param mthd The method you want to check against.
	 * 
	 * @return True if method matches this APXMLObject.
	 */
	public boolean isMethod(final int mthd)
	{
        if (getMethod() == mthd)
        {
            return true;
        }
        else
        {
        	return false;
        }
	}

    /**
	 * Determine if what is represented by this APXMLObject is the parameters
	 * subclass.
	 * 
	 * @param subCls The subClass you want to check against.
	 * 
	 * @return True if subclass matches this APXMLObject.
	 */
	public boolean isSubclass(final int subCls)
	{
        if (getMethodSubclass() == subCls)
        {
            return true;
        }
        else
        {
            return false;
        }
	}

	/**
	 * Check is this is an Agent message?
	 * 
	 * @return True if this is an Agent message.
	 */
	public boolean isAgent()
	{
		return isMethod(STRINGS[1]);
	}

	/**
	 * Check is this is an Agent OK message?
	 * 
	 * @return True if this is an Agent OK message.
	 */
	public boolean isAgentOK()
	{
		if (isAgent() && isSubclass(STRINGS[41]))
		{
			return true;
		}

		return false;
	}

	/**
	 * Check is this is an Agent Error message?
	 * 
	 * @return True if this is an Agent Error message.
	 */
	public boolean isAgentError()
	{
		if (isAgent() && isSubclass(STRINGS[3]))
		{
			return true;
		}

		return false;
	}

	/**
	 * Check is this is an Error message?
	 * 
	 * @return True if this is an Error message.
	 */
	public boolean isError()
	{
		return isMessage(0, 0);
	}

	/**
	 * Check is this is an OK message?
	 * 
	 * @return True if this is an OK message.
	 */
	public boolean isOK()
	{
		return isMessage(1, 0);
	}

	/**
	 * Does the APXMLObject have this data tag set?
	 * 
	 * @return true if the this object contains this data tag
	 */
	public boolean hasDataTag( final String key)
	{
		boolean rc = false;

		if (dataTags != null)
		{
            String          keyToUse = getRealKey(key);

			if (dataTags.containsKey(keyToUse))
			{
				rc = true;
			}
		}

		return rc;
	}
	
	/**
	 * @param key the name of one of this message's data tags
	 * @param value a value to compare with the message's data tag
	 * @return true if the value of the data tag with the specified
	 * <code>key</code> matches <code>value</code>, ignoring case.
	 */
	public boolean hasDataTagValue(final String key, final String value)
	{
		return getDataTag(key).equalsIgnoreCase(value);
	}

	/**
	 * Generic method for obtaining the sub class defined in the APXML doc
	 * header field.
	 * 
	 * @return The APXML method subclass.
	 */
	public int getMethodSubclass()
	{
        return subclass;
	}

	/**
	 * Sets the Hashtable for tagged data.
	 * 
	 * @param values <code>Hashtable</code> containing the DataTags as keys and
	 *            their respective values
	 */
	public synchronized void setDataTags( final Hashtable<String, List<String>> values)
	{
		dataTags = values;
	}

	/**
	 * Sets the Hashtable for type attributes for the DataTags.
	 * 
	 * @param values <code>Hashtable</code> containing the DataTag keys and
	 *            their respective type attribute values
	 */
	public synchronized void setTypeAttributes(
			final Hashtable<String, String> values)
	{
		typeAttributes = values;
	}

	/**
	 * Get the internally stored APXML message from this object.
	 * 
	 * @return A String containing a formatted APXML message from this object.
	 */
	public String getAPXMLMessage()
	{
		// make sure the APXML has been setup for use.
		if (apxmlMessage == null || apxmlMessage.trim().equals(""))
		{
			rebuild();
		}

		return apxmlMessage;
	}

	/**
	 * Sets the APXML method.
	 * 
	 * @param method APXML method represented as String.
	 */
	public void setMethod( final String method)
	{
		setMethodString(method);
		setMethodInt(method);
	}

	/**
	 * Set the APXML method subclass.
	 * 
	 * @param subclass The subclass of the method, represented as a String
	 */
	public void setMethodSubclass( final String subclass)
	{
		setMethodSubclassString(subclass);
		setMethodSubclassInt(subclass);
	}

	/**
	 * Gets the methodSubclass of this APXML object.
	 * 
	 * @return Returns a string value of method.
	 */
	public String getMethodSubclassString()
	{
		return subclassString;
	}

	/**
	 * Gets the method of this APXML object.
	 * 
	 * @return Returns a string value of method.
	 */
	public String getMethodString()
	{
		return this.methodString;
	}

	/**
	 * Add a DataTag with a value to this APXML message.
	 * 
	 * @param key A String providing the key for this DataTag
	 * @param value The value for this DataTag
	 * 
	 * @see #setDataTag(String key, String value, String typeAttribute)
	 * @see #getDataTag(String key)
	 */
	public void setDataTag( final String key, final String value)
	{
		if (dataTags == null)
		{
			setDataTags(new Hashtable<String, List<String>>());
		}
		
        String                  keyToUse  = getRealKey(key);
        List<String>			data      = new ArrayList<String>();

		data.add(value);
		dataTags.put(keyToUse, data);
	}

	/**
	 * Add a DataTag with a value, along with a type attribute, to this APXML
	 * message.
	 * 
	 * @param key A String providing the key for this DataTag
	 * @param value The value for this DataTag
	 * @param typeAttribute - type attribute value for the data tag.
	 * @see #setDataTag(String key, String value)
	 * @see #setDataTag(String key, String value, String typeAttribute)
	 */
	public void setDataTag( final String key, final String value,
			final String typeAttribute)
	{
        // call the simpler method to set the data part of the tag
		String tmpKey = getRealKey(key);
		setDataTag(tmpKey, value);
		// now set the type attribute, using the key we used in the line above
		// so it gets applied to the same data tag.
		if (typeAttributes == null)
		{
			setTypeAttributes(new Hashtable<String, String>());
		}
		typeAttributes.put(tmpKey, typeAttribute);
	}

	/**
	 * Removes a DataTag from this APXML message.
	 * 
     * @param key The key String to remove from the DataTags
     *
     * @return true if the key and it's data are successfully removed; false
     *         otherwise
     *
	 * @see #setDataTag(String key, String value)
	 * @see #setDataTag(String key, String value, String typeAttribute)
	 */
	public boolean removeDataTag( final String key)
	{
        boolean rc = false;

        // see if the data tag has been set
        // get the data values for the key if it is set
        String  keyToUse  = getRealKey(key);
        if ((dataTags != null) && (dataTags.containsKey(keyToUse)))
		{
            dataTags.remove(keyToUse);

            rc = ! dataTags.containsKey(keyToUse);
		}

        // see if the type attribute has been set
        // get the type attribute for the key if it is set
        if ((typeAttributes != null) && (typeAttributes.containsKey(keyToUse)))
        {
            typeAttributes.remove(keyToUse);
        }

        return rc;
    }

	/**
	 * Gets the message, built from the underlying message data.
	 * 
	 * @return The message.
	 */
	public String getRebuildMessage()
	{
		return getRebuild();
	}

	/**
	 * Gets the message, built from the underlying message data.
	 * 
	 * @return The message.
	 */
	public String getRebuild()
	{
		return generateAPXMLMessage();
	}

	/**
	 * Rebuild the internal APXML message, built from the underlying message
	 * data.
	 */
	public void rebuildMessage()
	{
		rebuild();
	}

	/**
	 * Rebuild the internal APXML message, built from the underlying message
	 * data.
	 */
	public void rebuild()
	{
		setAPXMLMessage(generateAPXMLMessage());
	}

	/**
	 * Gets a string nicely formatted version of the APXMLObject
	 * 
	 * @return a string nicely formatted version of the APXMLObject
	 */
	public String toFormattedString()
	{
		// takes the contained data and regenerates an APXML message using the
		// given new lines and indents, and returns it for a normal APXML format
		return createAPXMLMessage(getTransactionId(), getMethodString(),
				getMethodSubclassString(), getDataTags(), getTypeAttributes(),
				getSystemNewline(), STRINGS[22]);
	}

	/**
	 * Gets a string nicely formatted version of the APXMLObject
	 * 
	 * @return the string nicely formatted version of the APXMLObject
	 */
	public static String createAPXMLMessage( final String transId, 
			final String method,
			final String methodSubCls,
			final Map<String, List<String>> dataTgs, 
			final Map<String, String> typeAttrs)
	{
		return createAPXMLMessage(transId, method, methodSubCls, dataTgs,
				typeAttrs, "", "");
	}

	/**
	 * Basic (and main) method of APXML message construction.
	 * 
     * @param transId       - transId to use in generating the APXML message
     * @param method        - method to use in generating the APXML message
     * @param methodSubCls  - methodSubClass to use in generating the APXML
     *                        message
     * @param dataTgs       - dataTags to use in generating the APXML message
     * @param typeAttrs     - type attributes to use in generating the APXML
     *                        message
     * @param newLine       - the new line to use in generating the APXML
     *                        message
     * @param indent        - the indent to use in generating APXML using
     *                        <code>createAPXMLMessage</code>
     *
     * @return              - an APXML formatted string of the message.
	 */
	private static String createAPXMLMessage( final String transId,
			final String method, final String methodSubCls,
			final Map<String, List<String>> dataTgs,
			final Map<String, String> typeAttrs, final String newLine,
			final String indent)
	{
        StringBuffer            buf                     =
            new StringBuffer(1024);
        String                  rc;
        Iterator<String>        myIterator              = null;
        String                  key                     = null;
        String                  keyToUse                = null;
        String                  typeAtt                 = "";
        List<String>            array                   =
            new ArrayList<String>();
        
		// get the document type if present; it separates multiple data tag
		// values
		String docType = "";
		if (dataTgs != null && dataTgs.containsKey(STRINGS[4]))
		{
		    docType = dataTgs.get(STRINGS[4]).get(0);
		}
		
		// document header!
		buf.append(STRINGS[17]);
		buf.append(newLine);

		// start the message header
		// add the optional transaction id
		if (transId != null && transId.trim().length() > 0)
		{
			buf.append('<');
			buf.append(STRINGS[7]);
			buf.append(' ');
			buf.append(STRINGS[14]);
			buf.append(STRINGS[10]);
			buf.append(transId);
			buf.append(STRINGS[11]);
		}
		else
		{
			buf.append('<');
			buf.append(STRINGS[7]);
			buf.append('>');
		}
		buf.append(newLine);
		buf.append(indent);

		// message info
		buf.append('<');
		buf.append(STRINGS[16]);
		buf.append('>');
		buf.append(newLine);
			// the message purpose tag is written even in a minimal APXML
			// message
			buf.append(indent);
			buf.append(indent);
			buf.append('<');
			buf.append(STRINGS[18]);
			buf.append("");
			buf.append(method);
			buf.append(STRINGS[9]);
			buf.append(STRINGS[18]);
			buf.append('>');
			buf.append(newLine);
			// add method subclass if present
			if (methodSubCls != null && methodSubCls.trim().length() > 0)
			{
				buf.append(indent);
				buf.append(indent);
					buf.append('<');
					buf.append(STRINGS[19]);
					buf.append('>');
					buf.append(methodSubCls);
					buf.append(STRINGS[9]);
					buf.append(STRINGS[19]);
					buf.append('>');
					buf.append(newLine);
			}
		buf.append(indent);
		buf.append(STRINGS[9]);
		buf.append(STRINGS[16]);
		buf.append('>');
		buf.append(newLine);

		// add the data tags now
		if (dataTgs != null && !dataTgs.isEmpty())
		{
			myIterator = dataTgs.keySet().iterator();
			buf.append(indent);
			buf.append("");
			buf.append(STRINGS[13]);
			buf.append("");
			buf.append(newLine);

            // add each data tag and it's data
            while (myIterator.hasNext())
            {
                key = myIterator.next();

                keyToUse = getRealKey(key);
                typeAtt = "";
                
                // see if we have a type attribute for the key
                if ((typeAttrs != null) && (typeAttrs.containsKey(keyToUse)))
                {
                    typeAtt = new StringBuilder().append(STRINGS[8])
                            .append(typeAttrs.get(keyToUse)).append("")
                            .toString();
                }

                // get all the data values for the key from the array list
                array = dataTgs.get(keyToUse);

                if (array.isEmpty()
					|| !array.get(0).trim().startsWith(STRINGS[6]))
				{
					array = characterEntityEncode(array);

                buf.append(indent);
                buf.append(indent);
                    buf.append('<');
                    buf.append(key);
                    buf.append(typeAtt);
                    buf.append('>');
                    buf.append(dataContentToString(array, docType));
                    buf.append(STRINGS[9]);
                    buf.append(key);
                    buf.append('>');
                    buf.append(newLine);
				}
				else
				{
				    buf.append(indent);
				    buf.append(indent);
				        buf.append('<');
				        buf.append(key);
				        buf.append(typeAtt);
				        buf.append('>');
					buf.append(STRINGS[15]);
					buf.append(dataContentToString(array, docType));
					buf.append(STRINGS[12]);
					buf.append(STRINGS[9]);
					buf.append(key);
					buf.append('>');
					buf.append(newLine);
				}
			}
			array = new ArrayList<String>();
			buf.append(indent);
			buf.append(STRINGS[9]);
			buf.append(STRINGS[13]);
			buf.append('>');
			buf.append(newLine);
		}
		else
		{
			buf.append(indent);
			buf.append('<');
			buf.append(STRINGS[13]);
			buf.append(STRINGS[5]);
			buf.append(newLine);
		}

		buf.append(STRINGS[9]);
		buf.append(STRINGS[7]);
		buf.append('>');
		buf.append(newLine);

		// contents string
		rc = buf.toString();
		return rc;
	}

	/**
     * Converts the array list presentation of the data tag data into a string
     * value. If the array list contains more than one value, the values will
     * be separated by the value set in docType.
     *
     * @param array contains list of data tag values
     * @param docType the string used to separate multiple data tag values 
     *
     * @return the array list presentation of the data tag data into a string
     */
    public static String dataContentToString(final List<String> array,
			final String docType)
	{
		String separateDataValuesWith = docType;
		if (separateDataValuesWith == null)
		{
			separateDataValuesWith = "";
		}
		
		String rc = null;
		if (array.size() == 0)
		{
			// no array values, return the empty string!
			rc = "";
		}
		else if (array.size() == 1)
		{
			// only one value, return it nicely!
			rc = array.get(0);
		}
		else if (array.size() > 1)
		{
			// more than one value.
			rc = "";
			for (int i = 0; i < array.size() - 1; i++)
			{
				// concatenate the array's values into a string separating them
				// as defined in the string docType
				rc = rc + array.get(i) + separateDataValuesWith;
			}
			
			rc = rc + array.get(array.size() - 1);
		}
		
		return rc;
	}

	/**
	 * Decodes the APXML character entities in a String back to the regular
	 * characters they stand for and returns the resulting String.
	 * 
	 * @param apxmlString A String containing APXML character entities
	 * 
	 * @return The decoded String
	 */
	public static String characterEntityDecode( final String apxmlString)
	{
		StringBuffer decodedValue = new StringBuffer(256);
		if (apxmlString.trim().length() > 0)
		{
			for (int i = 0; i < apxmlString.length();)
			{
				// look for &
				if (apxmlString.charAt(i) == AMPERSAND_CHAR)
				{
					boolean characterFound = false;

					// see if starts with the ampersand character entity
					if (apxmlString.startsWith(AMPERSAND, i))
					{
						characterFound = true;

						// append the decoded character
						decodedValue.append(AMPERSAND_CHAR);

						// advance loop to start after the ampersand character
						// entity
						i += AMPERSAND.length();
					}

					// see if starts with the quote character entity
					else if (apxmlString.startsWith(QUOTE, i))
					{
						characterFound = true;

						// append the decoded character
						decodedValue.append(QUOTE_CHAR);

						// advance loop to start after the quote character
						// entity
						i += QUOTE.length();
					}

					// see if starts with the apostrophe character entity
					else if (apxmlString.startsWith(APOSTROPHE, i))
					{
						characterFound = true;

						// append the decoded character
						decodedValue.append(APOSTROPHE_CHAR);

						// advance loop to start after the apostrophe character
						// entity
						i += APOSTROPHE.length();
					}

					// see if starts with the less than character entity
					else if (apxmlString.startsWith(LESS_THAN, i))
					{
						characterFound = true;

						// append the decoded character
						decodedValue.append(LESS_THAN_CHAR);

						// advance loop to start after the less than character
						// entity
						i += LESS_THAN.length();
					}

					// see if starts with the greater than character entity
					else if (apxmlString.startsWith(GREATER_THAN, i))
					{
						characterFound = true;

						// append the decoded character
						decodedValue.append(GREATER_THAN_CHAR);

						// advance loop to start after the greater than
						// character entity
						i += GREATER_THAN.length();
					}

					// check to see if any of the special chars were found
					if (characterFound == false)
					{
						// not found, so just append the ampersand
						decodedValue.append(apxmlString.charAt(i));
						i++;
					}
				}
				else
				{
					decodedValue.append(apxmlString.charAt(i));
					i++;
				}
			}
		}
		else
		{
			decodedValue.append(apxmlString);
		}
		return decodedValue.toString();
	}

	/**
	 * Encodes each String of a list, replacing &amp;, &quot;, &#39;, &lt;, and
	 * &gt; with their APXML character entities. Entities already present are
	 * kept as they are, and blank Strings are left out of the result.
	 * 
	 * @param arrayToEncode The Strings to be encoded
	 * 
	 * @return The APXML encoded Strings
	 */
	public static List<String> characterEntityEncode(
	        final List<String> arrayToEncode)
	{
        List<String>            arrayToReturn   = new ArrayList<String>();
        StringBuffer            buf             = new StringBuffer(256);
        char                    myChar;
        
        for (String stringToEncode: arrayToEncode)
        {
            buf.setLength(0);
            
            if (stringToEncode.trim().length() > 0)
            {
                for (int i = 0; i < stringToEncode.length();)
                {
                    myChar = stringToEncode.charAt(i);
                    
                    switch (myChar)
                    {
                      // look for <
                      case LESS_THAN_CHAR:
                          buf.append(LESS_THAN);
                          i++;
                          break;
                          
                      // look for >
                      case GREATER_THAN_CHAR:
                          buf.append(GREATER_THAN);
                          i++;
                          break;
                          
                      // look for &
                      case AMPERSAND_CHAR:
                    	  
                    	  boolean characterFound = false;

          					// see if starts with the ampersand character entity
          					if (stringToEncode.startsWith(AMPERSAND, i))
          					{
          						characterFound = true;

          						// keep the entity as it is
          						buf.append(AMPERSAND);

          						// advance loop to start after the ampersand character
          						// entity
          						i += AMPERSAND.length();
          					}

          					// see if starts with the quote character entity
          					else if (stringToEncode.startsWith(QUOTE, i))
          					{
          						characterFound = true;

          						// keep the entity as it is
          						buf.append(QUOTE);

          						// advance loop to start after the quote character
          						// entity
          						i += QUOTE.length();
          					}

          					// see if starts with the apostrophe character entity
          					else if (stringToEncode.startsWith(APOSTROPHE, i))
          					{
          						characterFound = true;

          						// keep the entity as it is
          						buf.append(APOSTROPHE);

          						// advance loop to start after the apostrophe character
          						// entity
          						i += APOSTROPHE.length();
          					}

          					// see if starts with the less than character entity
          					else if (stringToEncode.startsWith(LESS_THAN, i))
          					{
          						characterFound = true;

          						// keep the entity as it is
          						buf.append(LESS_THAN);

          						// advance loop to start after the less than character
          						// entity
          						i += LESS_THAN.length();
          					}

          					// see if starts with the greater than character entity
          					else if (stringToEncode.startsWith(GREATER_THAN, i))
          					{
          						characterFound = true;

          						// keep the entity as it is
          						buf.append(GREATER_THAN);

          						// advance loop to start after the greater than
          						// character entity
          						i += GREATER_THAN.length();
          					}

          					// check to see if any of the special chars were found
          					if (characterFound == false)
          					{
          						// not found, so encode the ampersand
          						buf.append(AMPERSAND);
          						i++;
          					}

                          break;
                          
                      //  look for '
                      case APOSTROPHE_CHAR:
                          buf.append(APOSTROPHE);
                          i++;
                          break;
                          
                      // look for "
                      case QUOTE_CHAR:
                          buf.append(QUOTE);
                          i++;
                          break;
                          
                      // otherwise, just assign it and move on
                      default:
                          buf.append(myChar);
                          i++;
                          break;
                    }
                }

                arrayToReturn.add(buf.toString());
            }
        }

		return arrayToReturn;
	}

	/**
	 * Generate an APXML message from the underlying message data and return
	 * it for use of the caller.
	 * 
	 * @return The complete APXML message
	 */
	private String generateAPXMLMessage()
	{
		// create an apxml message, using the stored underlying message data as
		// the contents of the message. If not added (using the setXXX methods)
		// then the leave these fields empty.
		return createAPXMLMessage(getTransactionId(), getMethodString(),
				getMethodSubclassString(), getDataTags(), getTypeAttributes(),
				"", "");
	}

	/**
	 * Sets the APXML method.
	 * 
	 * @param method APXML method represented as String.
	 * 
	 */
	private void setMethodString( final String method)
	{
        methodString = (String) normalizeMethod(method, false);
	}

	/**
     * Set the internal method int value. This should be called after
     * <code>setMethodString()</code>.
     * 
     * @param method the method represented as a String
     *
     */
	private void setMethodInt( final String method)
	{
        this.method = (Integer) normalizeMethod(method, true);
	}

	/**
	 * Normalize the method. A util method to normalize the method so other
	 * classes don't have to worry about it.
	 * 
	 * @param methodToNormalize the method to normalize
     *            
     * @return The normalized method as a String value
	 */
	public static String getNormalizedMethod(final String methodToNormalize)
	{
		// ask to have the method normalized and returned as a string!
		return (String) normalizeMethod(methodToNormalize, false);
	}

	/**
     * Normalize the method.
     * 
     * @param methodToNormalize
     *            method to normalize
     * @param returnAsInt
     *            returns an <code>Integer</code> rather than a
     *            <code>String</code>
     * 
     * @return The method
     */
	private static Object normalizeMethod( final String methodToNormalize,
			final boolean returnAsInt)
	{
		String method = methodToNormalize;
		Object rc = null;

		// fall back to the error method if none set.
		if (method == null || method.length() == 0)
		{
			method = STRINGS[3];
		}

		//*************** BEGIN SELECT BEHIND CASE
		if (method.equalsIgnoreCase(STRINGS[3]))
		{
			if (returnAsInt)
			{
				rc = new Integer(0);
			}
			else
			{
				rc = STRINGS[3];
			}
		}
		else
		{
			if (method.equalsIgnoreCase(STRINGS[41]))
			{
				if (returnAsInt)
				{
					rc = new Integer(1);
				}
				else
				{
					rc = STRINGS[41];
				}
			}
			else
			{
				if (method.equalsIgnoreCase(STRINGS[25]))
				{
					if (returnAsInt)
					{
						rc = new Integer(2);
					}
					else
					{
						rc = STRINGS[25];
					}
				}
				else
				{
					if (method.equalsIgnoreCase(STRINGS[42]))
					{
						if (returnAsInt)
						{
							rc = new Integer(3);
						}
						else
						{
							rc = STRINGS[42];
						}
					}
					else
					{
						if (method.equalsIgnoreCase(STRINGS[48]))
						{
							if (returnAsInt)
							{
								rc = new Integer(4);
							}
							else
							{
								rc = STRINGS[48];
							}
						}
						else
						{
							if (method.equalsIgnoreCase(STRINGS[44]))
							{
								if (returnAsInt)
								{
									rc = new Integer(5);
								}
								else
								{
									rc = STRINGS[44];
								}
							}
							else
							{
								if (method.equalsIgnoreCase(STRINGS[36]))
								{
									if (returnAsInt)
									{
										rc = new Integer(6);
									}
									else
									{
										rc = STRINGS[36];
									}
								}
								else
								{
									if (method.equalsIgnoreCase(STRINGS[29]))
									{
										if (returnAsInt)
										{
											rc = new Integer(7);
										}
										else
										{
											rc = STRINGS[29];
										}
									}
									else
									{
										if (method.equalsIgnoreCase(STRINGS[32]))
										{
											if (returnAsInt)
											{
												rc = new Integer(8);
											}
											else
											{
												rc = STRINGS[32];
											}
										}
										else
										{
											if (method.equalsIgnoreCase(STRINGS[28]))
											{
												if (returnAsInt)
												{
													rc = new Integer(9);
												}
												else
												{
													rc = STRINGS[28];
												}
											}
											else
											{
												if (method.equalsIgnoreCase(STRINGS[53]))
												{
													if (returnAsInt)
													{
														rc = new Integer(10);
													}
													else
													{
														rc = STRINGS[53];
													}
												}
												else
												{
													if (method.equalsIgnoreCase(STRINGS[45]))
													{
														if (returnAsInt)
														{
															rc = new Integer(11);
														}
														else
														{
															rc = STRINGS[45];
														}
													}
													else
													{
														if (method.equalsIgnoreCase(STRINGS[26]))
														{
															if (returnAsInt)
															{
																rc = new Integer(12);
															}
															else
															{
																rc = STRINGS[26];
															}
														}
														else
														{
															if (method.equalsIgnoreCase(STRINGS[27]))
															{
																if (returnAsInt)
																{
																	rc = new Integer(13);
																}
																else
																{
																	rc = STRINGS[27];
																}
															}
															else
															{
																if (method.equalsIgnoreCase(STRINGS[35]))
																{
																	if (returnAsInt)
																	{
																		rc = new Integer(14);
																	}
																	else
																	{
																		rc = STRINGS[35];
																	}
																}
																else
																{
																	if (method.equalsIgnoreCase(STRINGS[49]))
																	{
																		if (returnAsInt)
																		{
																			rc = new Integer(15);
																		}
																		else
																		{
																			rc = STRINGS[49];
																		}
																	}
																	else
																	{
																		if (method.equalsIgnoreCase(STRINGS[24]))
																		{
																			if (returnAsInt)
																			{
																				rc = new Integer(16);
																			}
																			else
																			{
																				rc = STRINGS[24];
																			}
																		}
																		else
																		{
																			if (method.equalsIgnoreCase(STRINGS[33]))
																			{
																				if (returnAsInt)
																				{
																					rc = new Integer(17);
																				}
																				else
																				{
																					rc = STRINGS[33];
																				}
																			}
																			else
																			{
																				if (method.equalsIgnoreCase(STRINGS[31]))
																				{
																					if (returnAsInt)
																					{
																						rc = new Integer(18);
																					}
																					else
																					{
																						rc = STRINGS[31];
																					}
																				}
																				else
																				{
																					if (method.equalsIgnoreCase(STRINGS[39]))
																					{
																						if (returnAsInt)
																						{
																							rc = new Integer(19);
																						}
																						else
																						{
																							rc = STRINGS[39];
																						}
																					}
																					else
																					{
																						if (method.equalsIgnoreCase(STRINGS[51]))
																						{
																							if (returnAsInt)
																							{
																								rc = new Integer(20);
																							}
																							else
																							{
																								rc = STRINGS[51];
																							}
																						}
																						else
																						{
																							if (method.equalsIgnoreCase(STRINGS[47]))
																							{
																								if (returnAsInt)
																								{
																									rc = new Integer(21);
																								}
																								else
																								{
																									rc = STRINGS[47];
																								}
																							}
																							else
																							{
																								if (method.equalsIgnoreCase(STRINGS[40]))
																								{
																									if (returnAsInt)
																									{
																										rc = new Integer(22);
																									}
																									else
																									{
																										rc = STRINGS[40];
																									}
																								}
																								else
																								{
																									if (method.equalsIgnoreCase(STRINGS[38]))
																									{
																										if (returnAsInt)
																										{
																											rc = new Integer(23);
																										}
																										else
																										{
																											rc = STRINGS[38];
																										}
																									}
																									else
																									{
																										if (method.equalsIgnoreCase(STRINGS[52]))
																										{
																											if (returnAsInt)
																											{
																												rc = new Integer(24);
																											}
																											else
																											{
																												rc = STRINGS[52];
																											}
																										}
																										else
																										{
																											if (method.equalsIgnoreCase(STRINGS[30]))
																											{
																												if (returnAsInt)
																												{
																													rc = new Integer(25);
																												}
																												else
																												{
																													rc = STRINGS[30];
																												}
																											}
																											else
																											{
																												if (method.equalsIgnoreCase(STRINGS[23]))
																												{
																													if (returnAsInt)
																													{
																														rc = new Integer(26);
																													}
																													else
																													{
																														rc = STRINGS[23];
																													}
																												}
																												else
																												{
																													if (method.equalsIgnoreCase(STRINGS[34]))
																													{
																														if (returnAsInt)
																														{
																															rc = new Integer(27);
																														}
																														else
																														{
																															rc = STRINGS[34];
																														}
																													}
																													else
																													{
																														if (method.equalsIgnoreCase(STRINGS[50]))
																														{
																															if (returnAsInt)
																															{
																																rc = new Integer(28);
																															}
																															else
																															{
																																rc = STRINGS[50];
																															}
																														}
																														else
																														{
																															if (method.equalsIgnoreCase(STRINGS[1]))
																															{
																																if (returnAsInt)
																																{
																																	rc = new Integer(30);
																																}
																																else
																																{
																																	rc = STRINGS[1];
																																}
																															}
																															else
																															{
																																if (method.equalsIgnoreCase(STRINGS[43]))
																																{
																																	if (returnAsInt)
																																	{
																																		rc = new Integer(31);
																																	}
																																	else
																																	{
																																		rc = STRINGS[43];
																																	}
																																}
																																else
																																{
																																	if (method.equalsIgnoreCase(STRINGS[46]))
																																	{
																																		if (returnAsInt)
																																		{
																																			rc = new Integer(32);
																																		}
																																		else
																																		{
																																			rc = STRINGS[46];
																																		}
																																	}
																																	else
																																	{
																																		// the
																																		// default
																																		// catch-all
																																		if (returnAsInt)
																																		{
																																			rc = new Integer(-1);
																																		}
																																		else
																																		{
																																			rc = STRINGS[37];
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Sets the methodSubclass according to the value passed. This is the value
	 * used throughout AP for the Method Subclass.
	 * 
	 * @param methodSubClass A String value of contained type.
	 * 
	 */
	private void setMethodSubclassString( final String methodSubClass)
	{
		subclassString = (String) normalizeMethodSubclass(methodSubClass, false);
	}

    /**
     * Set the internal method subclass int value. This should be called after
     * <code>setMethodSubClassString()</code>.
     * 
     * @param methodSubClass the method subclass represented as a String
     *
     */
    private void setMethodSubclassInt(final String methodSubClass)
	{
        subclass = (Integer) normalizeMethodSubclass(methodSubClass, true);
	}

	/**
	 * Normalize the method subclass. A util method to normalize the method
	 * subclass so other classes don't have to worry about it.
	 * 
     * @param methodSubCls the method subclass to normalize
     *
     * @return The method subclass
     */
	public static String getNormalizedMethodSubclass(final String methodSubCls)
	{
		// ask to have the method subclass normalized and returned as a string!
		return (String) normalizeMethodSubclass(methodSubCls, false);
	}

    /**
     * Normalize the method subclass.
     * 
     * @param methodSubClassToNormalize Method subclass to normalize
     * @param returnAsInt Returns an <code>Integer</code> rather than a
     *            <code>String</code>
     * 
     * @return the normalized method subclass, either as a String or Integer,
     *         which ever the user asked for
     */
    private static Object normalizeMethodSubclass(
            final String methodSubClassToNormalize, final boolean returnAsInt)
	{
        String          methodSubClass = methodSubClassToNormalize;
        Object          rc = null;

        // SUBCLASS is not required if empty and no method specified.
        if (methodSubClass == null)
        {
            methodSubClass = "";
        }

		//*************** BEGIN SELECT BEHIND CASE
		if (methodSubClass.equals(""))
		{
			if (returnAsInt)
			{
				rc = new Integer(0);
			}
			else
			{
				rc = "";
			}
		}
		else
		{
			if (methodSubClass.equalsIgnoreCase(STRINGS[33]))
			{
				if (returnAsInt)
				{
					rc = new Integer(1);
				}
				else
				{
					rc = STRINGS[33];
				}
			}
			else
			{
				if (methodSubClass.equalsIgnoreCase(STRINGS[65]))
				{
					if (returnAsInt)
					{
						rc = new Integer(2);
					}
					else
					{
						rc = STRINGS[65];
					}
				}
				else
				{
					if (methodSubClass.equalsIgnoreCase(STRINGS[69]))
					{
						if (returnAsInt)
						{
							rc = new Integer(3);
						}
						else
						{
							rc = STRINGS[69];
						}
					}
					else
					{
						if (methodSubClass.equalsIgnoreCase(STRINGS[71]))
						{
							if (returnAsInt)
							{
								rc = new Integer(4);
							}
							else
							{
								rc = STRINGS[71];
							}
						}
						else
						{
							if (methodSubClass.equalsIgnoreCase(STRINGS[75]))
							{
								if (returnAsInt)
								{
									rc = new Integer(5);
								}
								else
								{
									rc = STRINGS[75];
								}
							}
							else
							{
								if (methodSubClass.equalsIgnoreCase(STRINGS[64]))
								{
									if (returnAsInt)
									{
										rc = new Integer(6);
									}
									else
									{
										rc = STRINGS[64];
									}
								}
								else
								{
									if (methodSubClass.equalsIgnoreCase(STRINGS[70]))
									{
										if (returnAsInt)
										{
											rc = new Integer(7);
										}
										else
										{
											rc = STRINGS[70];
										}
									}
									else
									{
										if (methodSubClass.equalsIgnoreCase(STRINGS[68]))
										{
											if (returnAsInt)
											{
												rc = new Integer(8);
											}
											else
											{
												rc = STRINGS[68];
											}
										}
										else
										{
											if (methodSubClass.equalsIgnoreCase(STRINGS[60]))
											{
												if (returnAsInt)
												{
													rc = new Integer(9);
												}
												else
												{
													rc = STRINGS[60];
												}
											}
											else
											{
												if (methodSubClass.equalsIgnoreCase(STRINGS[66]))
												{
													if (returnAsInt)
													{
														rc = new Integer(10);
													}
													else
													{
														rc = STRINGS[66];
													}
												}
												else
												{
													if (methodSubClass.equalsIgnoreCase(STRINGS[58]))
													{
														if (returnAsInt)
														{
															rc = new Integer(11);
														}
														else
														{
															rc = STRINGS[58];
														}
													}
													else
													{
														if (methodSubClass.equalsIgnoreCase(STRINGS[73]))
														{
															if (returnAsInt)
															{
																rc = new Integer(12);
															}
															else
															{
																rc = STRINGS[73];
															}
														}
														else
														{
															if (methodSubClass.equalsIgnoreCase(STRINGS[56]))
															{
																if (returnAsInt)
																{
																	rc = new Integer(13);
																}
																else
																{
																	rc = STRINGS[56];
																}
															}
															else
															{
																if (methodSubClass.equalsIgnoreCase(STRINGS[76]))
																{
																	if (returnAsInt)
																	{
																		rc = new Integer(14);
																	}
																	else
																	{
																		rc = STRINGS[76];
																	}
																}
																else
																{
																	if (methodSubClass.equalsIgnoreCase(STRINGS[57]))
																	{
																		if (returnAsInt)
																		{
																			rc = new Integer(15);
																		}
																		else
																		{
																			rc = STRINGS[57];
																		}
																	}
																	else
																	{
																		if (methodSubClass.equalsIgnoreCase(STRINGS[74]))
																		{
																			if (returnAsInt)
																			{
																				rc = new Integer(16);
																			}
																			else
																			{
																				rc = STRINGS[74];
																			}
																		}
																		else
																		{
																			if (methodSubClass.equalsIgnoreCase(STRINGS[67]))
																			{
																				if (returnAsInt)
																				{
																					rc = new Integer(20);
																				}
																				else
																				{
																					rc = STRINGS[67];
																				}
																			}
																			else
																			{
																				if (methodSubClass.equalsIgnoreCase(STRINGS[61]))
																				{
																					if (returnAsInt)
																					{
																						rc = new Integer(21);
																					}
																					else
																					{
																						rc = STRINGS[61];
																					}
																				}
																				else
																				{
																					if (methodSubClass.equalsIgnoreCase(STRINGS[54]))
																					{
																						if (returnAsInt)
																						{
																							rc = new Integer(22);
																						}
																						else
																						{
																							rc = STRINGS[54];
																						}
																					}
																					else
																					{
																						if (methodSubClass.equalsIgnoreCase(STRINGS[72]))
																						{
																							if (returnAsInt)
																							{
																								rc = new Integer(23);
																							}
																							else
																							{
																								rc = STRINGS[72];
																							}
																						}
																						else
																						{
																							if (methodSubClass.equalsIgnoreCase(STRINGS[63]))
																							{
																								if (returnAsInt)
																								{
																									rc = new Integer(24);
																								}
																								else
																								{
																									rc = STRINGS[63];
																								}
																							}
																							else
																							{
																								if (methodSubClass.equalsIgnoreCase(STRINGS[1]))
																								{
																									if (returnAsInt)
																									{
																										rc = new Integer(25);
																									}
																									else
																									{
																										rc = STRINGS[1];
																									}
																								}
																								else
																								{
																									if (methodSubClass.equalsIgnoreCase(STRINGS[59]))
																									{
																										if (returnAsInt)
																										{
																											rc = new Integer(26);
																										}
																										else
																										{
																											rc = STRINGS[59];
																										}
																									}
																									else
																									{
																										if (methodSubClass.equalsIgnoreCase(STRINGS[41]))
																										{
																											if (returnAsInt)
																											{
																												rc = new Integer(27);
																											}
																											else
																											{
																												rc = STRINGS[41];
																											}
																										}
																										else
																										{
																											if (methodSubClass.equalsIgnoreCase(STRINGS[3]))
																											{
																												if (returnAsInt)
																												{
																													rc = new Integer(28);
																												}
																												else
																												{
																													rc = STRINGS[3];
																												}
																											}
																											else
																											{
																												if (methodSubClass.equalsIgnoreCase(STRINGS[50]))
																												{
																													if (returnAsInt)
																													{
																														rc = new Integer(29);
																													}
																													else
																													{
																														rc = STRINGS[50];
																													}
																												}
																												else
																												{
																													if (methodSubClass.equalsIgnoreCase(STRINGS[55]))
																													{
																														if (returnAsInt)
																														{
																															rc = new Integer(30);
																														}
																														else
																														{
																															rc = STRINGS[55];
																														}
																													}
																													else
																													{
																														if (methodSubClass.equalsIgnoreCase(STRINGS[62]))
																														{
																															if (returnAsInt)
																															{
																																rc = new Integer(31);
																															}
																															else
																															{
																																rc = STRINGS[62];
																															}
																														}
																														else
																														{
																															// the
																															// default
																															// catch
																															// all
																															if (returnAsInt)
																															{
																																rc = new Integer(0);
																															}
																															else
																															{
																																rc = "";
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
        return rc;
	}

	/**
	 * Returns the system's line separator.
	 * 
	 * @return System's line separator.
	 */
	private String getSystemNewline()
	{
		String rc = "";
		try
		{
			rc = System.getProperty(STRINGS[2]);
		} catch (Exception e)
		{
			// logged by the ExceptionLogging aspect
		}
		return rc;
	}

	/**
     * Returns the key that will be used as the real key in the APXMLObject
     * hashtables.
     * 
     * @param keyToUse 
     *            the key to use to convert into the real key
     *
     * @return the that converted value
     */
    private static String getRealKey(final String keyToUse)
    {
        String real    = keyToUse;
        
        // data tag keys are kept in lower case
        if (! StringUtility.isEmptyString(keyToUse))
        {
            real = keyToUse.toLowerCase();
        }
        
        return real;
    }

	/**
	 * Unmasks one of the masked string constants of this class.
	 * 
	 * @param masked the masked string
	 * 
	 * @return the unmasked string
	 */
	private static String unmask(final String masked)
	{
		char[] chars = masked.toCharArray();

		// a single character carries an extra mask
		if (chars.length == 1)
		{
			chars[0] ^= 0x60;
		}

		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 63;
					break;
				case 3:
					mask = 64;
					break;
				default:
					mask = 96;
					break;
			}
			chars[i] ^= mask;
		}

		return new String(chars).intern();
	}
}
