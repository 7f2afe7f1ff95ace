package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.component.hub.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * The APMessage object represents a transmission message between components
 * within the APEX system. The format of an APMessage is APXML; classic
 * messages are converted to APXML when the message is initialized.
 */
public class APMessage extends APXMLObject implements Cloneable, Serializable
{
  /**
   * Default constructor.
   */
  public APMessage()
  {
// implementation deferred to init
  }

  /**
   * APMessage copy constructor.
   * 
   * @param apmessage APMessage object to copy.
   */
  public APMessage(APMessage apmessage)
  {
    // On failure the exception is swallowed and the object keeps its default field values. Going
    // through init(String) sets both the creator id and the route id to "APMessage".
    try
    {
// implementation deferred to init
      init(apmessage.toString());
    }    
    catch (APXMLException constructException1)
    {
// error handled by AOP exception logging.
    }
  }

  /**
   * APMessage constructor that takes string for actual APMessage.
   * 
   * @param apxml String representing an APMessage.
   * 
   * @exception APXMLException thrown if null or formating problem.
   */
  public APMessage(String apxml) throws APXMLException
  {
// implementation deferred to init
    init(apxml);
  }

  /**
   * APMessage constructor that takes string for actual APMessage, creatorId
   * string, and routeId string.
   * 
   * @param apxml String representing an APMessage.
   * @param creatorId Identifier of creator.
   * @param routeId String representing route record.
   * 
   * @exception APXMLException thrown if null or formating problem.
   */
  public APMessage(String apxml, String creatorId, String routeId)
    throws APXMLException
  {
// implementation deferred to init
    init(apxml, creatorId, routeId);
  }

  /**
   * APMessage constructor that takes string for actual APMessage, and creatorId
   * string.
   * 
   * @param apxml String representing an APMessage.
   * @param creatorId Identifier of creator.
   * 
   * @exception APXMLException thrown if null or formating problem.
   */
  public APMessage(String apxml, String creatorId) throws APXMLException
  {
// implementation deferred to init
    init(apxml, creatorId);
  }

  /**
   * Clears the APMessage instance data.  Call this method any time
   * the object state is not stable or reliable.
   */
  @Override public void reset()
  {
    // This is the only place heartbeat, request and the resubmit count are cleared. After it,
    // dataTags is null until the next init.
    setAPXMLMessage("");
    setTransactionId("");
    incidentId = "";
    messageId = "";
    setMethod("UNKNOWN");
    setMethodSubclass("");
    setTimestamp(0);
    checksumSuffix = "";
    resubmit = 0;
    originator = "";
    destination = "";
    dataTags = null;
    typeAttributes = null;
    creatorId = "";
    routeId = "";
    heartbeat = false;
    request = false;
    setChecksum(null);
  }

  /**
   * Recycling hook; APMessage has nothing to prepare.
   */
  @Override public void recycle()
  {
  }

  /**
   * Disposal hook; APMessage has nothing to release.
   */
  @Override public void dispose()
  {
  }

  /**
   * Allocates a new APMessage object.
   * @return APMessage allocated object.
   */
  public static APMessage allocate()
  {
    // This always creates a new object.
    return new APMessage();
  }

  /**
   * Allocates a new APMessage object initialized from a template built
   * with the passed-in parameters.
   * 
   * @param transactionId Transaction ID of this message.
   * @param method String representing message method.
   * @param subclass String representing optional method subclass or null if
   *        not subclassing used.
   * 
   * @return APMessage allocated object.
   * 
   * @throws APXMLException bad parameters passed in.
   */
  public static APMessage allocate(int transactionId, String method,
          String subclass) throws APXMLException
  {
    APMessage result = null;
    
    result = allocate();
    result.init(createAPXMLTemplate(transactionId, method, subclass));

    return result;
  }

  @Override
  public String toString()
  {
    return getMessage();
  }

  /**
   * APMessage initializer which takes actual APXML message string.
   * 
   * @param apxml String representing an APMessage.
   * 
   * @exception APXMLException Bad APXML message.
   */
  public synchronized void init(String apxml) throws APXMLException
  {
    // Both the creator id and the route id become "APMessage".
    init(apxml, "APMessage", "APMessage");
  }

  /**
   * APMessage initializer which takes another APMessage instance.
   * 
   * @param apxml APMessage to copy.
   * 
   * @exception APXMLException Bad APXML message.
   */
  public synchronized void init(APMessage apxml) throws APXMLException
  {
    // The creator and route ids carry over; the timestamp and checksum suffix are drawn anew.
    init(apxml.toString(), apxml.getCreatorId(), apxml.getRouteId());
  }

  /**
   * APMessage initializer that takes string for actual APMessage, creatorId
   * string, and routeId string.
   *
   * @param apxml String representing an APMessage.
   * @param creatorId Identifier of creator.
   * @param routeId String representing route record.
   * 
   * @exception APXMLException thrown if null or formating problem.
   */
  public synchronized void init(String apxml, String creatorId, String routeId)
    throws APXMLException
  {
    // After init the route id is never null; setRouteId can still set null.
    if (routeId == null) 
    { 
      routeId = ""; 
    }
    this.routeId = routeId;

    // The route id is stored before parsing, so it stays set even if parsing throws.
    init(apxml, creatorId);
  }
  
