/*
 * Converts a one-string SOAP response to and from XML for Axis2's ADB data binding. The text held
 * through setApxml and getApxml becomes the content of a single child element inside the response
 * element. It can be written directly by serialize, produced on demand through getOMElement, or
 * read as pull events from getPullParser. The namespaces and names the class supplies itself come
 * from a string table built in the static initializer, so every method depends on that block
 * having finished. The private writer helpers share the writer's namespace context, reusing
 * prefixes already bound and declaring new ones through generatePrefix and registerPrefix.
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

public class SubmitAPXMLWebServiceStub$SubmitAPXMLResponse implements ADBBean {
    /**
     * Name of the response element, built from table entries 0 (namespace), 8 (local part) and 6
     * (prefix); getOMElement always uses it in place of the name passed in.
     */
    public static final QName MY_QNAME;
    /**
     * The only payload value; null means absent, which serialize writes as an attribute instead of
     * text and getPullParser passes on as a null value.
     */
    protected String localApxml;
    /**
     * Static join point handed to the exception-logging aspect when isReaderMTOMAware catches an
     * error.
     */
    private static final JoinPoint.EnclosingStaticPart joinPoint;
    /**
     * Ten decoded entries, indexed 0 to 9, that supply namespaces, element names, the attribute
     * parts and the reader property name used throughout the class.
     */
    private static final String[] strings;

    // Decodes the string table, then sets up the join point and the element name
    static {
        try {
            String[] strArr = new String[10];
            int i = 0;
            String str = "";
            // The state starts at -1 so the first pass takes the default branch, which stores slot
            // 0 and moves to state 0.
            int i2 = -1;
            decode:
            while (true) {
                String decodeString = decodeString(xorChars(str));
                // Each state stores the current result and selects the next slot: the default
                // branch fills slot 0, case 0 fills slot 1, and so on until case 8 fills slot 9
                // and leaves the loop, giving ten entries in order.
                switch (i2) {
                    case 0:
                        strArr[i] = decodeString;
                        i = 2;
                        str = "";
                        i2 = 1;
                        break;
                    case 1:
                        strArr[i] = decodeString;
                        i = 3;
                        str = "";
                        i2 = 2;
                        break;
                    case 2:
                        strArr[i] = decodeString;
                        i = 4;
                        str = "";
                        i2 = 3;
                        break;
                    case 3:
                        strArr[i] = decodeString;
                        i = 5;
                        str = "";
                        i2 = 4;
                        break;
                    case 4:
                        strArr[i] = decodeString;
                        i = 6;
                        str = "";
                        i2 = 5;
                        break;
                    case 5:
                        strArr[i] = decodeString;
                        i = 7;
                        str = "";
                        i2 = 6;
                        break;
                    case 6:
                        strArr[i] = decodeString;
                        i = 8;
                        str = "";
                        i2 = 7;
                        break;
                    case 7:
                        strArr[i] = decodeString;
                        i = 9;
                        str = "";
                        i2 = 8;
                        break;
                    case 8:
                        strArr[i] = decodeString;
                        break decode;
                    default:
                        strArr[i] = decodeString;
                        i = 1;
                        str = "";
                        i2 = 0;
                        break;
                }
            }
            strings = strArr;
            // AspectJ's Factory takes a source name and the lexical class; Class.forName can fail
            // here, and that failure is rethrown by the catch below.
            Factory factory = new Factory(strings[9], Class.forName(strings[7]));
            joinPoint = factory.makeESJP(decodeString(xorChars("")), factory.makeMethodSig("", decodeString(xorChars("")), strings[7], decodeString(xorChars("")), decodeString(xorChars("")), "", decodeString(xorChars(""))), 880);
            MY_QNAME = new QName(strings[0], strings[8], strings[6]);
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping; the JVM then reports it as a
            // failure of class initialization, and the class cannot be used afterwards.
            throw sneakyThrow(t);
        }
    }

    /**
     * For the class's own namespace (entry 0) this returns the fixed prefix from entry 6, the same
     * prefix MY_QNAME carries; any other namespace gets a new prefix from
     * BeanUtil.getUniquePrefix.
     */
    private static String generatePrefix(String str) {
        return str.equals(strings[0]) ? strings[6] : BeanUtil.getUniquePrefix();
    }

    public String getApxml() {
        return this.localApxml;
    }

    public void setApxml(String str) {
        this.localApxml = str;
    }

    /**
     * Returns true only when the reader reports the property named by entry 5 as Boolean.TRUE; a
     * null or non-Boolean value gives false.
     */
    public static boolean isReaderMTOMAware(XMLStreamReader xMLStreamReader) {
        try {
            return Boolean.TRUE.equals(xMLStreamReader.getProperty(strings[5]));
        } catch (IllegalArgumentException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
            return false;
        }
    }

    @Override // org.apache.axis2.databinding.ADBBean
    public OMElement getOMElement(QName qName, OMFactory oMFactory) throws ADBException {
        // The qName argument is ignored; Axiom's sourced element builds its content from the
        // supplied data source only when the element is first read or serialized.
        return new OMSourcedElementImpl(MY_QNAME, oMFactory, new SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$1(this, this, MY_QNAME, oMFactory));
    }

    @Override // org.apache.axis2.databinding.ADBBean
    public void serialize(QName qName, OMFactory oMFactory, MTOMAwareXMLStreamWriter mTOMAwareXMLStreamWriter) throws XMLStreamException, ADBException {
        int i = SubmitAPXMLWebServiceStub.z;
        String prefix = qName.getPrefix();
        String namespaceURI = qName.getNamespaceURI();
        writeParent:
        {
            // Writes the outer element. When the writer already has a prefix for the namespace it
            // reuses that binding, and with z equal to zero the rest of this block is skipped.
            if (namespaceURI != null) {
                if (mTOMAwareXMLStreamWriter.getPrefix(namespaceURI) != null) {
                    mTOMAwareXMLStreamWriter.writeStartElement(namespaceURI, qName.getLocalPart());
                    if (i == 0) {
                        break writeParent;
                    }
                }
                // Without a prefix from the caller, generatePrefix chooses one, and that prefix is
                // then declared on the element and bound in the writer.
                if (prefix == null) {
                    prefix = generatePrefix(namespaceURI);
                }
                mTOMAwareXMLStreamWriter.writeStartElement(prefix, qName.getLocalPart(), namespaceURI);
                mTOMAwareXMLStreamWriter.writeNamespace(prefix, namespaceURI);
                mTOMAwareXMLStreamWriter.setPrefix(prefix, namespaceURI);
                if (i != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
            }
        }
        // Writes the child element that holds the text, in the namespace from entry 0 with local
        // name entry 1, declaring the namespace only if the writer has no prefix for it yet.
        String str = strings[0];
        writeApxml:
        {
            if (!str.equals("")) {
                if (mTOMAwareXMLStreamWriter.getPrefix(str) == null) {
                    String str2 = generatePrefix(str);
                    mTOMAwareXMLStreamWriter.writeStartElement(str2, strings[1], str);
                    mTOMAwareXMLStreamWriter.writeNamespace(str2, str);
                    mTOMAwareXMLStreamWriter.setPrefix(str2, str);
                    if (i == 0) {
                        break writeApxml;
                    }
                }
                mTOMAwareXMLStreamWriter.writeStartElement(str, strings[1]);
                if (i != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(strings[1]);
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(strings[1]);
            }
        }
        // A null value is written as an attribute built from entries 4, 3 and 2 rather than as
        // text, so the element stays present but empty.
        if (this.localApxml == null) {
            writeAttribute(strings[4], strings[3], strings[2], "", mTOMAwareXMLStreamWriter);
            if (i != 0) {
                mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
            }
        } else {
            mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
        }
        // The first end tag closes the child element and the second closes the outer element,
        // matching the two start tags above.
        mTOMAwareXMLStreamWriter.writeEndElement();
        mTOMAwareXMLStreamWriter.writeEndElement();
    }

    /**
     * Declares the namespace only when the writer has no prefix for it, so a prefix already bound
     * in scope is not declared a second time.
     */
    private void writeAttribute(String str, String str2, String str3, String str4, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (xMLStreamWriter.getPrefix(str2) == null) {
            xMLStreamWriter.writeNamespace(str, str2);
            xMLStreamWriter.setPrefix(str, str2);
        }
        xMLStreamWriter.writeAttribute(str2, str3, str4);
    }

    /**
     * An empty namespace gives an unqualified attribute; any other namespace is first bound
     * through registerPrefix and the attribute is then written in it.
     */
    private void writeAttribute(String str, String str2, String str3, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (str.equals("")) {
            xMLStreamWriter.writeAttribute(str2, str3);
            if (SubmitAPXMLWebServiceStub.z == 0) {
                return;
            }
        }
        registerPrefix(xMLStreamWriter, str);
        xMLStreamWriter.writeAttribute(str, str2, str3);
    }

    /**
     * Writes a QName-valued attribute: the value's namespace is bound first if needed, and a
     * non-blank prefix is put in front of the local part.
     */
    private void writeQNameAttribute(String str, String str2, QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int i = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qName.getNamespaceURI();
        String prefix = xMLStreamWriter.getPrefix(namespaceURI);
        if (prefix == null) {
            prefix = registerPrefix(xMLStreamWriter, namespaceURI);
        }
        String str3;
        if (prefix.trim().length() > 0) {
            str3 = i != 0 ? qName.getLocalPart() : prefix + "" + qName.getLocalPart();
        } else {
            str3 = qName.getLocalPart();
        }
        if (str.equals("")) {
            xMLStreamWriter.writeAttribute(str2, str3);
            if (i == 0) {
                return;
            }
        }
        registerPrefix(xMLStreamWriter, str);
        xMLStreamWriter.writeAttribute(str, str2, str3);
    }

    /**
     * Writes a QName as element text, declaring its namespace when unbound; a blank prefix or a
     * null namespace writes the converted name alone.
     */
    private void writeQName(QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int i = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qName.getNamespaceURI();
        if (namespaceURI != null) {
            String prefix = xMLStreamWriter.getPrefix(namespaceURI);
            if (prefix == null) {
                prefix = generatePrefix(namespaceURI);
                xMLStreamWriter.writeNamespace(prefix, namespaceURI);
                xMLStreamWriter.setPrefix(prefix, namespaceURI);
            }
            if (prefix.trim().length() > 0) {
                xMLStreamWriter.writeCharacters(prefix + "" + ConverterUtil.convertToString(qName));
                if (i == 0) {
                    return;
                }
            }
            xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
            if (i == 0) {
                return;
            }
        }
        xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
    }

    /**
     * Joins the names with single spaces into one text node; a null array writes nothing, and an
     * empty array writes an empty string.
     */
    private void writeQNames(QName[] qNameArr, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int i = SubmitAPXMLWebServiceStub.z;
        if (qNameArr != null) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i2 = 0; i2 < qNameArr.length; i2++) {
                if (i2 > 0) {
                    stringBuffer.append(" ");
                }
                String namespaceURI = qNameArr[i2].getNamespaceURI();
                if (namespaceURI != null) {
                    String prefix = xMLStreamWriter.getPrefix(namespaceURI);
                    // Unlike writeQName, an empty prefix is treated as unbound here and a new one
                    // is generated and declared.
                    if (prefix == null || prefix.length() == 0) {
                        String generatePrefix = generatePrefix(namespaceURI);
                        xMLStreamWriter.writeNamespace(generatePrefix, namespaceURI);
                        xMLStreamWriter.setPrefix(generatePrefix, namespaceURI);
                        prefix = generatePrefix;
                    }
                    if (prefix.trim().length() > 0) {
                        stringBuffer.append(prefix).append("").append(ConverterUtil.convertToString(qNameArr[i2]));
                        if (i == 0) {
                            continue;
                        }
                    }
                    stringBuffer.append(ConverterUtil.convertToString(qNameArr[i2]));
                    if (i == 0) {
                        continue;
                    }
                }
                stringBuffer.append(ConverterUtil.convertToString(qNameArr[i2]));
            }
            xMLStreamWriter.writeCharacters(stringBuffer.toString());
        }
    }

    /**
     * Returns the existing prefix when the namespace is already bound; otherwise it picks a
     * candidate and replaces it while the namespace context maps that prefix to some URI. For
     * example, if the entry 6 prefix is already bound to another namespace, a unique prefix is
     * drawn in its place.
     */
    private String registerPrefix(XMLStreamWriter xMLStreamWriter, String str) throws XMLStreamException {
        int i = SubmitAPXMLWebServiceStub.z;
        String prefix = xMLStreamWriter.getPrefix(str);
        if (prefix == null) {
            prefix = generatePrefix(str);
            if (i != 0) {
                prefix = BeanUtil.getUniquePrefix();
            }
            while (xMLStreamWriter.getNamespaceContext().getNamespaceURI(prefix) != null) {
                prefix = BeanUtil.getUniquePrefix();
            }
            xMLStreamWriter.writeNamespace(prefix, str);
            xMLStreamWriter.setPrefix(prefix, str);
        }
        return prefix;
    }

    @Override // org.apache.axis2.databinding.ADBBean
    public XMLStreamReader getPullParser(QName qName) throws ADBException {
        // ADBXMLStreamReaderImpl reads the first list as alternating element names and values and
        // the second as attributes, which stays empty here.
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        arrayList.add(new QName(strings[0], strings[1]));
        // One name and value pair describes the child element; a null value is kept so the reader
        // sees the element with no content.
        arrayList.add(this.localApxml == null ? null : ConverterUtil.convertToString(this.localApxml));
        return new ADBXMLStreamReaderImpl(qName, arrayList.toArray(), arrayList2.toArray());
    }

    /**
     * Arrays of two or more characters are returned unchanged; a single character is XORed with a
     * constant. The same array is returned in both cases.
     */
    private static char[] xorChars(String str) {
        char[] charArray = str.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        charArray[0] = (char) (charArray[0] ^ 'w');
        return charArray;
    }

    // XORs every character with a five-value repeating key
    private static String decodeString(char[] cArr) {
        int length = cArr.length;
        int i = 0;
        do {
            char c = cArr[i];
            // The key value is chosen by position modulo 5, so position 7 uses the same key as
            // position 2. The array is changed in place before the string is made.
            int i3 = i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 119 : 106 : 105 : 37 : 22;
            cArr[i] = (char) (i3 ^ c);
            i++;
        } while (i < length);
        // Interning means equal decoded strings share one instance.
        return new String(cArr).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
