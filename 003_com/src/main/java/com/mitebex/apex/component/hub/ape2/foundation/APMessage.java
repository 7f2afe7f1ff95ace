package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.component.hub.LogMessages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Represents an APEX Message. The <b>APMessage.java</b> class provides 
 * properties that represent APEX Message Elements, as well as methods that modify their values and build corresponding Message Packages and Elements.
 * This class contains utilities to parse APEX XML or Classic message formats.
 */
public class APMessage extends APXMLObject implements Cloneable, Serializable
{
    private static final long serialVersionUID = 345645237961366607L;

    private static transient SAXParserFactory saxParserFactory;
    private static transient volatile Random random;

    private static final int RESUBMIT_MAX = 2;
    
    public static final String CLUSTER_ELEMENT_INDEX = "ent_cluster_index";  //Indicates current cluster
    public static final String CLUSTER_ELEMENT_PREFIX = "ent_cluster_";      //Prefix of cluster object DataTag (format="ent_cluster_<X>", where X incrementally starts @ 1)

    public static final String SERVER_ROUTING_INDEX = "ent_server_index";
    public static final String SERVER_ROUTING_PREFIX = "ent_server_";

    public static final String CHECKSUM_ELEMENT = "apm_transmit_checksum";

    private String checksum;

    private String creatorId           = "";
    private String routeId             = "";
    private String checksumSuffix      = "";

    private boolean heartbeat;
    private boolean request;

    private long _timestamp;
    private int resubmit;

    private static final String[] STRINGS;

