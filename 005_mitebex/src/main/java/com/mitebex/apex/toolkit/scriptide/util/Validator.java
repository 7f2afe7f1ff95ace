package com.mitebex.apex.toolkit.scriptide.util;

import java.io.File;
import java.util.Vector;

/**
 * ScriptIde Text Validator Class
 */
public class Validator
{
   public static boolean enabled = false;
   
   /**
    * This method validates the passed in object is not <code>null</code>.
    * @param object The object value.
    * @exception IllegalArgumentException
    *               If the passed in object is <code>null</code>.
    */
   public static void nonnull(Object object)
   {
      if (object == null)
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[7]);
   }
   
   /**
    * This method validates the passed in text is not <code>null</code> and is not empty.
    * @param text The text value.
    * @exception IllegalArgumentException
    *               If the passed in text is <code>null</code> or empty.
    */
   public static void nonempty(String text)
   {
      Validator.nonnull(text);
      if (text.trim().length() == 0)
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[2]);
   }
   
   
   /**
    * This method validates that the file path passed in reference a file on the file system.
    * <p>
    * @param dirPath
    *           The file.
    * @exception IllegalArgumentException
    *               if the passed in dirPath does not validate.
    */
   public static void filePath(File dirPath)
   {
      Validator.nonnull(dirPath);
      
      if (!dirPath.exists())
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[0], dirPath.getAbsolutePath());
      
      if (!dirPath.isFile())
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[10], dirPath.getAbsolutePath());
   }
   
   
   /**
    * This method validates that the directory path passed in reference a directory on the file
    * system.
    * <p>
    * @param dirPath
    *           The directory.
    * @exception IllegalArgumentException
    *               if the passed in dirPath does not validate.
    */
   public static void dirPath(File dirPath)
   {
      Validator.nonnull(dirPath);
      
      if (!dirPath.exists())
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[0], dirPath.getAbsolutePath());
      
      if (!dirPath.isDirectory())
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[1], dirPath.getAbsolutePath());
   }
   
   
   /**
    * This method validates that the file path passed in does not reference a directory.
    * <p>
    * @param dirPath
    *           The file.
    * @exception IllegalArgumentException
    *               if the passed in dirPath does not validate.
    */
   public static void notDirPath(File dirPath)
   {
      Validator.nonnull(dirPath);
      
      if ((dirPath.exists()))
      {
         if (dirPath.isDirectory())
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                  strings[9], dirPath.getAbsolutePath());
      }
   }
   
   
   /**
    * This method validates that the text does not contain a prohibited sequence, such as one
    * that would end an XML CDATA section.
    * @param cdataString The text value.
    * @exception IllegalArgumentException
    *               If the passed in text contains the prohibited sequence.
    */
   public static void cdata(String cdataString)
   {
      Validator.nonnull(cdataString);
      
      if (cdataString.contains(strings[6]))
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[5], cdataString);
   }
   
   
   /**
    * This method validates that the value provided is between the min and max values.
    * <p>
    * 
    * @param value
    *           The int value to validate.
    * @param min
    *           The minimum the value can be.
    * @param max
    *           The maximum the value can be.
    * @exception IllegalArgumentException
    *               Thrown if the value is not between the range.
    */
   public static void inRange(int value, int min, int max)
   {
      if (value < min || value > max)
         throw StandardExceptions
               .newInstance(IllegalArgumentException.class, strings[8],
                     value, min, max);
   }
   
   
   /**
    * This method validates that the value given is greater than zero.
    * <p>
    * 
    * @param value
    *           The int value to validate.
    * @exception IllegalArgumentException
    *               Thrown if the int is equals zero or less tha zero.
    */
   public static void positive(int value)
   {
      if (value <= 0)
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[3], value);
   }
   
   
   /**
    * This method validates that the value given is greater than zero.
    * <p>
    * 
    * @param value
    *           The long value to validate.
    * @exception IllegalArgumentException
    *               Thrown if the long is equals zero or less tha zero.
    */
   public static void positive(long value)
   {
      if (value <= 0)
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[3], value);
   }
   
   
   /**
    * This method validates the list passed in contains the Object passed in.
    * 
    * @param list
    *           The list to search.
    * @param object
    *           The object to search for.
    * @exception IllegalArgumentException
    *               Thrown if the value is not in the list.
    */
   public static void contains(Vector list, Object object)
   {
      Validator.nonnull(list);
      Validator.nonnull(object);
      
      if (!list.contains(object))
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[4], object.toString());
   }
   
   
   /**
    * This method validates the list passed in does not contain the Object passed in.
    * 
    * @param list
    *           The list to search.
    * @param object
    *           The object to search for.
    * @exception IllegalArgumentException
    *               Thrown if the value is already in the list.
    */
   public static void doesNotContain(Vector list, Object object)
   {
      Validator.nonnull(list);
      Validator.nonnull(object);
      
      if (list.contains(object))
         throw StandardExceptions.newInstance(IllegalArgumentException.class,
               strings[11], object.toString());
   }


   private final static String[] strings;

   static {
      String[] values = new String[12];
      String[] target = values;
      String s = "";
      int state = -1;
      decoding:
      while (true) {
         String s2 = decode(s.toCharArray());
         switch (state) {
         case 0:
            target[1] = s2;
            target = values;
            state = 1;
            s = "";
            break;
         case 1:
            target[2] = s2;
            target = values;
            state = 2;
            s = "";
            break;
         case 2:
            target[3] = s2;
            target = values;
            state = 3;
            s = "";
            break;
         case 3:
            target[4] = s2;
            target = values;
            state = 4;
            s = "";
            break;
         case 4:
            target[5] = s2;
            target = values;
            state = 5;
            s = "";
            break;
         case 5:
            target[6] = s2;
            target = values;
            state = 6;
            s = "";
            break;
         case 6:
            target[7] = s2;
            target = values;
            state = 7;
            s = "";
            break;
         case 7:
            target[8] = s2;
            target = values;
            state = 8;
            s = "";
            break;
         case 8:
            target[9] = s2;
            target = values;
            state = 9;
            s = "";
            break;
         case 9:
            target[10] = s2;
            target = values;
            state = 10;
            s = "";
            break;
         case 10:
            target[11] = s2;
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
                (i % 5 == 0) ? 35 : (i % 5 == 1) ? 60 : (i % 5 == 2) ? 6 : (i % 5 == 3) ? 46 : 124));
    }
    return new String(data).intern();
}

}
