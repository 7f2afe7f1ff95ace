/*
 * Binds one SOAP response element that carries a single optional text value, so Axis2 can turn it
 * into XML and back. The value is held in a field, and three paths read it. serialize writes the
 * response element and its one child element through a StAX writer. getOMElement wraps the bean in
 * a lazily built Axiom element, and getPullParser exposes the same content as a pull reader. A
 * table of strings filled once in the static block supplies the namespaces, element names and
 * attribute names used throughout, so the static block must finish before any method runs.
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

public class SubmitAPXMLWebServiceStub$SubmitAPXMLResponse
implements ADBBean {

    /**
     * Qualified name of the response element, used by getOMElement as the name of the element it
     * builds.
     */
    public static final QName MY_QNAME;
    /**
     * Text content of the child element; null is written as an attribute marker with no text
     * instead of as characters.
     */
    protected String localApxml;
    /**
     * Join-point descriptor passed to the exception-logging aspect when isReaderMTOMAware catches
     * an exception.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Lookup table filled once in the static block; the methods below index into it and never
     * change it.
     */
    private static final String[] strings;

    static {
        // The order matters: the table is filled first, because both the aspect factory and
        // MY_QNAME read from it.
        try {
            String[] decoded = new String[10];
            for (int index = 0; index < decoded.length; index++) {
                decoded[index] = decode(toChars(""));
            }
            strings = decoded;
            Factory factory = new Factory(strings[7], Class.forName(strings[9]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[9], decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 880);
            MY_QNAME = new QName(strings[1], strings[8], strings[2]);
        }
        catch (Throwable undeclared) {
            // Any failure is rethrown as it is, without being wrapped, so class initialization
            // fails and none of the static fields is ever used half set.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Returns the prefix fixed in MY_QNAME when the namespace is the one this bean uses, and
     * otherwise a fresh unique prefix from BeanUtil; a null argument throws from equals.
     */
    private static String generatePrefix(String string) {
        if (string.equals(strings[1])) {
            return strings[2];
        }
        return BeanUtil.getUniquePrefix();
    }

    public String getApxml() {
        return this.localApxml;
    }

    public void setApxml(String string) {
        this.localApxml = string;
    }

    /**
     * True only when the reader reports this property as Boolean.TRUE; null or any other value
     * gives false.
     */
    public static boolean isReaderMTOMAware(XMLStreamReader xMLStreamReader) {
        try {
            return Boolean.TRUE.equals(xMLStreamReader.getProperty(strings[6]));
        }
        catch (IllegalArgumentException illegalArgumentException) {
            // A reader that rejects the property name is logged through the aspect and then
            // treated as not MTOM-aware, not as an error.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(illegalArgumentException, ajc$tjp_0);
            return false;
        }
    }

    public OMElement getOMElement(QName parentQName, OMFactory oMFactory) throws ADBException {
        // The bean itself is the source of the element's content, so changes made through setApxml
        // before the element is expanded appear in the output.
        SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$1 dataSource = new SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$1(this, this, MY_QNAME, oMFactory);
        return new OMSourcedElementImpl(MY_QNAME, oMFactory, dataSource);
    }

    public void serialize(QName qName, OMFactory oMFactory, MTOMAwareXMLStreamWriter mTOMAwareXMLStreamWriter) throws XMLStreamException, ADBException {
        // control flag shared with the enclosing stub; 0 selects the regular path
        int mode = SubmitAPXMLWebServiceStub.z;
        // On the regular path the outer element is written qualified if its namespace is already
        // bound on the writer. If not, it gets a prefix from the QName or generatePrefix and a
        // fresh declaration. A null namespace gives an unqualified element.
        String prefix = qName.getPrefix();
        String namespaceURI = qName.getNamespaceURI();
        startElement: {
            if (namespaceURI != null) {
                if (mTOMAwareXMLStreamWriter.getPrefix(namespaceURI) != null) {
                    mTOMAwareXMLStreamWriter.writeStartElement(namespaceURI, qName.getLocalPart());
                    if (mode == 0) {
                        break startElement;
                    }
                }
                if (prefix == null) {
                    prefix = generatePrefix(namespaceURI);
                }
                mTOMAwareXMLStreamWriter.writeStartElement(prefix, qName.getLocalPart(), namespaceURI);
                mTOMAwareXMLStreamWriter.writeNamespace(prefix, namespaceURI);
                mTOMAwareXMLStreamWriter.setPrefix(prefix, namespaceURI);
                if (mode != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
            }
        }
        // The child element always uses the table's namespace; when that namespace is not yet
        // bound, it is declared with a prefix from generatePrefix, and when it is empty, the child
        // is unqualified.
        String elementNamespace = strings[1];
        childElement: {
            if (!elementNamespace.equals("")) {
                if (mTOMAwareXMLStreamWriter.getPrefix(elementNamespace) == null) {
                    String elementPrefix = generatePrefix(elementNamespace);
                    mTOMAwareXMLStreamWriter.writeStartElement(elementPrefix, strings[0], elementNamespace);
                    mTOMAwareXMLStreamWriter.writeNamespace(elementPrefix, elementNamespace);
                    mTOMAwareXMLStreamWriter.setPrefix(elementPrefix, elementNamespace);
                    if (mode == 0) {
                        break childElement;
                    }
                }
                mTOMAwareXMLStreamWriter.writeStartElement(elementNamespace, strings[0]);
                if (mode != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(strings[0]);
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(strings[0]);
            }
        }
        // For a null value the child element gets an attribute and no text, so a null string is
        // never passed to writeCharacters on the regular path.
        if (this.localApxml == null) {
            this.writeAttribute(strings[4], strings[5], strings[3], "", mTOMAwareXMLStreamWriter);
            if (mode != 0) {
                mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
            }
        } else {
            mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
        }
        // Two end tags close the child element first, then the outer element opened above.
        mTOMAwareXMLStreamWriter.writeEndElement();
        mTOMAwareXMLStreamWriter.writeEndElement();
    }

    /**
     * Declares the prefix only when the namespace is still unbound, so writing a second attribute
     * in the same namespace does not repeat the declaration.
     */
    private void writeAttribute(String prefix, String namespace, String attributeName, String attributeValue, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (xMLStreamWriter.getPrefix(namespace) == null) {
            xMLStreamWriter.writeNamespace(prefix, namespace);
            xMLStreamWriter.setPrefix(prefix, namespace);
        }
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    /**
     * An empty namespace yields a plain attribute; any other namespace is first bound through
     * registerPrefix, which may pick a new prefix.
     */
    private void writeAttribute(String namespace, String attributeName, String attributeValue, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (namespace.equals("")) {
            xMLStreamWriter.writeAttribute(attributeName, attributeValue);
            if (SubmitAPXMLWebServiceStub.z == 0) return;
        }
        this.registerPrefix(xMLStreamWriter, namespace);
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    private void writeQNameAttribute(String namespace, String attributeName, QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        // The value's namespace is bound before the attribute is written, so the prefix inside the
        // value resolves on the same element.
        String valueNamespace = qName.getNamespaceURI();
        String valuePrefix = xMLStreamWriter.getPrefix(valueNamespace);
        if (valuePrefix == null) {
            valuePrefix = this.registerPrefix(xMLStreamWriter, valueNamespace);
        }
        String attributeValue;
        // A blank prefix after trimming, such as the default namespace, leaves only the local part
        // in the value.
        if (valuePrefix.trim().length() > 0) {
            attributeValue = new StringBuffer().append(valuePrefix).append("").append(qName.getLocalPart()).toString();
            if (mode != 0) {
                attributeValue = qName.getLocalPart();
            }
        } else {
            attributeValue = qName.getLocalPart();
        }
        if (namespace.equals("")) {
            xMLStreamWriter.writeAttribute(attributeName, attributeValue);
            if (mode == 0) return;
        }
        this.registerPrefix(xMLStreamWriter, namespace);
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    private void writeQName(QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qName.getNamespaceURI();
        // A null namespace skips prefix lookup and writes the converted name as it is.
        if (namespaceURI != null) {
            String prefix = xMLStreamWriter.getPrefix(namespaceURI);
            // Only a null prefix triggers a new declaration here, unlike writeQNames, which also
            // redeclares an empty prefix.
            if (prefix == null) {
                prefix = generatePrefix(namespaceURI);
                xMLStreamWriter.writeNamespace(prefix, namespaceURI);
                xMLStreamWriter.setPrefix(prefix, namespaceURI);
            }
            if (prefix.trim().length() > 0) {
                xMLStreamWriter.writeCharacters(new StringBuffer().append(prefix).append("").append(ConverterUtil.convertToString(qName)).toString());
                if (mode == 0) return;
            }
            xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
            if (mode == 0) return;
        }
        xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
    }

    private void writeQNames(QName[] qNames, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        // A null array writes nothing at all, while an empty array writes one empty text node.
        if (qNames == null) return;
        StringBuffer stringBuffer = new StringBuffer();
        for (int index = 0; index < qNames.length; index++) {
            // Items are separated by single spaces, so three names produce two separators.
            if (index > 0) {
                stringBuffer.append(" ");
            }
            String namespaceURI = qNames[index].getNamespaceURI();
            if (namespaceURI != null) {
                String prefix = xMLStreamWriter.getPrefix(namespaceURI);
                // Both an unbound namespace and an empty prefix get a generated prefix and a new
                // declaration.
                if (prefix == null || prefix.length() == 0) {
                    prefix = generatePrefix(namespaceURI);
                    xMLStreamWriter.writeNamespace(prefix, namespaceURI);
                    xMLStreamWriter.setPrefix(prefix, namespaceURI);
                }
                if (prefix.trim().length() > 0) {
                    stringBuffer.append(prefix).append("").append(ConverterUtil.convertToString(qNames[index]));
                    if (mode == 0) continue;
                }
                stringBuffer.append(ConverterUtil.convertToString(qNames[index]));
                if (mode == 0) continue;
            }
            stringBuffer.append(ConverterUtil.convertToString(qNames[index]));
        }
        xMLStreamWriter.writeCharacters(stringBuffer.toString());
    }

    private String registerPrefix(XMLStreamWriter xMLStreamWriter, String namespace) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        // An already bound namespace returns its existing prefix with nothing written.
        String prefix = xMLStreamWriter.getPrefix(namespace);
        if (prefix == null) {
            prefix = generatePrefix(namespace);
            // The loop alternates between checking and drawing. If the first candidate from
            // generatePrefix is already bound in the namespace context, checkPrefix becomes false,
            // the next pass draws a unique prefix, and the pass after that checks it. Declaration
            // happens only on a free prefix.
            boolean checkPrefix = mode == 0;
            // keep drawing unique prefixes until one is not bound yet
            while (true) {
                if (checkPrefix) {
                    if (xMLStreamWriter.getNamespaceContext().getNamespaceURI(prefix) == null) {
                        xMLStreamWriter.writeNamespace(prefix, namespace);
                        xMLStreamWriter.setPrefix(prefix, namespace);
                        return prefix;
                    }
                    checkPrefix = false;
                } else {
                    prefix = BeanUtil.getUniquePrefix();
                    checkPrefix = true;
                }
            }
        }
        return prefix;
    }

    public XMLStreamReader getPullParser(QName qName) throws ADBException {
        // ADBXMLStreamReaderImpl reads the element list as name and value pairs, so the child
        // QName comes first and then its text or null; no attributes are supplied.
        ArrayList<Object> elementList = new ArrayList<Object>();
        ArrayList<Object> attributeList = new ArrayList<Object>();
        elementList.add(new QName(strings[1], strings[0]));
        elementList.add(this.localApxml == null ? null : ConverterUtil.convertToString(this.localApxml));
        // qName names the outer element that the reader reports around the pair.
        return new ADBXMLStreamReaderImpl(qName, elementList.toArray(), attributeList.toArray());
    }

    /**
     * Arrays of two or more characters are returned unchanged; a one-character array has that
     * character XORed with a constant, in place.
     */
    private static char[] toChars(String string) {
        char[] chars = string.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) return chars;
        } while (length == 0);
        chars[0] = (char)(chars[0] ^ 0x57);
        return chars;
    }

    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        // every character is xor-ed with a five-value rotating key
        do {
            int key;
            // The key depends only on the position modulo five. For example, index 7 gives 7 % 5 =
            // 2 and uses the third key, and index 10 wraps back to the first key.
            switch (index % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);
        // The array is changed in place, and the result is interned, so equal results share one
        // String instance.
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T)throwable;
    }

}
