/*
 * Splits outbound SMS texts longer than their encoding's limit into several messages, each
 * prefixed with a short part header built from a masked template and a numeric marker. It works as
 * a lazily created singleton, and splitLargeMessages is synchronized on that instance while it
 * uses the static counter behind getSmsSplitId.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class GsmUtilities extends TelviRoObject {

  private static GsmUtilities instance;

  /**
   * Counter behind getSmsSplitId, kept within 0..15.
   */
  private static int smsSplitId = 0;
  private static final String splitTemplate = decode("");

  /*-------------------------------------------------------*
   * Singleton instance
   *-------------------------------------------------------*
   */
  synchronized public static GsmUtilities getInstance() {
    if (instance == null) {
      instance = new GsmUtilities();
    }
    return instance;
  }

  /**
   * Returns a new list in which messages within the limit are the same objects, while longer ones
   * are replaced by new messages with the same recipient and encoding; a text exactly at the
   * limit, such as 160 seven-bit characters, is not split.
   */
  synchronized public List<GsmOutboundMessage> splitLargeMessages(
      List<GsmOutboundMessage> originalList) {
    List<GsmOutboundMessage> result = new ArrayList<GsmOutboundMessage>();
    for (GsmOutboundMessage message : originalList) {
      int maxTextLength = 0;
      // The limits are 160, 140 and 70 characters for seven-bit, eight-bit and Unicode text.
      if (message.getMessageEncoding() == StringUtility.Encoding.SEVEN_BIT) {
        maxTextLength = 160;
      }
      if (message.getMessageEncoding() == StringUtility.Encoding.EIGHT_BIT) {
        maxTextLength = 140;
      }
      if (message.getMessageEncoding() == StringUtility.Encoding.UNICODE) {
        maxTextLength = 70;
      }

      // Start with 0
      smsSplitId = 0;

      int currentTextLength = message.getText().length();
      if (currentTextLength > maxTextLength) {
        // Decrease the max text length by the template length
        maxTextLength -= splitTemplate.length();
        // The id comes back already multiplied by 8, and the part index i is added to it in the
        // header.
        int splitId = getSmsSplitId();

        // Split messages
        for (int i = 0; (i * maxTextLength) < currentTextLength; i++) {
          // Get substring values based on the splitted messages
          int startIdx = (i * maxTextLength);
          // With chunk size c, part i covers i*c up to i*c+c, the last end clamped to the text
          // length; a chunk of 150 on a 300-character text gives parts 0–150 and 150–300, with i =
          // 0 and 1.
          int endIdx = startIdx + maxTextLength;
          if (endIdx > currentTextLength) {
            endIdx = currentTextLength;
          }
          String splitValue = message.getText().substring(startIdx, endIdx);

          // Split the strings based on i and splitchar
          String newText = splitTemplate.substring(0, 1) + (char) (splitId + i) + splitTemplate.substring(2, 3) + splitValue;
          // The header is template character 0, then the character whose code is splitId + i, then
          // template character 2, and then the chunk; template character 1 is not used.
          result.add(createOutboundMessage(message.getRecipient(), message.getMessageEncoding(), newText));
        }
      }
      // Small enough, leave the message unchanged
      else {
        result.add(message);
      }
    }
    return result;
  }

  /*-------------------------------------------------------*
   * Create outbound message object
   *-------------------------------------------------------*
   */
  private GsmOutboundMessage createOutboundMessage(
      String recipient,
      StringUtility.Encoding encoding,
      String text) {
    
    GsmOutboundMessage message = new GsmOutboundMessage(recipient, text);
    message.setMessageEncoding(encoding);
    return message;
  }

  /*-------------------------------------------------------*
   * Get SMS split id shifted by 3 bits, and advance
   * the id, wrapping around after 15
   *-------------------------------------------------------*
   */
  private int getSmsSplitId() {
    // Returns the current counter times 8 and advances it, wrapping from 15 to 0: counter 5 gives
    // 40 and becomes 6, and counter 15 gives 120 and becomes 0.
    int returnValue = smsSplitId;

    // Adjust the variable, for next id
    smsSplitId++;
    if (smsSplitId > 15) {
      smsSplitId = 0;
    }
    return (returnValue << 3);
  }

  /*-------------------------------------------------------*
   * Decode a masked string with a rotating XOR mask
   *-------------------------------------------------------*
   */
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // Same rotating scheme as GsmTransport.decode, but with its own five masks and no
      // single-character step, applied in place to a fresh array before interning.
      switch (i % 5) {
        case 0:
          mask = 54;
          break;
        case 1:
          mask = 26;
          break;
        case 2:
          mask = 100;
          break;
        case 3:
          mask = 78;
          break;
        default:
          mask = 65;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
