/*
 * Reads a SubmitAPXMLWebServiceStub$SubmitAPXML from an XMLStreamReader. The static initializer
 * builds the string table and an AspectJ join-point descriptor once. parse uses the table for the
 * names it matches and for error text, and passes the join point to ExceptionLogging with each
 * XMLStreamException. parse skips to the first tag and hands the reader to ExtensionMapper when
 * the attribute read into fullTypeName names a different type. Otherwise it expects the apxml
 * child and then the apia_password child, in that order, before the closing tag. Any other shape
 * raises an ADBException.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Factory class that keeps the parse method
 */
@SuppressWarnings({"unchecked", "unused"})
public class SubmitAPXMLWebServiceStub$SubmitAPXML$Factory  {
    // Built once in the static block and passed with every XMLStreamException to the
    // ExceptionLogging aspect.
    private static final JoinPoint.EnclosingStaticPart joinPoint;
    // Eleven constants: parse uses indexes 0 to 8, and the Factory takes 9 as its source name and
    // 10 as the class to load.
    private static final String[] strings;

    static {
        try {
            final String[] array = new String[11];
            array[0] = decode(toChars(""));
            array[1] = decode(toChars(""));
            array[2] = decode(toChars(""));
            array[3] = decode(toChars(""));
            array[4] = decode(toChars(""));
            array[5] = decode(toChars(""));
            array[6] = decode(toChars(""));
            array[7] = decode(toChars(""));
            array[8] = decode(toChars(""));
            array[9] = decode(toChars(""));
            array[10] = decode(toChars(""));
            strings = array;
            // Class.forName fails if the class named by strings[10] cannot be loaded, and that
            // failure goes to the catch below.
            final Factory factory = new Factory(strings[9], Class.forName(strings[10]));
            joinPoint = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[10], decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))), 717);
        } catch (Throwable thrown) {
            // A non-Error throwable escaping here reaches callers of this class as
            // ExceptionInInitializerError; the throw keyword lets the compiler see that the final
            // fields are never left unassigned.
            throw rethrow(thrown);
        }
    }

    /**
     * Reads a SubmitAPXML element from the stream.
     * @param reader XMLStreamReader
     */
    public static SubmitAPXMLWebServiceStub$SubmitAPXML parse(final XMLStreamReader reader) throws Exception {
        // Read once per call; when nonzero, parse advances the reader extra times and can never
        // reach the return below.
        final int flag = SubmitAPXMLWebServiceStub.z;
        final SubmitAPXMLWebServiceStub$SubmitAPXML object = new SubmitAPXMLWebServiceStub$SubmitAPXML();
        try {
            try {
                if (flag != 0) {
                    reader.next();
                }
                // Skips text, comments and other non-tag events until the reader rests on a start
                // or end tag.
                while (!reader.isStartElement() && !reader.isEndElement()) {
                    reader.next();
                }
                if (reader.getAttributeValue(strings[4], strings[1]) != null) {
                    final String fullTypeName = reader.getAttributeValue(strings[4], strings[1]);
                    if (fullTypeName != null) {
                        String nsPrefix = null;
                        if (fullTypeName.indexOf("") > -1) {
                            nsPrefix = fullTypeName.substring(0, fullTypeName.indexOf(""));
                        }
                        nsPrefix = nsPrefix == null ? "" : nsPrefix;
                        final String typeName = fullTypeName.substring(fullTypeName.indexOf("") + 1);
                        // Parsing continues here only when typeName equals strings[8]; any other
                        // name is delegated, and ExtensionMapper always throws for it.
                        if (!strings[8].equals(typeName)) {
                            return (SubmitAPXMLWebServiceStub$SubmitAPXML)SubmitAPXMLWebServiceStub$ExtensionMapper.getTypeObject(reader.getNamespaceContext().getNamespaceURI(nsPrefix), typeName, reader);
                        }
                    }
                }
            }
            catch (XMLStreamException ex) {
                // Logged here and again by the outer handler
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, joinPoint);
                throw ex;
            }
            final Vector vector = new Vector();
            // Moves past the outer start tag toward its first child.
            reader.next();
            if (flag != 0) {
                reader.next();
            }
            while (!reader.isStartElement() && !reader.isEndElement()) {
                reader.next();
            }
            // The first child must match this namespace and local name; otherwise the throw at the
            // end adds the reader's current local name to strings[3].
            if (reader.isStartElement() && new QName(strings[6], strings[5]).equals(reader.getName())) {
                final String nillable = reader.getAttributeValue(strings[4], strings[0]);
                // An absent attribute is null, which passes both tests, so the text is read; if
                // the attribute equals strings[7] or is empty, apxml is left unset.
                if (!strings[7].equals(nillable) && !"".equals(nillable)) {
                    object.setApxml(ConverterUtil.convertToString(reader.getElementText()));
                    if (flag != 0) {
                        reader.getElementText();
                    }
                }
                else {
                    // Still consumes the element content so the reader ends on the child's end
                    // tag.
                    reader.getElementText();
                }
                // Steps past the apxml end tag to the next tag, where the password child is
                // expected.
                reader.next();
                while (!reader.isStartElement() && !reader.isEndElement()) {
                    reader.next();
                }
                // Same rule as for apxml: the attribute value decides whether apia_password is set
                // or the text is just skipped.
                if (reader.isStartElement() && new QName(strings[6], strings[2]).equals(reader.getName())) {
                    final String passwordNillable = reader.getAttributeValue(strings[4], strings[0]);
                    if (!strings[7].equals(passwordNillable) && !"".equals(passwordNillable)) {
                        object.setApia_password(ConverterUtil.convertToString(reader.getElementText()));
                        if (flag != 0) {
                            reader.getElementText();
                        }
                    }
                    else {
                        reader.getElementText();
                    }
                    reader.next();
                    // After the password element, the next tag must be an end tag; a third child
                    // start tag is rejected with its local name.
                    if (flag == 0) {
                        while (!reader.isStartElement() && !reader.isEndElement()) {
                            reader.next();
                        }
                        if (reader.isStartElement()) {
                            throw new ADBException(new StringBuilder(strings[3]).append(reader.getLocalName()).toString());
                        }
                        return object;
                    }
                }
                // Reached when the second child is missing or misnamed, or when flag is nonzero.
                throw new ADBException(new StringBuilder(strings[3]).append(reader.getLocalName()).toString());
            }
            throw new ADBException(new StringBuilder(strings[3]).append(reader.getLocalName()).toString());
        }
        catch (XMLStreamException ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, joinPoint);
            // Callers receive a plain Exception whose cause is the stream error, after it has been
            // logged.
            throw new Exception(ex);
        }
    }
    
    // First step of decoding an obfuscated string constant
    private static char[] toChars(final String s) {
        final char[] array = s.toCharArray();
        // Only one-character arrays get this extra XOR; after decode the character has been XORed
        // with 6 and then 36.
        if (array.length == 1) {
            array[0] ^= 6;
        }
        return array;
    }
    
    // Second step of decoding an obfuscated string constant
    private static String decode(final char[] array) {
        // The key is chosen by index modulo 5, so indexes 0 and 5 both use 36; the caller's array
        // is overwritten in place.
        for (int n = 0; n < array.length; n++) {
            final int key;
            switch (n % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 6;
                    break;
            }
            array[n] = (char) (array[n] ^ key);
        }
        return new String(array).intern();
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
