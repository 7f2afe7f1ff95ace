/*
 * Builds SNPP command lines as strings. Commands with arguments start from a decoded prefix in
 * strings, append their arguments and end with END_LINE; commands without arguments return a
 * stored string as is. One shared instance is handed out through the synchronized getInstance, and
 * decode turns every text into its usable form once, when the class loads.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Builds Simple Network Paging Protocol commands.
 * <p/>
 */

final class SnppCommandFactory extends TelviRoObject {
    private static final String END_LINE = decode("");

    private static final String COMMAND_LOGIN = decode("");

    private static final String COMMAND_PAGE = decode("");

    private static final String COMMAND_QUIT = decode("");

    private static final String COMMAND_SUBJ = decode("");

    private static final String COMMAND_DATA = decode("");

    private static final String COMMAND_SEND = decode("");

    private static final String COMMAND_RTYPE = decode("");

    private static final String COMMAND_MCRESP = decode("");

    private static final String COMMAND_2WAY = decode("");

    private static final String COMMAND_KTAG = decode("");

    private static final String COMMAND_MSTA = decode("");

    /**
     * Indices as used below: 0 login, 1 page, 2 choice, 3 data, 4 delete, 5 subject, 6 two-way, 7
     * retype, 8 send, 9 status, 10 quit; each is a whole line or a prefix, depending on its
     * method.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};

    private static SnppCommandFactory instance;

    /**
     * Creates the single instance lazily; synchronizing the whole method stops two threads from
     * each creating one.
     */
    public static synchronized SnppCommandFactory getInstance() {
        if (instance == null) {
            instance = new SnppCommandFactory();
        }
        return instance;
    }

    private SnppCommandFactory() {
    }


    String createPageCommand(String pin) {
        // The PIN is trimmed, so surrounding spaces never reach the server; a null pin throws
        // NullPointerException.
        return new StringBuilder(strings[1]).append(pin.trim()).append(END_LINE).toString();
    }

    String createSendCommand() {
        return strings[8];
    }

    String createQuitCommand() {
        return strings[10];
    }

    String createSubjectCommand(String subject) {
        // Unlike the PIN, the subject is appended untrimmed.
        return new StringBuilder(strings[5]).append(subject).append(END_LINE).toString();
    }

    String createDataCommand() {
        return strings[3];
    }

    String createLoginCommand(String username, String password) {
        // When StringUtility.isEmptyString reports the password empty, only the trimmed username
        // follows the prefix. Otherwise the trimmed username and password are joined by one space,
        // so user and pw give the prefix, then "user pw", then END_LINE.
        return StringUtility.isEmptyString(password) ? new StringBuilder(strings[0]).append(username.trim()).append(END_LINE).toString() : new StringBuilder(strings[0]).append(username.trim()).append(" ").append(password.trim()).append(END_LINE).toString();
    }

    String create2WayCommand() {
        return strings[6];
    }


    String createChoiceCommand(int choiceID, String choiceMsg) {
        // The choice id and the untrimmed message are joined by one space after the prefix.
        return new StringBuilder(strings[2]).append(choiceID > 9 ? new Integer(choiceID).toString() : new StringBuilder("").append(new Integer(choiceID).toString()).toString()).append(" ").append(choiceMsg).append(END_LINE).toString();
    }

    String createMsgStatusCommand(String pin, String transactionID) {
        // PIN and transaction id go in untrimmed, separated by one space; createDeleteMsgCommand
        // uses the same layout with its own prefix.
        return new StringBuilder(strings[9]).append(pin).append(" ").append(transactionID).append(END_LINE).toString();
    }

    String createDeleteMsgCommand(String pin, String transactionID) {
        return new StringBuilder(strings[4]).append(pin).append(" ").append(transactionID).append(END_LINE).toString();
    }

    String createRtypeMsgCommand() {
        return strings[7];
    }

    /**
     * The same cycling XOR as in SnppCommand, but with its own five keys; index 12 uses the case 2
     * key. Results are interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
