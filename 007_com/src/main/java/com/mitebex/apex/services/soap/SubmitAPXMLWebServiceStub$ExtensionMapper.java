/*
 * Builds the error for every type the mapper is asked to resolve: getTypeObject never returns a
 * value and always throws an ADBException made from the prefix decoded once at class load.
 */
package com.mitebex.apex.services.soap;

import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;

public class SubmitAPXMLWebServiceStub$ExtensionMapper {

    private static final String prefix;

    // the message prefix is stored XOR-obfuscated
    static {
        char[] buf = "".toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int key;
            // Each char is XORed with a key chosen by its position, in a cycle of five, so index 5
            // uses the same key as index 0.
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 32;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        // The prefix is decoded once, when the class loads, and then reused for every message
        // thrown below.
        prefix = new String(buf).intern();
    }

    public SubmitAPXMLWebServiceStub$ExtensionMapper()
    {
    }

    public static Object getTypeObject(String namespaceURI, String typeName, XMLStreamReader reader)
        throws Exception
    {
        // The message is prefix, namespace URI, a space, then type name; StringBuilder appends a
        // null namespace URI as the text null.
        throw new ADBException((new StringBuilder(prefix)).append(namespaceURI).append(" ").append(typeName).toString());
    }
}
