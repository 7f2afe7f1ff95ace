package com.mitebex.apex.component.device.engine.gsm;

public class GsmStatusReportMessage extends GsmInboundMessage
{
  private int errorCode = 0;

  public GsmStatusReportMessage(String message, int messageType)
  {
    super(3, messageType);

    int lengthOfSMSC, startOfSMSC,
        lengthOfRecipient,
        startOfRecipient,
        startOfMessageData;

    String rawRecipient = "";

    // ************** Determine the length of the SMSC (and where that message portion starts)
    lengthOfSMSC = Integer.parseInt(message.substring(0, 2), 16);
    lengthOfSMSC++;
    lengthOfSMSC *= 2;
    startOfSMSC = 0;

    // ************** Determine the length of the Recipient (and where that message portion starts)
    startOfRecipient = startOfSMSC + lengthOfSMSC + 4;
    lengthOfRecipient = Integer.parseInt(message.substring(startOfRecipient, startOfRecipient + 2), 16);
    
    // The digits are padded to an even count
    startOfMessageData = lengthOfRecipient + (lengthOfRecipient % 2) + startOfRecipient + 4;
    
    boolean parsingRecipient = true;
    int destinationCounter = 0;
    while(parsingRecipient)
    {
      if (destinationCounter >= lengthOfRecipient)
      {
        parsingRecipient = false;
      }
      else
      {
        // The recipient is reversed so pull out two characters at a time and concatenate them
        rawRecipient = rawRecipient + message.charAt(startOfRecipient + 4 + destinationCounter + 1) + message.charAt(startOfRecipient + 4 + destinationCounter);
        destinationCounter += 2;
      }
    }

    // Remove the trailing "F" from the number if present
    if (rawRecipient.charAt(rawRecipient.length() - 1) == 'F')
    {
      rawRecipient = rawRecipient.substring(0, rawRecipient.length() - 1);
    }

    // Skip the two 14-character time stamps that follow the recipient
    startOfMessageData += 14;
    startOfMessageData += 14;

    int statusData = Integer.parseInt(message.substring(startOfMessageData, startOfMessageData + 2), 16);

    if ((statusData & 0x60) == 0)
    {
      setText(StatusText0);
      setErrorCode(0);
    }

    if ((statusData & 0x20) == 0x20)
    {
      setText(StatusText1);
      setErrorCode(1);
    }

    if ((statusData & 0x40) == 0x40)
    {
      setText(StatusText2);
      setErrorCode(2);
    }

    if ((statusData & 0x60) == 0x60)
    {
      setText(StatusText3);
      setErrorCode(3);
    }

    // Finally, get the recipient phone number set
    setRecipient(rawRecipient);
    setDate(null);
  }

  @Override
  public String getOriginator()
  {
    return(OriginatorPrecursor + getRecipient());
  }

  public int getErrorCode()
  {
    return(errorCode);
  }

  /**********************************************************
   * C O N S T A N T S                                      *
   **********************************************************/

  private final static String OriginatorPrecursor = decode("");

  private final static String StatusText3 = decode("");
  private final static String StatusText0 = decode("");
  private final static String StatusText2 = decode("");
  private final static String StatusText1 = decode("");

  /**********************************************************
   *                P R I V A T E  I T E M S                *
   **********************************************************/

  private void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  // Decodes a constant string stored in encoded form
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 119;
          break;
        case 1:
          mask = 116;
          break;
        case 2:
          mask = 83;
          break;
        case 3:
          mask = 86;
          break;
        default:
          mask = 5;
          break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}
