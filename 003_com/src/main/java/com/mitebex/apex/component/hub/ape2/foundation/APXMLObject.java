/*
 * Models an APXML message as a transaction id, a method and a subclass (each kept both as a
 * normalized string and as an integer code), and a map of named data tags with optional per-tag
 * type attributes, and writes that state out as markup text. The method and subclass setters run
 * their input through lookup chains that map each recognized value to a fixed canonical string and
 * code. All data-tag access lowercases the key through getRealKey, so tag lookups ignore case.
 * getAPXMLMessage returns a cached text, which it builds through generateAPXMLMessage and the
 * static createAPXMLMessage only when the cache is blank; none of the setters shown clear that
 * cache, so callers use rebuild to refresh it. Tag content is entity-encoded on output, and
 * characterEntityDecode reverses the five reserved-character entities. Fixed text comes from a
 * table that decode fills once when the class loads.
 */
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
 * Base APXML object implementing APXMLInterface.
 * 
 */
public abstract class APXMLObject extends TelviRoObject implements
		APXMLInterface, Serializable
{
	/**
	 * Character codes for the five characters the entity encoder escapes; they also serve as the
	 * switch case labels in characterEntityEncode.
	 */
	protected static final char AMPERSAND_CHAR = 38;
	protected static final char QUOTE_CHAR = 34;
	protected static final char APOSTROPHE_CHAR = 39;
	protected static final char LESS_THAN_CHAR = 60;
	protected static final char GREATER_THAN_CHAR = 62;
	/**
	 * Entity texts, assigned in the static block; the encoder and decoder both match against them
	 * and write them out.
	 */
	protected static final String AMPERSAND;
	protected static final String QUOTE;
	protected static final String APOSTROPHE;
	protected static final String LESS_THAN;
	protected static final String GREATER_THAN;
	/**
	 * Cached message text; null or blank means not built yet, which makes getAPXMLMessage build it
	 * on demand.
	 */
	protected String apxmlMessage = "";
	protected String transactionId = "";
	protected String incidentId = "";
	protected String messageId = "";
	/**
	 * Starts at -1, the same code normalizeMethod gives for an unrecognized method, so an object
	 * that never had setMethod called reads as unknown.
	 */
	protected int method = -1;
	/**
	 * Starts at 0, the same code normalizeMethodSubclass gives for a null, empty or unrecognized
	 * subclass.
	 */
	protected int subclass = 0;
	protected String methodString = "";
	protected String subclassString = "";
	protected String originator = "";
	protected String destination = "";
	/**
	 * Keys are stored lowercased by getRealKey; each value is a list whose first element
	 * getDataTag reads. Stays null until setDataTag or setDataTags is first called.
	 */
	protected Hashtable<String, List<String>> dataTags = null;
	/**
	 * Maps the same lowercased tag keys to the type text written as an attribute on that tag's
	 * element.
	 */
	protected Hashtable<String, String> typeAttributes = null;

	/**
	 * Read from the data tags through getDataTag, so an absent tag yields an empty string rather
	 * than null.
	 */
	public String getOriginator()
	{
		return getDataTag(STRINGS[3]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getTransactionId()
	 */
	public String getTransactionId()
	{
		return this.transactionId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getTransactionIdValue()
	 */
	public int getTransactionIdValue()
	{
		// Null, blank or non-numeric text yields 0; a parse failure is logged, not thrown. For
		// example "42" gives 42 and "abc" gives 0.
		int result = 0;
		String id = getTransactionId();

		if (id != null && id.trim().length() > 0)
		{
			try
			{
				result = Integer.parseInt(id);
			}
			catch (NumberFormatException e)
			{
				getLogger().error(e.toString(), e);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setTransactionId(java.lang.String)
	 */
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setTransactionId(int)
	 */
	public void setTransactionId(int transactionId)
	{
		// Stores the decimal text, so 7 becomes "7" and getTransactionIdValue later parses it back
		// to 7.
		setTransactionId(Integer.toString(transactionId));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getIncidentId()
	 */
	public String getIncidentId()
	{
		// Reads the data tag, not the incidentId field, and gives "" when the tag is absent.
		return getDataTag(STRINGS[1]);
	}

	/**
	 * Reads the destination from the data tags through getDataTag, so an absent tag yields an
	 * empty string.
	 */
	public String getDestination()
	{
		return getDataTag(STRINGS[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getDataTag(java.lang.String)
	 */
	public String getDataTag(String name)
	{
		// Returns the trimmed first element of the tag's list, or "" when there is no map yet or
		// no such tag; any further elements are ignored here.
		String result = "";
		List<String> dataTagContents;

		if (dataTags != null)
		{
			// Lowercased the same way setDataTag stored it, so "Foo" and "foo" reach the same
			// entry.
			name = getRealKey(name);
			if (dataTags.containsKey(name))
			{
				dataTagContents = dataTags.get(name);
				result = ((String) dataTagContents.get(0)).trim();
			}
		}

		return result;
	}

	/**
	 * Writes only the destination field; the data tags that getDestination reads are left
	 * unchanged.
	 */
	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	/**
	 * Replaces the cached text; rebuild uses this to store freshly generated text.
	 */
	protected void setAPXMLMessage(String apxmlMessage)
	{
		this.apxmlMessage = apxmlMessage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getDataTags()
	 */
	public Hashtable<String, List<String>> getDataTags()
	{
		// Hashtable.clone copies the table but not the lists inside it, so adding or removing keys
		// on the result leaves this object alone, while changing a list does not.
		Hashtable<String, List<String>> result = null;

		if (this.dataTags != null)
		{
			result = (Hashtable<String, List<String>>) this.dataTags.clone();
		}

		return result;
	}

	/**
	 * Returns a copy of the attribute table, or null when no type attribute was ever set.
	 */
	public Hashtable<String, String> getTypeAttributes()
	{
		Hashtable<String, String> result = null;

		if (typeAttributes != null)
		{
			result = (Hashtable<String, String>) typeAttributes.clone();
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getMethod()
	 */
	public int getMethod()
	{
		return this.method;
	}

	/**
	 * True only when both the method text and the subclass text match after normalization.
	 */
	public boolean isMessage(String method, String subclass)
	{
		return isMethod(method) && isSubclass(subclass);
	}

	public boolean isMethod(String method)
	{
		boolean result = false;

		// The argument is normalized first, so any letter case of a recognized value matches; an
		// unrecognized argument normalizes to the same fallback text as any other unrecognized
		// value.
		if (getMethodString().equalsIgnoreCase((String) normalizeMethod(method, false)))
		{
			result = true;
		}

		return result;
	}

	public boolean isSubclass(String subclass)
	{
		boolean result = false;

		// Null, empty and unrecognized arguments all normalize to "", so they match an object
		// whose subclass was never set or was unrecognized.
		if (getMethodSubclassString().equalsIgnoreCase(
				(String) normalizeMethodSubclass(subclass, false)))
		{
			result = true;
		}

		return result;
	}

	public boolean isMessage(int method, int subclass)
	{
		return isMethod(method) && isSubclass(subclass);
	}

	/**
	 * Compares integer codes, which setMethod keeps in step with the method text.
	 */
	public boolean isMethod(int method)
	{
		return getMethod() == method;
	}

	public boolean isSubclass(int subclass)
	{
		return this.getMethodSubclass() == subclass;
	}

	public boolean isAgent()
	{
		// True when the method normalized to STRINGS[8], whose code is 30.
		return isMethod(STRINGS[8]);
	}

	public boolean isAgentOK()
	{
		// Requires the subclass to normalize to STRINGS[18], subclass code 27.
		return isAgent() && isSubclass(STRINGS[18]);
	}

	public boolean isAgentError()
	{
		// Requires the subclass to normalize to STRINGS[5], subclass code 28.
		return isAgent() && isSubclass(STRINGS[5]);
	}

	public boolean isOK()
	{
		// Method code 1 comes only from STRINGS[18]; subclass code 0 comes from a null, empty or
		// unrecognized subclass.
		return isMessage(1, 0);
	}// end isOK/0

	public boolean isError()
	{
		// Method code 0 comes from STRINGS[5], and also from a null or empty method, which
		// normalizeMethod treats the same way.
		return isMessage(0, 0);
	}

	public boolean hasDataTag(String tagName)
	{
		boolean result = false;

		// Reports that the key exists, even when its content is blank.
		if (dataTags != null)
		{
			tagName = getRealKey(tagName);
			if (dataTags.containsKey(tagName))
			{
				result = true;
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * hasDataTagValue(java.lang.String, java.lang.String)
	 */
	public boolean hasDataTagValue(String tag, String value)
	{
		// Because an absent tag reads as "", passing "" returns true for a missing tag; the
		// comparison ignores case and uses the trimmed first value.
		return getDataTag(tag).equalsIgnoreCase(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getMethodSubclass()
	 */
	public int getMethodSubclass()
	{
		return this.subclass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setDataTags(java.util.Hashtable)
	 */
	public synchronized void setDataTags(Hashtable<String, List<String>> dataTags)
	{
		// Stores the given table as is, so the caller keeps a live reference; its keys should
		// already be lowercase, because every lookup lowercases the name before searching.
		this.dataTags = dataTags;
	}

	/**
	 * Stores the given table as is; keys follow the same lowercase rule as the data tags.
	 */
	public synchronized void setTypeAttributes(
			Hashtable<String, String> typeAttributes)
	{
		this.typeAttributes = typeAttributes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getAPXMLMessage()
	 */
	public String getAPXMLMessage()
	{
		// build if haven't
		if (apxmlMessage == null || apxmlMessage.trim().equals(""))
		{
			// Built only on first demand; once the cache holds text, later changes to tags, method
			// or subclass do not show until rebuild is called.
			rebuild();
		}

		return apxmlMessage;
	}// end getAPXMLMessage/0

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setMethod(java.lang.String)
	 */
	public void setMethod(String method)
	{
		// Both fields come from the same normalization, keeping text and code in step; for
		// example, null sets the text to STRINGS[5] and the code to 0.
		setMethodString(method);
		setMethodInt(method);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setMethodSubclass(java.lang.String)
	 */
	public void setMethodSubclass(String subclass)
	{
		// Like setMethod, both fields come from one normalization; null or an unknown value gives
		// "" and 0.
		setMethodSubclassString(subclass);
		setMethodSubclassInt(subclass);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getMethodSubclassString()
	 */
	public String getMethodSubclassString()
	{
		return this.subclassString;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getMethodString()
	 */
	public String getMethodString()
	{
		return this.methodString;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setDataTag(java.lang.String, java.lang.String)
	 */
	public void setDataTag(String name, String content)
	{
		// Any existing content for the tag is replaced by a one-element list holding the new
		// content.
		List<String> dataTagContent;
		String finalName;

		if (dataTags == null)
		{
			// Created through the synchronized setter on first use.
			setDataTags(new Hashtable<String, List<String>>());
		}// end if no dataTags

		// The lowercased key is what every reader looks up, and it is also the element name the
		// message builder writes.
		finalName = getRealKey(name);
		dataTagContent = new ArrayList<String>();
		dataTagContent.add(content);
		dataTags.put(finalName, dataTagContent);
	}// end setDataTag/2

	/*
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * setDataTag(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void setDataTag(String name, String content, String type)
	{
		// Content is stored before the type, so if the type put fails, for example because
		// Hashtable rejects a null type, the content has already been saved.
		String finalName = getRealKey(name);

		setDataTag(finalName, content);
		if (typeAttributes == null)
		{
			setTypeAttributes(new Hashtable<String, String>());
		}
		typeAttributes.put(finalName, type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * removeDataTag(java.lang.String)
	 */
	public boolean removeDataTag(String tagName)
	{
		boolean result = false;

		// The type attribute is removed even when the data tag itself is absent.
		tagName = getRealKey(tagName);
		if (dataTags != null)
		{
			if (dataTags.containsKey(tagName))
			{
				dataTags.remove(tagName);
				// Checks the key again after removal, so the result is true only when the tag
				// existed and is now gone.
				result = !dataTags.containsKey(tagName);
			}
		}
		if (typeAttributes != null)
		{
			if (typeAttributes.containsKey(tagName))
			{
				typeAttributes.remove(tagName);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getRebuildMessage()
	 */
	public String getRebuildMessage()
	{
		// Produces fresh text without storing it; the cached message stays as it was.
		return getRebuild();
	}// end getRebuildMessage/0

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * getRebuild()
	 */
	public String getRebuild()
	{
		return generateAPXMLMessage();
	}// end getRebuild/0

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * rebuildMessage()
	 */
	public void rebuildMessage()
	{
		// Regenerates the text and stores it as the cached message, so later getAPXMLMessage calls
		// see current state.
		rebuild();
	}// end rebuildMessage/0

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.hub.ape2.foundation.APXMLInterface #
	 * rebuild()
	 */
	public void rebuild()
	{
		setAPXMLMessage(generateAPXMLMessage());
	}// end rebuild/0

	public String toFormattedString()
	{
		// Same content as the cached form, but with the platform newline after each element and
		// STRINGS[2] as the indent unit; the cache is not touched.
		return createAPXMLMessage(getTransactionId(), getMethodString(),
				getMethodSubclassString(), getDataTags(), getTypeAttributes(),
				getSystemNewline(), STRINGS[2]);
	}

	public static String createAPXMLMessage(String tid, String method,
			String subclass, Map<String, List<String>> dataTags,
			Map<String, String> typeAttributes)
	{
		// Passes empty newline and indent, so the whole message comes out on one line.
		return createAPXMLMessage(tid, method, subclass, dataTags,
				typeAttributes, "", "");
	}

	/**
	 * Writes, in order: a leading STRINGS[61] line, the root element (carrying the transaction id
	 * as an attribute when one is given), a header holding the method and an optional subclass,
	 * the data-tag section, and the root close. The indent is written once for header-level lines
	 * and twice for lines nested inside them; Hashtable key order is unspecified, so tag order can
	 * vary between runs.
	 */
	private static String createAPXMLMessage(String tid, String method,
			String subclass, Map<String, List<String>> dataTags,
			Map<String, String> typeAttributes, String newline, String tab)
	{
		StringBuffer result = new StringBuffer(1024);
		Iterator<String> iter = null;
		String dataTagName = "";
		String realKey;
		String attributeString = "";
		List<String> dataTagList = new ArrayList<String>();
		String dtTypeAttribute = "";

		// ///////// Start APXML Message
		dtTypeAttribute = "";
		// The content of the tag keyed STRINGS[68] becomes the separator that dataContentToString
		// places between items of every multi-item tag; this lookup uses the key as written,
		// without lowercasing.
		if (dataTags != null && dataTags.containsKey(STRINGS[68]))
		{
			dtTypeAttribute = (String) dataTags.get(STRINGS[68]).get(0);
		}// end if type attribute
		result.append(STRINGS[61]);
		result.append(newline);
		// The id attribute is written only for non-blank ids; null or blank gives the bare opening
		// element.
		if (tid != null && tid.trim().length() > 0)
		{
			result.append('<');
			result.append(STRINGS[63]);
			result.append(' ');
			result.append(STRINGS[70]);
			result.append(STRINGS[74]);
			result.append(tid);
			result.append(STRINGS[72]);
		}
		else
		{
			result.append('<');
			result.append(STRINGS[63]);
			result.append('>');
		}// end if message id
		result.append(newline);

		// //////// Start Header
		result.append(tab);
		result.append('<');
		result.append(STRINGS[62]);
		result.append('>');
		result.append(newline);

		// Start Method
		result.append(tab);
		result.append(tab);
		result.append('<');
		result.append(STRINGS[71]);
		result.append("");
		result.append(method);
		result.append(STRINGS[65]);
		result.append(STRINGS[71]);
		result.append('>');
		result.append(newline);

		// A null or blank subclass leaves out the subclass element entirely.
		if (subclass != null)
		{
			if (subclass.trim().length() > 0)
			{
				// Start subclass
				result.append(tab);
				result.append(tab);
				result.append('<');
				result.append(STRINGS[69]);
				result.append('>');
				result.append(subclass);
				result.append(STRINGS[65]);
				result.append(STRINGS[69]);
				result.append('>');
				result.append(newline);
				// End subclass
			}// end if subclass is not empty
		}// end if subclass passed in

		result.append(tab);
		result.append(STRINGS[65]);
		result.append(STRINGS[62]);
		result.append('>');
		result.append(newline);
		// //////// End Header

		// //////// Start Data Tags
		if (dataTags != null)
		{
			// An empty map produces the same single-line section as a null map further down.
			if (dataTags.isEmpty())
			{
				// Close the datatags on one line.
				result.append(tab);
				result.append('<');
				result.append(STRINGS[75]);
				result.append(STRINGS[64]);
				result.append(newline);
			}
			else
			{
				iter = dataTags.keySet().iterator();

				// Open the datatags on one line.
				result.append(tab);
				result.append("");
				result.append(STRINGS[75]);
				result.append("");
				result.append(newline);
				// .end open the datatags on one line

				while (iter.hasNext())
				{
					dataTagName = (String) iter.next();
					// Lookups use the lowercased key, which finds entries stored through
					// setDataTag because their keys are already lowercase; the element name is
					// written as the key appears in the map.
					realKey = getRealKey(dataTagName);
					dataTagList = (List<String>) dataTags.get(realKey);
					attributeString = "";
					if (typeAttributes != null)
					{
						if (typeAttributes.containsKey(realKey))
						{
							// The attribute text is STRINGS[67] followed by the tag's type; tags
							// without a type get no attribute.
							attributeString = STRINGS[67]
									+ typeAttributes
											.get(realKey) + "";
						}// end if type attribute-we have an attribute
						else
						{
							attributeString = "";
						}// end if no type attribute-we don't have an attribute
					}// end if type attribute map not null; might not exist

					// content starting with the raw-data prefix is written
					// without entity encoding
					if (dataTagList.isEmpty()
							|| !((String) dataTagList.get(0))
									.trim()
									.startsWith(STRINGS[76]))
					{
						// Encoding drops blank items, so a list such as ["a", " ", "b"] joins as
						// only two items; an empty list also takes this branch and writes empty
						// content.
						dataTagList = characterEntityEncode(dataTagList);
						result.append(tab);
						result.append(tab);
						result.append('<');
						result.append(dataTagName);
						result.append(attributeString);
						result.append('>');
						result.append(dataContentToString(dataTagList,
								dtTypeAttribute));
						result.append(STRINGS[65]);
						result.append(dataTagName);
						result.append('>');
						result.append(newline);
					}
					else
					{
						result.append(tab);
						result.append(tab);
						result.append('<');
						result.append(dataTagName);
						result.append(attributeString);
						result.append('>');
						// Raw content is wrapped between STRINGS[73] and STRINGS[66] and written
						// without entity encoding.
						result.append(STRINGS[73]);
						result.append(dataContentToString(dataTagList,
								dtTypeAttribute));
						result.append(STRINGS[66]);
						result.append(STRINGS[65]);
						result.append(dataTagName);
						result.append('>');
						result.append(newline);
					}
				}// end while iter hasNext

				// Close the datatags on 1 line
				dataTagName = "";
				attributeString = "";

				dataTagList = new ArrayList<String>();
				// Closing line of the data-tag section, written only when the map has entries.
				result.append(tab);
				result.append(STRINGS[65]);
				result.append(STRINGS[75]);
				result.append('>');
				result.append(newline);
			}// end if is empty
		}// end if the datatags container is not null; might be empty
		else
		{
			// A null map writes the same single-line section form as an empty one.
			result.append(tab);
			result.append('<');
			result.append(STRINGS[75]);
			result.append(STRINGS[64]);
			result.append(newline);
		}// end if the datatags container is null
		// //////// End Data Tags

		result.append(STRINGS[65]);
		result.append(STRINGS[63]);
		result.append('>');
		result.append(newline);
		// ///////// End APXML Message

		return result.toString();
	}

	/**
	 * Joins the items with the separator between them and none after the last; for example
	 * ["a","b","c"] with "|" gives "a|b|c". One item is returned as is, an empty list gives "",
	 * and a null separator is treated as "".
	 */
	public static String dataContentToString(List<String> dataContent,
			String dataTypeAttribute)
	{
		String result = "";

		if (dataTypeAttribute == null)
		{
			dataTypeAttribute = "";
		}

		if (dataContent.size() == 0)
		{
			result = "";
		}
		else if (dataContent.size() == 1)
		{
			result = (String) dataContent.get(0);
		}
		else if (dataContent.size() > 1)
		{
			result = "";
			for (int i = 0; i < dataContent.size() - 1; i++)
			{
				result += (String) dataContent.get(i)
						+ dataTypeAttribute;
			}
			result += (String) dataContent.get(dataContent.size() - 1);
		}
		else
		{
			result = null;
		}

		return result;
	}

	public static String characterEntityDecode(String source)
	{
		// Scans left to right; at each ampersand it tries the five entity texts in order and
		// writes the matching single character, skipping the whole entity. An ampersand that
		// starts none of them is copied unchanged, so "x" + LESS_THAN + "y" decodes to "x<y" while
		// "a&b" stays "a&b".
		StringBuffer dest = new StringBuffer(256);
		int length;
		int idx;

		// Blank or whitespace-only input is returned unchanged; a null source throws when trim is
		// called.
		if (source.trim().length() > 0)
		{
			idx = 0;
			length = source.length();
			while (idx < length)
			{
				// Find the beginning of an entity.
				if (source.charAt(idx) == AMPERSAND_CHAR)
				{
					// The ampersand entity is checked first, and the index jumps past each matched
					// entity, so a decoded ampersand is never read again as the start of another
					// entity.
					if (source.startsWith(AMPERSAND, idx))
					{
						dest.append(AMPERSAND_CHAR);
						idx += AMPERSAND.length();
					}
					else if (source.startsWith(QUOTE, idx))
					{
						dest.append(QUOTE_CHAR);
						idx += QUOTE.length();
					}
					else if (source.startsWith(APOSTROPHE, idx))
					{
						dest.append(APOSTROPHE_CHAR);
						idx += APOSTROPHE.length();
					}
					else if (source.startsWith(LESS_THAN, idx))
					{
						dest.append(LESS_THAN_CHAR);
						idx += LESS_THAN.length();
					}
					else if (source.startsWith(GREATER_THAN, idx))
					{
						dest.append(GREATER_THAN_CHAR);
						idx += GREATER_THAN.length();
					}
					else
					{
						dest.append(source.charAt(idx));
						idx++;
					}
				}
				else
				{
					dest.append(source.charAt(idx));
					idx++;
				}
			}
		}
		else
		{
			dest = new StringBuffer(source);
		}

		return dest.toString();
	}

	/**
	 * Returns a new list with one encoded string per non-blank input item; blank and empty items
	 * are dropped, so the result can be shorter than the source. The one buffer is reused across
	 * items and cleared at the start of each.
	 */
	public static List<String> characterEntityEncode(List<String> source)
	{
		List<String> dest = new ArrayList<String>();
		String temp;
		Iterator<String> iter;
		Integer length;
		Integer idx;
		StringBuffer buffer = new StringBuffer(256);

		iter = source.iterator();
		while (iter.hasNext())
		{
			idx = 0;
			temp = (String) iter.next();
			buffer.setLength(0);

			// Blank entries get no output element at all.
			if (temp.trim().length() > 0)
			{
				length = temp.length();
				while (idx < length)
				{
					switch (temp.charAt(idx))
					{
						case AMPERSAND_CHAR:
							// An ampersand that already begins one of the five entities is copied
							// along with that entity, so text encoded once is not encoded a second
							// time.
							if (temp.startsWith(AMPERSAND, idx))
							{
								buffer.append(AMPERSAND);
								idx += AMPERSAND.length();
							}
							else if (temp.startsWith(QUOTE, idx))
							{
								buffer.append(QUOTE);
								idx += QUOTE.length();
							}
							else if (temp.startsWith(APOSTROPHE, idx))
							{
								buffer.append(APOSTROPHE);
								idx += APOSTROPHE.length();
							}
							else if (temp.startsWith(LESS_THAN, idx))
							{
								buffer.append(LESS_THAN);
								idx += LESS_THAN.length();
							}
							else if (temp.startsWith(GREATER_THAN, idx))
							{
								buffer.append(GREATER_THAN);
								idx += GREATER_THAN.length();
							}
							else
							{
								// A lone ampersand becomes the ampersand entity, and only that one
								// character is consumed.
								buffer.append(AMPERSAND);
								idx++;
							}
							break;
						// Each remaining reserved character is swapped for its entity and the scan
						// moves on by one character.
						case QUOTE_CHAR:
							buffer.append(QUOTE);
							idx++;
							break;
						case APOSTROPHE_CHAR:
							buffer.append(APOSTROPHE);
							idx++;
							break;
						case LESS_THAN_CHAR:
							buffer.append(LESS_THAN);
							idx++;
							break;
						case GREATER_THAN_CHAR:
							buffer.append(GREATER_THAN);
							idx++;
							break;
						default:
							// Nothing needs to be filtered
							buffer.append(temp.charAt(idx));
							idx++;
							break;
					}
				}
				dest.add(buffer.toString());
			}
		}
		return dest;
	}

	// ///////////////////////////////////////////////////////////////////
	// PRIVATE FUNCTIONS
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Constructs the APXML Message from private data members.
	 * 
	 * @return String This returns the string of the APXML Message that was rebuilt.
	 */
	private String generateAPXMLMessage()
	{
		// Uses empty newline and indent, so the cached form is a single line.
		return createAPXMLMessage(getTransactionId(), getMethodString(),
				getMethodSubclassString(), getDataTags(), getTypeAttributes(),
				"", "");
	}

	/**
	 * Sets private data methodString.
	 * 
	 * @param meth A <code>String</code> value.
	 */
	private void setMethodString(String meth)
	{
		this.methodString = (String) normalizeMethod(meth, false);
	}

	/**
	 * Sets Private data method.
	 * 
	 * @param meth A <code>String</code> value that is to be converted to the private integer
	 *            value.
	 */
	private void setMethodInt(String meth)
	{
		// Reads the Integer variant of the same normalization, so an unrecognized method stores
		// -1.
		this.method = ((Integer) normalizeMethod(meth, true)).intValue();
	}

	/**
	 * Gives the canonical text for any letter case of a recognized method, or the fallback text
	 * STRINGS[15] for anything else.
	 */
	public static String getNormalizedMethod(String meth)
	{
		return (String) normalizeMethod(meth, false);
	}

	/**
	 * Returns normalized strings and methods.
	 * 
	 * @param meth A <code>String</code> value.
	 * @param useInt A <code>boolean</code> value to indicate the value returned should be an <code>Integer</code>
	 *            .
	 * @return Object This returns a <code>Integer</code> if useInt is true; <code>String</code>
	 *         otherwise.
	 */
	private static Object normalizeMethod(String meth, boolean useInt)
	{
		// Tests the input against each known method text in turn, ignoring case, and returns
		// either that canonical text or its fixed code; the first match wins. For example, any
		// letter case of STRINGS[18] gives STRINGS[18] or 1.
		Object result = null;

		// Null or empty is treated exactly like STRINGS[5], so it yields code 0.
		if (meth == null || meth.length() == 0)
		{
			meth = STRINGS[5];
		}

		if (meth.equalsIgnoreCase(STRINGS[5]))
		{
			if (useInt)
			{
				result = new Integer(0);
			}
			else
			{
				result = STRINGS[5];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[18]))
		{
			if (useInt)
			{
				result = new Integer(1);
			}
			else
			{
				result = STRINGS[18];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[36]))
		{
			if (useInt)
			{
				result = new Integer(2);
			}
			else
			{
				result = STRINGS[36];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[29]))
		{
			if (useInt)
			{
				result = new Integer(3);
			}
			else
			{
				result = STRINGS[29];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[19]))
		{
			if (useInt)
			{
				result = new Integer(4);
			}
			else
			{
				result = STRINGS[19];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[26]))
		{
			if (useInt)
			{
				result = new Integer(5);
			}
			else
			{
				result = STRINGS[26];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[20]))
		{
			if (useInt)
			{
				result = new Integer(6);
			}
			else
			{
				result = STRINGS[20];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[31]))
		{
			if (useInt)
			{
				result = new Integer(7);
			}
			else
			{
				result = STRINGS[31];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[13]))
		{
			if (useInt)
			{
				result = new Integer(8);
			}
			else
			{
				result = STRINGS[13];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[30]))
		{
			if (useInt)
			{
				result = new Integer(9);
			}
			else
			{
				result = STRINGS[30];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[27]))
		{
			if (useInt)
			{
				result = new Integer(10);
			}
			else
			{
				result = STRINGS[27];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[11]))
		{
			if (useInt)
			{
				result = new Integer(11);
			}
			else
			{
				result = STRINGS[11];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[12]))
		{
			if (useInt)
			{
				result = new Integer(12);
			}
			else
			{
				result = STRINGS[12];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[34]))
		{
			if (useInt)
			{
				result = new Integer(13);
			}
			else
			{
				result = STRINGS[34];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[17]))
		{
			if (useInt)
			{
				result = new Integer(14);
			}
			else
			{
				result = STRINGS[17];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[37]))
		{
			if (useInt)
			{
				result = new Integer(15);
			}
			else
			{
				result = STRINGS[37];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[35]))
		{
			if (useInt)
			{
				result = new Integer(16);
			}
			else
			{
				result = STRINGS[35];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[9]))
		{
			if (useInt)
			{
				result = new Integer(17);
			}
			else
			{
				result = STRINGS[9];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[14]))
		{
			if (useInt)
			{
				result = new Integer(28);
			}
			else
			{
				result = STRINGS[14];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[33]))
		{
			if (useInt)
			{
				result = new Integer(19);
			}
			else
			{
				result = STRINGS[33];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[10]))
		{
			if (useInt)
			{
				result = new Integer(20);
			}
			else
			{
				result = STRINGS[10];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[25]))
		{
			if (useInt)
			{
				result = new Integer(21);
			}
			else
			{
				result = STRINGS[25];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[22]))
		{
			if (useInt)
			{
				result = new Integer(22);
			}
			else
			{
				result = STRINGS[22];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[16]))
		{
			if (useInt)
			{
				result = new Integer(23);
			}
			else
			{
				result = STRINGS[16];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[23]))
		{
			if (useInt)
			{
				result = new Integer(24);
			}
			else
			{
				result = STRINGS[23];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[28]))
		{
			if (useInt)
			{
				result = new Integer(25);
			}
			else
			{
				result = STRINGS[28];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[24]))
		{
			if (useInt)
			{
				result = new Integer(26);
			}
			else
			{
				result = STRINGS[24];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[32]))
		{
			if (useInt)
			{
				result = new Integer(27);
			}
			else
			{
				result = STRINGS[32];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[7]))
		{
			if (useInt)
			{
				result = new Integer(28);
			}
			else
			{
				result = STRINGS[7];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[8]))
		{
			if (useInt)
			{
				result = new Integer(30);
			}
			else
			{
				result = STRINGS[8];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[6]))
		{
			if (useInt)
			{
				result = new Integer(31);
			}
			else
			{
				result = STRINGS[6];
			}
		}
		else if (meth.equalsIgnoreCase(STRINGS[21]))
		{
			if (useInt)
			{
				result = new Integer(32);
			}
			else
			{
				result = STRINGS[21];
			}
		}
		else
		{
			// Unrecognized input gives code -1 or the fallback text STRINGS[15].
			if (useInt)
			{
				result = new Integer(-1);
			}
			else
			{
				result = STRINGS[15];
			}
		}

		return result;
	}// end normalizeMethod

	/**
	 * Sets private data subclassString.
	 * 
	 * @param subclass A <code>String</code> value to set to the private subclassString field.
	 */
	private void setMethodSubclassString(String subclass)
	{
		this.subclassString = (String) normalizeMethodSubclass(subclass, false);
	}

	private void setMethodSubclassInt(String subclass)
	{
		// An unrecognized or absent subclass stores 0 here.
		this.subclass = ((Integer) normalizeMethodSubclass(subclass, true)).intValue();
	}

	/**
	 * Returns subclass string value of the <code>String</code> retrieved as a parameter.
	 * 
	 * @param subclass A <code>String</code> value.
	 * @return String This returns a <code>String</code> value representing the subclass
	 *         parameter.
	 */
	public static String getNormalizedMethodSubclass(String subclass)
	{
		// Gives the canonical text of a recognized subclass, or "" for a null, empty or
		// unrecognized one.
		return (String) normalizeMethodSubclass(subclass, false);
	}

	/**
	 * Returns normalized strings and subclasses.
	 * 
	 * @param subclass A <code>String</code> value.
	 * @param useInt A <code>boolean</code> value to indicate the value returned should be an <code>Integer</code>
	 *            .
	 * @return Object This returns a <code>Integer</code> if useInt is true; <code>String</code>
	 *         otherwise.
	 */
	private static Object normalizeMethodSubclass(String subclass, boolean useInt)
	{
		// Works like normalizeMethod but over the subclass texts. Null and empty give "" and 0,
		// and so does any unrecognized value, including whitespace-only text, which fails the
		// exact empty test but matches nothing else either.
		Object result = null;

		if (subclass == null)
		{
			subclass = "";
		}

		if (subclass.equals(""))
		{
			if (useInt)
			{
				result = new Integer(0);
			}
			else
			{
				result = "";
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[9]))
		{
			if (useInt)
			{
				result = new Integer(1);
			}
			else
			{
				result = STRINGS[9];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[59]))
		{
			if (useInt)
			{
				result = new Integer(2);
			}
			else
			{
				result = STRINGS[59];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[43]))
		{
			if (useInt)
			{
				result = new Integer(3);
			}
			else
			{
				result = STRINGS[43];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[51]))
		{
			if (useInt)
			{
				result = new Integer(4);
			}
			else
			{
				result = STRINGS[51];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[38]))
		{
			if (useInt)
			{
				result = new Integer(5);
			}
			else
			{
				result = STRINGS[38];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[39]))
		{
			if (useInt)
			{
				result = new Integer(6);
			}
			else
			{
				result = STRINGS[39];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[46]))
		{
			if (useInt)
			{
				result = new Integer(7);
			}
			else
			{
				result = STRINGS[46];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[55]))
		{
			if (useInt)
			{
				result = new Integer(8);
			}
			else
			{
				result = STRINGS[55];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[58]))
		{
			if (useInt)
			{
				result = new Integer(9);
			}
			else
			{
				result = STRINGS[58];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[44]))
		{
			if (useInt)
			{
				result = new Integer(10);
			}
			else
			{
				result = STRINGS[44];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[41]))
		{
			if (useInt)
			{
				result = new Integer(11);
			}
			else
			{
				result = STRINGS[41];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[53]))
		{
			if (useInt)
			{
				result = new Integer(12);
			}
			else
			{
				result = STRINGS[53];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[45]))
		{
			if (useInt)
			{
				result = new Integer(13);
			}
			else
			{
				result = STRINGS[45];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[54]))
		{
			if (useInt)
			{
				result = new Integer(14);
			}
			else
			{
				result = STRINGS[54];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[57]))
		{
			if (useInt)
			{
				result = new Integer(15);
			}
			else
			{
				result = STRINGS[57];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[56]))
		{
			if (useInt)
			{
				result = new Integer(16);
			}
			else
			{
				result = STRINGS[56];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[47]))
		{
			if (useInt)
			{
				result = new Integer(20);
			}
			else
			{
				result = STRINGS[47];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[60]))
		{
			if (useInt)
			{
				result = new Integer(21);
			}
			else
			{
				result = STRINGS[60];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[49]))
		{
			if (useInt)
			{
				result = new Integer(22);
			}
			else
			{
				result = STRINGS[49];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[52]))
		{
			if (useInt)
			{
				result = new Integer(23);
			}
			else
			{
				result = STRINGS[52];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[42]))
		{
			if (useInt)
			{
				result = new Integer(24);
			}
			else
			{
				result = STRINGS[42];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[8]))
		{
			if (useInt)
			{
				result = new Integer(25);
			}
			else
			{
				result = STRINGS[8];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[50]))
		{
			if (useInt)
			{
				result = new Integer(26);
			}
			else
			{
				result = STRINGS[50];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[18]))
		{
			if (useInt)
			{
				result = new Integer(27);
			}
			else
			{
				result = STRINGS[18];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[5]))
		{
			if (useInt)
			{
				result = new Integer(28);
			}
			else
			{
				result = STRINGS[5];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[7]))
		{
			if (useInt)
			{
				result = new Integer(29);
			}
			else
			{
				result = STRINGS[7];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[40]))
		{
			if (useInt)
			{
				result = new Integer(30);
			}
			else
			{
				result = STRINGS[40];
			}
		}
		else if (subclass.equalsIgnoreCase(STRINGS[48]))
		{
			if (useInt)
			{
				result = new Integer(31);
			}
			else
			{
				result = STRINGS[48];
			}
		}
		else
		{
			if (useInt)
			{
				result = new Integer(0);
			}
			else
			{
				result = "";
			}
		}

		return result;
	}

	/**
	 * Get System's newline character sequence.
	 * 
	 * @return String This returns a <code>String</code> value of the system's newline
	 *         character sequence.
	 */
	private String getSystemNewline()
	{
		// "\n" remains only when reading the property throws; otherwise the value of the property
		// named by STRINGS[4] is returned.
		String newline = "\n";

		try
		{
			newline = System.getProperty(STRINGS[4]);
		}
		catch (Exception ex)
		{
			getLogger().error(ex.toString(), ex);
		}

		return newline;
	}// end getSystemNewline/0

	/** Returns real Key for dataTags hashtable **/
	private static String getRealKey(String key)
	{
		// Values that StringUtility.isEmptyString accepts are returned unchanged; all others are
		// lowercased with the default locale, which keeps tag storage and lookup consistent.
		String realKey = key;
		
		if (!StringUtility.isEmptyString(key))
		{
			realKey = key.toLowerCase();			
		}
		
		return realKey;
	}

	/**
	 * Decodes an XOR-encoded string literal.
	 * 
	 * @param encoded the encoded literal.
	 * @return String the decoded, interned string.
	 */
	private static String decode(String encoded)
	{
		// Works on a copy of the characters, so the argument is not changed; because XOR with the
		// same key undoes itself, running the result through decode again returns the input.
		char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			int key;

			// The key cycles every five positions, so characters i and i + 5 use the same key.
			switch (i % 5)
			{
				case 0:
					key = 113;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		// Interned, so equal results share one instance.
		return new String(chars).intern();
	}

	/**
	 * Fixes the serialized form's version, since the class is Serializable.
	 */
	private static final long serialVersionUID = 6746279322848454302L;

	/**
	 * Read by fixed index throughout, up to index 76, so the order of its entries must not change:
	 * inserting or removing one would shift every later lookup.
	 */
	private static final String[] STRINGS;

	static
	{
		// Runs once at class load, before any method can read these constants; the five entity
		// texts are assigned here because they are static finals.
		GREATER_THAN = decode("");
		QUOTE = decode("");
		AMPERSAND = decode("");
		LESS_THAN = decode("");
		APOSTROPHE = decode("");

		STRINGS = new String[]
		{
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("")
		};
	}

}
