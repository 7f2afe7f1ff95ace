/*
 * Maps each of the three script package version statuses to a localized label and back, using two
 * lookup tables that the static blocks fill once from Localization.getLabel. getStatus and
 * getString read those tables. When a value has no entry, they throw IllegalArgumentException
 * built from the shared message text. getStatuses and getStrings expose the values and keys of the
 * label-to-status table. Every label and the message pass through toChars and then decode at class
 * load.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Hashtable;

public class VersionStatusEnum {

   private static EnumMap<ScriptPackageVersionStatus, String> statusToString = new EnumMap<ScriptPackageVersionStatus, String>(ScriptPackageVersionStatus.class);
   /**
    * Keyed by label text, so if two statuses got the same label, the later put would replace the
    * earlier one and that status would be missing from this table.
    */
   private static Hashtable<String, ScriptPackageVersionStatus> stringToStatus = new Hashtable<String, ScriptPackageVersionStatus>();

   private static final String message = decode(toChars(""));

   static {
      statusToString.put(ScriptPackageVersionStatus.PRODUCTION, Localization.getLabel(decode(toChars(""))));
      statusToString.put(ScriptPackageVersionStatus.DEVELOPMENT, Localization.getLabel(decode(toChars(""))));
      statusToString.put(ScriptPackageVersionStatus.ARCHIVE, Localization.getLabel(decode(toChars(""))));
   }

   static {
      stringToStatus.put(Localization.getLabel(decode(toChars(""))), ScriptPackageVersionStatus.PRODUCTION);
      stringToStatus.put(Localization.getLabel(decode(toChars(""))), ScriptPackageVersionStatus.DEVELOPMENT);
      stringToStatus.put(Localization.getLabel(decode(toChars(""))), ScriptPackageVersionStatus.ARCHIVE);
   }

   public static ScriptPackageVersionStatus getStatus(String status) {
      // Validator handles an empty label before the lookup runs; a nonempty label with no entry
      // reaches the throw below.
      Validator.nonempty(status);
      ScriptPackageVersionStatus invoqType = stringToStatus.get(status);
      if (invoqType == null) {
         throw StandardExceptions.newInstance(IllegalArgumentException.class, message, status);
      }
      return invoqType;
   }

   public static String getString(ScriptPackageVersionStatus invoqType) {
      // Validator handles a null status before the lookup, since EnumMap.get accepts null and
      // would only return null.
      Validator.nonnull(invoqType);
      String status = statusToString.get(invoqType);
      if (status == null) {
         throw StandardExceptions.newInstance(IllegalArgumentException.class, message, invoqType);
      }
      return status;
   }

   public static Enumeration<ScriptPackageVersionStatus> getStatuses() {
      // The order follows the Hashtable's internal layout, not the declaration order of the
      // statuses.
      return stringToStatus.elements();
   }

   public static Enumeration<String> getStrings() {
      return stringToStatus.keys();
   }

   // Single-character strings carry an extra mask on their only character.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      // Only a one-character array gets this extra XOR, applied before decode's positional key, so
      // its single character is XORed twice.
      if (chars.length == 1) {
         chars[0] ^= 0x17;
      }
      return chars;
   }

   // Removes the repeating five-value mask from a stored string.
   private static String decode(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key depends on the index mod 5, so keys repeat every five characters; for example,
         // index 7 gives 7 % 5 = 2 and key 38. XOR is its own inverse, so applying the same key
         // again restores the input.
         switch (i % 5) {
         case 0: {
            key = 98;
            break;
         }
         case 1: {
            key = 17;
            break;
         }
         case 2: {
            key = 38;
            break;
         }
         case 3: {
            key = 86;
            break;
         }
         default: {
            key = 23;
         }
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // intern returns the pooled instance, so equal results share one String object.
      return new String(chars).intern();
   }
}
