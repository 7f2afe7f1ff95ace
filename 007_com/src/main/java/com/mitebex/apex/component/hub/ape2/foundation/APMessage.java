/*
 * Holds one message in an XML form, fills its inherited fields by parsing, and converts between
 * that form and a bracketed "classic" text form of transaction id, method, optional subclass and a
 * brace-enclosed list of [Name]=value entries. Every init overload ends in init(String, String),
 * which validates the text, stamps a timestamp and random suffix, converts classic text when it
 * lacks the XML declaration, parses it through APXMLHandler, derives the request and heartbeat
 * flags and makes sure a checksum data tag exists. The checksum, either adopted from the message
 * or built from the timestamp and suffix, is what equals compares. The static scanners return a
 * string position, and a position at or past the end means failure, which classicToAPXML turns
 * into PSUEDO_EMPTY_BEHAVIOR. Each change to data tags is followed by rebuild() so the stored XML
 * string matches the fields.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.component.hub.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Cloning does not use Object.clone; clone and copy re-parse this message's string into a new
 * instance, so the copy gets its own parsed state and a new timestamp.
 */
public class APMessage extends APXMLObject implements Cloneable, Serializable
{
    private static final long serialVersionUID = 345645237961366607L;

    /**
     * Shared by all instances and created on first use inside init under the class lock; the
     * parser features are set once, at creation.
     */
    private transient static SAXParserFactory saxParserFactory;
    /**
     * Created on first use by random(); volatile so a value set under the class lock in random()
     * is seen by the unsynchronized null check in init.
     */
    private transient static volatile Random random;
    
    /**
     * With a limit of 2, doResubmit returns true on the first call (count 1) and false from the
     * second call on (count 2, 3, ...).
     */
    private static final int RESUBMIT_MAX = 2;

    public static final String CLUSTER_ELEMENT_INDEX = "";
    public static final String CLUSTER_ELEMENT_PREFIX = "";
    public static final String SERVER_ROUTING_INDEX = "";
    public static final String SERVER_ROUTING_PREFIX = "";

    public static final String CHECKSUM_ELEMENT = "";

    /**
     * Cached checksum; null means not yet computed, and getChecksum fills it either from the
     * message's checksum tag or from timestamp and suffix.
     */
    private String checksum;
    private String creatorId =  StringConstants.EMPTY_STRING;
    private String routeId = StringConstants.EMPTY_STRING;
    /**
     * Hex text of a random long, drawn anew on every init and appended to the hex timestamp when a
     * checksum is generated.
     */
    private String checksumSuffix =  StringConstants.EMPTY_STRING;
    private boolean heartbeat;
    private boolean request;
    /**
     * Set to the current time in milliseconds by every init and to 0 by reset; its hex form is the
     * first part of a generated checksum.
     */
    private long _timestamp;
    /**
     * Count of doResubmit calls since construction or the last reset.
     */
    private int resubmit;

    public APMessage()
    {
        super();
    }

    /**
     * Re-parses the other message's string, so creator and route become StringConstants.SERVER,
     * unlike init(APMessage), which keeps them. A parse failure is swallowed, and the new object
     * keeps whatever fields were set before the failure.
     */
    public APMessage(APMessage message)
    {
        super();

        try
        {
            // toString returns the stored XML string, so the text goes to the parser unchanged and
            // no classic conversion takes place.
            init(message.toString());
        }
        catch(APXMLException e)
        {
            // logged by the ExceptionLogging aspect
        }
    }

    public APMessage(String message) throws APXMLException
    {
        super();
        init(message);
    }

    public APMessage(String message, String creatorId, String routeId) throws APXMLException
    {
        super();
        init(message, creatorId, routeId);
    }

    public APMessage(String message, String creatorId) throws APXMLException
    {
        super();
        init(message, creatorId);
    }

    /**
     * Returns inherited and local fields to their defaults and clears the cached checksum, so the
     * next getChecksum works out a value again instead of reusing the old one.
     */
    public void reset()
    {
        setAPXMLMessage(StringConstants.EMPTY_STRING);
        setTransactionId(StringConstants.EMPTY_STRING);
        incidentId = StringConstants.EMPTY_STRING;
        messageId = StringConstants.EMPTY_STRING;
        setMethod(StringConstants.UNDEFINED);
        setMethodSubclass( StringConstants.EMPTY_STRING );
        setTimestamp(0L);
        checksumSuffix =  StringConstants.EMPTY_STRING;
        resubmit = 0;
        originator = StringConstants.EMPTY_STRING;
        destination = StringConstants.EMPTY_STRING;
        dataTags = null;
        typeAttributes = null;
        creatorId =  StringConstants.EMPTY_STRING;
        routeId = StringConstants.EMPTY_STRING;
        heartbeat = false;
        request = false;
        setChecksum(null);
    }

    public void recycle()
    {
    }

    public void dispose()
    {
    }

    /**
     * Returns a new, empty instance; an init overload must run before the message has content or a
     * checksum.
     */
    public static APMessage allocate()
    {
        return new APMessage();
    }

