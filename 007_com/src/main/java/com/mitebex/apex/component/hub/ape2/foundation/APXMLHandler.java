package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.hub.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Processes a plain ASCII XML message into a APEXML Object. This class should be used for reading APEMs from 
 * a string of XML (from a message, for example). Usage: Obtain an XMLReader from the default ParserFactory. Create a 
 * APXMLHandler object, then call the parse function on an instance of this class. You can use any XMLReader 
 * implementation.
 */
public class APXMLHandler extends TelviRoObject
{
    /**
     * APEXML object being parsed.
     */
    APXMLInterface apxmlObject = null;

    /**
     * XML parser handler.
     */
    private APXMLHandler.ContentHandler contentHandler = new ContentHandler();
    
    /**
     * XML parser error handler.
     */
    private APXMLHandler.ErrorHandler errorHandler = new ErrorHandler();

    /**
     * Flag indicating root tag found.
     */
    private boolean gotRoot = false;

    /**
     * Flag indicating whether method tag is being processed.
     */
    private boolean doMethodTag = false;

    /**
     * Flag indicating whether subclass tag is being processed.
     */
    private boolean doSubclassTag = false;

    /**
     * Flag indicating whether the data block is being processed.
     */
    private boolean doDataBlock = false;

    /**
     * Flag indicating whether a data block record is being processed.
     */
    private boolean doDataBlockRecord = false;

    /**
     * Flag indicating whether a delimiter is being processed.
     */
    private boolean doGetDelimiter = false;

    /**
     * Buffer containing the method tag data.
     */
    private StringBuffer methodTagContent = new StringBuffer();

    /**
     * Buffer containing the subclass tag data.
     */
    private StringBuffer subclassTagContent = new StringBuffer();

    /**
     * The data tag name currently being processed.
     */
    private String dataTag = "";

    /**
     * Buffer containing the data block content.
     */
    private StringBuffer dataTagContent = new StringBuffer();
    
    /**
     * The value delimiter for the current tag.
     */
    private String valueDelimiter = "";

    /**
     * Hashtable containing the data tags in the APEXML object. The keys is the tag name, and the data is a 
     * List containing Strings as in the APXMLInterface class.
     */
    private Hashtable<String, List<String>> dataTags = new Hashtable<String, List<String>>();

    /**
     * Hashtable storing which type attribute was specified for each tag.
     */
    private Hashtable<String, String> typeAttributes = new Hashtable<String, String>();

    /**
     * Hashtable storing which delimiter was specified for each tag.
     */
    private Hashtable<String, String> delimiterTable = new Hashtable<String, String>();

    /**
     * Debug mode flag.
     */
    private boolean debug = false;

    /**
     * Creates a APXMLHandler object.
     */
    public APXMLHandler()
    {
        super();
    }

    /**
     * Creates a APXMLHandler object with the given debug mode flag.
     * 
     * @param debug Debug mode flag.
     */
    public APXMLHandler(boolean debug)
    {
        super();
        this.debug = debug;
    }

    /**
     * Resets all variables to be prepared for reuse. Note that the contents of the variable delimiters are lost!
     */
    public void reset()
    {
        gotRoot = false;
        doMethodTag = false;
        doSubclassTag = false;
        doDataBlock = false;
        doDataBlockRecord = false;
        methodTagContent.setLength(0);
        subclassTagContent.setLength(0);
        dataTag = "";        
        valueDelimiter = "";
        dataTagContent.setLength(0);
        dataTags = new Hashtable();
        typeAttributes = new Hashtable();
        delimiterTable = new Hashtable();
        apxmlObject = null;
    }

    /**
     * Obtains the debug mode flag.
     * 
     * @return The debug mode flag.
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Sets the debug mode flag.
     * 
     * @param bool New debug mode flag value.
     */
    public void setDebug(boolean bool)
    {
        debug = bool;
    }