  /**
   * APMessage initializer that takes string for actual APMessage and creatorId
   * string.
   * 
   * @param apxml String representing an APMessage. 
   * @param creatorId Identifier of creator.
   * 
   * @exception APXMLException thrown if null or formating problem.
   */
  public synchronized void init(String apxml, String creatorId) 
    throws APXMLException
  {
    APXMLHandler APXMLHandler = null;
    SAXParser SAXParser = null;
    XMLReader XMLReader = null;
    String incomingMessage = null;

    // Whitespace-only text is rejected as well, before any state changes.
    if (apxml == null) 
    { 
      throw(new APXMLException(logString(LogMessages.METHOD_NULL, new Object[0]))); 
    }
    if (apxml.trim().length() == 0) 
    { 
      throw(new APXMLException(logString(LogMessages.METHOD_EMPTY, new Object[0]))); 
    }
    if (creatorId == null)
    {
      creatorId = "";
    }
    // The creator id is stored before parsing, so it stays set even when init throws.
    this.creatorId = creatorId;

    // seed random number generator
    if (random == null)
    {
      // random() checks again under its lock, so only the first caller creates the generator.
      random();
    }
    // A fresh timestamp and suffix are drawn on every init; getChecksum builds a generated
    // checksum from these two values.
    setTimestamp(System.currentTimeMillis());
    checksumSuffix = Long.toHexString(random.nextLong());

    // The factory is created once and shared; a new parser and reader are made on every call.
    synchronized (APMessage.class)
    {
      if (saxParserFactory == null)
      {
        saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        // keep external entities out of parsed messages
        try
        {
          // The first feature the parser rejects throws, so the features after it are not set and
          // parsing goes on with the parser's defaults.
          saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception exception1)
        {
          // parser does not support these features
        }
      }
        
      try
      { 
        SAXParser = saxParserFactory.newSAXParser();
        XMLReader = SAXParser.getXMLReader();
      }
      catch (Exception exception1)
      { 
        // Configuration failures are rethrown as APXMLException carrying only the text of the cause.
        throw(new APXMLException(exception1.toString())); 
      }
    }
    APXMLHandler = new APXMLHandler();

    // convert to APXML if not already
    if (!isXML(apxml))
    {
      apxml = classicToAPXML(apxml);
    }
    try
    {
      // The checks below read state this parse leaves on this object.
      APXMLHandler.parse(XMLReader, this, apxml);
    }
    catch (APXMLException exception1)
    {
      throw(exception1);
    }

    int transactionId;
    String tranIdString = getTransactionId();
    
    // A missing, blank or non-int id becomes -1. For example, "abc" and "3000000000" both give -1.
    if (tranIdString == null || tranIdString.trim().length() <= 0)
    {
      transactionId = -1;
    }
    else
    {
      try
      {
        transactionId = Integer.parseInt(getTransactionId());
      }
      catch (NumberFormatException exception1)
      {
        transactionId = -1;
      }
    }

    // optimize for request detection
    request = method == 8;

    // optimize for heartbeat messages
    if (method == 1)
    {
      // A heartbeat needs method code 1, transaction id Integer.MAX_VALUE (2147483647), the three
      // named tags, and at most one other data tag. init never clears this flag; only reset()
      // does.
      if (transactionId == Integer.MAX_VALUE && hasDataTag("originator") &&
          hasDataTag("destination") && hasDataTag("apm_transmit_checksum") &&
          (dataTags.size() == 3 || dataTags.size() == 4))
      {
        heartbeat = true; 
      }
    }
    else if (method == 0)
    {
      if (hasDataTag("incoming_message"))
      {
        // The value is decoded once, stored back typed as string, and the message is rebuilt.
        incomingMessage = characterEntityDecode(getDataTag("incoming_message"));                 
        setDataTag("incoming_message", incomingMessage, "string");
        rebuild();
      }
    }

    // This check runs after the parse because the method comes from the parsed message. The
    // UNKNOWN fallback of classicToAPXML has a method name.
    if ((methodString == null) || methodString.trim().equalsIgnoreCase(""))
    { 
      throw(new APXMLException(logString(LogMessages.METHOD_UNDEFINED, new Object[0]))); 
    }

    setAPXMLMessage(apxml);
    // This runs last so that every successful init leaves a checksum tag in the data, adding one
    // if the message had none.
    getChecksum(); // makes sure the checksum is set

    return;
  }

  /**
   * Get a string representation of the entire APMessage.
   * 
   * @return String representation of APMessage.
   */
  public String getMessage()
  {
    return getAPXMLMessage();
  }

  /**
   * Get the id of the creator.
   * 
   * @return Identifier of creator.
   */
  public String getCreatorId()
  {
    return creatorId;
  }

  /**
   * Get the route id.
   * 
   * @return String representing route record.
   */
  public String getRouteId()
  {
    return routeId;
  }

  /**
   * Set the route id.
   * 
   * @param routeId String representing route record.
   */
  public void setRouteId(String routeId)
  {
    this.routeId = routeId;
  }