    /**
     * If method is null or blank the template is null, and init rejects it with an APXMLException
     * for a null message.
     */
    public static APMessage allocate(int transactionNumber, String method, String subclass)
            throws APXMLException
    {
        APMessage message = APMessage.allocate();
        message.init(APMessage.createAPXMLTemplate(transactionNumber, method, subclass));
        return message;
    }

    public String toString()
    {
        return getMessage();
    }

    /**
     * Creator and route default to StringConstants.SERVER.
     */
    public synchronized void init(String message) throws APXMLException
    {
        init(message, StringConstants.SERVER, StringConstants.SERVER);
    }

    /**
     * Keeps the other message's creator and route ids. Its checksum tag travels inside the string,
     * so a fresh instance adopts that checksum and compares equal to the source.
     */
    public synchronized void init(APMessage message) throws APXMLException
    {
        init(message.toString(), message.getCreatorId(), message.getRouteId());
    }
    
    /**
     * A null route becomes the empty constant. The route is stored before parsing, so it stays set
     * even when the parse throws.
     */
    public synchronized void init(String message, String creatorId, String routeId) throws APXMLException
    {
        if (routeId == null)
        {
            routeId = StringConstants.EMPTY_STRING;
        }
        this.routeId = routeId;
        init(message, creatorId);
    }

