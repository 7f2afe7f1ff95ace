package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public abstract class OutboundMessageProcessor extends MessageProcessor
{
   private String defaultMessage;
   private String notificationMessage;
   private String responseMessage;
   private String choiceMessage;
   private String responseKey;
   private ProtocolServiceProvider provider;
   private boolean forceToBeOneWay;
   private boolean checkContext;



   private static final String[] STRINGS;

   static
   {
      STRINGS = new String[] {
            unmaskChars(""),
            unmaskChars(""),
            unmaskChars(""),
            unmaskChars(""),
            unmaskChars(""),
            unmaskChars(""),
            unmaskChars("")
      };
   }

   public List<String> getAssembledAndSplitMessages(LiveNotification input, DeviceEngine engine)
   {
      List<String> theReturn = null;

      String message = input.getContentBody();
      if (StringUtility.isEmptyString(message))
      {
         logWarn(LogMessages.EMAIL_EMPTY_MSG_BODY);
      }
      List<String> choices = input.getContentListField(STRINGS[6]);
      if (input.getDevice2WayCapability() && // device is 2 way
            (choices != null && choices.size() > 0) && // we have response choices
            !isForceToBeOneWay()) // we were not told to force this to be one way
      {
         message = getAssembledMessage(engine, choices, input.getId(), message);
      }
      // now we have to pass this off as one or mulitple parts
      if (getProvider() instanceof PagerServiceProvider)
      {
         theReturn = ((PagerServiceProvider)getProvider()).optimizeMessage(message, isCheckContext(), false);
      } else
      {
         theReturn = new ArrayList<String>(1);
         theReturn.add(message);
      }
      return theReturn;
   }

   public List<String> splitMessage(String message, DeviceEngine engine)
   {
      List<String> theReturn = null;
      message = replaceTokenInMessage(message, engine);
      if (getProvider() instanceof PagerServiceProvider)
      {
         theReturn = ((PagerServiceProvider)getProvider()).optimizeMessage(message, isCheckContext(), true);
      } else
      {
         theReturn = new ArrayList<String>(1);
         theReturn.add(message);
      }
      return theReturn;
   }

   protected String replaceTokenInMessage(String message, DeviceEngine engine)
   {
      // lets do some tag replacement
      String number = engine.getEngineSettings().getNodeCallbackNumber();
      if (!StringUtility.isEmptyString(message))
      {
         message = StringUtility.caseInsensitiveReplace(message, STRINGS[0], number);
      }
      return message;
   }

   /**
    * Attempts to chop off a message at a word boundry. It looks for white space.
    *
    * @param message - message to truncate
    * @param min - this is the minumum size messafe you would like returned
    * @param max - this is the maximum size message you can have returned
    * @return a String truncated at a word boundry
    */
   protected String getTruncatedMessage(String message, int min, int max)
   {
      String theReturn = message;
      if (max > 0 && min >= 0 && theReturn.length() > max && theReturn.length() > min)
      {
         theReturn = theReturn.substring(0, max);


         boolean found = false;
         int i = (theReturn.length() - 1);
         while (!found && i > min)
         {
            if (Character.isWhitespace(theReturn.charAt(i)))
            {
               found = true;
               break;
            }
            i--;
         }

         // check to see what to do
         if (i != min && i > 0)
         {
            // then we managed to break somewhere in the message at a whitespace
            theReturn = theReturn.substring(0, i).trim();
         }
      } else
      {
         logError(LogMessages.COULD_NOT_TRUNCATE, min, max, message.length());
      }
      return theReturn;
   }

   protected String replaceAllTokens(String message, DeviceEngine engine, long notificationId,
         List<String> choices)
   {
      // replace response key token
      if (message.toLowerCase().indexOf(STRINGS[4]) >= 0)
      {
         if (StringUtility.isEmptyString(getResponseKey()))
         {
            message = StringUtility.caseInsensitiveReplace(message, STRINGS[4],
                  engine.getUserStrings().getString(STRINGS[1]));
         } else
         {
            // yes, there is one used!!
            message = StringUtility.caseInsensitiveReplace(message, STRINGS[4], getResponseKey());
         }
      }
      // replace the notificationid token
      if (message.toLowerCase().indexOf(STRINGS[2]) >= 0)
      {
         // we have a token to replace
         message = StringUtility.caseInsensitiveReplace(message, STRINGS[2], Long.toString(notificationId));
      }

      // replace number tokens
      if (message.toLowerCase().indexOf(STRINGS[0]) >= 0)
      {
         // we have a token to replace
         String number = engine.getEngineSettings().getNodeCallbackNumber();
         if (!StringUtility.isEmptyString(message))
         {
            message = StringUtility.caseInsensitiveReplace(message, STRINGS[0], number);
         }
      }

      // replace options tokens
      if (message.toLowerCase().indexOf(STRINGS[5]) >= 0)
      {
         // we have a token to replace
         StringBuffer choicesBuffer = new StringBuffer();
         if (choices != null && choices.size() > 0)
         {
            for (String choice : choices)
            {
               choicesBuffer.append(choice);
               choicesBuffer.append(STRINGS[3]);
            }
         }
         // remove the extra delimitor
         if (choicesBuffer.length() > 2)
         {
            String choiceMessage = choicesBuffer.substring(0, choicesBuffer.length() - 2);
            message = StringUtility.caseInsensitiveReplace(message, STRINGS[5], choiceMessage);
         }
      }

      return message;
   }


   /**
    * This is the key method for to override to determine how to generate the message based on the choices.
    *
    * @param engine
    * @param choices
    * @param message
    */
   protected abstract String getAssembledMessage(DeviceEngine engine, List<String> choices, long notificationId,
         String message);


   public boolean isCheckContext()
   {
      return checkContext;
   }

   public void setCheckContext(boolean checkContext)
   {
      this.checkContext = checkContext;
   }

   protected String getChoiceMessage()
   {
      return choiceMessage;
   }

   public void setChoiceMessage(String choiceMessage)
   {
      this.choiceMessage = choiceMessage;
   }

   protected String getDefaultMessage()
   {
      return defaultMessage;
   }

   public void setDefaultMessage(String defaultMessage)
   {
      this.defaultMessage = defaultMessage;
   }

   protected boolean isForceToBeOneWay()
   {
      return forceToBeOneWay;
   }

   public void setForceToBeOneWay(boolean force)
   {
      this.forceToBeOneWay = force;
   }

   protected String getNotificationMessage()
   {
      return notificationMessage;
   }

   public void setNotificationMessage(String notificationMessage)
   {
      this.notificationMessage = notificationMessage;
   }

   protected ProtocolServiceProvider getProvider()
   {
      return provider;
   }

   public void setProvider(ProtocolServiceProvider provider)
   {
      this.provider = provider;
   }

   protected String getResponseKey()
   {
      return responseKey;
   }

   public void setResponseKey(String responseKey)
   {
      this.responseKey = responseKey;
   }

   protected String getResponseMessage()
   {
      return responseMessage;
   }

   public void setResponseMessage(String responseMessage)
   {
      this.responseMessage = responseMessage;
   }

private static String unmaskChars(String enc) {
 char[] c = enc.toCharArray();
for (int i = 0, len = c.length;; i++) {
switch(len <= i ? 0 : 1) {
case 1: {
switch(i % 5) {
case 0:
c[i] ^= 0x02;
break;
case 1:
c[i] ^= '$';
break;
case 2:
c[i] ^= 0x18;
break;
case 3:
c[i] ^= 'r';
break;
default:
c[i] ^= '%';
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
