package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmOutboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Class responsible for writing functionality in GSM engine. It sends PDU formated messages, one
 * message at a time.
 * 
 */
public class GsmATPduWritter extends TelviRoObject {

    private static GsmATPduWritter instance;

    public static synchronized GsmATPduWritter getInstance() {
        if (instance == null) {
            instance = new GsmATPduWritter();
        }
        return instance;
    }

    /**
     * sendMessage over the gsm network in PDU mode
     * 
     * @param device
     *        the gsm modem to use for the operation
     * @param smscNumber
     *        the smsc number that the sim used for send message
     * @param messageList
     *        the messages to be send
     * @param generalTimeout
     *        the general timeout for the operation
     * @param sendTimeout
     *        the timeout for sending each message
     */
    public void sendMessage(GsmSerialPortDriver device, String smscNumber, List<GsmOutboundMessage> messageList,
            int generalTimeout, int sendTimeout) throws IOException, UnsupportedCommOperationException {
        boolean flag = GsmATGenCommands.z;

        device.send(strings[0]);

        // read and clear the screen of ok/error message
        device.getOneLineResponse(strings[1], strings[4], generalTimeout);

        device.send(strings[2]);

        // read and clear the screen of ok/error message
        device.getOneLineResponse(strings[1], strings[4], generalTimeout);

        // sends one message at a time
        Iterator<GsmOutboundMessage> messageIterator = messageList.iterator();
        while (messageIterator.hasNext()) {
            GsmOutboundMessage message = messageIterator.next();

            // gets the PDU body string of the message
            String msg = message.getPDU(smscNumber);

            // gets the length of the pdu string in octets
            int messageLength = msg.length() / 2;

            // subtract the length of the SMSC part
            if (smscNumber != null && smscNumber.length() == 0) {
                messageLength--;
            }

            if (smscNumber != null && (smscNumber.length() != 0 || flag)) {
                messageLength -= (smscNumber.length() - 1) / 2;
                messageLength -= 2;
            }

            // send the command to modem with prepacked sms length
            device.send(strings[5].replace(strings[3], Integer.toString(messageLength)));

            // wait for the modem to answer, polling every 100 ms until the send timeout
            int loops = sendTimeout / 100;
            boolean waiting = flag;
            boolean dataFound;
            do {
                if (waiting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                        logInfo(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
                    }
                    loops--;
                }
                waiting = true;
                dataFound = device.dataAvailable();
            } while (!dataFound && loops > 0);

            if (dataFound) {
                // clear the screen from extra data
                while (device.dataAvailable()) {
                    device.skipBytes(1);
                }
                // send the message
                device.send(msg);

                // send the <CTRL+Z> char to close the message
                device.send((char) 26);

                // read the reply from module
                MessageStatus statusResult = device.getOneLineResponse(strings[1], strings[4], sendTimeout);

                // check if the message was successfuly send
                if (statusResult == MessageStatus.SUCCESS) {
                    // set the dispatched date of the message
                    message.setDispatchDate(new Date());
                    if (!flag) {
                        continue;
                    }
                }

                if (statusResult == MessageStatus.TIMEOUT) {
                    logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
                    throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
                }

                // message not successfuly send -> unset the dispatch date
                message.setDispatchDate(null);

                logError(LogMessages.GSM_SEND_MESSAGE_ERROR);
                throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_ERROR));
            }
            logError(LogMessages.GSM_SEND_MESSAGE_TIMEOUT);
            throw new TransportRecoverableException(logString(LogMessages.GSM_SEND_MESSAGE_TIMEOUT));
        }
    }

    private static final String[] strings;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    static {
        try {
            String[] decoded = new String[8];
            String[] target = decoded;
            int slot = 0;
            String encoded = "";
            int state = -1;
            decoding: do {
                String value = fromCharsXor(toCharsXor(encoded));
                switch (state) {
                    default:
                        target[slot] = value;
                        target = decoded;
                        slot = 1;
                        encoded = "";
                        state = 0;
                        break;
                    case 0:
                        target[slot] = value;
                        target = decoded;
                        slot = 2;
                        encoded = "";
                        state = 1;
                        break;
                    case 1:
                        target[slot] = value;
                        target = decoded;
                        slot = 3;
                        encoded = "";
                        state = 2;
                        break;
                    case 2:
                        target[slot] = value;
                        target = decoded;
                        slot = 4;
                        encoded = "";
                        state = 3;
                        break;

                    case 3:
                        target[slot] = value;
                        target = decoded;
                        slot = 5;
                        encoded = "";
                        state = 4;
                        break;

                    case 4:
                        target[slot] = value;
                        target = decoded;
                        slot = 6;
                        encoded = "";
                        state = 5;
                        break;

                    case 5:
                        target[slot] = value;
                        target = decoded;
                        slot = 7;
                        encoded = "";
                        state = 6;
                        break;

                    case 6:
                        target[slot] = value;
                        break decoding;
                }
            } while (true);
            strings = decoded;
            Factory factory = new Factory(strings[6], Class.forName(strings[7]));
            ajc$tjp_0 = factory.makeESJP(
                    fromCharsXor(toCharsXor("")),
                    factory.makeMethodSig(
                            "",
                            fromCharsXor(toCharsXor("")),
                            strings[7],
                            fromCharsXor(toCharsXor("")),
                            fromCharsXor(toCharsXor("")),
                            fromCharsXor(toCharsXor("")),
                            fromCharsXor(toCharsXor(""))),
                    60);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // masks the first character of single-character entries
    private static char[] toCharsXor(String s) {
        char chars[] = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 0x4);
        return chars;
    }

    // removes the XOR masking from a string table entry
    private static String fromCharsXor(char chars[]) {
        int index = 0;
        int length = chars.length;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 0xc;
                    break;
                case 1:
                    key = 0x66;
                    break;
                case 2:
                    key = 0x7e;
                    break;
                case 3:
                    key = 0x5d;
                    break;
                default:
                    key = 0x4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return (new String(chars)).intern();
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