    /**
     * Order matters here: input checks, creator id, timestamp and suffix, then parser set-up,
     * conversion, parsing, flag derivation, method check, storing the string and finally the
     * checksum, which needs the parsed data tags.
     */
    public synchronized void init(String message, String creatorId) throws APXMLException
    {
        XMLReader reader = null;

        // Null or whitespace-only text is rejected before any field of this instance changes.
        if (message == null)
        {
            throw new APXMLException(logString(LogMessages.METHOD_NULL));
        }

        if (message.trim().length() == 0)
        {
            throw new APXMLException(logString(LogMessages.METHOD_EMPTY));
        }

        if (creatorId == null)
        {
            creatorId = StringConstants.EMPTY_STRING;
        }

        // Assigned before parsing, so a failed parse still leaves the new creator id in place.
        this.creatorId = creatorId;

        // random() checks for null again under its own lock, so two threads that both see null
        // still create only one generator.
        if (random == null)
        {
            APMessage.random();
        }
        // The timestamp and suffix are fixed here and later form a generated checksum; a checksum
        // adopted from the message ignores them.
        setTimestamp(System.currentTimeMillis());
        checksumSuffix = Long.toHexString(random.nextLong());

        // The class lock makes sure the shared factory is built once and that newSAXParser is not
        // called on it from two threads at once, because SAXParserFactory instances are not
        // required to be thread-safe.
        synchronized (APMessage.class)
        {
            if (saxParserFactory == null)
            {
                saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setValidating(false);
                // Each feature is requested on a best-effort basis; if the parser rejects one, the
                // remaining calls in the block are skipped and the factory is used as it is.
                try
                {
                    // Do not resolve external entities or DTDs.
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (Exception e)
                {
                    // parser does not support these features
                }
            }

            try
            {
                // Factory failures are reported as an APXMLException carrying the cause's toString
                // text, and the original exception is not kept.
                reader = saxParserFactory.newSAXParser().getXMLReader();
            }
            catch (Exception e)
            {
                throw new APXMLException(e.toString());
            }
        }

        APXMLHandler apxmlHandler = new APXMLHandler();

        // Text that, once trimmed, does not start with the XML declaration is treated as classic
        // syntax; malformed classic text comes back as PSUEDO_EMPTY_BEHAVIOR and is parsed in its
        // place.
        if (!isXML(message))
        {
            message = classicToAPXML(message);
        }

        try
        {
            // The handler writes the parsed method, transaction id and data tags straight into
            // this instance's inherited fields.
            apxmlHandler.parse(reader, this, message);
        }
        catch (APXMLException e)
        {
            throw e;
        }

        // Stays -1 when the transaction id is missing, blank or not an integer, such as "abc" or
        // "99999999999", so those ids never match the heartbeat test.
        int transactionNumber = -1;
        String transactionString = getTransactionId();
        if (transactionString != null && transactionString.trim().length() > 0)
        {
            try
            {
                transactionNumber = Integer.parseInt(getTransactionId());
            }
            catch (NumberFormatException e)
            {
                transactionNumber = -1;
            }
        }
        // Method code 8 alone decides the request flag, which every init sets again.
        if (method == 8)
        {
            request = true;
        }
        else
        {
            request = false;
        }

        // All conditions must hold: method code 1, transaction id "2147483647", the three named
        // tags and a total of 3 or 4 data tags. The flag is only ever set true here, and only
        // reset() clears it.
        if (method == 1
                && transactionNumber == Integer.MAX_VALUE && hasDataTag(StringConstants.SUBMITTER)
                && hasDataTag(StringConstants.TIMESTAMP) && hasDataTag(StringConstants.EMPTY_STRING)
                && (dataTags.size() == 3 || dataTags.size() == 4))
        {
            heartbeat = true;
        }

        // For method code 0, the message tag's character entities are decoded and the value is
        // stored back as string content. rebuild regenerates the XML string from the fields.
        if (method == 0 && hasDataTag(StringConstants.MESSAGE))
        {
            String messageData = characterEntityDecode(getDataTag(StringConstants.MESSAGE));
            setDataTag(StringConstants.MESSAGE, messageData, APXMLConstants.CONTENT_STRING);
            rebuild();
        }

        // This check runs after parsing, so a message without a method name still leaves the
        // parsed fields in this instance when it throws.
        if (methodString == null || methodString.trim().equalsIgnoreCase(StringConstants.EMPTY_STRING))
        {
            throw new APXMLException(logString(LogMessages.METHOD_UNDEFINED));
        }

        // Stores the text that was parsed, which for classic input is the converted XML.
        setAPXMLMessage(message);
        // Adds a checksum tag (and rebuilds) if the message had none. A checksum already cached on
        // this instance is kept as it is.
        getChecksum();
    }

    public String getMessage()
    {
        return getAPXMLMessage();
    }

    public String getCreatorId()
    {
        return this.creatorId;
    }

    public String getRouteId()
    {
        return this.routeId;
    }

    public void setRouteId(String routeId)
    {
        this.routeId = routeId;
    }
    
    private void setTimestamp(long timestamp)
    {
        this._timestamp = timestamp;
    }

    /**
     * Synchronized like init, so a reader waits for an init in progress and then sees its
     * timestamp.
     */
    public synchronized long getTimestamp()
    {
        return this._timestamp;
    }

    /**
     * Each call counts as one more attempt, even when it returns false.
     */
    public boolean doResubmit()
    {
        boolean resubmit = false;
        this.resubmit++;

        if (this.resubmit < RESUBMIT_MAX)
        {
            resubmit = true;
        }
        return resubmit;
    }

    public boolean isHeartbeat()
    {
        return this.heartbeat;
    }

    public boolean isRequest()
    {
        return this.request;
    }

    /**
     * Builds "id" + TRANSACTION_ID_SEPARATOR + method + optional subclass + "{...}"; the id part
     * appears only when the transaction id is non-blank. Entries come in whatever order
     * dataTags.keys() yields and are separated by single spaces. transactionId, methodString,
     * subclassString and dataTags must not be null.
     */
    public String getClassicMessage()
    {
        StringBuffer classicMessage = new StringBuffer();
        String key;
        String value;
        String type;

        if (transactionId.trim().length() > 0)
        {
            classicMessage.append(transactionId);
            classicMessage.append(StringConstants.TRANSACTION_ID_SEPARATOR);
        }

        classicMessage.append(methodString);
        classicMessage.append(StringConstants.SPACE);
        if (subclassString.length() > 0)
        {
            classicMessage.append(subclassString);
            classicMessage.append(StringConstants.SPACE);
        }

        classicMessage.append('{');

        // With no data tags the result ends in an empty pair of braces.
        if (!dataTags.isEmpty())
        {
            Enumeration enumeration = dataTags.keys();
            int index;

            do
            {
                key = (String) enumeration.nextElement();
                // Several values for one key are joined with ARRAY_DATA_SEPARATOR in list order,
                // for example a, b, c becomes a SEP b SEP c. Joined values are not trimmed, while
                // a single value is.
                if (dataTags.get(key).size() > 1)
                {
                    index = 0;
                    value =  StringConstants.EMPTY_STRING;

                    List valueVector = (List) dataTags.get(key);

                    // join all values with the array separator
                    while (index < (valueVector.size() - 1))
                    {
                        value += valueVector.get(index);
                        value += StringConstants.ARRAY_DATA_SEPARATOR;
                        ++index;
                    }
                    value += valueVector.get(valueVector.size() - 1);
                }
                else
                {
                    value = dataTags.get(key).get(0);
                    value = value.trim();
                }

                // An explicit type attribute wins. Otherwise the value is typed as a number if
                // Float.parseFloat accepts it: "12.5" is written bare and "abc" is written as
                // "\"abc\"".
                if (typeAttributes != null && typeAttributes.containsKey(key))
                {
                    type = typeAttributes.get(key);
                }
                else if (isNumber(value))
                {
                    type = APXMLConstants.CONTENT_NUMBER;
                }
                else
                {
                    type = APXMLConstants.CONTENT_STRING;
                }

                classicMessage.append(StringConstants.EMPTY_STRING);
                // toClassicTag turns a tag such as "first_name" into "First Name".
                classicMessage.append(toClassicTag(key));
                classicMessage.append(StringConstants.DATA_NAME_VALUE_SEPARATOR);
                // Only string-typed values are quoted and escaped, so an explicit number type
                // keeps the value bare even when it is not numeric.
                if (type.equals(APXMLConstants.CONTENT_STRING))
                {
                    classicMessage.append(toEscapedContent(value));
                }
                else
                {
                    classicMessage.append(value);
                }
                if (enumeration.hasMoreElements())
                {
                    classicMessage.append(' ');
                }
            } while (enumeration.hasMoreElements());
        }

        classicMessage.append('}');

        return classicMessage.toString();
    }

    /**
     * Returns null for a null or blank method. A negative transactionId leaves out the transaction
     * attribute, and a null or blank subclass leaves out the subclass element; the data list
     * element is always written.
     */
    public static String createAPXMLTemplate(int transactionId, String method,String subclass)
    {
        StringBuffer translation = new StringBuffer(1024);
        String template = null;

        if (method != null && !method.trim().equals(StringConstants.EMPTY_STRING))
        {
            translation.append(APXMLConstants.XML_DECLARATION);

            if (transactionId >= 0)
            {
                translation.append(StringConstants.EMPTY_STRING);
                translation.append(APXMLConstants.REQUEST_ELEMENT);
                translation.append(StringConstants.SPACE);
                translation.append(APXMLConstants.TRANSACTION_ATTRIBUTE);
                translation.append(APXMLConstants.ATTRIBUTE_ASSIGNMENT);
                translation.append(Integer.toString(transactionId));
                translation.append(APXMLConstants.DOUBLE_QUOTE);
            }
            else
            {
                translation.append(StringConstants.EMPTY_STRING);
                translation.append(APXMLConstants.REQUEST_ELEMENT);
                translation.append(StringConstants.EMPTY_STRING);
            }
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(APXMLConstants.METHOD_ELEMENT);
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(APXMLConstants.METHOD_NAME_ELEMENT);
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(method);
            translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
            translation.append(APXMLConstants.METHOD_NAME_ELEMENT);
            translation.append(StringConstants.EMPTY_STRING);
            if (subclass != null && !subclass.trim().equals(StringConstants.EMPTY_STRING))
            {
                translation.append(StringConstants.EMPTY_STRING);
                translation.append(APXMLConstants.METHOD_SUBCLASS_ELEMENT);
                translation.append(StringConstants.EMPTY_STRING);
                translation.append(subclass);
                translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
                translation.append(APXMLConstants.METHOD_SUBCLASS_ELEMENT);
                translation.append(StringConstants.EMPTY_STRING);
            }
            translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
            translation.append(APXMLConstants.METHOD_ELEMENT);
            translation.append(APXMLConstants.DATA_LIST_ELEMENT);
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(StringConstants.EMPTY_STRING);
            translation.append(APXMLConstants.REQUEST_ELEMENT);
            translation.append(StringConstants.EMPTY_STRING);

            template = translation.toString();
        }

        return template;
    }

    /**
     * Scans in fixed stages: optional digits and ':', method token, optional subclass token, '{',
     * then [name]=value entries up to '}'. Any stage that fails returns PSUEDO_EMPTY_BEHAVIOR
     * instead of partial output. Example: "12: Send Sub {[First Name]=\"Bob\" [Age]=42}" gives
     * transaction "12", method "Send", subclass "Sub", string tag first_name and number tag age.
     */
    public static String classicToAPXML(String classicMessage)
    {
        StringBuffer translation = new StringBuffer(1024);
        int startPos = 0;
        int transactionStart = 0;
        String transactionId =  StringConstants.EMPTY_STRING;
        String dataContent =  StringConstants.EMPTY_STRING;
        String dataType;
        List dataValues = new ArrayList();
        String dataParsed;
        String dataTag;

        if (classicMessage.length() == 0)
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }

        // transactionStart and startPos move as a pair: transactionStart marks the start of the
        // current token and startPos its end, or the next scan point.
        transactionStart = APMessage.skipWhiteSpace(startPos, classicMessage);
        startPos = transactionStart;
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }

