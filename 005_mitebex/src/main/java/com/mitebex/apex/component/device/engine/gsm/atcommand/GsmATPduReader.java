package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.gsm.GsmStatusReportMessage;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.List;

import javax.comm.UnsupportedCommOperationException;

/**
 * Class responsible for the reading functionality of the GSM engine. It reads PDU formated
 * messages, both incoming messages and status reports.
 * 
 */
public class GsmATPduReader extends TelviRoObject {

    private static GsmATPduReader instance;

    public static synchronized GsmATPduReader getInstance() {
        if (instance == null) {
            instance = new GsmATPduReader();
        }
        return instance;
    }

    /**
     * Read messages from Modem.
     * 
     * @param driver
     *        the driver to use to read the messages
     * @param messages
     *        the list to add the messages read into
     * @param messageClass
     *        the class of the messages to read
     * @param generalTimeout
     *        the timeout for each reply read from the modem
     */
    public void readMessage(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int messageClass, int generalTimeout)
            throws IOException, UnsupportedCommOperationException {
        boolean flag = GsmATGenCommands.z;
        String tempData = driver.getOneLineResponse(100);

        if (isMsgListReply(tempData)) {
            // if data is present read messages from modem
            readMessageFromModem(driver, messages, generalTimeout, tempData);
            if (!flag) {
                return;
            }
        }

        if (tempData != null && !tempData.contains(strings[0])) {
            // read the rest of the pending reply
            driver.getOneLineResponse(strings[0], strings[4], 100);
        }

        driver.send(strings[3]);

        // read and clear the screen of the ok/error message
        driver.getOneLineResponse(strings[0], strings[4], generalTimeout);

        // get the messages in the list
        chooseMessageClass(driver, messageClass);

        // wait for the first non-empty line of the list reply
        tempData = driver.getOneLineResponse(generalTimeout);
        if (flag) {
            tempData = driver.getOneLineResponse(generalTimeout);
        }
        do {
            if (StringUtility.isEmptyString(tempData)) {
                tempData = driver.getOneLineResponse(generalTimeout);
                if (tempData == null && !flag) {
                    break;
                }
            } else {
                readMessageFromModem(driver, messages, generalTimeout, tempData);

                break;
            }
        } while (true);
    }

    /**
     * reads messages from modem with optimised list reply mode.
     * 
     * @param driver
     *        the driver to use to read the messages
     * @param messages
     *        the list to add the messages read into
     * @param generalTimeout
     *        the timeout for each reply read from the modem
     * @param tempData
     *        the first line of the list reply
     */
    private void readMessageFromModem(GsmSerialPortDriver driver, List<GsmInboundMessage> messages, int generalTimeout,
            String tempData) throws IOException, UnsupportedCommOperationException {
        boolean flag = GsmATGenCommands.z;

        do {
            if (tempData == null && !flag) {
                break;
            }
            if (StringUtility.isEmptyString(tempData)) {
                tempData = driver.getOneLineResponse(generalTimeout);
                if (!flag) {
                    continue;
                }
            }
            tempData = tempData.trim();

            if (tempData.equalsIgnoreCase(strings[0]) && !flag) {
                break;
            }

            if (isMsgListReply(tempData)) {
                int pos1 = tempData.indexOf(':');
                int pos2 = tempData.indexOf(',');

                if (pos1 > 0 && pos2 > pos1) {
                    GsmInboundMessage msg;
                    int index = Integer.parseInt(tempData.substring(pos1 + 1, pos2).trim());

                    tempData = driver.getOneLineResponse(generalTimeout);

                    msg = createInboundMessage(tempData, index);

                    messages.add(msg);
                }
            }

            tempData = driver.getOneLineResponse(generalTimeout);
            if (flag) {
                break;
            }
        } while (true);
    }

    /**
     * Based on the message class it requests the list of messages of that class.
     * 
     * @param device
     *        the gsm modem driver
     * @param messageClass
     *        the class of the messages to read
     */
    private void chooseMessageClass(GsmSerialPortDriver device, int messageClass) throws IOException,
            UnsupportedCommOperationException {
        boolean flag = GsmATGenCommands.z;
        switch (messageClass) {
            case 0:
                device.send(strings[1].replace(strings[2], ""));
                if (!flag) {
                    break;
                }
            case 1:
                device.send(strings[1].replace(strings[2], ""));
                if (!flag) {
                    break;
                }
            case 2:
                device.send(strings[1].replace(strings[2], ""));
                if (!flag) {
                    break;
                }
            case 3:
                device.send(strings[1].replace(strings[2], ""));
                if (!flag) {
                    break;
                }
                device.send(strings[1].replace(strings[2], ""));
                break;
            case 4:
                device.send(strings[1].replace(strings[2], ""));
                break;
            default:
                break;
        }
    }

    /**
     * Based on byte from the message body chooses the correct type of message.
     * 
     * @param smsDef
     *        the PDU string of the message
     * @param index
     *        the index of the message in the modem
     * @return the message, or null if it is of neither type
     */
    private GsmInboundMessage createInboundMessage(String smsDef, int index) {
        GsmInboundMessage message = null;
        if (isIncomingMessage(smsDef)) {
            // create Incoming Message
            message = new GsmInboundMessage(smsDef, index);
        } else if (isStatusReportMessage(smsDef)) {
            // create Status Report Message
            message = new GsmStatusReportMessage(smsDef, index);
        }
        return message;
    }

    /**
     * Return true if the message received is an incoming message: bit 0 and bit 1 both equal to 0
     * 
     * @param smsDef
     *        the PDU string of the message
     */
    private boolean isIncomingMessage(String smsDef) {
        boolean result = false;
        int indexStart, indexEnd, res, mask;

        // gets the offset past the smsc info
        res = (Integer.parseInt(smsDef.substring(0, 2), 16) + 1) * 2;

        indexStart = res;
        indexEnd = res + 2;

        // gets the first byte of the message
        res = Integer.parseInt(smsDef.substring(indexStart, indexEnd), 16);
        mask = 3;
        res = res & mask;
        if (res == 0) {
            result = true;
        }

        return result;
    }

    private boolean isStatusReportMessage(String smsDef) {
        boolean result = false;
        int indexStart, indexEnd, res, mask;

        // gets the offset past the smsc info
        res = (Integer.parseInt(smsDef.substring(0, 2), 16) + 1) * 2;

        indexStart = res;
        indexEnd = res + 2;

        // gets the first byte of the message
        res = Integer.parseInt(smsDef.substring(indexStart, indexEnd), 16);
        mask = 2;
        res = res & mask;
        if (res == 2) {
            result = true;
        }

        return result;
    }

    private boolean isMsgListReply(String tempData) {
        boolean result = false;

        if (!StringUtility.isEmptyString(tempData)) {
            result = tempData
                    .startsWith(strings[1].replace(strings[6], "").replace(strings[5], ""));
        }

        return result;
    }

    private static final String[] strings;
    static {
        int state = -1;
        String decoded[] = new String[7];
        String target[] = decoded;
        int slot = 0;
        String encoded = "";
        decoding: do {
            String value = fromCharsXor(encoded.toCharArray());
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
                    break decoding;
            }
        } while (true);
        strings = decoded;
    }

    // removes the XOR masking from a string table entry
    private static String fromCharsXor(char chars[]) {
        int index = 0;
        int length = chars.length;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 0x51;
                    break;
                case 1:
                    key = 0x27;
                    break;
                case 2:
                    key = 0x42;
                    break;
                case 3:
                    key = 0x1f;
                    break;
                default:
                    key = 0x18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return (new String(chars)).intern();
    }

}
