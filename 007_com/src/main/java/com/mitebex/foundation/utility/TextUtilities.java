package com.mitebex.foundation.utility;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class TextUtilities
{
    private static final String[] STRINGS = { decode(""), decode("") };
    
    /**
     * Copies all lines of the <code>in</code> to the <code>out</code>.
     * @param in The input.
     * @param out The output.
     * @throws IOException Thrown if an error occurs reading the <code>in</code> or writing the <code>out</code>.
     */
    public static void copy(BufferedReader in, BufferedWriter out) throws IOException
    {
        Validator.nonnull(in);
        Validator.nonnull(out);
        
        for(String line = in.readLine(); line != null; line = in.readLine())
        {
            out.write(line);
            out.newLine();
        }
    }
    
    /**
     * Reads the text from the <code>in</code> into a <code>String</code>.
     * @param in The <code>BufferedReader</code> to read.
     * @return The <code>String</code> in the <code>in</code>.
     * @throws IOException Thrown if an error occurs reading the <code>in</code>.
     */
    public static String read(BufferedReader in) throws IOException
    {
        Validator.nonnull(in);
        
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        
        copy(in, bw);
        
        bw.flush();
        
        return sw.toString();
    }
    
    /**
     * Parses the given RGB color <code>String</code> into a <code>Color</code>.
     * @param c The RGB color <code>String</code> holding the red, green, and blue color values in decimal form.
     * @return The parsed <code>Color</code>.
     */
    public static Color parseColor(String c)
    {
        Validator.nonempty(c);
        
        StringTokenizer tokens = new StringTokenizer(c, "");
        
        int r = Integer.parseInt(tokens.nextToken());
        int g = Integer.parseInt(tokens.nextToken());
        int b = Integer.parseInt(tokens.nextToken());
        
        return new Color(r, g, b);
    }
    
    /**
     * Parses the given <code>String</code> into a <code>Dimension</code>.
     * @param d The <code>String</code> representing a <code>Dimension</code> in decimal form, holding the width
     *          followed by the height.
     * @return The parsed <code>Dimension</code>.
     */
    public static Dimension parseDimension(String d)
    {
        Validator.nonempty(d);
        
        StringTokenizer tokens = new StringTokenizer(d, "");
        
        int h = Integer.parseInt(tokens.nextToken());
        int w = Integer.parseInt(tokens.nextToken());
        
        return new Dimension(h, w);
    }
    
    /**
     * Formats an XML subtree rooted by the given node.
     * @param node The portion of the DOM tree to extract.
     * @return A String representing the XML subset rooted by the given node.
     * @throws ParserConfigurationException Thrown if there is a problem processing the raw document format 
     *                                      information.
     * @throws TransformerConfigurationException Thrown if the underlying DOM library doesn't support XML
     *                                           transformations.
     * @throws TransformerException Thrown if a problem converting the document to XML is encountered.
     */
    public static String getXMLSubtree(Node node) throws ParserConfigurationException, 
                                                         TransformerConfigurationException, 
                                                         TransformerException 
    {
        Validator.nonnull(node);
        
        DOMSource source = new DOMSource(node);
        Transformer t = TransformerFactory.newInstance().newTransformer();
                        
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        
        t.setOutputProperty(STRINGS[0], STRINGS[1]);
        t.transform(source, result);
        
        return sw.toString();
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
