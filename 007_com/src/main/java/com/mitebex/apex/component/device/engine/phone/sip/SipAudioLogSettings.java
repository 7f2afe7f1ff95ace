/*
 * Holds SIP audio logging settings and derives paths from them: a per-call directory named by the
 * digits of a call id, and inside it a new time-stamped log file. getFilePath prepares that
 * directory before handing out a file name. It creates the directory when absent, deletes a plain
 * file standing in its place, or deletes one log file once the count reaches maxNumFile.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SipAudioLogSettings extends TelviRoObject {

  private boolean enable;
  private List<String> phoneNumbers;
  private String directoryPath;
  private int capacity;

  private int maxNumFile;
  
  private static final String DEFAULT_FILE_NAME = decode("");
  private static final String FILE_SEPARATOR = decode("");
  private static final String FILE_POSTFIX = decode("");
  private static final String USER_WORKING_DIR = decode("");
  private static final String FILE_PREFIX = decode("");

  public SipAudioLogSettings() {
  }

  /**
   * A null or empty number list means every number is logged; otherwise the number must equal one
   * of the entries.
   */
  public boolean isNumberInLogList(String number) {
    if ((getPhoneNumbers() == null) || (getPhoneNumbers().size() == 0)) {
      return true;
    } else {
      return getPhoneNumbers().contains(number);
    }
  }

  /**
   * Only the digit characters of callId are kept, so "ab12-3" gives "123"; with no digits the
   * default name is used instead. callId must not be null.
   */
  public String assembleLogDirPath(String callId) {
    StringBuffer buff = new StringBuffer();

    for (int i = 0; i < callId.length(); i++) {
      if (Character.isDigit(callId.charAt(i))) {
        buff.append(callId.charAt(i));
      }
    }
    if (buff.length() <= 0) {
      buff.append(DEFAULT_FILE_NAME);
    }
    return getDirectoryPath() + System.getProperty(FILE_SEPARATOR) + buff.toString();
  }

  /**
   * Returns null when any preparing step fails. The time stamp in the name is read before the
   * directory is touched.
   */
  public String getFilePath(String dirPath) {
    boolean success = true;
    File dirFile = new File(dirPath);
    String logFilePath = dirPath + System.getProperty(FILE_SEPARATOR) + FILE_PREFIX
        + System.currentTimeMillis() + FILE_POSTFIX;
    if (!dirFile.exists()) {
      success = dirFile.mkdir();
      if (!success) {
        logWarn(LogMessages.LOG_FAILE_MAKE_DIR, dirFile.getAbsolutePath());
      }
    } else if (dirFile.isDirectory()) {
      // Only names accepted by LogFileFilter are counted. With maxNumFile 3 and three such files,
      // the names are sorted and the first one is deleted, so at most one file goes per call.
      String[] logFiles = dirFile.list(new LogFileFilter(this));
      if (logFiles != null && (logFiles.length) >= getMaxNumFile()) {
        Arrays.sort(logFiles);
        File deleteLog = new File(dirFile.getAbsolutePath() + System.getProperty(FILE_SEPARATOR)
            + logFiles[0]);
        success = deleteLog.delete();
        if (!success) {
          logWarn(LogMessages.LOG_FAILE_DELET_FILE, deleteLog.getAbsolutePath());
        }
      }
    } else if (dirFile.isFile()) {
      success = dirFile.delete();
      if (!success) {
        logWarn(LogMessages.LOG_FAILE_DELET_FILE, dirFile.getAbsolutePath());
      }
    }

    if (success) {
      return logFilePath;
    } else {
      return null;
    }
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public List<String> getPhoneNumbers() {
    return phoneNumbers;
  }

  public void setPhoneNumbers(List<String> phoneNumbers) {
    this.phoneNumbers = phoneNumbers;
  }

  /**
   * An empty directory setting is replaced by a system property value and saved in the field, so
   * later calls reuse it without reading the property again.
   */
  public String getDirectoryPath() {
    if (StringUtility.isEmptyString(directoryPath)) {
      directoryPath = System.getProperty(USER_WORKING_DIR);
    }
    return directoryPath;
  }

  public void setDirectoryPath(String directoryPath) {
    this.directoryPath = directoryPath;
  }

  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public int getMaxNumFile() {
    return maxNumFile;
  }

  public void setMaxNumFile(int maxNumFile) {
    this.maxNumFile = maxNumFile;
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
          key = 111;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 6;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
}
