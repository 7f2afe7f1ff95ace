/*
 * A GSM pager provider: the constructor tags it with the GSM protocol category. It keeps its own
 * message length limit, defaulting to 160, in place of the inherited one, so the overridden
 * getters and setters below and the inherited optimizeMessage, which calls getMaxMessageLength,
 * all use this field. A split method can be chosen, and an unset one reads as NONE.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class GsmServiceProvider extends PagerServiceProvider {


   public GsmServiceProvider() {
      super();
      setProtocolCategory(MessageProtocol.GSM);
   }


   // This provider always defaults this value to 160
   private int maxMessageLength = 160;

   /**
    * Left null until set; both getters below map null to NONE, so callers never see null.
    */
   private SplitMethod splitMethod;

   /**
    * How long messages are split; stored by constant name (GsmSplitMethodUserType).
    */
   public enum SplitMethod {
      NONE("-- None --"),
      UDH("UDH");

      private final String name;

      SplitMethod(String name) {
         this.name = name;
      }

      public String getName() {
         return this.name;
      }
   }

   /**
    * @return the display name of the split method, NONE's when none is set
    */
   public String getSplit() {
      return splitMethod != null ? splitMethod.getName() : SplitMethod.NONE.getName();
   }

   public SplitMethod getSplitMethod() {
      return splitMethod != null ? splitMethod : SplitMethod.NONE;
   }

   public void setSplitMethod(SplitMethod splitMethod) {
      this.splitMethod = splitMethod;
   }

   @Override
   public int getMaxMessageLength ()
   {
      return maxMessageLength;
   }

   /**
    * A value of 0 is stored as unlimited (-1); any other limited value
    * is validated with checkRange before it is stored.
   */
   @Override
   public void setMaxMessageLength (int maxMsgLen)
   {
      if (maxMsgLen == 0)
         maxMsgLen = -1;
      if (maxMsgLen != -1)
         checkRange (label, maxMsgLen, 10, null);
      this.maxMessageLength = maxMsgLen;
   }

   @Override
   public void setWebMaxMessageLength (Integer maxMsgLen)
   {
      // The web form uses null for unlimited, so setWebMaxMessageLength(null) stores -1, the same
      // value getWebMaxMessageLength turns back into null.
      if (maxMsgLen == null)
         maxMsgLen = -1;
      if (maxMsgLen != -1)
         checkRange (label, maxMsgLen, 10, null);
      this.maxMessageLength = maxMsgLen;
   }

   @Override
   public Integer getWebMaxMessageLength()
   {
      if (maxMessageLength == -1)
         return null;
      return maxMessageLength;
   }

   /**
    * Passed as the first argument of every checkRange call in this class; assigned once in the
    * static block below.
    */
   private static final String label;


   static {
      // Obfuscated Strings
      char[] obfuscated;
      int limit;
      int pointer;
      obfuscated = "".toCharArray();
      pointer = 0;
      for (limit = obfuscated.length; limit > pointer; ) {
         int key;
         switch (pointer % 5) {
            case 0:
               key = 68;
               break;
            case 1:
               key = 20;
               break;
            case 2:
               key = 71;
               break;
            case 3:
               key = 113;
               break;
            default:
               key = 51;
               break;
         }
         obfuscated[pointer] = (char) (obfuscated[pointer] ^ key);
         pointer++;
      }
      label = new String(obfuscated).intern();
   }
}