        // Without leading digits, such as "Send {...}", the position comes back unchanged, so no
        // transaction id is recorded.
        startPos = APMessage.locateTransactionId(startPos, classicMessage);
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        if (transactionStart != startPos)
        {
            // In the example the digits end at the ':' (index 2), so the id is "12" and scanning
            // resumes after the colon and any spaces.
            transactionId = classicMessage.substring(transactionStart, startPos);

            // Skip ':'
            startPos++;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
            transactionStart = APMessage.skipWhiteSpace(startPos, classicMessage);
            startPos = transactionStart;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
        }

        // The transaction tag is always written, with an empty id when the text had none.
        translation.append(APXMLConstants.REQUEST_TRANSACTION_TAG_START);
        translation.append(transactionId);
        translation.append(APXMLConstants.TRANSACTION_TAG_END);

        // The method token runs up to the first whitespace or '{', so "Send{" gives "Send".
        startPos = APMessage.locateMethodOrSubclass(transactionStart, classicMessage);
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        // METHOD_NAME_ELEMENT
        translation.append(classicMessage.substring(transactionStart, startPos));
        transactionStart = APMessage.skipWhiteSpace(startPos, classicMessage);
        startPos = transactionStart;
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        startPos = APMessage.locateMethodOrSubclass(startPos, classicMessage);
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        // A second token before '{' becomes the subclass; if the method token is followed directly
        // by '{', the positions match and an empty subclass tag is written.
        if (transactionStart != startPos)
        {
            translation.append(APXMLConstants.OPEN_METHOD_SUBCLASS_TAG);
            translation.append(classicMessage.substring(transactionStart, startPos));
            translation.append(APXMLConstants.TAG_END);
            transactionStart = APMessage.skipWhiteSpace(startPos, classicMessage);
            startPos = transactionStart;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
        }
        else
        {
            translation.append(APXMLConstants.METHOD_SUBCLASS_EMPTY_TAG);
        }

