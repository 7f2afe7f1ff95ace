/*
 * Wraps a writer so that the constructor writes an opening header built from a version, a root
 * name and a namespace. Closing the writer writes a matching trailer that names the same root.
 * Content written between construction and close() lands between the two. The header and trailer
 * mix arguments with text decoded once into STRINGS.
 */
package com.mitebex.foundation.utility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

class XStreamWriter extends BufferedWriter
{
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode("") };
    
    /**
     * Kept from the constructor so that close() can repeat the same root name in the trailer.
     */
    private String rootName;
    
    public XStreamWriter(Writer out, String version, String rootName, String xsiNamespace) throws IOException
    {
        super(out);
        
        this.rootName = rootName;
        
        // The output follows the order of these appends, not the index order: STRINGS[0], version,
        // STRINGS[3], root name, STRINGS[1], namespace, STRINGS[2].
        this.append(STRINGS[0]);
        this.append(version);
        this.append(STRINGS[3]);
        this.append("");
        this.append(rootName);
        this.append(STRINGS[1]);
        this.append(xsiNamespace);
        this.append(STRINGS[2]);
    }
    
    @Override
    public void close() throws IOException
    {
        // The trailer is appended before super.close() flushes the buffer; appending after it
        // would fail on a closed stream.
        this.append(STRINGS[4]);
        this.append(rootName);
        this.append("");
        
        super.close();
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2
            // and so uses key 95, and index 10 wraps back to key 7.
            switch (i % 5)
            {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The decoded text is interned, so equal constants share one String instance.
        return new String(chars).intern();
    }
}