    // encoded string table, decoded once when the class is loaded
    static 
    {
        String[] encoded = new String[] 
        {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) 
        {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) 
            {
                int key;
                switch (i % 5) 
                {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 28;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    public APMessage()
    {}

    public APMessage(APMessage source) 
    {
        try
        {
        init(source.toString());
        }
        catch(APXMLException ex)
        {
            getLogger().error(ex.toString(), ex);
        }
    }


    public APMessage(String message) throws APXMLException 
    {
       init(message);
    }
    public APMessage(String message, String creatorID, String routeId) throws APXMLException 
    {
        init(message, creatorID, routeId);
    }
    public APMessage(String message, String creatorID) throws APXMLException 
    {
        init(message, creatorID);
    }

    public void reset() 
    {
        setAPXMLMessage("");
        setTransactionId("");
        incidentId          = "";
        messageId           = "";
        setMethod(STRINGS[21]);
        setMethodSubclass("");
        setTimestamp(0L);
        checksumSuffix      = "";
        resubmit            = 0;
        originator          = "";
        destination         = "";
        dataTags            = null;
        typeAttributes      = null;
        creatorId           = "";
        routeId             = "";
        heartbeat           = false;
        request             = false;
        setChecksum(null);

    }

    public void recycle() 
    {
    }

    public void dispose() 
    {
    }

    public static APMessage allocate() 
    {
        return new APMessage();
    }

    public static APMessage allocate(int transactionId, String method, String methodSubclass) throws APXMLException 
    {
        APMessage newMessage = allocate();
        newMessage.init(createAPXMLTemplate(transactionId, method, methodSubclass));
        return newMessage;
    }

    /**
     * Returns a String representation of APXML Element Objects
     * @return String representation of APXML String
     */
    @Override
    public String toString() 
    {
       return getMessage();
    }

    /**
     * Initialize and set all Message Properties 
     * @param message Raw Message Object
     * @throws APXMLException Indicates invalid or missing APEX Element
     */
    public synchronized void init(String message) throws APXMLException 
    {
        init(message, STRINGS[19], STRINGS[19]);
    }

    /**
     * Initialize and set all Message Properties  
     * @param msg Raw APXML Message
     * @throws APXMLException Indicates invalid or missing APEX Element
     */
    public synchronized void init(APMessage msg) throws APXMLException 
    {
        init(msg.toString(), msg.getCreatorId(), msg.getRouteId());
    }
    
    /**
     * Sets RouteId and initializes all APMessage Properties.
     * @param src Raw Message Object 
     * @param creatorId Message Creator Identifier
     * @param routeId Next Routing Destination Identifier
     * @throws APXMLException Indicates invalid or missing APEX Message Element
     */
    public synchronized void init(String src, String creatorId, String routeId) throws APXMLException 
    {
        if(routeId == null)
            routeId = "";
        this.routeId       = routeId;
        init(src, creatorId);
    }

    /**
     * Converts Raw Message Object to APXML format, sets all Message Properties and rebuilds APXML Message accordingly.
     * @param src Raw Message Object
     * @param creatorId Message Creator Identifier
     * @throws APXMLException Indicates invalid or missing APEX Message Element
     */
    public synchronized void init(String src, String creatorId) throws APXMLException 
    {
        XMLReader saxXMLReader   = null;
        APXMLHandler saxHandler  = null;
        int transactionId        = -1;
        String checksum          = null;

        if (src == null) 
        {
            throw new APXMLException(logString(LogMessages.METHOD_NULL));
        }

        if (src.trim().length() == 0)
        {
            throw new APXMLException(logString(LogMessages.METHOD_EMPTY));
        }

        if (creatorId == null) 
        {
            creatorId = "";
        }
        this.creatorId       = creatorId;

        if (random == null) 
        {
            random();
        }

        setTimestamp(System.currentTimeMillis());
        checksumSuffix = Long.toHexString(random.nextLong());

        synchronized (APMessage.class)
        {
            if (saxParserFactory == null) 
            {
                saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setValidating(false);
                try 
                {
                    // keep external entities and DTDs out of parsed messages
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
                saxXMLReader = saxParserFactory.newSAXParser().getXMLReader();
            } 
            catch (Exception e) 
            {
                throw new APXMLException(e.toString());
            }
        }


        saxHandler = new APXMLHandler();

        // convert classic to APEX message format
        if (!isXML(src)) 
        {
            src = classicToAPXML(src);
        }

        // from apex to native object
        try 
        {
            saxHandler.parse(saxXMLReader, this, src);
        } 
        catch (APXMLException e) 
        {
            throw e;
        }

        //Obtain message TransactionID
        checksum      = getTransactionId();
        if ((checksum != null) && (checksum.trim().length() > 0)) 
        {
            try 
            {
                transactionId = Integer.parseInt(getTransactionId());
            } 
            catch (NumberFormatException e) 
            {
                transactionId = -1;
            }
        }

        //Determine if message is either a request or heartbeat
        this.request         = method == 8;
        if (method == 1) 
        {
            //If heartbeat determined, set appropriate flag
            if ((transactionId == Integer.MAX_VALUE) && hasDataTag(STRINGS[33]) && hasDataTag(STRINGS[34]) 
                    && hasDataTag(CHECKSUM_ELEMENT) && ((dataTags.size() == 3) || (dataTags.size() == 4))) 
            {

                this.heartbeat   = true;
            }
        }
        else if ((method == 0) && hasDataTag(STRINGS[32])) 
        {
            // decode the character entities of this data tag and store it as a string value
            String tagValue = characterEntityDecode(getDataTag(STRINGS[32]));
            setDataTag(STRINGS[32], tagValue, STRINGS[11]);
            rebuild();
        }

        //Verify the method is not empty
        if ((methodString == null) || methodString.trim().equalsIgnoreCase(""))
        {
            throw new APXMLException(logString(LogMessages.METHOD_UNDEFINED));
        }

        //Set APXML message and obtain its checksum
        setAPXMLMessage(src);
        getChecksum();
    }

    /**
     * Retrieve Parsed APEX Message
     * @return APEX Message
     */
    public String getMessage() 
    {
        return getAPXMLMessage();
    }

    /**
     * Obtain APEX Message Creator Id.
     * @return Message Creator Identifier
     */
    public String getCreatorId()  
    {
        return creatorId;
    }

    /**
     * Retrieves APEX message route ID 
     * @return Route ID. 
     */
    public String getRouteId() 
    {
        return routeId; 
    }

    /**
     * Set Route ID
     * @param newRouteID Route ID to assign to APEX message
     */
    public void setRouteId(String newRouteID) 
    { 
        routeId = newRouteID; 
    }

    /**
     * Set a timestamp for this APEX message.
     * @param time the timestamp.
     */
    private void setTimestamp(long time) 
    { 
        _timestamp = time; 
    }

    /**
     * Retrieve message timestamp
     * @return time the time the APEX Message was parsed
     */
    public synchronized long getTimestamp()
    {
        return _timestamp; 
    }

    /**
     * Returns true if Raw Message Object requires a resubmit. 
     * @return True if Raw Message Object requires a resubmit, false otherwise
     */
    public boolean doResubmit() 
    { 
        boolean result = false;

        resubmit++;
        if (resubmit < RESUBMIT_MAX) 
        {
            result = true;
        }

        return result; 
    }

    /**
     * Determines if Message is a Heartbeat
     * @return  True if Message is a Heartbeat, false otherwise
     */
    public boolean isHeartbeat() 
    {
        return heartbeat; 
    }

    /**
     * Determines if Message is a Request
     * @return True if Message is a Request, false otherwise
     */
    public boolean isRequest() 
    {
        return request; 
    }

    /**
     * Get Classic Representation of APEX Message
     * @return Classic Message Representation
     */
    public String getClassicMessage() 
    {
        // start with the transaction id, if there is one

        StringBuffer classicMsg = new StringBuffer();
        Enumeration e           = null;
        String tagName          = "";
        String tagValue         = "";
        String tagType          = "";

        if (transactionId.trim().length() > 0) 
        {
            classicMsg.append(transactionId);
            classicMsg.append(STRINGS[18]);
        }

        /*
         * Do the name. The subclass is optional.
         */

        classicMsg.append(methodString);
        classicMsg.append(" ");

        if (subclassString.length() > 0) 
        {
            classicMsg.append(subclassString);
            classicMsg.append(" ");
        }

        /*
         * add the data
         */

        // open the 'object'
        classicMsg.append('{');

        // add the data, pairwise
        if (!dataTags.isEmpty()) 
        {
            e = dataTags.keys();
            while (e.hasMoreElements()) 
            {
                tagName = (String) e.nextElement();
        
                if (dataTags.get(tagName).size() > 1) 
                {
                    List<String> list = dataTags.get(tagName);
                    String tagValueCollection = "";
                    for (int i = 0; i < (list.size() - 1); i++) 
                    {
                        tagValueCollection += ((String) list.get(i)) + STRINGS[16];
                    }
                    tagValue = tagValueCollection + ((String) list.get(list.size() - 1));
                } 
                else 
                {
                    tagValue = ((String) (dataTags.get(tagName).get(0))).trim();
                }

                if ((typeAttributes != null) && typeAttributes.containsKey(tagName)) 
                {
                    tagType = (String) typeAttributes.get(tagName);
                } 
                else if (isNumber(tagValue)) 
                {
                    tagType = STRINGS[7];
                } 
                else 
                {
                    tagType = STRINGS[11];
                }

                classicMsg.append("");
                classicMsg.append(toClassicTag((String) tagName));
                classicMsg.append(STRINGS[17]);

                if (tagType.equals(STRINGS[11])) 
                {
                    classicMsg.append(toEscapedContent(tagValue));
                } 
                else 
                {
                    classicMsg.append(tagValue);
                }

                if (e.hasMoreElements()) 
                {
                    classicMsg.append(' ');
                }
                tagName = "";
                tagValue = "";
                tagType = "";
            }
        }

        // close the 'object'
        classicMsg.append('}');

        return classicMsg.toString();
    }

    /**
     * Creates an APXML message template.
     * @param trans transaction id, omitted if negative
     * @param methodName method name
     * @param methodSubclass optional method subclass
     * @return the template, or null if no method name is given
     */

    public static String createAPXMLTemplate(int trans, String methodName, String methodSubclass) 
    {
        StringBuffer temp = new StringBuffer(1024);
        String result = null;

        if ((methodName == null) || methodName.trim().equals("")) 
        {
            return result;
        }

        // default
        temp.append(STRINGS[26]);

        // min required message - (see if we have a transaction ID)
        if (trans >= 0) 
        {
            temp.append("");
            temp.append(STRINGS[27]);
            temp.append(" ");
            temp.append(STRINGS[30]);
            temp.append(STRINGS[15]);
            temp.append(Integer.toString(trans));
            temp.append(STRINGS[1]);
        } 
        else 
        {
            temp.append("");
            temp.append(STRINGS[27]);
            temp.append("");
        }

        temp.append("");
        temp.append(STRINGS[28]);
        temp.append("");
        temp.append("");
        temp.append(STRINGS[31]);
        temp.append("");
        temp.append(methodName);
        temp.append(STRINGS[2]);
        temp.append(STRINGS[31]);
        temp.append("");
 
        if ((methodSubclass != null) && (!methodSubclass.trim().equals(""))) 
        {
            temp.append("");
            temp.append(STRINGS[24]);
            temp.append("");
            temp.append(methodSubclass);
            temp.append(STRINGS[2]);
            temp.append(STRINGS[24]);
            temp.append("");
        }
 
        temp.append(STRINGS[2]);
        temp.append(STRINGS[28]);
        temp.append(STRINGS[23]);
        temp.append(STRINGS[29]);
        temp.append(STRINGS[25]);
        temp.append(STRINGS[27]);
        temp.append("");

        result = temp.toString();

        return result;
    }

    /**
     * Returns an APXML message equivalent to the classic XML
     * param classic the classic message text to be converted
     * return APEX version of the message text
     */
    public static String classicToAPXML(String classic) 
    {
        int index                      = 0;
        int oldIndex                   = 0;
        StringBuffer apex              = new StringBuffer(1024);
        String transactionId           = "";
        String methodName              = "";
        List<String> v                 = new ArrayList<String>();
        String tagName                 = "";
        String tagType                 = "";

        if (classic.length() == 0) 
        {
            return STRINGS[3];
        }

        // does the method invocation begin within bounds?
        if ((index = skipWhiteSpace(index, classic)) >= classic.length()) 
        {
            return STRINGS[3];
        }

        // grab the transaction id, if present
        oldIndex = index;
        if ((index = locateTransactionId(index, classic)) >= classic.length()) 
        {
            return STRINGS[3];
        }

        if (oldIndex != index) 
        {
            transactionId = classic.substring(oldIndex, index);
            if ((index = skipWhiteSpace(index + 1, classic)) >= classic.length()) 
            {
                return STRINGS[3];
            }
        }

        /*
         * Translate the method.
         */

        apex.append(STRINGS[14]);
        apex.append(transactionId);
        apex.append(STRINGS[5]);

        oldIndex = index;
        if ((index = locateMethodOrSubclass(index, classic)) >= classic.length()) 
        {
            return STRINGS[3];
        }
        apex.append(classic.substring(oldIndex, index));

        /*
         * Deal with method subclass (if any)
         */
        oldIndex = skipWhiteSpace(index, classic);
        if ((index = oldIndex) >= classic.length()) 
        {
            return STRINGS[3];
        }

        if ((index = locateMethodOrSubclass(index, classic)) >= classic.length()) 
        {
            return STRINGS[3];
        }

        if (oldIndex != index) 
        {
            apex.append(STRINGS[13]);
            apex.append(classic.substring(oldIndex, index));
            apex.append(STRINGS[10]);
            if ((index = skipWhiteSpace(index, classic)) >= classic.length()) 
            {
                return STRINGS[3];
            }
        } 
        else 
        {
            apex.append(STRINGS[9]);
        }

        /*
         * start scanning the hash, loop through the data
         */

        // is an object delimiter present?
        if (classic.charAt(index) != '{') 
        {
            return STRINGS[3];
        }

        /*
         * look inside the bounds for the inner object delimiter & iterate through data (if any)
         */

        if (++index >= classic.length()) 
        {
            return STRINGS[3];
        }

        // end of parameter list?
        if ((index = skipWhiteSpace(index, classic)) >= classic.length()) 
        {
            return STRINGS[3];
        }

        // translation loop
        while (classic.charAt(index) != '}') 
        {
            // new data argument here. better be a '['!
            if (classic.charAt(index) != '[') 
            {
                return STRINGS[3];
            }

            if (++index >= classic.length()) 
            {
                return STRINGS[3];
            }

            // get the tag name
            oldIndex = index;
            if ((index = locateName(index, classic)) >= classic.length()) 
            {
                return STRINGS[3];
            }

            tagName          = toAPXMLTag(classic.substring(oldIndex, index));

            // get the tag value
            oldIndex = index++;
            if (index >= classic.length()) 
            {
                return STRINGS[3];
            }

            oldIndex = index;
            if (((index = locateValueStart(index, classic)) >= classic.length()) || 
                    (index == oldIndex)) 
            {
                return STRINGS[3];
            }

            oldIndex = index;
            index = locateValueEnd(index, classic);
            if ((index >= classic.length()) || (index == oldIndex)) 
            {
                return STRINGS[3];
            }

            // add the data tag
            if (tagName.length() > 0) 
            {
                v.add(classic.substring(oldIndex, index));

                if (isNumber((String) v.get(0))) 
                {
                    tagType = STRINGS[7];
                } 
                else 
                {
                    tagType = STRINGS[11];
                }

                if (tagType.equals(STRINGS[11])) 
                {    
                    String DataTagValue = ((String) v.get(0));
                    if (DataTagValue.startsWith("")) 
                    {
                        DataTagValue = ((String) v.get(0)).substring(1, ((String) v.get(0)).length() - 1).trim();

                        // ensure the data content is properly structured
                        v.clear();
                        v.add(toNonEscapedContent(DataTagValue.trim()));
                        v = characterEntityEncode(v);

                        if (DataTagValue.startsWith(STRINGS[0])) 
                        {
                            apex.append("");
                            apex.append(tagName);
                            apex.append(' ');
                            apex.append(STRINGS[6]);
                            apex.append(STRINGS[15]);
                            apex.append(tagType);
                            apex.append(STRINGS[1]);

                            apex.append(STRINGS[4]);
                            apex.append(v);
                            apex.append(STRINGS[8]);

                            apex.append(STRINGS[2]);
                            apex.append(tagName);
                            apex.append("");
                        } 
                        else 
                        {
                            apex.append("");
                            apex.append(tagName);
                            apex.append(' ');
                            apex.append(STRINGS[6]);
                            apex.append(STRINGS[15]);
                            apex.append(tagType);
                            apex.append(STRINGS[1]);

                            apex.append(dataContentToString(v, null));

                            apex.append(STRINGS[2]);
                            apex.append(tagName);
                            apex.append("");
                        }
                    } 
                    else 
                    {
                        // ensure the data content is properly structured
                        v = characterEntityEncode(v);

                        apex.append("");
                        apex.append(tagName);
                        apex.append(' ');
                        apex.append(STRINGS[6]);
                        apex.append(STRINGS[15]);
                        apex.append(tagType);
                        apex.append(STRINGS[1]);
                        apex.append(dataContentToString(v, null));
                        apex.append(STRINGS[2]);
                        apex.append(tagName);
                        apex.append("");
                    }
                } 
                else 
                {
                    apex.append("");
                    apex.append(tagName);
                    apex.append(' ');
                    apex.append(STRINGS[6]);
                    apex.append(STRINGS[15]);
                    apex.append(tagType);
                    apex.append(STRINGS[1]);
                    apex.append(dataContentToString(v, null));
                    apex.append(STRINGS[2]);
                    apex.append(tagName);
                    apex.append("");
                }
            }

            // clear the values for this loop
            v.clear();
            tagName          = "";
            tagType          = "";
            if ((index = skipWhiteSpace(index, classic)) >= classic.length()) 
            {
                return STRINGS[3];
            }
        }

        // close 'object'
        apex.append(STRINGS[12]);

        return apex.toString();
    }

    /*
     * Utilities which scan the classic message format. Each returns the index
     * reached in the incoming text.
     */
    

    private static int skipWhiteSpace(int oldIndex, String fromString) 
    {
        int i                  = 0;

        for (i = oldIndex; (i < fromString.length()) && Character.isWhitespace(fromString.charAt(i)); i++) 
        {
        }

        return i;
    }

    /*
     * Scans a leading numeric transaction id terminated by ':'. Returns the index
     * of the ':' (or the end of the text), or the start index if there is none.
     */

    private static int locateTransactionId(int oldIndex, String fromString) 
    {
        boolean matched     = true;
        boolean foundDigit  = false;
        int i               = oldIndex;

        while ((i < fromString.length()) && matched) 
        {
            if (Character.isDigit(fromString.charAt(i))) 
            {
                foundDigit = true;
                i++;
            }
            else 
            {
                if (fromString.charAt(i) == ':') 
                {
                    // got our number.
                    if (!foundDigit) 
                    {
                        oldIndex = fromString.length();
                    }
                    break;
                } 
                else 
                {
                    matched = false;
                }
            }
        }

        if (matched) 
        {
            oldIndex          = i;
        }

        return oldIndex;
    }

    private static int locateMethodOrSubclass(int oldIndex, String fromString) 
    {
        int i               = oldIndex;

        for (i = oldIndex; (i < fromString.length()) && (!Character.isWhitespace(fromString.charAt(i))) && (fromString.charAt(i) != '{'); i++) 
        {
        }

        return i;
    }

    private static int locateName(int oldIndex, String fromString) 
    {
        int i               = oldIndex;

        for (i = oldIndex; (i < fromString.length()) && (fromString.charAt(i) != ']'); i++) 
        {
        }

        return i;
    }

    private static int locateValueStart(int oldIndex, String fromString) 
    {
        int result = oldIndex;

        result = skipWhiteSpace(result, fromString);

        // is the equals sign here?
        if (result >= fromString.length()) 
        {
            return oldIndex;
        }
        if (fromString.charAt(result) != '=') 
        {
            return oldIndex;
        }

        if (++result >= fromString.length()) 
        {
            return oldIndex;
        }
        // is the first whitespace after the equals sign here?
        result = skipWhiteSpace(result, fromString);
        if (result >= fromString.length()) 
        {
            return oldIndex;
        }

        return result;
    }

    private static int locateValueEnd(int oldIndex, String fromString) 
    {
        int i                  = oldIndex;
        boolean atEnd          = false;
        boolean quoted         = false;

        /*
         * check for escaped characters 
         * if character is a "\" escape the next character.
         * if character is a " end the value.
         */
        if (fromString.charAt(i) == '"') 
        {
            for (i = oldIndex + 1; (i < fromString.length()) && (!atEnd); i++) 
            {
                if (!quoted) 
                {
                    if (fromString.charAt(i) == '\\') 
                    {
                        quoted = true;
                    }
                    else if (fromString.charAt(i) == '"') 
                    {
                        atEnd = true;
                    }
                } 
                else 
                {
                    quoted = false;
                }
            }

            return i;
        }

        for (; (i < fromString.length()) && (!Character.isWhitespace(fromString.charAt(i))) && (fromString.charAt(i) != '}'); i++) 
        {
        }

        return i;
    }

    private static String toAPXMLTag(String classicTag) 
    {
        int i                     = 0;
        classicTag = classicTag.trim();
        StringBuffer apexTag      = new StringBuffer(classicTag.length());

        for (i = 0; i < classicTag.length(); i++) 
        {

            if (Character.isWhitespace(classicTag.charAt(i))) 
            {
                apexTag.append('_');
            } 
            else 
            {
                apexTag.append(classicTag.charAt(i));
            }
        }

        return apexTag.toString().toLowerCase();
    }

    private static String toClassicTag(String apexTag) 
    {
        int i                              = 0;
        boolean capitalize                 = true;
        StringBuffer classicTag            = new StringBuffer();
        apexTag = apexTag.trim();

        for (i = 0; i < apexTag.length(); i++) 
        {
            if (apexTag.charAt(i) == '_') 
            { 
                classicTag.append(' ');
                capitalize = true;
            } 
            else if (capitalize) 
            {
                classicTag.append(Character.toUpperCase(apexTag.charAt(i)));
                capitalize = false;
            }
            else 
            {
                classicTag.append(Character.toLowerCase(apexTag.charAt(i)));
            }
        }

        return classicTag.toString();
    }

    private static String toNonEscapedContent(String escapedContent) 
    {
        int i               = 0;
        boolean isSlash     = false;
        StringBuffer content     = new StringBuffer();

        for (i = 0; i < escapedContent.length(); i++) 
        {
            if (isSlash) 
            {
                isSlash = false;
                content.append(escapedContent.charAt(i));
            } 
            else 
            {
                if (escapedContent.charAt(i) == '\\') 
                {
                    isSlash = true;
                } 
                else 
                {
                    content.append(escapedContent.charAt(i));
                }
            }
        }

        return content.toString();
    }

    private static String toEscapedContent(String nonEscapedContent) 
    {
        int i                    = 0;
        StringBuffer content     = new StringBuffer();

        content.append('"');

        for (i = 0; i < nonEscapedContent.length(); i++) 
        {
    
            if ((nonEscapedContent.charAt(i) == '\\') || (nonEscapedContent.charAt(i) == '"')) 
            {
                content.append('\\');
            }
            content.append(nonEscapedContent.charAt(i));
        }

        content.append('"');

        return content.toString();
    }

    /**
     *  Utility for checking whether a String parses as a number
     */
    private static boolean isNumber(String testString) 
    {
        boolean result = false;

        try 
        {
            Float.parseFloat(testString);
            result = true;
        } 
        catch (NumberFormatException ex) 
        {
        }
        return result;
    }

    private static synchronized void random() 
    {
        String rndClassName = null;

        if (random == null) 
        {
            try 
            {
                rndClassName = STRINGS[22];
                random = (Random) Class.forName(rndClassName).newInstance();
            } 
            catch (Exception e) 
            {
                random = new Random();
            }

            random.setSeed(System.currentTimeMillis());
        }
    }
    /**
     * Determines whether the message is in APXML rather than Classic format.
     * */
    private boolean isXML(String msg) 
    {
        boolean xmlFormat = true;

        if (!msg.trim().startsWith(STRINGS[0])) 
        {
            xmlFormat = false;
        }

        return xmlFormat;
    }
    
    /**
     * Advances the cluster index and returns the data tag name of the next cluster,
     * or null if there is none.
     */
    private String getClusterIndexTag() 
    {
        String clusterTag       = null;
        String index_s          = null;
        int index               = 0;

        if (hasDataTag(CLUSTER_ELEMENT_INDEX)) 
        {
            index_s = getDataTag(CLUSTER_ELEMENT_INDEX);
            try 
            {
                index = Integer.parseInt(index_s);
            } 
            catch (NumberFormatException e) 
            {
                getLogger().error(e.toString(), e);
            }
        }

        // attempt to get the preexisting hop
        clusterTag = CLUSTER_ELEMENT_PREFIX + Integer.toString(++index);

        if (hasDataTag(clusterTag))
        {
        setDataTag(CLUSTER_ELEMENT_INDEX, Integer.toString(index));
        } 
        else 
            {
            clusterTag = null;
            }

        rebuild();

        return clusterTag;
    }

    /**
     * Sets the checksum. May be used for overriding currently assigned Checksum
     * @param newChecksum
     */
    private void setChecksum(String newChecksum) 
    { 
        checksum = newChecksum;
    }

    /**
     * Used to determine if message has Cluster Routing ID
     * @return True if Message has ClusterId, false otherwise. 
     */
    public boolean hasClusterRouting() 
    {
        return hasDataTag(STRINGS[20]);
    }

    /**
     * Obtain Message Cluster ID.
     * @return Cluster Identification if it exists, null otherwise.  
     */
    public String getClusterId() 
    {
        String clusterTag = null;
        String clusterID = null;
        clusterTag = getClusterIndexTag();
        if (clusterTag != null) 
        {
            clusterID = getDataTag(clusterTag);
            if (clusterID.trim().length() == 0) 
            {
                clusterID = null;
            }
        }

        return clusterID;
    }

    /**
     * Get this APEX message's checksum. This checksum is a unique instance id
     * for this APEX message.
     * @return the checksum String.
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

            checksum = Long.toHexString(getTimestamp()) + checksumSuffix;
            setDataTag(CHECKSUM_ELEMENT, checksum);
            rebuild();
        }

        return checksum;
    }

    /**
     * Reset the instance checksum of the APEX message.
     */
    public void resetChecksum() 
    {
        removeChecksum();
        getChecksum();
    }

    /**
     * Checkes to see if the specified APEX message has the same checksum.
     * @param msg the message to test for a checksum match.
     * @return true if the checksum of the APEX message matches, false
     *         otherwise.
     */
    public boolean checksumEquals(APMessage msg) 
    {
        boolean equal = false;

        if (msg != null) 
        {
            equal = checksumEquals(msg.getChecksum());
        }

        return equal;
    }

    /**
     * Checkes to see if the specified String has the same checksum.
     * @param checksum the checksum to test for a match.
     * @return true if the checksum of this APEX message matches, false
     *         otherwise.
     */
    public boolean checksumEquals(String checksum) 
    {
        boolean equal = false;

        if (checksum != null) 
        {
            equal = getChecksum().equals(checksum);
        }

        return equal;
    }

    /**
     * Compares two object for instance equality by comparing the checksum.
     * @param obj the object to compare.
     * @return true if the APEX message checksums match, false otherwise.
     */
    @Override
    public boolean equals(Object obj) 
    {
        return (obj instanceof APMessage) && checksumEquals((APMessage) obj);
    }

    /**
     * Removes the checksum from this APEX message.
     */
    public void removeChecksum() 
    {
        if (hasDataTag(CHECKSUM_ELEMENT)) 
        {
            removeDataTag(CHECKSUM_ELEMENT);
            setChecksum(null);
            rebuild();
        }
    }

    /**
     * Returns a copy of this APEX message.
     */
    public Object copy() throws CloneNotSupportedException 
    {
        return clone();
    }

    /**
     * Clones this APEX message to another APEX message; to the extent possible.
     */
    @Override
    public Object clone() 
    {
        APMessage newAPEXMessage = APMessage.allocate();

        try 
        {
            newAPEXMessage.init(this);
        } 
        catch (APXMLException ex) 
        {
            getLogger().error(ex.toString(), ex);
        }

        return newAPEXMessage;
    }
}