        // After the optional subclass the next character must be '{'.
        if (classicMessage.charAt(startPos) != '{')
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        ++startPos;
        ++transactionStart;
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }

        startPos = APMessage.skipWhiteSpace(startPos, classicMessage);
        transactionStart = startPos;
        if (startPos >= classicMessage.length())
        {
            return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
        }
        // The list must end with '}'; reaching the end of the text inside the list is a failure,
        // and an entry that does not start with '[' is also a failure.
        while (classicMessage.charAt(startPos) != '}')
        {
            if (classicMessage.charAt(startPos) != '[')
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }

            ++startPos;
            ++transactionStart;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
            startPos = APMessage.locateName(startPos, classicMessage);
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }

            // The text between the brackets is trimmed, spaces become '_' and letters are
            // lowercased, so "[ First Name ]" gives "first_name".
            dataTag = APMessage.toAPXMLTag(classicMessage.substring(transactionStart, startPos));
            ++startPos;
            transactionStart = startPos;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }

            startPos = APMessage.locateValueStart(startPos, classicMessage);
            // locateValueStart returns its start position when no '=' follows, so equal positions
            // mean a missing '=' or missing value.
            if (startPos >= classicMessage.length() || startPos == transactionStart)
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
            transactionStart = startPos;
            // The equality test rejects an empty value. A quoted value ends just after its closing
            // quote, and a bare value ends at whitespace or '}'.
            startPos = APMessage.locateValueEnd(startPos, classicMessage);
            if (startPos >= classicMessage.length() || startPos == transactionStart)
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
            // An entry whose name is blank is still scanned past, but produces no element.
            if (dataTag.length() > 0)
            {
                dataParsed = classicMessage.substring(transactionStart, startPos);
                dataValues.add(dataParsed);
                // The type is inferred from the raw value text, so a quoted "\"42\"" fails
                // Float.parseFloat and is typed as a string.
                if (APMessage.isNumber((String) dataValues.get(0)))
                {
                    dataType = APXMLConstants.CONTENT_NUMBER;
                }
                else
                {
                    dataType = APXMLConstants.CONTENT_STRING;
                }

                if (dataType.equals(APXMLConstants.CONTENT_STRING))
                {
                    if (((String) dataValues.get(0)).startsWith(StringConstants.EMPTY_STRING))
                    {
                        // Drops the first and last characters (the quotes), trims what is left,
                        // removes backslash escapes and encodes character entities, so
                        // "\"a\\\"b\"" becomes the content a"b before encoding.
                        dataParsed = ((String) dataValues.get(0)).substring(1,
                                ((String) dataValues.get(0)).length() - 1);
                        dataParsed = dataParsed.trim();
                        dataValues = new ArrayList();
                        dataValues.add(toNonEscapedContent(dataParsed.trim()));
                        dataValues = APMessage.characterEntityEncode(dataValues);
                        // A quoted value holding an XML document is placed unencoded inside a
                        // CDATA section so that its markup survives as text.
                        if (dataParsed.startsWith(APXMLConstants.XML_DECLARATION))
                        {
                            translation.append(StringConstants.EMPTY_STRING);
                            translation.append(dataTag);
                            translation.append(StringConstants.SPACE);
                            translation.append(StringConstants.TYPE);
                            translation.append(APXMLConstants.ATTRIBUTE_ASSIGNMENT);
                            translation.append(dataType);
                            translation.append(APXMLConstants.DOUBLE_QUOTE);
                            translation.append(StringConstants.CDATA_START);
                            translation.append(toNonEscapedContent(dataParsed));
                            translation.append(StringConstants.CDATA_END);
                            translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
                            translation.append(dataTag);
                            translation.append(StringConstants.EMPTY_STRING);
                        }
                        else
                        {
                            dataContent = APMessage.dataContentToString(dataValues, null);
                            translation.append(StringConstants.EMPTY_STRING);
                            translation.append(dataTag);
                            translation.append(StringConstants.SPACE);
                            translation.append(StringConstants.TYPE);
                            translation.append(APXMLConstants.ATTRIBUTE_ASSIGNMENT);
                            translation.append(dataType);
                            translation.append(APXMLConstants.DOUBLE_QUOTE);
                            translation.append(dataContent);
                            translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
                            translation.append(dataTag);
                            translation.append(StringConstants.EMPTY_STRING);
                        }
                    }
                    else
                    {
                        // Bare string values are entity-encoded as they stand, without unquoting
                        // or unescaping.
                        dataValues = APMessage.characterEntityEncode(dataValues);
                        dataContent = APMessage.dataContentToString(dataValues, null);
                        translation.append(StringConstants.EMPTY_STRING);
                        translation.append(dataTag);
                        translation.append(StringConstants.SPACE);
                        translation.append(StringConstants.TYPE);
                        translation.append(APXMLConstants.ATTRIBUTE_ASSIGNMENT);
                        translation.append(dataType);
                        translation.append(APXMLConstants.DOUBLE_QUOTE);
                        translation.append(dataContent);
                        translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
                        translation.append(dataTag);
                        translation.append(StringConstants.EMPTY_STRING);
                    }
                }
                else
                {
                    // Numbers are written without encoding.
                    translation.append(StringConstants.EMPTY_STRING);
                    translation.append(dataTag);
                    translation.append(StringConstants.SPACE);
                    translation.append(StringConstants.TYPE);
                    translation.append(APXMLConstants.ATTRIBUTE_ASSIGNMENT);
                    translation.append(dataType);
                    translation.append(APXMLConstants.DOUBLE_QUOTE);
                    translation.append(APMessage.dataContentToString(dataValues, null));
                    translation.append(APXMLConstants.COMPLETE_ELEMENT_END);
                    translation.append(dataTag);
                    translation.append(StringConstants.EMPTY_STRING);
                }
            }
            dataParsed =  StringConstants.EMPTY_STRING;
            dataContent =  StringConstants.EMPTY_STRING;
            dataType =  StringConstants.EMPTY_STRING;

            // The value list is reused for the next entry, so it must be emptied here or the first
            // value of this entry would decide the next entry's type.
            dataValues.clear();
            startPos = APMessage.skipWhiteSpace(startPos, classicMessage);
            transactionStart = startPos;
            if (startPos >= classicMessage.length())
            {
                return APXMLConstants.PSUEDO_EMPTY_BEHAVIOR;
            }
        }
        // Reached only when the '}' closing the list is found.
        translation.append(APXMLConstants.DATA_LIST_END_ELEMENT);
        return translation.toString();
    }

    public boolean hasClusterRouting()
    {
        // Routing counts as present when the CLUSTER_ID data tag exists, whatever its value.
        return hasDataTag(StringConstants.CLUSTER_ID);
    }

    /**
     * Each call moves the stored cluster index one step through getClusterIndexTag and returns the
     * value under the next prefixed tag. It returns null when no such tag exists or when the value
     * is blank, which also changes the message.
     */
    public String getClusterId_2()
    {
        String tag;
        String value = null;

        tag = getClusterIndexTag();
        if (tag != null)
        {
            value = getDataTag(tag);
            if (value.trim().length() == 0)
            {
                value = null;
            }
        }

        return value;
    }

    /**
     * Resolution order is the cached value, then an existing checksum tag (which keeps a checksum
     * stable through clone and copy), then hex timestamp + suffix. For example, timestamp 255 with
     * suffix "1a" gives "ff1a". Only the generated case writes the tag and rebuilds.
     */
    public String getChecksum()
    {
        if (checksum == null)
        {
            if (hasDataTag(CHECKSUM_ELEMENT))
            {
                checksum = getDataTag(CHECKSUM_ELEMENT);
                return checksum;
            }
            checksum = new StringBuilder().append( Long.toHexString( getTimestamp() ) ).append( checksumSuffix ).toString();

            setDataTag(CHECKSUM_ELEMENT, checksum);

            // Any edits to DataTag require a rebuild of the APXML string
            // in the base class.
            rebuild();
        }
        return checksum;
    }

    /**
     * The regenerated value uses the timestamp and suffix of the last init, so it matches the
     * earlier checksum when that one was generated here rather than adopted from the message.
     */
    public void resetChecksum()
    {
        removeChecksum();
        getChecksum();
    }

    /**
     * A null message never matches.
     */
    public boolean checksumEquals(APMessage message)
    {
        if (message != null && this.checksumEquals(message.getChecksum()))
        {
            return true;
        }

        return false;
    }

    public boolean checksumEquals(String message)
    {
        // Calling getChecksum may generate and store a checksum tag as a side effect.
        if (message != null && this.getChecksum().equals(message))
        {
            return true;
        }

        return false;
    }

    public boolean equals(Object message)
    {
        // Equality rests only on checksums, so two messages with different content but the same
        // checksum tag are equal, and a message compared with itself matches.
        return message instanceof APMessage && this.checksumEquals((APMessage) message);
    }

    /**
     * When the tag is absent, nothing changes, including the cached checksum field.
     */
    public void removeChecksum()
    {
        if (hasDataTag(CHECKSUM_ELEMENT))
        {
        	removeDataTag(CHECKSUM_ELEMENT);

        	// Clear the local value too, otherwise the old checksum is
        	// returned
        	checksum = null;

        	// Any edits to DataTag require a rebuild of the APXML string
        	// in the base class.
        	rebuild();
        }
    }

    /**
     * The throws clause is not exercised, since clone itself declares and throws no checked
     * exception.
     */
    public Object copy() throws CloneNotSupportedException
    {
        return this.clone();
    }

    /**
     * Goes through init(this), which keeps creator and route, carries the checksum tag inside the
     * string and gives the clone a new timestamp. A parse failure is swallowed, and the clone is
     * returned in whatever state init left it.
     */
    public Object clone()
    {
        APMessage clone = APMessage.allocate();

        try
        {
            clone.init(this);
        }
        catch (APXMLException ae)
        {
            // logged by the ExceptionLogging aspect
        }

        return clone;
    }

    // ------------------------------------------------------//
    // Private //
    // ------------------------------------------------------//
    @SuppressWarnings("deprecation")
    private synchronized static void random()
    {
        if (random == null)
        {
            try
            {
                random = (Random) Class.forName(StringConstants.RANDOM_CLASS).newInstance();
            }
            catch (Exception e)
            {
                random = new Random();
            }
            random.setSeed(System.currentTimeMillis());
        }
    }

    /**
     * Only the prefix matters: leading whitespace is ignored, and nothing after the declaration is
     * checked.
     */
    private boolean isXML(String data)
    {
        boolean isXML = true;

        if (!data.trim().startsWith(APXMLConstants.XML_DECLARATION))
        {
            isXML = false;
        }
        return isXML;
    }

    /**
     * Returns the index of the first non-whitespace character at or after startPos, or
     * data.length() when only whitespace remains.
     */
    private static int skipWhiteSpace(int startPos, String data)
    {
        do
        {
            if (startPos >= data.length())
            {
                break;
            }
            if (!Character.isWhitespace(data.charAt(startPos)))
            {
                break;
            }
            ++startPos;
        } while (true);

        return startPos;
    }

    /**
     * Digits followed by ':' return the index of the ':'. A non-digit before any ':' returns
     * startPos unchanged. A ':' with no digits before it, or digits that run to the end such as
     * "123", return data.length().
     */
    private static int locateTransactionId(int startPos, String data)
    {
        boolean found = true;
        boolean digits = false;
        int position = startPos;

        do
        {
            if (position >= data.length())
            {
                break;
            }

            if (Character.isDigit(data.charAt(position)))
            {
                digits = true;
            }
            else if (data.charAt(position) == ':')
            {
                if (!digits)
                {
                    // : in message with no transaction id is
                    // allowed.
                    startPos = data.length();
                }
                break;
            }
            else
            {
                found = false;
                break;
            }
            ++position;
        } while (true);

        // without a transaction id the original start position is returned
        if (found)
        {
            startPos = position;
        }
        return startPos;
    }

    /**
     * Returns the index of the first whitespace or '{', or data.length() when neither occurs.
     */
    private static int locateMethodOrSubclass(int startPos, String data)
    {
        do
        {
            if (startPos >= data.length())
            {
                break;
            }
            if (Character.isWhitespace(data.charAt(startPos)) || data.charAt(startPos) == '{')
            {
                break;
            }
            ++startPos;
        } while (true);
        return startPos;
    }

    /**
     * Returns the index of the next ']' or data.length(); the caller takes the name as the text
     * before it.
     */
    private static int locateName(int startPos, String data)
    {
        do
        {
            if (startPos >= data.length())
            {
                break;
            }
            if (data.charAt(startPos) == ']')
            {
                break;
            }
            ++startPos;
        } while (true);
        return startPos;
    }

    /**
     * Skips whitespace, one '=' and more whitespace, and returns the index of the first value
     * character. On any failure it returns the original position, so the caller can tell by
     * comparing positions. Example: "  = 5" gives the index of '5'.
     */
    private static int locateValueStart(int startPos, String data)
    {
        int equalStart = startPos;
        startPos = APMessage.skipWhiteSpace(startPos, data);
        if (startPos >= data.length())
        {
            return equalStart;
        }
        if (data.charAt(startPos) != '=')
        {
            return equalStart;
        }
        ++startPos;
        if (startPos >= data.length())
        {
            return equalStart;
        }
        startPos = APMessage.skipWhiteSpace(startPos, data);
        if (startPos >= data.length())
        {
            return equalStart;
        }

        return startPos;
    }

    /**
     * startPos must be inside the string. For a quoted value, a backslash makes the next character
     * literal and the result is the index just past the closing quote: "\"a\\\"b\"" at index 0
     * gives 6. An unterminated quote gives data.length(). A bare value stops at whitespace or '}'.
     */
    private static int locateValueEnd(int startPos, String data)
    {
        boolean found = false;
        boolean foundEscape = false;

        if (data.charAt(startPos) == '\"')
        {
            ++startPos;
            do
            {
                if (startPos >= data.length())
                {
                    break;
                }

                if (found)
                {
                    break;
                }

                // back slash escape works ONLY in quoted strings.
                if (foundEscape)
                {
                    foundEscape = false;
                }
                else if (data.charAt(startPos) == '\\')
                {
                    foundEscape = true;
                }
                else if (data.charAt(startPos) == '\"')
                {
                    found = true;
                }
                ++startPos;
            } while (true);
        }
        else
        {
            do
            {
                if (startPos >= data.length())
                {
                    break;
                }
                if (Character.isWhitespace(data.charAt(startPos)))
                {
                    break;
                }
                if (data.charAt(startPos) == '}')
                {
                    break;
                }
                ++startPos;
            } while (true);
        }

        return startPos;
    }

    /**
     * Trims the tag, replaces each inner whitespace character with '_' and lowercases the result,
     * so " First Name " gives "first_name".
     */
    private static String toAPXMLTag(String classicTag)
    {
        String adjustedTag = classicTag.trim();
        StringBuffer adjustedBuffer = new StringBuffer(adjustedTag.length());
        int startPos = 0;
        int finishPos = adjustedTag.length();

        do
        {
            if (startPos >= finishPos)
            {
                break;
            }
            if (Character.isWhitespace(adjustedTag.charAt(startPos)))
            {
                adjustedBuffer.append('_');
            }
            else
            {
                adjustedBuffer.append(adjustedTag.charAt(startPos));
            }
            ++startPos;
        } while (true);
        return adjustedBuffer.toString().toLowerCase();
    }

    /**
     * Turns '_' into a space and capitalizes the first letter of each word while lowercasing the
     * rest, so "first_name" and "FIRST_NAME" both give "First Name".
     */
    private static String toClassicTag(String apxmlTag)
    {
        int startPos = 0;
        boolean captialize = true;
        StringBuffer adjustedBuffer = new StringBuffer();
        String adjustedTag = apxmlTag.trim();

        do
        {
            if (startPos >= adjustedTag.length())
            {
                break;
            }

            // replace underscore with space.
            if (adjustedTag.charAt(startPos) == '_')
            {
                adjustedBuffer.append(' ');
                captialize = true;
            }
            else if (captialize)
            {
                adjustedBuffer.append(Character.toUpperCase(adjustedTag.charAt(startPos)));
                captialize = false;
            }
            else
            {
                adjustedBuffer.append(Character.toLowerCase(adjustedTag.charAt(startPos)));
            }
            ++startPos;
        } while (true);
        return adjustedBuffer.toString();
    }

    /**
     * Each backslash is dropped and the character after it is kept as is, so a\"b gives a"b and
     * a\\b gives a\b; a trailing lone backslash disappears.
     */
    private static String toNonEscapedContent(String contentEscaped)
    {
        StringBuffer contentNonEscaped = new StringBuffer();
        int startPos = 0;
        boolean foundEscape = false;

        do
        {
            if (startPos >= contentEscaped.length())
            {
                break;
            }

            // Back slash escape works ONLY in quoted strings. Also,
            // you need to remove the extra slash for values that contain
            // escaped values.
            if (foundEscape == true)
            {
                foundEscape = false;
                contentNonEscaped.append(contentEscaped.charAt(startPos));
            }
            else if (contentEscaped.charAt(startPos) == '\\')
            {
                // Drop the slash; the next character is taken as is.
                foundEscape = true;
            }
            else
            {
                contentNonEscaped.append(contentEscaped.charAt(startPos));
            }
            ++startPos;
        } while (true);

        return contentNonEscaped.toString();
    }

    /**
     * Wraps the text in quotes and puts a backslash before each backslash and quote, so a"b gives
     * "a\"b"; toNonEscapedContent applied to the inner text reverses this.
     */
    private static String toEscapedContent(String contentString)
    {
        StringBuffer contentBuffer = new StringBuffer();
        int startPos = 0;

        contentBuffer.append('\"');
        do
        {
            if (startPos >= contentString.length())
            {
                break;
            }

            // Escape the escape and quote characters.
            if (contentString.charAt(startPos) == '\\' || contentString.charAt(startPos) == '\"')
            {
                contentBuffer.append('\\');
            }
            contentBuffer.append(contentString.charAt(startPos));
            ++startPos;
        } while (true);
        contentBuffer.append('\"');
        return contentBuffer.toString();
    }

    @SuppressExceptionLogging
    private static boolean isNumber(String contentString)
    {
        boolean isNumber = false;

        try
        {
            Float.parseFloat(contentString);
            isNumber = true;
        }
        catch (NumberFormatException e)
        {
            // not a number
        }
        return isNumber;
    }

    /**
     * Reads the stored cluster index, defaulting to 0 when the tag is missing or not an integer,
     * adds one and looks for prefix + index. If found, the new index is stored so the next call
     * moves on; for example, stored "1" looks for prefix + "2". Otherwise it returns null. The
     * message is rebuilt in both cases.
     */
    private String getClusterIndexTag()
    {
        String newTag =  StringConstants.EMPTY_STRING;
        int index = 0;

        if (hasDataTag(CLUSTER_ELEMENT_INDEX))
        {
            String clusterIndex = getDataTag(CLUSTER_ELEMENT_INDEX);
            try
            {
                index = Integer.parseInt(clusterIndex);
            }
            catch (NumberFormatException e)
            {
                // logged by the ExceptionLogging aspect
            }
        }

        ++index;
        newTag += CLUSTER_ELEMENT_PREFIX + Integer.toString(index);

        // if a value exists for the next ClusterID index, store the index in the datatag
        if (hasDataTag(newTag))
        {
            setDataTag(CLUSTER_ELEMENT_INDEX, Integer.toString(index));
        }
        else
        {
            newTag = null;
        }

        // Any edits to DataTag require a rebuild of the APXML string
        // in the base class.
        rebuild();

        return newTag;
    }

    /**
     * Used by reset to clear the cache, so that getChecksum works the value out again.
     */
    private void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

}
