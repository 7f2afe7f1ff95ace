/*
 * Builds a fixed message prefix once when the class loads and uses it to reject extension-type
 * lookups: getTypeObject never returns a value and always throws an ADBException whose message is
 * the prefix, then the namespace URI, a space and the type name.
 */
package com.mitebex.apex.services.soap;

import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;

/**
 * ExtensionMapper class
 */
@SuppressWarnings({"unchecked", "unused"})
public class SubmitAPXMLWebServiceStub$ExtensionMapper {
    private static final String prefix;

    // Decodes the obfuscated message prefix
    static {
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key cycles through five values by position, so index 7 gives 7 % 5 = 2 and is
            // XORed with 13; the array is changed in place.
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes every use of the prefix refer to one canonical String instance.
        prefix = new String(chars).intern();
    }

    /**
     * No extension types are mapped, so every lookup fails.
     * @param namespaceURI String
     * @param typeName String
     * @param reader XMLStreamReader
     */
    public static java.lang.Object getTypeObject(final String namespaceURI, final String typeName, final XMLStreamReader reader) throws Exception {
        throw new ADBException(new StringBuilder(prefix).append(namespaceURI).append(" ").append(typeName).toString());
    }
}
