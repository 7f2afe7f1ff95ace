/*
 * Builds the HTML text sent for a live notification and, when the device is two-way, has response
 * choices and is not forced one-way, appends response, choice and notification-key sections to it.
 * getAssembledAndSplitMessages reads the HTML body and hands it to getAssembledMessage. That
 * method strips trailing closing markers, joins getBodyPart, getResponsePart, getChoicePart and
 * getNotificationKeyPart in that order, then restores the markers. Unlike the base class, the
 * result is always a one-element list and is never split through the provider.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class OutboundHtmlMessageProcessor extends OutboundMessageProcessor
{



   /**
    * Both markers are compared against the lowercased message, so a match depends on their own
    * text being lowercase.
    */
   private static String HTML_END;
   private static String BODY_END;;
   /**
    * Each entry's role comes from where it is used: 0 callback-number token, 1 section separator,
    * 2 fallback body key, 3 choices field name, 4 and 7 wrappers around the key message, 5
    * notification-id token, 6 fallback key-message key.
    */
   private static final String[] STRINGS;

   static
   {
      // Filled once at class initialization, with every entry passed through both character
      // helpers below.
      STRINGS = new String[] {
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars(""))
      };
      HTML_END = unmaskString(unmaskChars(""));
      BODY_END = unmaskString(unmaskChars(""));
   }

   @Override
   public List<String> getAssembledAndSplitMessages(LiveNotification input, DeviceEngine engine)
   {
      List<String> theReturn = new ArrayList<String>(1);
      String html = input.getHtmlContentBody();
      if (!StringUtility.isEmptyString(html))
      {
         // Choices are read only when the HTML body is non-empty, so an empty body is never
         // assembled.
         List<String> choices = input.getContentListField(STRINGS[3]);
         if (input.getDevice2WayCapability() && // device is 2 way
               (choices != null && choices.size() > 0) && // we have response choices
               !isForceToBeOneWay()) // we were not told to force this to be one way
         {
            html = getAssembledMessage(engine, choices, input.getId(), html);
         }
      }

      // The body is added even when it is empty or was not assembled, so callers always receive
      // exactly one element.
      theReturn.add(html);
      return theReturn;
   }

   @Override
   protected String getAssembledMessage(DeviceEngine engine, List<String> choices, long notificationId, String initialMessage)
   {
      String theReturn = initialMessage;
      boolean hadHtml = false;
      boolean hadBody = false;

      if (choices != null && choices.size() > 0)
      {
         // strip the trailing HTML_END and BODY_END tags if they exist and add them back in
         // after the extra parts have been appended.
         if (initialMessage.toLowerCase().trim().endsWith(HTML_END))
         {
            initialMessage = initialMessage.substring(0, initialMessage.toLowerCase().indexOf(HTML_END));
            hadHtml = true;
         }
         if (initialMessage.toLowerCase().trim().endsWith(BODY_END))
         {
            initialMessage = initialMessage.substring(0, initialMessage.toLowerCase().indexOf(BODY_END));
            hadBody = true;
         }

         // build each of the partial messages
         String body = getBodyPart(engine, initialMessage);
         String response = getResponsePart(engine, notificationId, choices);
         String choice = getChoicePart(engine, notificationId, choices);
         String key = getNotificationKeyPart(engine, notificationId);

         // put the bits and pieces together into the full message
         StringBuffer assembler = new StringBuffer();
         assembler.append(body);
         assembler.append(response);
         assembler.append(choice);
         assembler.append(key);
         if (hadBody)
         {
            assembler.append(BODY_END);
         }
         if (hadHtml)
         {
            assembler.append(HTML_END);
         }

         theReturn = assembler.toString();
      }
      return theReturn;
   }

   /**
    * An empty message falls back to the configured default, or to a user string when no default is
    * set. The callback number is then substituted, and the separator is added only after a
    * non-empty body.
    */
   protected String getBodyPart(DeviceEngine engine, String initialMessage)
   {
      String body = initialMessage;

      if (StringUtility.isEmptyString(initialMessage) && !StringUtility.isEmptyString(getDefaultMessage()))
      {
         body = getDefaultMessage();
      }
      if (StringUtility.isEmptyString(initialMessage) && StringUtility.isEmptyString(getDefaultMessage()))
      {
         body = engine.getUserStrings().getString(STRINGS[2]);
      }

      // lets do some tag replacement
      String number = engine.getEngineSettings().getNodeCallbackNumber();
      if (!StringUtility.isEmptyString(body))
      {
         body = StringUtility.caseInsensitiveReplace(body, STRINGS[0], number);
      }

      // separate the body from the parts appended after it
      if (!StringUtility.isEmptyString(body))
      {
         body += STRINGS[1];
      }
      return body;
   }

   /**
    * Uses the configured notification message or a user-string fallback, and swaps the id token
    * for the numeric id, so id 42 becomes "42". A non-empty result is wrapped between entries 4
    * and 7; an empty one yields "".
    */
   protected String getNotificationKeyPart(DeviceEngine engine, long notificationId)
   {
      String message = getNotificationMessage();
      StringBuffer buffer = new StringBuffer();
      if (StringUtility.isEmptyString(message))
      {
         message = engine.getUserStrings().getString(STRINGS[6]);
      }

      if (message.toLowerCase().indexOf(STRINGS[5]) >= 0)
      {
         message = StringUtility.caseInsensitiveReplace(message, STRINGS[5], new Long(notificationId).toString());
      }

      if (!StringUtility.isEmptyString(message))
      {
         buffer.append(STRINGS[4]);
         buffer.append(message);
         buffer.append(STRINGS[7]);
      }

      return buffer.toString();
   }

   protected String getResponsePart(DeviceEngine engine, long notificationId,
         List<String> choices)
   {
      String responsePart = getResponseMessage();
      if (StringUtility.isEmptyString(responsePart))
      {
         responsePart = "";
      } else
      {
         // Unlike the choice part, the separator is appended even if token replacement leaves
         // nothing.
         responsePart = replaceAllTokens(responsePart, engine, notificationId, choices);
         responsePart += STRINGS[1];
      }


      return responsePart;
   }

   protected String getChoicePart(DeviceEngine engine, long notificationId,
         List<String> choices)
   {
      String choicePartMessage = getChoiceMessage();
      if (choices == null || choices.size() <= 0 || StringUtility.isEmptyString(choicePartMessage))
      {
         choicePartMessage = "";
      } else
      {
         choicePartMessage = replaceAllTokens(choicePartMessage, engine, notificationId, choices);
         if (!StringUtility.isEmptyString(choicePartMessage))
         {
            choicePartMessage += STRINGS[1];
         }
      }

      return choicePartMessage;
   }

/**
 * Only a one-character input is changed, by a single XOR; inputs of any other length come back
 * unchanged.
 */
private static char[] unmaskChars(String enc) {
char[] c = enc.toCharArray();
switch(c.length) {
case 1:
c[0] ^= 'K';
break;
default:
break;
}
return c;
}
private static String unmaskString(char[] c) {
// Each character is XORed with one of five keys chosen by i % 5, so index 7 uses the key at
// position 2. Once i reaches the length, the default branch returns the interned result.
for (int i = 0, len = c.length;; i++) {
switch(len <= i ? 0 : 1) {
case 1: {
switch(i % 5) {
case 0:
c[i] ^= '3';
break;
case 1:
c[i] ^= '#';
break;
case 2:
c[i] ^= 'W';
break;
case 3:
c[i] ^= 0x13;
break;
default:
c[i] ^= 'K';
break;
}
break;
}
default:
return new String(c).intern();
}
}
}
}
