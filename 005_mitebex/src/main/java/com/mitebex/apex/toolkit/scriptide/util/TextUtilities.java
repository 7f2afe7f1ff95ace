package com.mitebex.apex.toolkit.scriptide.util;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * ScriptIde Text Utilities Class
 */
public class TextUtilities
{
   /**
    * Reads the lines from the reader and writes them to the writer.
    * 
    * @param reader
    *           The buffered reader.
    * @param writer
    *           The buffered writer.
    * @throws IOException
    *            Thrown when any errors occur.
    */
   public static void copy(BufferedReader reader, BufferedWriter writer) throws IOException
   {
      String line;
      
      Validator.nonnull(reader);
      Validator.nonnull(writer);
      
      line = reader.readLine();
      
      while (line != null)
      {
         writer.write(line);
         writer.write("\n");
         line = reader.readLine();
      }
   }


   /**
    * Reads the contents of the reader passed in and returns them as a String.
    * 
    * @param reader
    *           The buffered reader.
    * @throws IOException
    *            If an exception occurred.
    */
   public static String read(BufferedReader reader) throws IOException
   {
      Validator.nonnull(reader);
      
      StringWriter out = new StringWriter();
      BufferedWriter writer = new BufferedWriter(out);
      TextUtilities.copy(reader, writer);
      writer.flush();
      
      return out.toString();
   }


   /**
    * This methods parses the string passed in as a color.
    * <p>
    * The return type is a Color Object.
    * 
    * @param colorCodes The color codes
    * @return The Color Object.
    * @exception IllegalArgumentException
    *               Thrown if the colorCodes string is <code>null</code> or empty.
    */
   public static Color parseColor(String colorCodes)
   {
      Validator.nonempty(colorCodes);
      
      StringTokenizer tokenizer = new StringTokenizer(colorCodes, "");
      
      return new Color(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer
            .nextToken()), Integer.parseInt(tokenizer.nextToken()));
   }


   /**
    * This methods parses the string passed in as a Dimension.
    * <p>
    * The return type is a Dimension Object
    * 
    * @param dimensionCodes The dimension codes.
    * @return The Dimension Object.
    * @exception IllegalArgumentException
    *               Thrown if the dimensionCodes string is <code>null</code> or empty.
    */
   public static Dimension parseDimension(String dimensionCodes)
   {
      Validator.nonempty(dimensionCodes);
      
      StringTokenizer tokenizer = new StringTokenizer(dimensionCodes, "");
      
      return new Dimension(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer
            .nextToken()));
   }


   /**
    * Removes the HTML TAG from the string.
    * 
    * @param inputString
    *           The input string.
    * @return The string without HTML.
    */
   public static String removeHTMLTag(String inputString)
   {
      int startIndex = 0;
      int endIndex = inputString.length() - 1;
      
      int index = inputString.toUpperCase().indexOf(strings[0]);
      if (index >= 0)
      {
         startIndex = index + 6;
      }
      
      index = inputString.toUpperCase().lastIndexOf(strings[1]);
      if (index >= 6)
      {
         endIndex = index - 6;
      }
      
      return inputString.substring(startIndex, endIndex);
   }


   private final static String[] strings;

   static {
      String[] values = new String[2];
      String[] target = values;
      String s = "";
      int state = -1;
      decoding:
      while (true) {
         String s2 = decode(s.toCharArray());
         switch (state) {
         case 0:
            target[1] = s2;
            strings = values;
            break decoding;
         default:
            target[0] = s2;
            target = values;
            state = 0;
            s = "";
         }
      }
   }

@SuppressWarnings("all")
private static String decode(char[] input) {
    char[] data = input;
    int length = data.length;
    for (int i = 0; length > i; i++) {
        data[i] = (char) (data[i] ^ (
                (i % 5 == 0) ? 100 : (i % 5 == 1) ? 32 : (i % 5 == 2) ? 52 : (i % 5 == 3) ? 31 : 61));
    }
    return new String(data).intern();
}

}
