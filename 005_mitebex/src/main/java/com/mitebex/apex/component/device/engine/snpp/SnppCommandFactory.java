/*
 * Builds the text lines sent to the SNPP transport, each taken from one entry of a fixed string
 * table and, for most builders, followed by arguments and the shared line terminator. Every string
 * is produced once, at class load, by the local decode routine, before any builder can run.
 * Callers reach the one shared instance through getInstance. The builders read only static final
 * data and keep nothing between calls.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.utility.StringUtility;

final class SnppCommandFactory extends TelviRoObject {
    
    private static final String COMMAND_PAGE = decode("");
    
    private static final String COMMAND_MCRESP = decode("");
    
    private static final String COMMAND_LOGIN = decode("");
    
    private static final String END_LINE = decode("");
    
    private static final String COMMAND_DATA = decode("");
    
    private static final String COMMAND_SEND = decode("");
    
    private static final String COMMAND_QUIT = decode("");
    
    private static final String COMMAND_RTYPE = decode("");
    
    private static final String COMMAND_MSTA = decode("");
    
    private static final String COMMAND_KTAG = decode("");
    
    private static final String COMMAND_SUBJ = decode("");
    
    private static final String COMMAND_2WAY = decode("");
    
    /**
     * Indexed by the builders below; an index outside its eleven entries throws
     * ArrayIndexOutOfBoundsException when the builder is called.
     */
    private static final String[] COMMAND_TEXTS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("") };
    
    /**
     * Set lazily under the class lock in getInstance and never reset afterwards.
     */
    private static SnppCommandFactory instance;
    
    // decodes an obfuscated string literal
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized SnppCommandFactory getInstance() {
        if (instance == null) {
            instance = new SnppCommandFactory();
        }
        return instance;
    }
    
    private SnppCommandFactory() {}
    
    /**
     * The pin is trimmed before it is appended, so surrounding spaces never reach the line; a null
     * pin raises NullPointerException.
     */
    String createPageCommand(String pin) {
        return new StringBuilder(COMMAND_TEXTS[10]).append(pin.trim()).append(END_LINE).toString();
    }
    
    /**
     * Returns the table entry unchanged; unlike the builders that take arguments, it appends no
     * END_LINE here.
     */
    String createSendCommand() {
        return COMMAND_TEXTS[1];
    }
    
    String createQuitCommand() {
        return COMMAND_TEXTS[9];
    }
    
    /**
     * Unlike the login and page builders, this one appends the subject untrimmed; a null subject
     * appends the text null.
     */
    String createSubjectCommand(String subject) {
        return new StringBuilder(COMMAND_TEXTS[7]).append(subject).append(END_LINE).toString();
    }
    
    String createDataCommand() {
        return COMMAND_TEXTS[4];
    }
    
    /**
     * When StringUtility.isEmptyString judges the password empty, the line holds only the entry,
     * the trimmed account and the terminator. Otherwise the trimmed account and trimmed password
     * are joined by one space; for example, account " a1 " and password "p " give the entry, then
     * a1 p, then the terminator.
     */
    String createLoginCommand(String accountId, String password) {
        if (StringUtility.isEmptyString(password)) {
            return new StringBuilder(COMMAND_TEXTS[0]).append(accountId.trim()).append(END_LINE).toString();
        }
        return new StringBuilder(COMMAND_TEXTS[0]).append(accountId.trim()).append(" ").append(password.trim())
                .append(END_LINE).toString();
    }
    
    String create2WayCommand() {
        return COMMAND_TEXTS[6];
    }
    
    /**
     * The index is written in decimal, followed by one space and the untrimmed choice. For
     * example, index 12 and choice yes give the entry, then 12 yes, then the terminator.
     */
    String createChoiceCommand(int index, String choice) {
        return new StringBuilder(COMMAND_TEXTS[5])
                .append((index > 9) ? new Integer(index).toString() : "" + new Integer(index).toString())
                .append(" ").append(choice).append(END_LINE).toString();
    }
    
    /**
     * The transaction id comes first and the pin second, separated by one space; neither is
     * trimmed.
     */
    String createMsgStatusCommand(String tranId, String pin) {
        return new StringBuilder(COMMAND_TEXTS[2]).append(tranId).append(" ").append(pin).append(END_LINE).toString();
    }
    
    /**
     * Same layout as the status builder (id, space, pin, terminator), but it starts from a
     * different table entry.
     */
    String createDeleteMsgCommand(String tranId, String pin) {
        return new StringBuilder(COMMAND_TEXTS[3]).append(tranId).append(" ").append(pin).append(END_LINE).toString();
    }
    
    String createRtypeMsgCommand() {
        return COMMAND_TEXTS[8];
    }
    
}
