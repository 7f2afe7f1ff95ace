/*
 * Reads one SubmitAPXML element from a StAX stream into a new bean by filling its two child values
 * in a fixed order. parse skips to the first element, and sends a differing declared type to
 * ExtensionMapper.getTypeObject, which always throws. Otherwise it requires two child elements
 * with fixed qualified names, reads each one's text unless its nil attribute says otherwise, and
 * then rejects any further child. Stream errors are logged through the ExceptionLogging aspect
 * with the join point built in the static block before being rethrown.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubmitAPXMLWebServiceStub$SubmitAPXML$Factory
{

    /**
     * Join point passed to the logging aspect for each caught XMLStreamException; it is built once
     * in the static block.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    /**
     * Constants used by parse: strings[0] is an attribute namespace, [3] and [7] are attribute
     * names, [5] with [2] and [1] are the child QNames, [4] is the nil marker, [6] is the error
     * prefix, [8] is the accepted type name, and [9] and [10] feed the join point factory.
     */
    private static final String[] strings;

    // the string constants are stored XOR-obfuscated
    static
    {
        try
        {
            strings = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
            };
            // Class.forName can fail here, and any Throwable is rethrown by the catch below.
            Factory factory = new Factory(strings[9], Class.forName(strings[10]));
            ajc$tjp_0 = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")),
                            strings[10],
                            decodeString(decodeChars("")),
                            decodeString(decodeChars("")), decodeString(decodeChars("")),
                            decodeString(decodeChars(""))),
                    717);
        }
        catch(Throwable thrown)
        {
            // A throwable leaving a static initializer that is not an Error reaches callers
            // wrapped in ExceptionInInitializerError, and the class then fails to load.
            throw sneakyThrow(thrown);
        }
    }

    public SubmitAPXMLWebServiceStub$SubmitAPXML$Factory()
    {
    }

    public static SubmitAPXMLWebServiceStub$SubmitAPXML parse(XMLStreamReader reader)
        throws Exception
    {
        // flag is a local copy of the shared static; when it is nonzero, each stage advances the
        // reader one extra event.
        int flag = SubmitAPXMLWebServiceStub.z;
        SubmitAPXMLWebServiceStub$SubmitAPXML submitapxml = new SubmitAPXMLWebServiceStub$SubmitAPXML();
        try
        {
            if(flag != 0)
                reader.next();
            // Skips text, comments and other non-element events until the reader is on a start or
            // end tag.
            while(!reader.isStartElement() && !reader.isEndElement())
                reader.next();
            if(reader.getAttributeValue(strings[0], strings[3]) != null)
            {
                String fullTypeName = reader.getAttributeValue(strings[0], strings[3]);
                if(fullTypeName != null)
                {
                    String nsPrefix = null;
                    if(fullTypeName.indexOf("") > -1)
                        nsPrefix = fullTypeName.substring(0, fullTypeName.indexOf(""));
                    nsPrefix = nsPrefix == null ? "" : nsPrefix;
                    String typeName = fullTypeName.substring(fullTypeName.indexOf("") + 1);
                    // Only a type name other than strings[8] is handed off, and because
                    // getTypeObject throws, that path always ends in an ADBException.
                    if(!strings[8].equals(typeName))
                    {
                        String namespaceURI = reader.getNamespaceContext().getNamespaceURI(nsPrefix);
                        return (SubmitAPXMLWebServiceStub$SubmitAPXML) SubmitAPXMLWebServiceStub$ExtensionMapper.getTypeObject(namespaceURI, typeName, reader);
                    }
                }
            }
            try
            {
                new Vector<>();
                // Moves past the wrapper's start tag so that the loop below reaches the first
                // child.
                reader.next();
                if(flag != 0)
                    reader.next();
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                // The first child must be a start element with exactly the QName
                // strings[5]/strings[2]; otherwise the error names the local name that was found.
                if(!reader.isStartElement() || !(new QName(strings[5], strings[2])).equals(reader.getName()))
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                String nil = reader.getAttributeValue(strings[0], strings[7]);
                // A nil value equal to strings[4], or an empty one, leaves apxml unset; a missing
                // attribute (null) passes both tests, so the text is read.
                if(!strings[4].equals(nil) && !"".equals(nil))
                {
                    submitapxml.setApxml(ConverterUtil.convertToString(reader.getElementText()));
                    if(flag != 0)
                        reader.getElementText();
                } else
                {
                    // The text is still read so that the reader moves to the element's end tag.
                    reader.getElementText();
                }
                // getElementText leaves the reader on the end tag, so next() and the skip loop are
                // needed to reach the second child.
                reader.next();
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                if(!reader.isStartElement() || !(new QName(strings[5], strings[1])).equals(reader.getName()))
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                String passwordNil = reader.getAttributeValue(strings[0], strings[7]);
                // Same nil rule as for the first child, applied to the password value.
                if(!strings[4].equals(passwordNil) && !"".equals(passwordNil))
                {
                    submitapxml.setApia_password(ConverterUtil.convertToString(reader.getElementText()));
                    if(flag != 0)
                        reader.getElementText();
                } else
                {
                    reader.getElementText();
                }
                reader.next();
                if(flag != 0)
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                // Only an end element may follow the second child; a third start element is
                // rejected.
                if(reader.isStartElement())
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
            }
            catch(XMLStreamException e)
            {
                // The inner rethrow is caught by the outer handler too, so a stream error is
                // logged twice and then wrapped.
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                throw e;
            }
            // The shared static is written only when AbstractEngineTransport.z is true, and then
            // it becomes the local flag plus one.
            if(AbstractEngineTransport.z)
            {
                flag++;
                SubmitAPXMLWebServiceStub.z = flag;
            }
            return submitapxml;
        }
        catch(XMLStreamException e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            // Callers receive a checked Exception whose cause is the original stream error.
            throw new Exception(e);
        }
    }

    /**
     * A one-char input has that char XORed with 0x4f before decodeString runs; other lengths pass
     * through unchanged, e.g. 'A' (0x41) becomes 0x0e.
     */
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x4f;
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats with period five: indexes 0, 5 and 10 use 122 and indexes 4 and 9
            // use 79, so 0x0e at index 0 becomes 0x74.
            switch(i % 5)
            {
            case 0:
                key = 122;
                break;

            case 1:
                key = 84;
                break;

            case 2:
                key = 75;
                break;

            case 3:
                key = 26;
                break;

            default:
                key = 79;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes each decoded constant the pooled instance, so equal values share one
        // object.
        return (new String(chars)).intern();
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
     * RuntimeException return type lets callers write throw sneakyThrow(...), but the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        throw (T) thrown;
    }

}
