package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the base class for Pager based protocol service providers.  Specifically, it handles the enforcement
 * of the maximum pin length, max message length, as well as the splitting of long messages.
 */
public class PagerServiceProvider extends ProtocolServiceProviderImpl
{

   public final static int SPACE = 0x20, RETURN_CARRIAGE = 0x0d; // in decimal 32
   public final static String WORD_DELIMITER = " ";
   public final static int UNLIMITED = -1;  // the magic number to indicate unlimited max length
   public final static int DEFAULT_SPLIT_SIZE = 160;
   public final static int DEFAULT_MAX_PIN_LENGTH = 100;

   private int maxMessageLength = UNLIMITED;

   private boolean splitLongMessages = false;
   private int splitSize = DEFAULT_SPLIT_SIZE;
   private int maxPINLength = DEFAULT_MAX_PIN_LENGTH;  // default to a maximum of 100 digits
   private boolean singleDelivery;

   public PagerServiceProvider ()
   {
      super();
   }

   public int getMaxMessageLength ()
   {
      return maxMessageLength;
   }

   /**
    * A value of 0 is stored as UNLIMITED; any other limited value is validated with checkRange before it is stored.
    */
   public void setMaxMessageLength (int maxMsgLen)
   {
      if (maxMsgLen == 0)
         maxMsgLen = UNLIMITED;
      if (maxMsgLen != -1)
         checkRange (labels[2], maxMsgLen, 10, null);
      this.maxMessageLength = maxMsgLen;
   }

   public int getMaxPINLength ()
   {
      return maxPINLength;
   }

   /**
    * Used to determine whether the Max PIN allowed by the service provider has been setup.
    * @return true if the maximum PIN has been set, false otherwise.
    */
   public boolean isMaxPINLengthSet ()
   {
      return maxPINLength != UNLIMITED;
   }

   /**
    * A value of 0 is stored as UNLIMITED; any other limited value is validated with checkRange before it is stored.
    */
   public void setMaxPINLength (int maxPINLen)
   {
      if (maxPINLen == 0)
         maxPINLen = UNLIMITED;
      if (maxPINLen != -1)
         checkRange (labels[4], maxPINLen, 1, null);
      this.maxPINLength = maxPINLen;
   }

   public Integer getWebMaxPINLength ()
   {
      if (maxPINLength == -1)
         return null;
      return maxPINLength;
   }

   public void setWebMaxPINLength (Integer maxPINLen)
   {
      if (maxPINLen == null)
         maxPINLen = -1;
      if (maxPINLen != -1)
         checkRange (labels[4], maxPINLen, 1, null);
      this.maxPINLength = maxPINLen;
   }

   /**
    * A null value is stored as unlimited (-1); any other limited value
    * is validated with checkRange before it is stored.
    */
   public void setWebMaxMessageLength (Integer maxMsgLen)
   {
      if (maxMsgLen == null)
         maxMsgLen = -1;
      if (maxMsgLen != -1)
         checkRange (labels[2], maxMsgLen, 10, null);
      this.maxMessageLength = maxMsgLen;
   }

   public Integer getWebMaxMessageLength()
   {
      if (maxMessageLength == -1)
         return null;
      return maxMessageLength;
   }

   /**
    * Convenience method that provides an Integer to mask splitSize if it's -1
    * @return the split size, or null if it is -1
    */
   public Integer getWebSplitSize()
   {
      if (splitSize == -1)
         return null;
      return splitSize;
   }

   /**
    * A null value is stored as -1; any other value other than -1
    * is validated with checkRange before it is stored.
    */
   public void setWebSplitSize(Integer ssLen)
   {
      if (ssLen == null)
         ssLen = -1;
      if (ssLen != -1)
         checkRange (labels[3], ssLen, 10, null);
      this.splitSize = ssLen;
   }

   /**
    * Used to determine whether or not this pager is setup to send the message within a single page.
    * @return true if a single message should be sent, false otherwise.
    */
   public boolean isSingleDelivery()
   {
      return singleDelivery;
   }

   public void setSingleDelivery(boolean singleDelivery)
   {
      this.singleDelivery = singleDelivery;
   }