  /**
   * Time this message object was initialized.
   */
  private long _timestamp;

  /**
   * Set the time stamp.
   * 
   * @param timestamp Long representing time.
   */
  private void setTimestamp(long timestamp)
  {
    _timestamp = timestamp;
  }

  /**
   * Get the time stamp that this message object was created.
   * 
   * @return timestamp of message creation. 
   */
  public synchronized long getTimestamp()
  {
    return _timestamp;
  }
  
  /**
   * Set if this message should be resubmitted.
   * 
   * @return true if should be resubmitted.
   */
  public boolean doResubmit()
  {
    boolean result = false;
    
    // The counter goes up before the test. With RESUBMIT_MAX 2, the first call returns true and
    // every later call returns false until reset().
    resubmit++;
    if (resubmit < RESUBMIT_MAX)
    {
      result = true; 
    }
    
    return result; 
  }
  
  /**
   * Determines if message is classified as a heartbeat message. 
   * 
   * @return true if is a heartbeat message.
   */
  public boolean isHeartbeat()
  {
    return heartbeat;
  }

  /**
   * Determines if message is a request message. 
   * 
   * @return true if is a request message.
   */
  public boolean isRequest()
  {
    return request;
  }

  /**
   * Get the classic string representation of the APMessage.
   * 
   * @return String classic message representation of APMessage.
   */
  public String getClassicMessage()
  {
    StringBuffer classicMessage = new StringBuffer();
    Enumeration keys           = null;
    String key                = "";
    String content            = "";
    String type               = "";
    List theList            = null;
    
    if (transactionId.trim().length() > 0)
    {
      classicMessage.append(transactionId);
      classicMessage.append(": ");
    }
    classicMessage.append(methodString);
    classicMessage.append(" ");

    if (subclassString.length() > 0)
    {
      classicMessage.append(subclassString);
      classicMessage.append(" ");
    }
    classicMessage.append('{');

    // This requires a completed init; reset() leaves dataTags null.
    if (!dataTags.isEmpty())
    {
      keys = dataTags.keys();

      // build the classic message data tags
      while (keys.hasMoreElements())
      {
        key = (String) keys.nextElement();
        
        // Several values are joined untrimmed with ", ", and a single value is trimmed. For
        // example, a, b, c becomes "a, b, c".
        if (dataTags.get(key).size() > 1)
        {
          theList = (List) dataTags.get(key);
          
          content = "";
          for (int i = 0; i < theList.size()-1; i++)
          {
            content = content + (String)theList.get(i) + ", ";
          }
          content += (String)theList.get(theList.size()-1);
        }
        else
        {
          content = ((String) dataTags.get(key).get(0)).trim();
        }

        // A declared type wins; otherwise anything Float.parseFloat accepts counts as numeric.
        if (typeAttributes != null && typeAttributes.containsKey(key))
        {
          type = (String)typeAttributes.get(key);
        }
          // no type attribute, so attempt to guess the correct type
        else if (isNumber(content))
        {
          type = "numeric";
        }
        else
        {
          type = "string";
        }

        classicMessage.append("[");
        classicMessage.append(toClassicTag(key));
        classicMessage.append("]=");

        if (type.equals("string"))
        {
          classicMessage.append(toEscapedContent(content));
        }
        else
        {
          classicMessage.append(content);
        }

        // The separator goes only between tags, so there is no trailing space. Example output: 12:
        // SEND {[Order Id]=7 [Name]="a \"b\""}.
        if (keys.hasMoreElements())
        {
          classicMessage.append(' ');
        }
        key  = "";
        content     = "";
        type        = "";
      } // elihw
    }
    classicMessage.append('}');

    return classicMessage.toString();
  }

  /**
   * Builds an APXML message with the given header and no data tags.
   * 
   * @param transactionId Transaction ID, or a negative value for none.
   * @param method String representing message method.
   * @param subclass String representing optional method subclass or null.
   * 
   * @return APXML message, or null if no method is given.
   */
  public static String createAPXMLTemplate(int transactionId, String method,
          String subclass)
  {
    StringBuffer resultBuffer = new StringBuffer(1024);
    String result = null;
    
    // A null or blank method returns null, and init rejects that with METHOD_NULL.
    if (method != null && !method.trim().equals(""))
    {
      resultBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // A negative id leaves out the id attribute, which init then reads as -1.
      if (transactionId >= 0)
      {
        resultBuffer.append("<"); resultBuffer.append("transaction");
        resultBuffer.append(" "); resultBuffer.append("id");
        resultBuffer.append("="); resultBuffer.append("\"");
        resultBuffer.append(Integer.toString(transactionId));
        resultBuffer.append("\"");resultBuffer.append(">");
      }
      else
      {
        resultBuffer.append("<"); resultBuffer.append("transaction");
        resultBuffer.append(">");
      }
      resultBuffer.append("<"); resultBuffer.append("header");
      resultBuffer.append(">");
        resultBuffer.append("<"); resultBuffer.append("method");
        resultBuffer.append(">");
          // The method and subclass are inserted without escaping, so they must already be valid
          // XML text. For example, (5, "SEND", null) gives <transaction
          // id="5"><header><method>SEND</method></header><data/></transaction>.
          resultBuffer.append(method);
        resultBuffer.append("</"); resultBuffer.append("method");
        resultBuffer.append(">");
        if (subclass != null && !subclass.trim().equals("")) {
          resultBuffer.append("<"); resultBuffer.append("subclass"); 
          resultBuffer.append(">");
            resultBuffer.append(subclass);
          resultBuffer.append("</"); resultBuffer.append("subclass");
          resultBuffer.append(">");
        }
      resultBuffer.append("</"); resultBuffer.append("header");
      resultBuffer.append("><"); resultBuffer.append("data");
      resultBuffer.append("/></"); resultBuffer.append("transaction");
      resultBuffer.append(">");
      
      result = resultBuffer.toString();
    }
    
    return result;
  }
  
