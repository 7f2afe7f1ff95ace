/*
 * Holds one outbound notification for a virtual device: sender and recipient details from the base
 * message, a list of reply choices and a response key. Each new instance takes the next value of a
 * class-wide atomic counter as its id. clone copies the fields into a fresh instance and then
 * overwrites that new id with the source's id. toPrintString renders the message as one text
 * record with the current time, device kind, recipient, id, subject, joined choices and a body
 * capped in length.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VDeviceNotificationMessage
  extends VDeviceMessage
  implements Cloneable
{
  /**
   * Starts as an empty list so that addChoice, clone and toPrintString work on a freshly built
   * instance without any setup.
   */
  private List<String> choices = new ArrayList();
  private String responseKey;
  /**
   * Shared by all instances and incremented atomically, so constructors on different threads still
   * get distinct ids: the first instance gets 1 and the second gets 2.
   */
  private static final AtomicInteger UNIQUE_ID = new AtomicInteger();
  private static final String[] STRINGS;
  
  /**
   * Fills the table of label text that toPrintString appends by index.
   */
  static
  {
    String[] strings = new String[16];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
    strings[8] = decode("");
    strings[9] = decode("");
    strings[10] = decode("");
    strings[11] = decode("");
    strings[12] = decode("");
    strings[13] = decode("");
    strings[14] = decode("");
    strings[15] = decode("");
    STRINGS = strings;
  }
  
  /* Reverses the character-wise XOR masking of an encoded string literal. */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask repeats every five characters, so index 7 uses the same mask as index 2.
      switch (i % 5)
      {
        case 0:
          mask = 89;
          break;
        case 1:
          mask = 55;
          break;
        case 2:
          mask = 120;
          break;
        case 3:
          mask = 57;
          break;
        default:
          mask = 104;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public List<String> getChoices()
  {
    return this.choices;
  }
  
  public void setChoices(List<String> choices)
  {
    // Stores the caller's list itself, so later addChoice calls add to that list, and passing null
    // makes addChoice and clone throw.
    this.choices = choices;
  }
  
  public boolean hasChoices()
  {
    // False for both a null list and an empty one, so callers need no separate null check.
    return (getChoices() != null) && (getChoices().size() > 0);
  }
  
  public String[] getChoicesArray()
  {
    // Stays null when the list is null, while an empty list yields a zero-length array instead of
    // null.
    String[] choices = null;
    List<String> vChoices = getChoices();
    if (vChoices != null)
    {
      choices = new String[vChoices.size()];
      vChoices.toArray(choices);
    }
    return choices;
  }
  
  @Override
  public VDeviceNotificationMessage clone()
  {
    // The no-argument constructor draws a new id from the counter, which setId below replaces, so
    // every clone still advances the counter by one.
    VDeviceNotificationMessage vr = new VDeviceNotificationMessage();
    vr.setSenderIpAddress(getSenderIpAddress());
    vr.setSenderPort(getSenderPort());
    vr.setSender(getSender());
    vr.setSubject(getSubject());
    vr.setMessage(getMessage());
    // Choices are added one by one to the clone's own list, so later edits to either list leave
    // the other unchanged.
    Iterator<String> it = getChoices().iterator();
    while (it.hasNext())
    {
      String choice = it.next();
      vr.addChoice(choice);
    }
    vr.setDeviceType(getDeviceType());
    vr.setId(getId());
    vr.setRecipient(getRecipient());
    return vr;
  }
  
  public String toPrintString()
  {
    StringBuffer s = new StringBuffer();
    // The timestamp is taken when the record is printed, not when the message was built.
    s.append(STRINGS[9]).append(new Date().toString().trim()).append("").append(STRINGS[10]);
    // Only the first matching device kind is appended, and nothing is appended when none match.
    if (isEmailMessage()) {
      s.append(STRINGS[13]);
    } else if (isGsmMessage()) {
      s.append(STRINGS[3]);
    } else if (isPagerMessage()) {
      s.append(STRINGS[15]);
    } else if (isPhoneMessage()) {
      s.append(STRINGS[1]);
    }
    // A null recipient is replaced by a fixed label instead of failing on trim.
    s.append("").append(STRINGS[14]).append(getRecipient() == null ? STRINGS[7] : getRecipient().trim()).append("").append(STRINGS[5]).append(getId()).append("").append(STRINGS[6]).append(getSubject()).append("").append(STRINGS[12]);
    int i = 0;
    for (String choice : getChoices())
    {
      s.append(choice.trim());
      i++;
      // The separator goes only between entries: three choices give two separators, and one or
      // none give no separator.
      if (i < getChoices().size()) {
        s.append(STRINGS[2]);
      }
    }
    s.append("").append(STRINGS[0]);
    String msg = getMessage();
    // Caps the body before the replacements, so a 2500-character body keeps only its first 2000
    // characters.
    if (msg.length() > 2000) {
      msg = msg.substring(0, 2000);
    }
    s.append(msg.replace("", STRINGS[4]).replace("\n", STRINGS[8]).replace("\r", STRINGS[11])).append("");
    
    return s.toString();
  }
  
  public VDeviceNotificationMessage()
  {
    int uniqueId = UNIQUE_ID.addAndGet(1);
    setId(uniqueId);
  }
  
  public void addChoice(String choice)
  {
    // Adds to whichever list is current, including one passed in through setChoices.
    getChoices().add(choice);
  }
  
  public String getResponseKey()
  {
    return this.responseKey;
  }
  
  public void setResponseKey(String responseKey)
  {
    this.responseKey = responseKey;
  }
}
