package com.mitebex.apex.component.device.engine.phone.sip;

import java.io.File;
import java.io.FilenameFilter;

// accepts only audio log files, recognised by their name prefix
final class SipAudioLogSettings$1
  implements FilenameFilter
{
  private static final String PREFIX = decode("");
  
  @Override
  public boolean accept(File dir, String name)
  {
    return name.startsWith(PREFIX);
  }

  // string constants are stored scrambled with a repeating five-value XOR key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 14;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 62;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