    /**
     * Uses the supplied XMLReader to parse a string of XML. Fills the APEXML object associated with this instance.
     * If the XML string is not valid, it is not explicitly checked from within Java. Rather, the built-in XML parser 
     * is assumed to contain the error handling.
     * 
     * @param reader XMLReader to use.
     * @param apxml APXMLInterface object to use.
     * @param xmlMessage String of valid XML to parse.
     * @exception APXMLException If an XML parse exception occurs, an APXMLException will be thrown.
     *            APXMLExceptions should be caught and handled by applications using this class.
     */
    public synchronized void parse(XMLReader reader, APXMLInterface apxml, String xmlMessage) throws APXMLException
    {
        InputSource inputMessage = null;
        StringReader stringReader = null;

        apxmlObject = apxml;
        stringReader = new StringReader(xmlMessage);
        inputMessage = new InputSource(stringReader);
            
        reader.setContentHandler(contentHandler);
        reader.setErrorHandler(errorHandler);
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            // the reader does not support these features; parse with its defaults
        }
        try
        {
            reader.parse(inputMessage);
        }
        catch (IOException e)
        {
            throw new APXMLException(e.toString());
        }
        catch (SAXException e)
        {
            throw new APXMLException(e.toString());
        }
        finally
        {
            doMethodTag = false;
            doSubclassTag = false;
            doDataBlock = false;
            doGetDelimiter = false;
            methodTagContent.setLength(0);
            subclassTagContent.setLength(0);
            dataTag = "";
            dataTagContent.setLength(0);
            valueDelimiter = "";
            delimiterTable = new Hashtable();
            apxmlObject = null;
        }
        
