/*
 * Runs SNPP client commands over a reader and writer pair that must be set before any command,
 * because the getters return the fields as they are. Most commands build their text with
 * SnppCommandFactory, print and flush it, read one reply line and pass it to SnppReplyProcessor.
 * The status and send commands instead return the raw reply for the caller to interpret. Each
 * exchange is logged at debug level, with STRINGS index 1 labelling text written and index 0
 * labelling lines read.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

final class SnppCommand extends TelviRoObject {
    private BufferedReader clientInput;
    private PrintStream clientOutput;

    /**
     * Decoded once at class load. Indices 3 and 4 wrap the username in the login log entry and 5
     * labels it. Index 2 is sent after a data block.
     */
    private static final String[] STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    void doLoginCommand(String username, String password) throws IOException {
        String command = SnppCommandFactory.getInstance().createLoginCommand(username, password);
        // The log entry is built from the username and fixed strings, not from the command, so the
        // password is not passed to the logger; a null username is logged as empty.
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[5],
                STRINGS[3] + (username == null ? "" : username) + STRINGS[4] });
        getClientOutput().print(command);
        getClientOutput().flush();
        String line = getClientInput().readLine();
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[0], line });
        // Login uses the one-argument processReply, unlike the other processed commands, which go
        // through sendAndProcessCommand.
        SnppReplyProcessor.getInstance().processReply(line);
    }

    void doPageCommand(String device) throws IOException {
        String command = SnppCommandFactory.getInstance().createPageCommand(device);
        // Only the page command asks the reply processor to read; every other processed command
        // passes false.
        boolean doRead = true;
        sendAndProcessCommand(command, doRead);
    }

    void doSubjectCommand(String subject) throws IOException {
        String command = SnppCommandFactory.getInstance().createSubjectCommand(subject);
        sendAndProcessCommand(command);
    }

    void doDataCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createDataCommand();
        sendAndProcessCommand(command);
    }

    void doDataBlockCommand(String message) throws IOException {
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[1], message });
        // No reply is read after the message body itself; the one reply read and processed is the
        // one after the fixed string at STRINGS index 2.
        getClientOutput().print(message);
        getClientOutput().flush();
        sendAndProcessCommand(STRINGS[2]);
    }

    void do2WayCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().create2WayCommand();
        sendAndProcessCommand(command);
    }

    void doQuitCommand() throws IOException {
        // An IOException while quitting is logged and swallowed, so the caller never sees it
        // despite the throws clause.
        try {
            String command = SnppCommandFactory.getInstance().createQuitCommand();
            sendAndProcessCommand(command);
        } catch (IOException e) {
            logDebug(LogMessages.SNPP_QUIT_NO_REPLY, new Object[0]);
        }
    }

    void doRetypeCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createRtypeMsgCommand();
        sendAndProcessCommand(command);
    }

    void doChoiceCommand(int messageId, String choice) throws IOException {
        String command = SnppCommandFactory.getInstance().createChoiceCommand(messageId, choice);
        sendAndProcessCommand(command);
    }

    String doExtractMessageStatusCommand(String deviceId, String messageKey) throws IOException {
        String command = SnppCommandFactory.getInstance().createMsgStatusCommand(deviceId, messageKey);
        return sendCommand(command);
    }

    private String sendCommand(String command) throws IOException {
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[1], command });
        getClientOutput().print(command);
        getClientOutput().flush();
        // readLine returns null once the stream has ended; that null is logged and returned
        // unchanged.
        String answer = getClientInput().readLine();
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[0], answer });
        return answer;
    }

    String doSendCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createSendCommand();
        return sendCommand(command);
    }
    
    private AbstractQueryEngineTask.QueryResult sendAndProcessCommand(String command) throws IOException {
        return sendAndProcessCommand(command, false);
    }
    
    /**
     * The processed result is returned, but every do command above discards it.
     */
    private AbstractQueryEngineTask.QueryResult sendAndProcessCommand(String command, boolean doRead) throws IOException {
        String line = sendCommand(command);
        return SnppReplyProcessor.getInstance().processReply(line, doRead);
    }

    private BufferedReader getClientInput() {
        return clientInput;
    }

    void setClientInput(BufferedReader read) {
        clientInput = read;
    }

    private PrintStream getClientOutput() {
        return clientOutput;
    }

    void setClientOutput(PrintStream snppPrintStream) {
        clientOutput = snppPrintStream;
    }

    // XORs each character with a repeating five-value key; single-character
    // strings get an extra mask on their only character first
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // For a one-character string this mask combines with the index-0 key: 0x2e XOR 99
            // gives 0x4d, so that character is XORed with 0x4d overall.
            chars[0] ^= 0x2e;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
