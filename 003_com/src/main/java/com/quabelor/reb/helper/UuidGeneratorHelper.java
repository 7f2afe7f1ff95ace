/*
 * Produces random strings by indexing the shared CHARS table with Math.random(). One form draws
 * each character from a leading slice of that table for a caller-given length. The other builds a
 * fixed 36-character string with dashes and a version digit at set positions.
 */
package com.quabelor.reb.helper;

public class UuidGeneratorHelper {
   private static final char[] CHARS = decode("").toCharArray();
   
   private UuidGeneratorHelper() {}
   
   public static String uuid(int length) {
      return uuid(length, CHARS.length);
   }
   
   /**
    * The second argument lets callers draw only from the first alphaSetLength entries of CHARS,
    * and a value above the table size is rejected. Math.random() is in [0,1), so the index stays
    * below alphaSetLength: with 10, each index falls in 0..9. A negative length makes the array
    * allocation throw.
    */
   public static String uuid(int length, int alphaSetLength) {
      if (alphaSetLength > CHARS.length) {
         throw new IllegalArgumentException();
      }
      char[] uuid = new char[length];
       
      for (int i = 0; i < length; i++) {
         uuid[i] = CHARS[(int)(Math.random() * alphaSetLength)];
      }
       
      return new String(uuid);
   }
   
   /**
    * Builds a string in the layout of a version 4 UUID.
    */
    public static String uuid() {
       char[] newUuid = new char[36];
       int r;
      
       // These slots are filled first so that the loop below, which fills only slots still holding
       // the zero char, leaves them untouched.
       newUuid[8] = newUuid[13] = newUuid[18] = newUuid[23] = '-';
       newUuid[14] = '4';
       
       for (int i = 0; i < 36; i++) {
         if (newUuid[i] == 0) {
           r = (int) (Math.random() * 16);
           // Slot 19 keeps only the low two bits of r and sets bit 3, so its index lies in 8..11;
           // for example r = 13 gives (13 & 3) | 8 = 9. Every other slot uses r directly, in
           // 0..15.
           newUuid[i] = CHARS[(i == 19) ? (r & 0x3) | 0x8 : r & 0xf];
         }
       }
       
       return new String(newUuid);
     }
    
   // Reverses the XOR masking applied to embedded string constants.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 47;
               break;
            case 1:
               key = 18;
               break;
            case 2:
               key = 115;
               break;
            case 3:
               key = 25;
               break;
            default:
               key = 20;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