  /**
   * Converts classic message to an APXML message.
   * 
   * @param message Classic message.
   * 
   * @return APXML message, or an empty UNKNOWN message if the classic message
   *         cannot be read.
   */
  public static String classicToAPXML(String message)
  {
    StringBuffer apxmlMessage = new StringBuffer(1024);
    int startIndex               = 0;
    int endIndex               = 0;
    String transactionId     = "";
    String dataTag          = "";
    List dataTagContent    = new ArrayList();
    String type               = "";
    String tempContent    = "";
    
    if (message.length() == 0)
    {
      // Every parse failure below returns this same empty UNKNOWN message instead of throwing, and
      // the input text is dropped. The expected form is [digits ':'] method [subclass] '{' ('['
      // name ']' '=' value)* '}' with free white space.
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    startIndex = skipWhiteSpace(startIndex, message);
    endIndex = startIndex;

    if (endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    // This returns startIndex when there is no id. For example, "GET {}" and "123abc {}" both have
    // no id, and the digits of the second become the method. "42: GET {}" stops at ':'. ": GET"
    // and "42" run to the end and fall back.
    endIndex = locateTransactionId(endIndex, message);

    if (endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    if(startIndex != endIndex)
    {
      transactionId = message.substring(startIndex, endIndex);
      endIndex++;
      startIndex = endIndex;
      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }

      startIndex = skipWhiteSpace(endIndex, message);
      endIndex = startIndex;
      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }

    }
    else
    {
      // A classic message without an id gets id "0", not -1.
      transactionId = "0";
    }

    apxmlMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
    apxmlMessage.append("transaction");
    apxmlMessage.append(" "); apxmlMessage.append("id");
    apxmlMessage.append("="); apxmlMessage.append("\""); 
    apxmlMessage.append(transactionId); apxmlMessage.append("\">");
    apxmlMessage.append("<"); apxmlMessage.append("header");
    apxmlMessage.append("><"); apxmlMessage.append("method");
    apxmlMessage.append(">");

    endIndex = locateMethodOrSubclass(endIndex, message);

    if(endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }
    apxmlMessage.append(message.substring(startIndex, endIndex));

    startIndex = skipWhiteSpace(endIndex, message);
    endIndex = startIndex;
    if(endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    // When the next token starts at '{', the search returns at once, so equal indexes mean no
    // subclass. "GET {}" and "GET{}" have none; "GET SUB {}" has subclass SUB.
    endIndex = locateMethodOrSubclass(endIndex, message);
    if(endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    if (startIndex != endIndex)
    {
      apxmlMessage.append("</"); apxmlMessage.append("method"); apxmlMessage.append(">");
      apxmlMessage.append("<"); apxmlMessage.append("subclass");
      apxmlMessage.append(">");
      apxmlMessage.append(message.substring(startIndex, endIndex));
      apxmlMessage.append("</"); apxmlMessage.append("subclass");
      apxmlMessage.append("></"); apxmlMessage.append("header"); apxmlMessage.append(">");
      apxmlMessage.append("<"); apxmlMessage.append("data"); apxmlMessage.append(">");

      startIndex = skipWhiteSpace(endIndex, message);
      endIndex = startIndex;
      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }
    }
    else
    {
      apxmlMessage.append("</"); apxmlMessage.append("method"); apxmlMessage.append(">");
      apxmlMessage.append("</"); apxmlMessage.append("header"); apxmlMessage.append(">");
      apxmlMessage.append("<"); apxmlMessage.append("data"); apxmlMessage.append(">");
    }

    if (message.charAt(startIndex) != '{')
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }
    // The indexes are equal here, so both step past '{'.
    startIndex++;
    endIndex++;
    
    if(endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    startIndex = skipWhiteSpace(endIndex, message);
    endIndex = startIndex;
    if(endIndex >= message.length())
    {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    }

    // Text after the closing '}' is ignored. An unclosed brace ends in the fallback.
    while (message.charAt(startIndex) != '}')
    {
      if (message.charAt(startIndex) != '[')
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }
      startIndex++;
      endIndex++;

      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }

      endIndex = locateName(endIndex, message);

      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }
      // For example, "[Order Id]" becomes tag order_id.
      dataTag = toAPXMLTag(message.substring(startIndex, endIndex));
      endIndex++;
      startIndex = endIndex;
      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }

