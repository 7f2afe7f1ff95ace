package com.mitebex.apex.component.device.engine.phone.sip;

import java.io.File;
import java.io.FilenameFilter;

/**
 * filter log files to determine if it reach the maximum number
 */
final class LogFileFilter implements FilenameFilter {

  /**
   * prefix of the sip audio log files
   */
  private static final String NAME_PREFIX = decode("");
  final SipAudioLogSettings owner;

  LogFileFilter(SipAudioLogSettings settings) {
    owner = settings;
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.startsWith(NAME_PREFIX);
  }

  /**
   * Restores an encoded constant by XOR-ing each character with a five step key.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
