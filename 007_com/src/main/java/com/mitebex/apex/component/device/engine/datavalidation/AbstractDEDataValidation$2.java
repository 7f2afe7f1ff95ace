package com.mitebex.apex.component.device.engine.datavalidation;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.LogDispatcher;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

class AbstractDEDataValidation$2 implements DeviceEngineDataSwitch {
   
   
   /**
    * @descr Ctor that takes the owning validation.
    */
   AbstractDEDataValidation$2(AbstractDEDataValidation param)
      {
      owner = param;
      }
   
   
   /**
    * Check the SNPP parameters to make sure the message is valid.
    */
   public void caseSnppData(SnppDataValidation data)
      {
      LiveNotification queryJob; // The SNPP query job.
      List values;               // The values to be validated for the key.
      
      // Validate the list field
      queryJob = data.queryJob;
      values = queryJob.getContentListField(strings[1]);
      if (values == null || values.size() != 2)
         {
         String errorMsg = LogDispatcher.getInstance().logString(LogMessages.SNPP_INVALID_CLAIM, new Object[0]);
         throw new TelviRoInvalidDataException(errorMsg);
         }
      }

   
   
   /**
    * Check the WCTP parameters to make sure the message is valid.
    */
   public void caseWctpData(WctpDataValidation data)
      {
    int fz = AbstractDEDataValidation.z;
   LiveNotification queryJob; // The WCTP query job.
      List values;               // The list field values.
      String sender;             // The sender value.
      
      // Check the list field
      queryJob = data.getQueryJob();
      values = queryJob.getContentListField(strings[1]);
      sender = queryJob.getContentStringField(strings[0]);
      if (values == null || values.size() != 1)
         {
         String errorMsg = LogDispatcher.getInstance().logString(LogMessages.WCTP_INVALID_CLAIM, new Object[0]);
         throw new TelviRoInvalidDataException(errorMsg);
         }
      if (StringUtility.isEmptyString(sender))
         {
         String errorMsg = LogDispatcher.getInstance().logString(LogMessages.WCTP_EMPTY_SENDER, new Object[0]);
         throw new TelviRoInvalidDataException(errorMsg);
         }
      if (fz != 0)
         {
         EngineSetting.z = !EngineSetting.z;
         }
      }
   
   
   public void caseSmppData(SmppDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseEmailData(EmailDataValidation data)
      {
      /* Checks not implemented. */
      }

   
   public void caseMapiData(MapiDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseJabberData(JabberDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseSucpData(SucpDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void casePucpData(PucpDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseTapData(TapDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseGsmData(GsmDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   public void caseGenericData(GenericDataValidation data)
      {
      /* Checks not implemented. */
      }
   
   
   // Reverses the XOR masking of the string constants.
   private static String decode(String text)
      {
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++)
         {
         char key;
         switch (i % 5)
            {
            case 0:
               key = '@';
               break;
            case 1:
               key = 'r';
               break;
            case 2:
               key = '6';
               break;
            case 3:
               key = '\021';
               break;
            default:
               key = '5';
               break;
            }
         chars[i] = (char)(chars[i] ^ key);
         }
      return new String(chars).intern();
      }
   
   final AbstractDEDataValidation owner;
   private static final String[] strings = { decode(""), decode("") };

}