      // A failed search returns startIndex, so equal indexes mean the '=' is missing.
      endIndex = locateValueStart(endIndex, message);

      if(endIndex >= message.length() || endIndex == startIndex)
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }
      startIndex = endIndex;

      // Equal indexes mean an empty value, as in "[a]=}". An unterminated quote runs to the end
      // and falls back.
      endIndex = locateValueEnd(endIndex, message);
      if(endIndex >= message.length() || endIndex == startIndex)
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }

      // For an empty name such as "[]", the value is consumed and no element is written.
      if(dataTag.length() > 0)
      {
        // get type
        dataTagContent.add(message.substring(startIndex, endIndex));

        // The type is guessed from the raw token, so [n]=5 is numeric while [n]="5" is the string
        // 5.
        if(isNumber((String) dataTagContent.get(0)))
        {
          type = "numeric";
        }
        else
        {
          type = "string";
        }

        if(type.equals("string"))
        {
          if(((String) dataTagContent.get(0)).startsWith("\""))
          {
            // This strips the surrounding quotes, trims, and then removes the backslash escapes.
            // For example, "a \"b\"" gives a "b".
            tempContent = ((String) dataTagContent.get(0)).substring(
                    1, (((String) dataTagContent.get(0)).length()-1)).trim();
            List tempContentList = new ArrayList();
            tempContentList.add(toNonEscapedContent(tempContent.trim()));
            dataTagContent = tempContentList;
    
            dataTagContent = characterEntityEncode(dataTagContent);

            if(tempContent.startsWith("<?xml"))
            {
              apxmlMessage.append("<");apxmlMessage.append(dataTag);
              apxmlMessage.append(' ');
              apxmlMessage.append("type");apxmlMessage.append("=\"");
              apxmlMessage.append(type); apxmlMessage.append("\">");
              apxmlMessage.append("<![CDATA["); apxmlMessage.append(toNonEscapedContent(tempContent));
              apxmlMessage.append("]]>");
              apxmlMessage.append("</"); apxmlMessage.append(dataTag);
              apxmlMessage.append(">");
            }
            else
            {
              apxmlMessage.append("<");apxmlMessage.append(dataTag);
              apxmlMessage.append(' ');
              apxmlMessage.append("type");apxmlMessage.append("=\"");
              apxmlMessage.append(type); apxmlMessage.append("\">");
              apxmlMessage.append(dataContentToString(dataTagContent, null));
              apxmlMessage.append("</"); apxmlMessage.append(dataTag);
              apxmlMessage.append(">");
            }
            tempContent = "";
          }
          else
          {
            dataTagContent = characterEntityEncode(dataTagContent);
          
            apxmlMessage.append("<");apxmlMessage.append(dataTag);
            apxmlMessage.append(' ');
            apxmlMessage.append("type");apxmlMessage.append("=\"");
            apxmlMessage.append(type); apxmlMessage.append("\">");
            apxmlMessage.append(dataContentToString(dataTagContent, null));
            apxmlMessage.append("</"); apxmlMessage.append(dataTag);
            apxmlMessage.append(">");
          }
        }
        else
        {
          apxmlMessage.append("<");apxmlMessage.append(dataTag);
          apxmlMessage.append(' ');
          apxmlMessage.append("type");apxmlMessage.append("=\"");
          apxmlMessage.append(type); apxmlMessage.append("\">");
          apxmlMessage.append(dataContentToString(dataTagContent, null));
          apxmlMessage.append("</"); apxmlMessage.append(dataTag);
          apxmlMessage.append(">");
        }
      }

      // Each tag starts from an empty list.
      dataTagContent.clear();
      dataTag = "";

      startIndex = skipWhiteSpace(endIndex, message);
      endIndex = startIndex;
      if(endIndex >= message.length())
      {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
      }
    }

    // The method, subclass and numeric values are copied as written, with no entity encoding.
    apxmlMessage.append("</"); apxmlMessage.append("data"); apxmlMessage.append("></");
    apxmlMessage.append("transaction");apxmlMessage.append(">");

    return apxmlMessage.toString();
  }

  /**
   * Determines if the load balance id exists.
   * 
   * @return boolean true if load balance id exist otherwise false.
   */
  public boolean hasClusterRouting()
  {
    // Only the first cluster tag, ent_cluster_1, is checked; the index tag plays no part.
    return hasDataTag(CLUSTER_ELEMENT_PREFIX + 1);
  }

  /**
   * If a load balancing id tag exists, this method gets the id or NULL if do not
   * exist or tag present but no id exist.
   * 
   * @return String representing id of load balance.
   */
  public String getClusterId_2()
  {
    String result = null;
    // This advances and stores the cluster index in the message, so the method is not a pure
    // getter. A blank value returns null but still uses up that index.
    String clusterTag = getClusterIndexTag();

    if (clusterTag != null)
    {
      result = getDataTag(clusterTag);
      if (result.trim().length() == 0)
      {
        result = null;
      }
    }

    return result;
  }

  /**
   * Gets the checksum for this APMessage.
   * 
   * @return String checksum of APMessage.
   */
  public String getChecksum()
  {
    if (checksum == null)
    {
      // A checksum tag already in the data wins over a generated one, so a message rebuilt from
      // text carrying that tag keeps the same checksum.
      if (hasDataTag(CHECKSUM_ELEMENT))
      {
        checksum = getDataTag(CHECKSUM_ELEMENT); 
      }
      else
      {
        // The checksum is the timestamp in hex followed by the random suffix, with no separator.
        // For example, timestamp 1000 ms gives "3e8", suffix "a1b2" gives "a1b2", and the checksum
        // is "3e8a1b2". A negative random long gives a 16-digit suffix.
        checksum = Long.toHexString(getTimestamp()) + checksumSuffix;

        setDataTag(CHECKSUM_ELEMENT, checksum);
        rebuild();
      }
    }
    
    return checksum;
  }

  /**
   * Will reset the checksum for this APMessage object, which is
   * necessary when the APMessage data tags are changed.
   */
  public void resetChecksum()
  {
    removeChecksum();
    getChecksum();
  }

  /**
   * Determines is APMessage checks sums are the same. 
   * 
   * @param apmessage APMessage to compare against the checksum of this
   *        APMessage.
   * 
   * @return true if checksums match else false.
   */
  public boolean checksumEquals(APMessage apmessage)
  {
    if (apmessage != null && this.checksumEquals(apmessage.getChecksum()))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Determines is APMessage checks sums match the passed in checksum string. 
   * 
   * @param checksum String checksum to compare against the checksum of this
   *        APMessage.
   * 
   * @return true if checksums match else false.
   */
  public boolean checksumEquals(String checksum)
  {
    if (checksum != null && this.getChecksum().equals(checksum))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Compare the checksum.
   * 
   * @param apmessage APMessage to compare.
   * 
   * @return result of checksumEquals against passed in APMessage checksum.
   */
  @Override public boolean equals(Object apmessage)
  {
    // Equality is by checksum only, not by content. A non-APMessage argument throws
    // ClassCastException; null gives false.
    return this.checksumEquals((APMessage) apmessage);
  }

  /**
   * Internal method for removing checksum.  This should only
   * be used by API methods that do their own version of the
   * checksum.  
   */
  public void removeChecksum()
  {
    // The cached checksum is cleared only when the tag is present.
    if (hasDataTag(CHECKSUM_ELEMENT))
    {
      removeDataTag(CHECKSUM_ELEMENT);
      setChecksum(null);
      rebuild();
    }
  }

  /**
   * Creates a copy of this APMessage.
   * 
   * @return copy of this APMessage.
   */
  public Object copy() throws CloneNotSupportedException
  {
    return clone();
  }

  /**
   * {@inheritDoc}
   * 
   * This method allocates a new APMessage and initializes it from this one.
   * 
   * @return newly allocated APMessage, left uninitialized if the copy failed.
   */
  @Override public Object clone()
  {
    // A new message is built through init rather than super.clone(), so it gets its own timestamp
    // and suffix. On failure it is returned blank.
    APMessage result = allocate();

    try
    {
      result.init(this);
    }
    catch (APXMLException e)
    {
// error handled by AOP exception logging.
    }    
    
    return result;
  }

  /**
   * Initializes the random number generator used for checksum suffixes.
   */
  private synchronized static void random()
  {
    Class mt = null;
  
    if (random == null)
    {
      try
      {
        // This is used only if the class loads and is a Random. Any failure falls back to
        // java.util.Random, and either way the generator is seeded with the current time.
        mt = Class.forName("math.rng.MersenneTwister");
        random = (Random)mt.newInstance();
      }
      catch (Exception e)
      {
// error handled by AOP exception logging.
        random = new Random();
      }

      random.setSeed(System.currentTimeMillis());      
    }
  }

  /**
   * Determines if message string is a APXML document.
   *
   * @param message String representing APMessage.
   *
   * @return true if is xml file.
   */
  private boolean isXML(String message)
  {
    boolean result = true;
    
    if (!message.trim().startsWith("<?xml"))
    {
      result = false;
    }

    return result;
  }
  
  /**
   * Skips whitespace in the message, starting at startIndex.
   *
   * @param startIndex Beginning of tockenizer search.
   * @param message String Being tockenized.
   *
   * @return Ending of tockenizer search.
   */
  private static int skipWhiteSpace(int startIndex, String message)
  {
    int endIndex = startIndex;

    while((endIndex < message.length()) && (Character.isWhitespace(message.charAt(endIndex))))
    {
      endIndex++;
    }

    return endIndex;
  }

  /**
   * Locates the transaction id of a classic 1.0 message type. Starting at
   * beginning index, find end index if exists.
   * 
   * @param startIndex Beginning of tockenizer search. 
   * @param message String being tockenized.
   * 
   * @return Ending of tockenizer search.
   */
  private static int locateTransactionId(int startIndex, String message)
  {
    int endIndex = startIndex;
    boolean hasTransactionId = true;
    boolean gotNumber = false;

    while ((endIndex < message.length()) && (hasTransactionId))
    {
      if (Character.isDigit(message.charAt(endIndex)))
      {
        gotNumber = true;
        endIndex++;
      }
      else if (message.charAt(endIndex) == ':')
      {
        // A colon with no digits before it returns the message length, so the caller falls back.
        if (!gotNumber)
        {
          endIndex = message.length(); 
        }
        break;
      }
      else
      {
        hasTransactionId = false;
      }
    }

    if (hasTransactionId)
    {
      startIndex = endIndex;
    }

    return startIndex;
  }

  /**
   * Locates the method or subclass inside of a classic 1.0 message type.
   * Starting at beginning index, find end index if exists.
   * 
   * @param startIndex Beginning of tockenizer search. 
   * @param message String being tockenized.
   * 
   * @return Ending of tockenizer search.
   */
  private static int locateMethodOrSubclass(int startIndex, String message)
  {
    int endIndex = startIndex;

    while ((endIndex < message.length()) && (!Character.isWhitespace(
            message.charAt(endIndex))) && (message.charAt(endIndex) != '{'))
    {
      endIndex++;
    }

    return endIndex;
  }

  /**
   * Locates the tag name inside a classic 1.0 message. Starting at beginning
   * index, find end index if exists.
   * 
   * @param startIndex Beginning of tockenizer search. 
   * @param message String being tockenized.
   * 
   * @return Ending of tockenizer search.
   */
  private static int locateName(int startIndex, String message)
  {
    int endIndex = startIndex;

    while ((endIndex < message.length()) && (message.charAt(endIndex) != ']'))
    {
      endIndex++;
    }

    return endIndex;
  }

  /**
   * Locates the classic 1.0 tag value's equals sign and the next not white
   * space character after it. Starting at beginning index, find end index if
   * exists.
   * 
   * @param iB Beginning of tockenizer search. 
   * @param s String being tockenized.
   * 
   * @return Ending of tockenizer search, or iB if no value start was found.
   */
  private static int locateValueStart(int iB, String s)
  {
    int iE = iB;
    iE = skipWhiteSpace(iE, s);
    if(iE >= s.length()) return iB;
    if(s.charAt(iE) != '=') return iB;
    iE++;
    if(iE >= s.length()) return iB;
    iE = skipWhiteSpace(iE, s);
    if(iE >= s.length()) return iB;

    return iE;
  }

  /**
   * Locates the end of a classic 1.0 tag value, which is either a quoted
   * string or runs up to white space or a closing brace. Starting at
   * beginning index, find end index else the end of message.
   * 
   * @param iB Beginning of tockenizer search. 
   * @param s String being tockenized.
   * 
   * @return Ending of tockenizer search, or end of message.
   */
  private static int locateValueEnd(int iB, String s)
  {
    int iE = iB;
    boolean hasEndQoute = false;
    boolean doEscape  = false;
    
    // This requires iB inside the string. A quoted value ends one past its closing quote, and a
    // backslash hides the character after it.
    if(s.charAt(iE) == '"')
    {
      iE++;
      while( (iE < s.length()) && !hasEndQoute)
      {
        if(!doEscape)
        {
          if(s.charAt(iE) == '\\')
          {
            doEscape = true;
          }
          else
          {
            if(s.charAt(iE) == '"')
            {
              hasEndQoute = true;
            }
          }
        }
        else
        {
          doEscape = false;
        }
        iE++;
      }
    }
    else
    {
      while( (iE < s.length()) && !(Character.isWhitespace(s.charAt(iE)))
             && (s.charAt(iE) != '}') )
      {
        iE++;      
      }
    }

    return iE;
  }

  /**
   * This method takes an classic 1.0 tag and returns an APXML tag.  
   * Any white space within the tag is converted to an underscore(_).
   * 
   * @param tag String classic tag name.
   * 
   * @return APXML tag name.
   */
  private static String toAPXMLTag(String tag)
  {
    tag = tag.trim();
    StringBuffer newTag = new StringBuffer(tag.length());
    char cu;
    int length = tag.length();

    for(int i=0; i<length; i++)
    {
      cu = tag.charAt(i);
      newTag.append(Character.isWhitespace(cu) ? '_' : cu );
    }

    // The case is lowered, so a round trip gives "ORDER ID" to "order_id" and back to "Order Id".
    return newTag.toString().toLowerCase();
  }

  /**
   * This method takes an APXML tag and returns a classc 1.0 tag.  
   * Any underscore(_) within the tag is converted to white space.
   * 
   * @param tag String APXML tag name.
   * 
   * @return Classic 1.0 tag name.
   */
  private static String toClassicTag(String tag)
  {
    int cii = 0;
    boolean newWord = true;
    StringBuffer newTag = new StringBuffer();

    tag = tag.trim();

    // Each word is capitalized. For example, "order_id" becomes "Order Id".
    for(cii = 0; cii < tag.length(); cii++)
    {
      if(tag.charAt(cii) == '_')
      {
        newTag.append(' ');
        newWord = true;
      }
      else
      {
        if(newWord)
        {
          newTag.append(Character.toUpperCase(tag.charAt(cii)));
          newWord = false;
        }
        else
        {
          newTag.append(Character.toLowerCase(tag.charAt(cii)));
        }
      }
    }

    return newTag.toString();
  }

  /**
   * Takes the escaped classic 1.0 information and translates it to information that has had escape slash
   * removed, essentially converting the data from a classic 1.0 format to an APXML format.  
   * 
   * @param content Escaped data information.
   * 
   * @return String unescaped APXML data information.
   */
  private static String toNonEscapedContent(String content)
  {
    StringBuffer result = new StringBuffer();
    int index               = 0;
    boolean haveEscape = false;

    for(index = 0; index < content.length(); index++)
    {
      // The backslash is dropped and the next character kept. For example, a\"b gives a"b and a\\b
      // gives a\b. A trailing lone backslash is dropped.
      if(haveEscape)
      {
        haveEscape = false;
        result.append(content.charAt(index));
      }
      else
      {
        if(content.charAt(index) == '\\')
        {
          haveEscape = true;
        }
        else
        {
          result.append(content.charAt(index));
        }
      }
    }

    return result.toString();
  }

  /**
   * Takes APXML data information and translates it to quoted classic 1.0 information that has an escape slash inserted where necessary.  
   * 
   * @param content APXML data information.
   * 
   * @return String escaped classic 1.0 data information.
   */
  private static String toEscapedContent(String content)
  {
    StringBuffer result = new StringBuffer();
    int index               = 0;

    result.append('"');

    for(index = 0; index < content.length(); index++)
    {
      // This is the reverse of toNonEscapedContent: a backslash goes before each backslash and
      // quote, and the whole is wrapped in quotes.
      if((content.charAt(index) == '\\') || (content.charAt(index) == '"'))
      {
        result.append('\\');
      }
      result.append(content.charAt(index));
    }

    result.append('"');

    return result.toString();
  }


  /**
   * Each incoming string is determined if it is a number or not.
   *
   * @param content - APXML data information.
   *
   * @return boolean - true = if content is a number.
   */
  @SuppressExceptionLogging private static boolean isNumber(String content)
  {
    boolean result = false;
    
    try
    {
      // This also accepts "1e3", "NaN", "Infinity", "5f", "5d" and text with surrounding white
      // space.
      Float.parseFloat(content);
      result = true;
    }
    catch(NumberFormatException exception1)
    {
// no error logging
    }

    return result;
  }

  /**
   * Advances the cluster element index to the next cluster element tag.
   * The index is only stored if that tag exists in the message. Cluster
   * element index counting starts at 1 not 0.
   * 
   * @return String name of the next cluster element tag or null if the
   *         message has no such tag.
   */
  private String getClusterIndexTag()
  {
    String result = null;
    String clusterIndexString = null;
    int clusterIndex = 0;
    
    // A missing or non-integer index counts as 0, so the walk starts again at ent_cluster_1.
    if (hasDataTag(CLUSTER_ELEMENT_INDEX))
    {
      clusterIndexString = getDataTag(CLUSTER_ELEMENT_INDEX);
      try
      {
        clusterIndex = Integer.parseInt(clusterIndexString);
      }
      catch (NumberFormatException e)
      {
        clusterIndex = 0;
      }
    }
    
    // Each call moves one step on, so repeated calls walk ent_cluster_1, ent_cluster_2 and so on.
    // For example, with tags ent_cluster_1 and ent_cluster_2 and no index tag, the first call
    // returns ent_cluster_1 and stores index "1". The second returns ent_cluster_2 and stores "2".
    // The third returns null and leaves the index at "2".
    clusterIndex++;
    result = CLUSTER_ELEMENT_PREFIX + Integer.toString(clusterIndex);
    
    if (hasDataTag(result))
    {
      setDataTag(CLUSTER_ELEMENT_INDEX, Integer.toString(clusterIndex));
    }
    else
    {
      result = null;
    }
    
    // This rebuilds even when nothing changed, so every call rewrites the message.
    rebuild();
    
    return result;
  }

  private void setChecksum(String checksum)
  {
    this.checksum = checksum;
  }

  private static final long serialVersionUID = 345645237961366607L;

  /**
   * Data tag holding the current cluster element index.
   */
  public static final String CLUSTER_ELEMENT_INDEX = "ent_cluster_index";
  
  /**
   * Prefix of the cluster element data tags.
   */
  public static final String CLUSTER_ELEMENT_PREFIX = "ent_cluster_";

  /**
   * APMessage server routing index.
   */
  public static final String SERVER_ROUTING_INDEX = "ent_server_index";

  /**
   * APMessage server routing prefix.
   */
  public static final String SERVER_ROUTING_PREFIX = "ent_server_";
  
  /**
   * APMessage checksum name/tag element.
   */
  public static final String CHECKSUM_ELEMENT = "apm_transmit_checksum";

  /**
   * This is static, so it is shared by all instances and never serialized.
   */
  private static transient SAXParserFactory saxParserFactory;

  /**
   * This is volatile because init reads it outside the static lock.
   */
  private static transient volatile Random random;

  /**
   * Resubmission limit used by doResubmit.
   */
  private static final int RESUBMIT_MAX = 2;
  private String checksum;  
  private String creatorId = "";
  private String routeId = "";
  private String checksumSuffix = "";
  private boolean heartbeat;
  private boolean request;
  
  /**
   * Number of times this object has been resubmitted to the queue.
   */
  private int resubmit;
}
