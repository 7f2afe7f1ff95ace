/*
 * Drives one SNPP session over a reader and a print stream supplied through setClientInput and
 * setClientOutput, which must both be set before any command runs. Each do method gets its command
 * text from the SnppCommandFactory singleton, prints and flushes it, and reads exactly one reply
 * line. Except for the status and send commands, that line goes to SnppReplyProcessor, which
 * judges the reply. Traffic in both directions is written to the debug log. The static initializer
 * prepares the log labels and the join point used when quit fails.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class SnppCommand extends TelviRoObject {
    private BufferedReader clientInput;
    private PrintStream clientOutput;
    
    /**
     * Login builds its log text from the username only, so the password never reaches the log. The
     * reply goes to the single-argument processReply rather than through sendAndProcessCommand.
     */
    void doLoginCommand(String username, String password) throws IOException {
        String command = SnppCommandFactory.getInstance().createLoginCommand(username, password);
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{strings[5], 
        		new StringBuilder(strings[4]).
        		append(username == null?"":username).
        		append(strings[3]).toString()});
        getClientOutput().print(command);
        getClientOutput().flush();
        
        String reply = getClientInput().readLine();
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{strings[2], 
				reply});
        SnppReplyProcessor.getInstance().processReply(reply);        
    }

    void doPageCommand(String pin) throws IOException {
        String command = SnppCommandFactory.getInstance().createPageCommand(
                pin);
        // Only the page command passes true here, so processReply receives page=true for this
        // reply alone.
        sendAndProcessCommand(command, true);
    }

    void doSubjectCommand(String subject) throws IOException {
        String command = SnppCommandFactory.getInstance().createSubjectCommand(
                subject);
        sendAndProcessCommand(command);
    }

    void doDataCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createDataCommand();
        sendAndProcessCommand(command);
    }

    /**
     * The message body is printed raw and no reply is read for it. strings[0] is then sent as a
     * command whose single reply covers the whole block.
     */
    void doDataBlockCommand(String message) throws IOException {
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{strings[1], 
                message});
        getClientOutput().print(message);
        getClientOutput().flush();
        
        String command = strings[0];
        sendAndProcessCommand(command);
    }

    void do2WayCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().create2WayCommand();
        sendAndProcessCommand(command);
    }

	private static final JoinPoint.EnclosingStaticPart quitJoinPoint;
    
    void doQuitCommand() throws IOException {
        // An IOException here is passed to the exception logging aspect with quitJoinPoint, then
        // noted as SNPP_QUIT_NO_REPLY, and is not rethrown, so ending a session does not fail on
        // it.
        try {
            String command = SnppCommandFactory.getInstance()
                    .createQuitCommand();
            sendAndProcessCommand(command);
        } catch (IOException e) {
            ExceptionLogging.aspectOf().
            ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, quitJoinPoint);
            logDebug(LogMessages.SNPP_QUIT_NO_REPLY, new Object[0]);
        }
    }

    void doRetypeCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createRtypeMsgCommand();
        sendAndProcessCommand(command);
    }
    
    void doChoiceCommand(int tag, String message) throws IOException {
        String command = SnppCommandFactory.getInstance().createChoiceCommand(
                tag, message);
        sendAndProcessCommand(command);
    }

    /**
     * Returns the raw reply line without running it through SnppReplyProcessor, which leaves
     * interpretation to the caller; doSendCommand does the same.
     */
    String doExtractMessageStatusCommand(String destination, String messageID)
            throws IOException {
        String command = SnppCommandFactory.getInstance().createMsgStatusCommand(destination, messageID);
        return sendCommand(command);
    }
    
    private String sendCommand(String command) throws IOException {
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{strings[1], 
                command});
        getClientOutput().print(command);
        getClientOutput().flush();

        // readLine blocks until a line arrives and returns null at end of stream; that null is
        // logged and returned as the reply.
        String reply = getClientInput().readLine();
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{strings[2], 
                reply});

        return reply;
    }

    String doSendCommand() throws IOException {
        String command = SnppCommandFactory.getInstance().createSendCommand();
        return sendCommand(command);
    }

    private QueryResult sendAndProcessCommand(String command)
            throws IOException {
        return sendAndProcessCommand(command, false);
    }

    private QueryResult sendAndProcessCommand(String command, boolean page)
            throws IOException {
    	String reply = sendCommand(command);
        return SnppReplyProcessor.getInstance().processReply(reply, page);
    }

    private BufferedReader getClientInput() {
        return clientInput;
    }

    void setClientInput(BufferedReader clientInput) {
        this.clientInput = clientInput;
    }

    private PrintStream getClientOutput() {
        return clientOutput;
    }

    void setClientOutput(PrintStream clientOutput) {
        this.clientOutput = clientOutput;
    }
    /**
     * Log labels and join point names filled by the static initializer; index 7 is the file name
     * and index 6 the class name handed to the aspect Factory.
     */
    private static final String[] strings;

    // Decodes the protected texts and builds the join point handed to the exception logging aspect.
    static {
        try {
            strings = new String[] {
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare(""))};
            Factory factory = new Factory(strings[7], Class.forName(strings[6]));
            quitJoinPoint = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), strings[6],
                    "", "", decode(prepare("")), decode(prepare(""))),
                    123);
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the initializer unchanged through rethrow, so
            // loading this class fails with the original cause.
            throw rethrow(thrown);
        }
    }

    /**
     * Only a one-character input has its character XORed with 0x1d; empty and longer inputs pass
     * to decode unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2 && chars.length > 0) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so the five keys
     * repeat; index 7, for example, uses the case 2 key. Applying the same key again reverses the
     * change. The result is interned, so equal texts share one String instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
