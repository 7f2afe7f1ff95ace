/*
 * Holds the two string values of a SOAP request, read and set through plain accessors, and turns
 * them into XML for Axis2's ADB data binding. getOMElement wraps the bean in an Axiom element
 * whose content comes from serialize. serialize writes the outer element and then two child
 * elements in a fixed order, apxml first and apia_password second. getPullParser offers the same
 * content as a StAX reader. The private write and prefix helpers share one rule: a namespace is
 * declared on the writer only when no prefix is bound to it yet. The bean's own element names,
 * namespace and prefix come from the strings table, which the static initializer fills before any
 * other member runs.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.foundation.log.ExceptionLogging;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubmitAPXMLWebServiceStub$SubmitAPXML implements ADBBean {
    /**
     * Static join point part handed to the ExceptionLogging aspect when isReaderMTOMAware catches
     * an exception; it is built once in the static initializer.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Qualified name of the outer element, used by getOMElement whatever parentQName is passed in;
     * its namespace is strings[2] and its prefix is strings[7], the same prefix generatePrefix
     * returns for that namespace.
     */
    public static final QName MY_QNAME;
    /**
     * Text of the second child element; when it is null, serialize marks that child with an
     * attribute instead of writing text.
     */
    protected String localApia_password;
    /**
     * Text of the first child element; null is handled the same way as for the password field.
     */
    protected String localApxml;
    // masked string constants, unmasked once in the static initializer
    private static final String[] strings;

    /**
     * Gives the bean's own namespace its fixed prefix, matching MY_QNAME, and every other
     * namespace a fresh prefix from BeanUtil; namespace must not be null, since equals is called
     * on it.
     */
    private static String generatePrefix(String namespace) {
        return namespace.equals(strings[2]) ? strings[7] : BeanUtil.getUniquePrefix();
    }

    public String getApxml() {
        return this.localApxml;
    }

    public void setApxml(String param) {
        this.localApxml = param;
    }

    public String getApia_password() {
        return this.localApia_password;
    }

    public void setApia_password(String param) {
        this.localApia_password = param;
    }

    /**
     * Returns true only when the reader property named by strings[6] is exactly Boolean.TRUE; a
     * null or any other value gives false.
     */
    public static boolean isReaderMTOMAware(XMLStreamReader reader) {
        boolean isReaderMTOMAware = false;
        try {
            isReaderMTOMAware = Boolean.TRUE.equals(reader.getProperty(strings[6]));
        } catch (IllegalArgumentException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
        }
        return isReaderMTOMAware;
    }

    /**
     * The parentQName argument is not used; the element is always named MY_QNAME, and its children
     * are written through serialize when Axiom expands the sourced element.
     */
    public OMElement getOMElement(QName parentQName, OMFactory factory) throws ADBException {
        return new OMSourcedElementImpl(MY_QNAME, factory,
                new SubmitAPXMLWebServiceStub$SubmitAPXML$1(this, this, MY_QNAME, factory));
    }

    /**
     * Writes the outer element named by parentQName, then the child strings[0] holding apxml and
     * the child strings[4] holding apia_password, and closes all three; the writer must be at a
     * point where a new element may start.
     */
    public void serialize(QName parentQName, OMFactory omFactory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException, ADBException {
        // Read once; the extra writes guarded by flag != 0 below happen only when z is nonzero.
        int flag = SubmitAPXMLWebServiceStub.z;
        String prefix = parentQName.getPrefix();
        String namespace = parentQName.getNamespaceURI();
        if (namespace != null) {
            // If the parent's namespace already has a prefix in scope, the element reuses it and
            // writes no declaration; otherwise the caller's prefix, or a generated one when that
            // is null, is declared on the element.
            boolean bound = xmlWriter.getPrefix(namespace) != null;
            if (bound) {
                xmlWriter.writeStartElement(namespace, parentQName.getLocalPart());
            }
            if (!bound || flag != 0) {
                if (prefix == null) {
                    prefix = generatePrefix(namespace);
                }
                xmlWriter.writeStartElement(prefix, parentQName.getLocalPart(), namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(parentQName.getLocalPart());
                }
            }
        } else {
            // A null namespace gives an outer element with no namespace.
            xmlWriter.writeStartElement(parentQName.getLocalPart());
        }
        namespace = strings[2];
        if (!namespace.equals("")) {
            prefix = xmlWriter.getPrefix(namespace);
            if (prefix == null) {
                prefix = generatePrefix(namespace);
                xmlWriter.writeStartElement(prefix, strings[0], namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(namespace, strings[0]);
                }
            } else {
                xmlWriter.writeStartElement(namespace, strings[0]);
            }
            if (flag != 0) {
                xmlWriter.writeStartElement(strings[0]);
            }
        } else {
            xmlWriter.writeStartElement(strings[0]);
        }
        // For a null apxml no text is written; the child instead gets an attribute named from the
        // strings table with an empty value, so the element is still present.
        if (this.localApxml == null) {
            writeAttribute(strings[1], strings[3], strings[5], "", xmlWriter);
            if (flag != 0) {
                xmlWriter.writeCharacters(this.localApxml);
            }
        } else {
            xmlWriter.writeCharacters(this.localApxml);
        }
        // Closes the strings[0] child before the second child opens, so the two are siblings.
        xmlWriter.writeEndElement();
        namespace = strings[2];
        // The second child repeats the same reuse-or-declare namespace handling for strings[4].
        if (!namespace.equals("")) {
            prefix = xmlWriter.getPrefix(namespace);
            if (prefix == null) {
                prefix = generatePrefix(namespace);
                xmlWriter.writeStartElement(prefix, strings[4], namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(namespace, strings[4]);
                }
            } else {
                xmlWriter.writeStartElement(namespace, strings[4]);
            }
            if (flag != 0) {
                xmlWriter.writeStartElement(strings[4]);
            }
        } else {
            xmlWriter.writeStartElement(strings[4]);
        }
        // A null password is handled like a null apxml.
        if (this.localApia_password == null) {
            writeAttribute(strings[1], strings[3], strings[5], "", xmlWriter);
            if (flag != 0) {
                xmlWriter.writeCharacters(this.localApia_password);
            }
        } else {
            xmlWriter.writeCharacters(this.localApia_password);
        }
        xmlWriter.writeEndElement();
        // This last end tag closes the outer element opened at the start.
        xmlWriter.writeEndElement();
    }

    /**
     * Declares the attribute's namespace with the given prefix only when no prefix is bound to it
     * yet, then writes a namespace-qualified attribute, so two calls on one element declare the
     * namespace at most once.
     */
    private void writeAttribute(String prefix, String namespace, String attName, String attValue, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (xmlWriter.getPrefix(namespace) == null) {
            xmlWriter.writeNamespace(prefix, namespace);
            xmlWriter.setPrefix(prefix, namespace);
        }
        xmlWriter.writeAttribute(namespace, attName, attValue);
    }

    private void writeAttribute(String prefix, String namespace, String attName, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (prefix.equals("")) {
            xmlWriter.writeAttribute(namespace, attName);
            if (SubmitAPXMLWebServiceStub.z == 0) {
                return;
            }
        }
        registerPrefix(xmlWriter, prefix);
        xmlWriter.writeAttribute(prefix, namespace, attName);
    }

    /**
     * Resolves a prefix for the QName's namespace, registering one when none is bound, then builds
     * the value from that prefix and the local part, or from the local part alone when the prefix
     * is blank.
     */
    private void writeQNameAttribute(String namespace, String attName, QName qname, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        String attributeNamespace = qname.getNamespaceURI();
        String attributePrefix = xmlWriter.getPrefix(attributeNamespace);
        if (attributePrefix == null) {
            attributePrefix = registerPrefix(xmlWriter, attributeNamespace);
        }
        String attributeValue;
        if (attributePrefix.trim().length() > 0) {
            attributeValue = new StringBuilder(String.valueOf(attributePrefix)).append("").append(qname.getLocalPart()).toString();
            if (flag != 0) {
                attributeValue = qname.getLocalPart();
            }
        } else {
            attributeValue = qname.getLocalPart();
        }
        // An empty attribute namespace writes a plain attribute; any other namespace is registered
        // first and the attribute is qualified by it.
        if (namespace.equals("")) {
            xmlWriter.writeAttribute(attName, attributeValue);
            if (flag == 0) {
                return;
            }
        }
        registerPrefix(xmlWriter, namespace);
        xmlWriter.writeAttribute(namespace, attName, attributeValue);
    }

    /**
     * Writes a QName as element text, first declaring its namespace with generatePrefix if no
     * prefix is bound; a null namespace skips prefix handling and writes the converted QName
     * directly.
     */
    private void writeQName(QName qname, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qname.getNamespaceURI();
        if (namespaceURI != null) {
            String prefix = xmlWriter.getPrefix(namespaceURI);
            if (prefix == null) {
                prefix = generatePrefix(namespaceURI);
                xmlWriter.writeNamespace(prefix, namespaceURI);
                xmlWriter.setPrefix(prefix, namespaceURI);
            }
            if (prefix.trim().length() > 0) {
                xmlWriter.writeCharacters(new StringBuilder(String.valueOf(prefix)).append("").append(ConverterUtil.convertToString(qname)).toString());
                if (flag == 0) {
                    return;
                }
            }
            xmlWriter.writeCharacters(ConverterUtil.convertToString(qname));
            if (flag == 0) {
                return;
            }
        }
        xmlWriter.writeCharacters(ConverterUtil.convertToString(qname));
    }

    /**
     * Writes all QNames as one text node; a null array writes nothing and an empty array writes an
     * empty string. Unlike writeQName, a bound but empty prefix also causes a new declaration
     * here.
     */
    private void writeQNames(QName[] qnames, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        if (qnames != null) {
            StringBuffer stringToWrite = new StringBuffer();
            String prefix = null;
            String namespaceURI = null;
            for (int i = 0; i < qnames.length; i++) {
                // The separator goes before each entry after the first, so three names give two
                // spaces and none trailing.
                if (i > 0) {
                    stringToWrite.append(" ");
                }
                namespaceURI = qnames[i].getNamespaceURI();
                if (namespaceURI != null) {
                    prefix = xmlWriter.getPrefix(namespaceURI);
                    if (prefix == null || prefix.length() == 0) {
                        prefix = generatePrefix(namespaceURI);
                        xmlWriter.writeNamespace(prefix, namespaceURI);
                        xmlWriter.setPrefix(prefix, namespaceURI);
                    }
                    if (prefix.trim().length() > 0) {
                        stringToWrite.append(prefix).append("").append(ConverterUtil.convertToString(qnames[i]));
                        if (flag == 0) {
                            continue;
                        }
                    }
                    stringToWrite.append(ConverterUtil.convertToString(qnames[i]));
                    if (flag == 0) {
                        continue;
                    }
                }
                stringToWrite.append(ConverterUtil.convertToString(qnames[i]));
            }
            xmlWriter.writeCharacters(stringToWrite.toString());
        }
    }

    /**
     * Returns the prefix already bound to the namespace if there is one; otherwise it picks an
     * unbound candidate and declares it, so on return the result is always bound to the namespace.
     */
    private String registerPrefix(XMLStreamWriter xmlWriter, String namespace) throws XMLStreamException {
        String prefix = xmlWriter.getPrefix(namespace);
        if (prefix != null) {
            return prefix;
        }
        prefix = generatePrefix(namespace);
        if (SubmitAPXMLWebServiceStub.z != 0) {
            prefix = BeanUtil.getUniquePrefix();
        }
        // keep drawing prefixes until one is not yet bound
        while (xmlWriter.getNamespaceContext().getNamespaceURI(prefix) != null) {
            prefix = BeanUtil.getUniquePrefix();
        }
        xmlWriter.writeNamespace(prefix, namespace);
        xmlWriter.setPrefix(prefix, namespace);
        return prefix;
    }

    /**
     * Builds the same content as serialize for pull parsing: elementList alternates each child's
     * QName with its text, apxml then password, and there are no attributes. Null fields stay as
     * null entries rather than being dropped, so names and values stay paired.
     */
    public XMLStreamReader getPullParser(QName qName) throws ADBException {
        ArrayList<Object> attribList = new ArrayList<>();
        ArrayList<Object> elementList = new ArrayList<>();
        elementList.add(new QName(strings[2], strings[0]));
        elementList.add(this.localApxml == null ? null : ConverterUtil.convertToString(this.localApxml));
        elementList.add(new QName(strings[2], strings[4]));
        elementList.add(this.localApia_password == null ? null : ConverterUtil.convertToString(this.localApia_password));
        return new ADBXMLStreamReaderImpl(qName, elementList.toArray(), attribList.toArray());
    }

    static {
        try {
            // Eleven entries, indices 0 to 10; strings is assigned before Factory and MY_QNAME are
            // built because both read from it.
            String[] decoded = new String[11];
            decoded[0] = toText(toChars(""));
            decoded[1] = toText(toChars(""));
            decoded[2] = toText(toChars(""));
            decoded[3] = toText(toChars(""));
            decoded[4] = toText(toChars(""));
            decoded[5] = toText(toChars(""));
            decoded[6] = toText(toChars(""));
            decoded[7] = toText(toChars(""));
            decoded[8] = toText(toChars(""));
            decoded[9] = toText(toChars(""));
            decoded[10] = toText(toChars(""));
            strings = decoded;
            // Class.forName can throw a checked exception; it and anything else thrown in this
            // block reach the catch below.
            Factory factory = new Factory(strings[8], Class.forName(strings[10]));
            ajc$tjp_0 = factory.makeESJP(toText(toChars("")),
                    factory.makeMethodSig("", toText(toChars("")), strings[10], toText(toChars("")),
                            toText(toChars("")), "", toText(toChars(""))), 387);
            MY_QNAME = new QName(strings[2], strings[9], strings[7]);
        } catch (Throwable th) {
            // Rethrows the original throwable unwrapped; class initialization then fails and later
            // uses of the class fail too.
            throw rethrow(th);
        }
    }

    /**
     * Erasure makes the cast to T a no-op, so any throwable, checked or not, leaves unchanged
     * without being declared; the RuntimeException return type only lets callers write throw
     * rethrow(th) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // first unmasking step: single-character values get an extra XOR on their only character
    private static char[] toChars(String key) {
        // Arrays of two or more characters are returned unchanged, which leaves all of their
        // unmasking to toText.
        char[] buf = key.toCharArray();
        int length;
        do {
            length = buf.length;
            if (length >= 2) {
                return buf;
            }
        } while (length == 0);
        buf[0] ^= 0x49;
        return buf;
    }

    // second unmasking step: XOR with a repeating five-value key
    private static String toText(char[] buf) {
        // Each character is XORed in place with the key for its position modulo 5, so positions 0,
        // 5 and 10 share one key.
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 73;
                    break;
            }
            buf[index] = (char) (buf[index] ^ key);
            index++;
        } while (index < buf.length);
        // Interning makes equal results share one String instance.
        return new String(buf).intern();
    }
}
