package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * SIP Engine audio IO log setting.
 */
@SuppressWarnings("PMD.TooManyFields")
public class SipAudioLogSettings extends TelviRoObject {

    private static final String FILE_PREFIX = decode("");

    // Enable audio log
    private boolean enable;
    // The list of phone numbers for which audio IO will be logged
    private List<String> phoneNumbers;

    private String directoryPath; // If it is not set, then current running directory is used.

    private int capacity;
    private int maxNumFile;

    private static final String FILE_POSTFIX = decode("");
    private static final String DEFAULT_NAME = decode("");
    private static final String USER_WORKING_DIR = decode("");
    private static final String FILE_SEPARATOR = decode("");


    /**
     * Check the given number should be logged or not.
     *
     * @param calledNumber - phone number
     *
     * @return the given phone number is in the log list or not.
     */
    public boolean isNumberInLogList(String calledNumber) {
        if (getPhoneNumbers() == null || getPhoneNumbers().size() == 0) {
            return true;
        }
        return getPhoneNumbers().contains(calledNumber);
    }

    public String assembleLogDirPath(String calledNumber) {
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < calledNumber.length(); i++) {
            if (Character.isDigit(calledNumber.charAt(i))) {
                number.append(calledNumber.charAt(i));
            }
        }
        if (number.length() <= 0) {
            number.append(DEFAULT_NAME);
        }

        return getDirectoryPath() + System.getProperty(FILE_SEPARATOR) + number.toString();
    }

    public String getFilePath(String dirPath) {
        File logDir = new File(dirPath);

        String filePath = dirPath + System.getProperty(FILE_SEPARATOR)
            + FILE_PREFIX + System.currentTimeMillis() + FILE_POSTFIX;
        boolean isSuccessful = true;
        // Make sure the current directory exists to store the log file.
        if (!logDir.exists()) {
            if (!(isSuccessful = logDir.mkdir())) {
                logWarn(LogMessages.LOG_FAILE_MAKE_DIR, logDir.getAbsolutePath());
            }
        } else if (logDir.isDirectory()) {
            // Remove the oldest log file if current number reaches the given max number
            final String[] files = logDir.list(new SipAudioLogFileFilter(this));
            if (files != null && files.length > 0 && files.length >= getMaxNumFile()) {
                Arrays.sort(files);
                final File removedFile = new File(logDir.getAbsolutePath()
                    + System.getProperty(FILE_SEPARATOR) + files[0]);
                if (!(isSuccessful = removedFile.delete())) {
                    logWarn(LogMessages.LOG_FAILE_DELET_FILE, removedFile.getAbsolutePath());
                }
            }
        } else if (logDir.isFile()) {
            if (!(isSuccessful = logDir.delete())) {
                logWarn(LogMessages.LOG_FAILE_DELET_FILE, logDir.getAbsolutePath());
            }
        }

        return isSuccessful ? filePath : null;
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
     * Restores an obfuscated string constant by XOR-ing each character with a repeating mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