   public boolean isSplitLongMessages ()
   {
      return splitLongMessages;
   }

   public void setSplitLongMessages (boolean splitLongMessages)
   {
      this.splitLongMessages = splitLongMessages;
   }

   public int getSplitSize ()
   {
      return splitSize;
   }

   public void setSplitSize (int splitSize)
   {
      if (splitSize == 0 || splitSize == -1)
         splitSize = -1;
      if (splitSize != -1)
         checkRange (labels[3], splitSize, 10, null);
      this.splitSize = splitSize;
   }

   @Override
   public void checkProtocolData ()
   {
      if (getMaxMessageLength() < 0 && getMaxMessageLength() != -1)
         throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_MSG_LEN_ERROR, new Object[0]));
      if (getMaxPINLength() < 0 && getMaxPINLength() != -1)
         throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_PIN_LEN_ERROR, new Object[0]));
      if (isSplitLongMessages() && getSplitSize() <= 0)
         throw new TelviRoInvalidDataException(logString(LogMessages.PAGER_INVALID_SPLIT_LEN_ERROR, new Object[0]));
   }

   /**
    * Splits the provided message into parts of at most partitionLength characters, breaking at word boundaries
    * where possible. Words longer than partitionLength are split themselves.
    * @param message that needs to be split
    * @param partitionLength maximum length of each part
    * @return Vector of Strings representing the parts of the provided message
    */
   protected Vector<String> partitionStringWithContentCheck(String message, int partitionLength) throws TelviRoInvalidDataException
   {
      int wordLength = 0;
      Vector<String> msgVector = new Vector<>();
      if (message.length() < partitionLength) {
         msgVector.add(message);
         return msgVector;
      }
      StringTokenizer st = new StringTokenizer(message);
      StringBuffer word = new StringBuffer();

      // Loop over the tokenized words.
      while (st.hasMoreTokens()) {
         // Get the next word.
         String token = st.nextToken();

         // Check if the word is shorter than the allotted length.
         if (wordLength + token.length() < partitionLength) {
            // Add the word and a space.
            word.append(token).append(WORD_DELIMITER);

            // Increment the word length by the delimiter length.
            wordLength = wordLength + token.length() + WORD_DELIMITER.length();
         } else if (wordLength + token.length() == partitionLength) {
            // Add the word to the buffer and the buffer to the message vector.
            word.append(token);
            msgVector.add(word.toString());

            // Reset the buffer and word length.
            word = new StringBuffer();
            wordLength = 0;
         } else if (wordLength + token.length() > partitionLength) {
            // If the token is longer than the partition length, then we need
            // to split the token itself.
            if (token.length() > partitionLength) {
               // Keep the words collected so far before splitting the token.
               int collected = word.length();
               if (collected > 0) {
                  if (word.charAt(collected - 1) == SPACE || word.charAt(collected - 1) == RETURN_CARRIAGE) {
                     word.deleteCharAt(collected - 1);
                  }
                  msgVector.add(word.toString());
               }
               word = new StringBuffer();
               int i = 1;
               for (; (i * partitionLength) < token.length(); i++) {
                  word.append(token.substring((i - 1) * partitionLength, i * partitionLength));
                  msgVector.add(word.toString());
                  word.setLength(0);
               }
               // Add whatever is left of the token.
               if ((i - 1) * partitionLength < token.length()) {
                  msgVector.add(token.substring((i - 1) * partitionLength));
               }

               // Set the word length to the final length.
               wordLength = token.length() + WORD_DELIMITER.length();
            } else {
               // The token itself is not too long, so add the word we had to the
               // message vector if it's not empty.
               int length = word.length();
               if (length - 1 >= 0) {
                  // Remove a trailing delimiter or carriage return.
                  if (word.charAt(length - 1) == SPACE || word.charAt(length - 1) == RETURN_CARRIAGE) {
                     word.deleteCharAt(length - 1);
                  }

                  // Add the word to the message vector.
                  msgVector.add(word.toString());
               }

               // Reset the buffer, and set the wordLength to be the length of the new token.
               word = new StringBuffer();
               word.append(token).append(WORD_DELIMITER);
               wordLength = token.length() + WORD_DELIMITER.length();
            }
         }
      }

      // Add the last bit of the message to the vector.
      if (word.length() > 0) {
         // Check if the last character needs to be removed.
         int length = word.length() - 1;
         if (word.charAt(length) == SPACE || word.charAt(length) == RETURN_CARRIAGE) {
            word.deleteCharAt(length);
         }

         msgVector.add(word.toString());
      }

      return msgVector;
   }

   /**
    * Splits the message into fixed-size parts without regard to word boundaries.
    * @param message to be split
    * @param splitSize max length of content split
    * @return Vector of the message parts
    */
   protected Vector<String> partitionString(String message, int splitSize)
   {
      int msgLength = message.length();
      if (msgLength < splitSize) {
         Vector<String> vector = new Vector<>();
         vector.add(message);
         return vector;
      }
      int numSegments = msgLength / splitSize;
      if (msgLength % splitSize != 0) {
         numSegments += 1;
      }
      Vector<String> messages = new Vector<String>();
      int begin = 0;
      int end = begin + splitSize;
      messages.add(message.substring(begin, end));
      int loopCount = 1;
      begin = end;
      while (loopCount < numSegments) {
         end += splitSize;
         if (end > msgLength) {
            end = msgLength;
         }
         messages.add(message.substring(begin, end));
         loopCount++;
         begin = end;
      }
      return messages;
   }

   /**
    * Truncates the message to the maximum message length and, if enabled, splits it into numbered parts.
    * @param message the message to optimize
    * @param useWordSplitting true to split at word boundaries where possible
    * @param truncate true if the message should be truncated according user's preferences
    * @return Vector of message parts
    */
   public Vector<String> optimizeMessage (String message, boolean useWordSplitting, boolean truncate)
   {
      Vector<String> messages = new Vector<String>();
      String msg = message;
      int mLen = getMaxMessageLength();

      // If the caller doesn't want to truncate the message then set the length to MAX_INT.
      if(!truncate)
         mLen = Integer.MAX_VALUE;

      // Check if the message needs to be split
      if (isSplitLongMessages())
      {
         // check if we need to limit the length
         String msgToSplit = msg;
         if (mLen != UNLIMITED && (message.length() > mLen)) {
            msgToSplit = msg.substring(0, mLen);
         }

         // Take five characters off of the split size so that there is room for us to prepend
         // a part header.
         int sSize = (getSplitSize() > 5) ? getSplitSize() - 5 : getSplitSize();
         if (useWordSplitting) {
            messages = partitionStringWithContentCheck(msgToSplit, sSize);
         } else {
            messages = partitionString(msgToSplit, sSize);
         }

         if (messages.size() > 1) {
            for (int k = 0; k < messages.size(); k++) {
               if (k < 9)
                  messages.set(k, labels[0] + (k + 1) + labels[1] + messages.get(k));
               else
                  messages.set(k, "" + (k + 1) + labels[1] + messages.get(k));
            }
         }
      }
      else
      {
         if ((mLen != UNLIMITED) && (message.length() > mLen)) {
            messages.add(msg.substring(0, mLen));
         } else {
            messages.add(msg);
         }
      }
      return messages;
   }

   private final static String[] labels;
   static {
      // Obfuscated Strings
      String[] encodedStrings = {"", "", "", "", ""};
      String[] strings = new String[encodedStrings.length];
      for (int sIndex = 0; sIndex < encodedStrings.length; sIndex++) {
         char[] chars = encodedStrings[sIndex].toCharArray();
         for (int cStart = 0; cStart < chars.length; cStart++) {
            int c;
            switch (cStart % 5) {
               case 0:
                  c = 28;
                  break;
               case 1:
                  c = 72;
                  break;
               case 2:
                  c = 51;
                  break;
               case 3:
                  c = 97;
                  break;
               default:
                  c = 1;
                  break;
            }
            chars[cStart] = (char) (chars[cStart] ^ c);
         }
         strings[sIndex] = new String(chars).intern();
      }
      labels = strings;
   }
}