        // there is no exception thrown if the method tag hasn't been set - if the error handler is doing its job, we
        // should never end up with a valid APEXML object (passed in by reference) that isn't valid before the final
        // return. therefore, we will throw the APXMLException here if the method tag hasn't been set.
        if (StringUtility.isEmptyString(apxml.getMethodString()))
        {
            throw new APXMLException(logString(LogMessages.METHOD_TAG_UNDEFINED, new Object[0]));
        }
    }

    /**
     * XML parser content handler (class inside the class).
     */
    private class ContentHandler extends DefaultHandler
    {
        /**
         * String constant defining a root element tag: APEXML.
         */
        private static final String APEXML_TAG = "APEXML";

        /**
         * String constant defining a method element tag.
         */
        private static final String METHOD_TAG = "methodtag";

        /**
         * String constant defining a sub-class element tag.
         */
        private static final String SUBCLASS_TAG = "subclass";

        /**
         * String constant defining a data element tag.
         */
        private static final String DATA_TAG = "data";

        /**
         * String constant defining a type attribute tag.
         */
        private static final String TYPE_TAG = "type";

        /**
         * String constant defining a data block record element tag.
         */
        private static final String DATABLOCK_RECORD_TAG = "rec";

        /**
         * String constant defining a delimiter element tag.
         */
        private static final String DELIMITER_TAG = "delim";

        /**
         * Creates a APXMLHandler.ContentHandler object.
         */
        public ContentHandler()
        {
            super();
        }

        /**
         * Processes the start of XML elements in the XML string.
         * 
         * @param namespaceURI Namespace URI of the element. We are ignoring namespaces.
         * @param localName Name of the element without namespace prefix.
         * @param qualifiedName Name of the element with namespace prefix.
         * @param attributes Attributes attached to the element tag.
         * @exception SAXException If the XMLHandler encounters an error in the parse. This will usually come from the
         *            warning() method being called.
         */
        public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
             throws SAXException
        {
            super.startElement(namespaceURI, localName, qualifiedName, attributes);

            if (localName.equals(METHOD_TAG) && gotRoot)
            {
                // found the method tag; set the method tag flag and return (we already got the root)
                doMethodTag = true;
                return;
            }
            else if (localName.equals(SUBCLASS_TAG) && gotRoot)
            {
                // found the sub-class tag; set the sub-class flag and return (we already got the root)
                doSubclassTag = true;
                return;
            }
            else if (localName.equals(DATA_TAG) && gotRoot)
            {
                // found the data tag; set the data block flag and get the tag name for later
                doDataBlock = true;
                dataTag = getLiteral(attributes, SystemObjects.DATATAG_VALUE);
                dataTags.put(dataTag, new ArrayList());
            }
            else if (localName.equals(DATABLOCK_RECORD_TAG) && gotRoot)
            {
                // found the data block record tag; set the data block record flag
                doDataBlockRecord = true;
            }
            else if (localName.equals(DELIMITER_TAG) && gotRoot)
            {
                // found the delimiter tag; set the delimiter flag and get the tag name for later
                doGetDelimiter = true;
                dataTag = getLiteral(attributes, SystemObjects.DATATAG_VALUE);
            }
            else if (localName.equals(TYPE_TAG) && gotRoot)
            {
                // found the type tag; get the tag name and the type for later
                dataTag = getLiteral(attributes, SystemObjects.DATATAG_VALUE);
                String type = getLiteral(attributes, "\"\"");
                typeAttributes.put(dataTag, type);
                return;
            }
            else if (localName.equals(APEXML_TAG))
            {
                // found the apexml tag; consume any attribute options
                gotRoot = true;
            }
            else
            {
                // unexpected tag - throw a SAXException
                throw new SAXException("Error in XML parsing operation");
            }
        }

        /**
         * Processes the ends of XML elements in the XML string.
         * 
         * @param namespaceURI Namespace URI of the element. We are ignoring namespaces.
         * @param localName Name of the element without namespace prefix.
         * @param qualifiedName Name of the element with namespace prefix.
         * @exception SAXException If the XMLHandler encounters an error in the parse. This will come from the
         *            warning() method being called, where we're throwing the exception.
         */
        public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException
        {
            // end element for method tag - set the flag and set the APEXML method tag
            if (localName.equals(METHOD_TAG) && gotRoot)
            {
                doMethodTag = false;
                apxmlObject.setMethod(methodTagContent.toString());
                methodTagContent.setLength(0);
            }
            // end element for subclass tag - set the flag and set the APEXML subclass - log error if more than 1
            else if (localName.equals(SUBCLASS_TAG) && gotRoot)
            {
                doSubclassTag = false;
                if (!StringUtility.isEmptyString(apxmlObject.getMethodSubclassString()))
                {                
                    throw new SAXException(logString(LogMessages.MULTIPLE_SUBCLASS_TAGS,
                         new Object[] {apxmlObject.getMethodSubclassString()}));
                }
                apxmlObject.setMethodSubclass(subclassTagContent.toString());
                subclassTagContent.setLength(0);
            }
            // end element for data block - set the flag and destroy the tag name
            else if (localName.equals(DATA_TAG) && gotRoot)
            {
                doDataBlock = false;
                dataTag = "";
            }
            // end element for data block record - set the flag
            else if (localName.equals(DATABLOCK_RECORD_TAG) && gotRoot)
            {
                doDataBlockRecord = false;
            }
            // end element for type tag - destroy the tag name
            else if (localName.equals(TYPE_TAG) && gotRoot)
            {
                dataTag = "";
            }
            // end element for delimiter tag - set the flag and destroy the tag name; save the current delimiter for
            // the tag we're creating in the hashtable
            else if (localName.equals(DELIMITER_TAG) && gotRoot)
            {
                doGetDelimiter = false;
                delimiterTable.put(dataTag, valueDelimiter);
                dataTag = "";
            }
        }

        /**
         * Processes character data for XML elements.
         * 
         * @param chars Character array to process.
         * @param start Starting point for processing.
         * @param length Length to process.
         */
        public void characters(char[] chars, int start, int length)
        {
            // the character data we got is going to be stored in the class variables for faster access - this is all
            // the character data for a tag; certain conditions here will decide:
            // 1. if an exception needs to be raised because there is too much info in the tag
            // 2. where to place the chars data

            // end index (exclusive) of the character data passed in this call
            int index = (start + length);

            // the first case is when we are finding the method tag
            if (doMethodTag)
            {
                // we were currently filling up the method tag - just append the current data to the end of the buffer
                methodTagContent.append(chars, start, length);
            }
            // the second case is when we are finding the subclass tag
            else if (doSubclassTag)
            {
                // we were currently filling up the sub-class tag - just append the current data to the end of the 
                // buffer
                subclassTagContent.append(chars, start, length);
            }
            // the third case is when we are finding the delimiter tag
            else if (doGetDelimiter)
            {
                // we were currently decided for the delimiter - up to 4 spaces could be added at this point - any more
                // than that, and the delimiter value will be some spaces and an exception is raised. just go through 
                // the array and record the spaces as the delimiter - if a character value below the space character
                // (which is the lowest space character in the ASCII code) is encountered, stop make sure not to run
                // past the end of the array
                while ((start < index) && (chars[start] >= (char) 32))
                {
                    valueDelimiter += chars[start];
                    start++;
                }

                // if we got anything less than a length of 4 in the valueDelimiter field, convert it depending upon
                // what we found
                if (valueDelimiter.length() <= 4)
                {
                    // if 4 space chars were found, the delimiter value is NULL
                    if (valueDelimiter.equals(SystemObjects.TAG_DELIMITER_NULL_VALUE_4))
                    {
                        valueDelimiter = StringUtility.NULL_STRING;
                    }
                    // if 3 space chars were found, the delimiter value is TAB (\t)
                    else if (valueDelimiter.equals(SystemObjects.TAG_DELIMITER_TAB_VALUE_3))
                    {
                        valueDelimiter = StringUtility.TAB_STRING;
                    }
                    // if 2 space chars were found, the delimiter value is NL (line break)
                    else if (valueDelimiter.equals(SystemObjects.TAG_DELIMITER_NL_VALUE_2))
                    {
                        valueDelimiter = StringUtility.NL_STRING;
                    }
                    // if 1 space char was found, the delimiter value is a space
                    else if (valueDelimiter.equals(SystemObjects.TAG_DELIMITER_SPACE_VALUE_1))
                    {
                        valueDelimiter = StringUtility.SPACE_STRING;
                    }
                    // if we found anything else, default the delimiter to a space
                    else
                    {                        
                        valueDelimiter = StringUtility.SPACE_STRING;
                    }
                }
                // if the length was more than 4 after the first loop, we tried to set one of the 4 delimiter values
                // above and couldn't retrieve it correctly (too many spaces or control chars before the < in the tag).
                // alternatively, there may be some other character data after the <delim>. in either case, throw the
                // error and return.
                else
                {
                    throw new NumberFormatException();
                }
            }
            // the fourth case is when we are finding data block content
            else if (doDataBlock)
            {                
                // if we are in a record, we set the value by interpreting the chars
                if (doDataBlockRecord)
                {
                    // there may be \n entities in the record - we don't want to concat them to the current record, but
                    // rather the new one. 00 is used for the col attribute of the new data block tag, so go ahead and
                    // add it
                    String paddedColumn = "00";
                    // end index not inclusive
                    int leftChars = 3;
                    while ((start + leftChars) < index)
                    {
                        paddedColumn += chars[start + leftChars];
                        leftChars++;
                    }

                    // if there are actually no characters in the record tag, there is a SPACE string set in the data 
                    // block - the later code that compares the two char arrays won't know about "" and StringUtility
                    // constants
                    if (paddedColumn.length() == 2)
                    {
                        paddedColumn += StringUtility.SPACE_STRING;
                    }

                    // get the values for the tag; the record row string is already set
                    List<String> values = dataTags.get(dataTag);
                    if (values == null)
                    {
                        values = new ArrayList<String>();
                    }
                    boolean setNextRow = false;
                    // if the values list is empty, just add the first value
                    if (values.isEmpty())
                    {
                        setNextRow = true;
                    }
                    else
                    {
                        String lastValue = values.get(values.size() - 1);
                        // if the last value doesn't contain the paddedRow, just add a new value
                        if (lastValue.indexOf(paddedColumn) == -1)
                        {
                            // the last isn't the current row, so just add a new one
                            setNextRow = true;
                        }
                        else
                        {
                            // we just need to append the value we got to the last value the shorter is always the
                            // lastValue
                            setNextRow = false;
                        }
                    }
                    if (setNextRow)
                    {
                        values.add(paddedColumn);
                    }
                    else
                    {
                        // the length is the chars + the record row digits + the null terminator (+ space for delims)
                        int valuesLength = 0;
                        int joinLength = index - start;
                        if (valueDelimiter.length() != 0)
                        {
                            valuesLength = values.get(values.size() - 1).length() + joinLength + valueDelimiter.length();
                        }
                        else
                        {
                            valuesLength = joinLength;
                        }

                        // if the datablock is too long for this new length, short-circuit the append
                        if ((SystemObjects.MIN_EXIT_DATABLOCK_LEN - 1 - valuesLength) < 0)
                        {
                            throw new NumberFormatException(logString(LogMessages.DATABLOCK_TOO_BIG));
                        }
                        else
                        {
                            // append the valueDelimiter and the characters from the buffer to the datablock
                            String valueToAppend = valueDelimiter + new String(chars, start, joinLength);
                            values.set(values.size() - 1, values.get(values.size() - 1) + valueToAppend);
                        }                        
                    }
                    dataTags.put(dataTag, values);                      
                }
            }
        }

        /**
         * Searches an Attributes object for a value with a qualified key.
         * 
         * @param attributes Attributes object to search.
         * @param lookFor Key to lookup.
         * @return The attributes value if a match found, or empty string otherwise.
         */
        private String getLiteral(Attributes attributes, String lookFor)
        {
            // loop through all the attributes of the tag that started the element call looking for the defined look
            // up; return the value if found; return empty string otherwise
            String lookForValue = "";
            int numAttributes = attributes.getLength();
            for (int counter = 0; counter < numAttributes; counter++)
            {
                String qName = attributes.getQName(counter);
                if (qName.equals(lookFor))
                {
                    lookForValue = attributes.getValue(counter);
                    break;
                }
            }
            return lookForValue;
        }        
    }

    /**
     * XML parser error handler (class inside the class).
     */
    private class ErrorHandler implements org.xml.sax.ErrorHandler
    {
        /**
         * Creates an APXMLHandler.ErrorHandler object.
         */
        public ErrorHandler()
        {
            super();
        }

        /**
         * Processes warning during the parse.
         * 
         * @param e Raised parsing exception.
         * @exception SAXException If the XMLHandler encounters an error in the parse. This will come from the
         *            warning() method being called, where we're throwing the exception.
         */
        public void warning(SAXParseException e) throws SAXException
        {
            throw e;
        }

        /**
         * Processes error during the parse.
         * 
         * @param e Raised parsing exception.
         * @exception SAXException If the XMLHandler encounters an error in the parse. This will come from the
         *            warning() method being called, where we're throwing the exception.
         */
        public void error(SAXParseException e) throws SAXException
        {
            throw e;
        }

        /**
         * Processes fatal error during the parse.
         * 
         * @param e Raised parsing exception.
         * @exception SAXException If the XMLHandler encounters an error in the parse. This will come from the
         *            warning() method being called, where we're throwing the exception.
         */
        public void fatalError(SAXParseException e) throws SAXException
        {
            throw e;
        }
    }
}
