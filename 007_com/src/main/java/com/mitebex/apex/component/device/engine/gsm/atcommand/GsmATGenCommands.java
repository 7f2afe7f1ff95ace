package com.mitebex.apex.component.device.engine.gsm.atcommand;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.gsm.GsmDeviceInfo;
import com.mitebex.apex.component.device.engine.gsm.GsmInboundMessage;
import com.mitebex.apex.component.device.engine.gsm.GsmSerialPortDriver;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.comm.UnsupportedCommOperationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Sends general GSM AT commands
 * 
 */
public class GsmATGenCommands extends TelviRoObject {

    public static boolean z;
    // obfuscator flag read by GsmATPduReader/GsmATPduWritter; left false
    public static boolean enabled;

    /** Singleton */
    private static GsmATGenCommands instance;
    /** Maximum number of network registration attempts */
    private static final int MAX_REG_TIMES = 10;

    /** Encoded command and response strings, decoded at class load */
    private static final String[] STRINGS;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    static {
        try {
            String[] strings = new String[31];
            strings[0] = decode(toChars(""));
            strings[1] = decode(toChars(""));
            strings[2] = decode(toChars(""));
            strings[3] = decode(toChars(""));
            strings[4] = decode(toChars(""));
            strings[5] = decode(toChars(""));
            strings[6] = decode(toChars(""));
            strings[7] = decode(toChars(""));
            strings[8] = decode(toChars(""));
            strings[9] = decode(toChars(""));
            strings[10] = decode(toChars(""));
            strings[11] = decode(toChars(""));
            strings[12] = decode(toChars(""));
            strings[13] = decode(toChars(""));
            strings[14] = decode(toChars(""));
            strings[15] = decode(toChars(""));
            strings[16] = decode(toChars(""));
            strings[17] = decode(toChars(""));
            strings[18] = decode(toChars(""));
            strings[19] = decode(toChars(""));
            strings[20] = decode(toChars(""));
            strings[21] = decode(toChars(""));
            strings[22] = decode(toChars(""));
            strings[23] = decode(toChars(""));
            strings[24] = decode(toChars(""));
            strings[25] = decode(toChars(""));
            strings[26] = decode(toChars(""));
            strings[27] = decode(toChars(""));
            strings[28] = decode(toChars(""));
            strings[29] = decode(toChars(""));
            strings[30] = decode(toChars(""));
            STRINGS = strings;

            Factory factory = new Factory(STRINGS[29], Class.forName(STRINGS[30]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[30],
                            decode(toChars("")),
                            decode(toChars("")),
                            decode(toChars("")),
                            decode(toChars(""))), 104);
        } catch (Throwable thrown) {
            throw GsmATGenCommands.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Get singleton instance of this class
     * 
     * @return instance
     */
    public static synchronized GsmATGenCommands getInstance() {
        if (instance == null) {
            instance = new GsmATGenCommands();
        }
        return instance;
    }

    /**
     * Send batch of Initialization commands one by one
     * 
     * @param commands
     *            commands to be sent
     */
    public void sendInitialStrings(final GsmSerialPortDriver driver,
            final String[] commands, final int defaultTime)
            throws IOException, UnsupportedCommOperationException {
        // Send each single command and check the response, if any of them
        // failed an exception is thrown
        for (int count = 0; count < commands.length; count++) {
            driver.send(commands[count] + "\r");

            if (driver.getOneLineResponse(
                    STRINGS[3], defaultTime) != MessageStatus.SUCCESS)
            {
                throw new TransportRecoverableException(
                        logString(LogMessages.GSM_COMMAND_FAILE_ERROR,
                                commands[count]));
            }
        }
    }

    /**
     * Send AT commands This is used to check the model is still online or not
     */
    public void sendATCommand(final GsmSerialPortDriver driver,
            final int defaultTime) throws IOException,
            UnsupportedCommOperationException {
        driver.send(STRINGS[22]);
        // Wait for response
        if (driver.getOneLineResponse(STRINGS[3],
                defaultTime) != MessageStatus.SUCCESS) {
            throw new TransportRecoverableException(logString(
                    LogMessages.GSM_COMMAND_FAILE_ERROR, STRINGS[22]));
        }
    }

    /**
     * Send PIN number and wait for network registration
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param PINNo
     *            was used to support the Sim card unlock
     * @param responseTime
     * @param networkTimeout
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public void sendLoginCommand(final GsmSerialPortDriver driver, final String PINNo,
            final int responseTime, final int networkTimeout)
            throws IOException, UnsupportedCommOperationException {
        boolean waitReg = false;
        int count = 0;
        while (count < MAX_REG_TIMES) {
            boolean mustWait = false;
            boolean isRegistered = false;
            driver.send(STRINGS[11]);

            while (true) {
                // Get one line response
                final String oneLineResponse = driver
                        .getOneLineResponse(responseTime);

                // Check if command timed out
                if (oneLineResponse == null) {
                    break;
                }

                final String upperLineResp = oneLineResponse.toUpperCase();

                // Check if it has successfully registered
                if (upperLineResp.indexOf(STRINGS[24]) >= 0) {
                    isRegistered = true;
                }

                // Check if another attempt is needed after waiting
                if (upperLineResp.indexOf(STRINGS[1]) >= 0) {
                    mustWait = true;
                    break;
                }
            }

            if (isRegistered) {
                waitReg = true;
                break;
            }

            if (mustWait) {
                try {
                    // Calculate long enough wait time
                    int waitTime = networkTimeout / MAX_REG_TIMES / 1000;
                    if (waitTime < 5) {
                        waitTime = 5;
                    }

                    Thread.sleep(waitTime * 1000);
                } catch (final InterruptedException ie) {
                    ExceptionLogging.aspectOf()
                            .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ie,
                                    ajc$tjp_0);
                    logInfo(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
                }
            } else {
                // Send out PIN command
                sendPINCommand(driver, PINNo, responseTime);
                waitReg = true;
                break;
            }
            count++;
        }

        if (!waitReg) {
            // Can't connect to network, exit
            throw new TransportUnrecoverableException(
                    logString(LogMessages.GSM_COMMAND_FAILE_ERROR, STRINGS[11]));
        }
    }

    /**
     * Internal send PIN number Handling
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param PINNo
     *            was used to support the Sim card unlock
     * @param responseTime
     *            - typical response time in milliseconds
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    private void sendPINCommand(final GsmSerialPortDriver driver, final String PINNo,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {

        // if pin number is blank, it means the input pin is invalid and this
        // should be handled as connection error
        if (StringUtility.isEmptyString(PINNo)) {
            throw new TransportUnrecoverableException(
                    logString(LogMessages.GSM_REQUIRE_SIM_PIN_ERROR, STRINGS[11]));
        }

        // Send out PIN number
        driver.send(STRINGS[9].replace(STRINGS[10], PINNo), true);

        // get result after PIN
        if (driver.getOneLineResponse(STRINGS[3],
                STRINGS[1], responseTime) != MessageStatus.SUCCESS) {
            throw new TransportUnrecoverableException(logString(
                    LogMessages.GSM_INVALID_PIN_ERROR, STRINGS[9]));
        }
    }

    /**
     * Send check message mode command to MC55i and then return the message
     * mode
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return flags of the supported message modes (1 for ASCII, 2 for PDU)
     */
    public int sendCheckMsgModeCommand(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {

        int msgMode = 0;
        boolean hasResponsePDU = false;
        boolean hasResponseASCII = false;

        // Send command for checking ASCII mode
        driver.send(STRINGS[2]);
        if (driver.getOneLineResponse(STRINGS[3],
                STRINGS[1], responseTime) == MessageStatus.SUCCESS) {
            hasResponseASCII = true;
            msgMode |= 1;
        }

        // Send command for checking PDU mode
        driver.send(STRINGS[0]);
        if (driver.getOneLineResponse(STRINGS[3],
                STRINGS[1], responseTime) == MessageStatus.SUCCESS) {
            hasResponsePDU = true;
            msgMode |= 2;
        }

        // if none can be checked, exit
        if (!hasResponsePDU && !hasResponseASCII) {
            throw new TransportRecoverableException(logString(
                    LogMessages.GSM_INVALID_MODEM_MODE_ERROR));
        }

        return msgMode;
    }

    /**
     * Set the message mode of the modem
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param messageMode
     *            was used to indicate the message mode (0 none, 1 ASCII, 2 PDU)
     * @param defaultResponseTime
     *            was used to support the time which need to wait for command
     *            response
     * @return the message mode that was set
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public int setOperationMode(final GsmSerialPortDriver driver, final int messageMode, 
            final int defaultResponseTime)
            throws IOException, UnsupportedCommOperationException {

        int messageModeResult = 0;
        switch (messageMode) {
        case 0:
            messageModeResult = 0;
            break;
        case 1:
            // ASCII mode
            driver.send(STRINGS[2]);

            if (driver.getOneLineResponse(STRINGS[3],
                    STRINGS[1], defaultResponseTime) == MessageStatus.SUCCESS) {
                messageModeResult = 1;
            } else {
                throw new TransportRecoverableException(
                        logString(LogMessages.GSM_INVALID_ACII_MODE_ERROR));
            }
            break;
        case 2:
            // PDU mode
            driver.send(STRINGS[0]);

            if (driver.getOneLineResponse(STRINGS[3],
                    STRINGS[1], defaultResponseTime) == MessageStatus.SUCCESS) {
                messageModeResult = 2;
            } else {
                throw new TransportRecoverableException(
                        logString(LogMessages.GSM_INVALID_PDU_MODE_ERROR));
            }
            break;

        default:
            throw new TransportUnrecoverableException(
                    logString(LogMessages.GSM_INVALID_MODEM_MODE_ERROR));
        }
        return messageModeResult;
    }

    /**
     * Ericsson contain some important difference that we must set other
     * parameters too for ensure we have the correct Command behavior
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param deviceInfo
     *            was used to support the device information of MC55i
     * @param messageMode
     *            the message mode, 1 for ASCII
     * @param defaultResponseTime
     *            - typical response time in milliseconds
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public void sendEricssonSettingCommand(final GsmSerialPortDriver driver,
            final GsmDeviceInfo deviceInfo, 
            final int messageMode,
            final int defaultResponseTime) throws IOException,
                    UnsupportedCommOperationException {

        // Disable Indication
        if (deviceInfo.getModel().toUpperCase().indexOf(STRINGS[5]) >= 0) {
            driver.send(STRINGS[7]);

            if (z) {
                driver.send(STRINGS[4]);
            }
        } else {
            // For rest of other
            driver.send(STRINGS[4]);
        }

        if (driver.getOneLineResponse(STRINGS[3],
                STRINGS[1], defaultResponseTime) != MessageStatus.SUCCESS) {
            throw new TransportRecoverableException(
                    logString(LogMessages.GSM_DISABLE_INDICATION_ERROR));
        }

        // Force it to ASCII
        if (messageMode == 1) {
            driver.send(STRINGS[8]);

            if (driver.getOneLineResponse(STRINGS[3],
                    STRINGS[1], defaultResponseTime) != MessageStatus.SUCCESS) {
                throw new TransportRecoverableException(
                        logString(LogMessages.GSM_ASCII_MODE_ERROR, STRINGS[8]));
            }
        }

        driver.send(STRINGS[6]);

        // Read the response of the command
        driver.getResponse(defaultResponseTime);
    }

    /**
     * non-Ericsson
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param deviceInfo
     *            was used to support the device information of MC55i
     * @param messageMode
     *            the message mode, 1 for ASCII
     * @param defaultResponseTime
     *            - typical response time in milliseconds
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public void sendNonEricssonSettingCommand(final GsmSerialPortDriver driver,
            final GsmDeviceInfo deviceInfo, 
            final int messageMode,
            final int defaultResponseTime) throws IOException,
                    UnsupportedCommOperationException {

        //disable indications
        driver.send(STRINGS[27]);

        if (driver.getOneLineResponse(STRINGS[3], 
                STRINGS[1],
                defaultResponseTime) != MessageStatus.SUCCESS) {
            throw new TransportRecoverableException(
                    logString(LogMessages.GSM_DISABLE_INDICATION_ERROR));
        }

        // Force it to ASCII
        if (messageMode == 1) {
            driver.send(STRINGS[8]);

            if (driver.getOneLineResponse(STRINGS[3],
                    STRINGS[1],
                    defaultResponseTime) != MessageStatus.SUCCESS) {
                throw new TransportRecoverableException(
                        logString(LogMessages.GSM_ASCII_MODE_ERROR,
                                STRINGS[8]));
            }
        }

        // Manufacturer specific setting
        if (deviceInfo.getManufacturer().toUpperCase().indexOf(STRINGS[25]) >= 0) {
            driver.send(STRINGS[26]);

            // Read the response of the command
            driver.getResponse(defaultResponseTime);
        }
    }

    /**
     * Get manufacturer information from mobile station
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return manufacturer
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public String getManufacturer(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        String result = "";

        String strMANU = STRINGS[16];
        // Create the command header
        String manuHeader = strMANU.replace(STRINGS[12], "").replace(
                "\r", "")
                + STRINGS[15];
        driver.send(STRINGS[16]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);
        if (rtnStr == null) {
            return result;
        }

        if (rtnStr.indexOf(STRINGS[3]) > -1) {
            result = rtnStr.replace(STRINGS[16], "")
                    .replace(STRINGS[3], "").replace(
                            "\r", "").replace(
                            "\n", "").replace(manuHeader,
                            "").replace("", "");
        } else {
            result = STRINGS[14];
        }

        return result;
    }

    /**
     * Get model from mobile/gateway
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @return model
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public String getModel(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        String result = "";

        String strMODEL = STRINGS[17];
        // Create the command header
        String modelHeader = strMODEL.replace(STRINGS[12], "").replace(
                "\r", "")
                + STRINGS[15];

        driver.send(STRINGS[17]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);
        if (rtnStr == null) {
            return result;
        }

        if (rtnStr.indexOf(STRINGS[3]) > -1) {
            result = rtnStr.replace(STRINGS[17], "")
                    .replace(STRINGS[3], "").replace(
                            "\r", "").replace(
                            "\n", "").replace(modelHeader,
                            "").replace("", "");
        } else {
            result = STRINGS[14];
        }

        return result;

    }

    /**
     * Get serial No. of the Mobile Station
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return the mobile station serial No.
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public String getSerialNo(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        String result = "";
        String strSN = STRINGS[28];
        // Create the command header
        String serialNoHeader = strSN
                .replace(STRINGS[12], "")
                .replace("\r", "")
                + STRINGS[15];

        driver.send(STRINGS[28]);

        // Now get the actual information
        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);
        if (rtnStr == null) {
            return result;
        }

        // Remove everything else
        if (rtnStr.indexOf(STRINGS[3]) > -1) {
            result = rtnStr.replace(STRINGS[28], "")
                    .replace(STRINGS[3], "").replace(
                            "\r", "").replace(
                            "\n", "").replace(
                            serialNoHeader, "");
        } else {
            result = STRINGS[14];
        }
        return result;
    }

    /**
     * Get the International Mobile Station Identification String from GSM
     * modem
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return IMSI information
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public String getImsi(final GsmSerialPortDriver driver, final int responseTime)
            throws IOException, UnsupportedCommOperationException {
        String result = "";
        String strIMS = STRINGS[23];
        // Create header for matching return message to original command
        String imsiHeader = strIMS
                .replace(STRINGS[12], "").replace(
                        "\r", "")
                + STRINGS[15];

        driver.send(STRINGS[23]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);

        if (rtnStr == null) {
            return result;
        } else if (rtnStr.indexOf(STRINGS[3]) > -1) {
            result = rtnStr.replace(STRINGS[23], "")
                    .replace(STRINGS[3], "")
                    .replace("\r", "").replace(
                            "\n", "").replace(
                            imsiHeader, "");
        } else {
            result = STRINGS[14];
        }

        return result;
    }

    /**
     * This method will retrieve the software version
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return model software version
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public String getSwVersion(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        String result = "";
        String strSW = STRINGS[13];
        // Create header for matching return message to original command
        String swHeader = strSW.replace(STRINGS[12], "").replace(
                "\r", "")
                + STRINGS[15];

        driver.send(STRINGS[13]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);

        if (rtnStr == null) {
            return result;
        } else if (rtnStr.indexOf(STRINGS[3]) > -1) {
            result = rtnStr.replace(STRINGS[13], "")
                    .replace(STRINGS[3], "")
                    .replace("\r", "").replace(
                            "\n", "").replace(
                            swHeader, "").replace("", "");

        } else {
            result = STRINGS[14];
        }

        return result;
    }

    /**
     * Get battery Level from modem.
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return battery level status
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public int getBatteryLevel(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        int result = 0;
        String rVal = "";
        String strBAT = STRINGS[21];
        // Create header for matching return message to original command
        String batteryHeader = strBAT.replace(STRINGS[12], "")
                .replace("\r", "")
                + STRINGS[15];

        driver.send(STRINGS[21]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);

        if (rtnStr == null) {
            return Integer.parseInt(rVal);
        }

        if (rtnStr.indexOf(STRINGS[3]) > -1) {
            rtnStr = rtnStr.replace(STRINGS[21], "").replace(
                    STRINGS[3], "").replace(
                    "\r", "").replace(
                    "\n", "").replace(batteryHeader, "");

            // Skip the first token, the second one holds the level
            StringTokenizer st = new StringTokenizer(rtnStr, STRINGS[18]);
            st.nextToken();
            rVal = st.nextToken().trim();
        } else {
            rVal = "";
        }

        result = Integer.parseInt(rVal);
        return result;
    }

    /**
     * Get signal level from modem
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param responseTime
     *            - typical response time in milliseconds
     * @return signal level status
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public int getSignalLevel(final GsmSerialPortDriver driver,
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        String rVal = "";
        String strSIG = STRINGS[19];

        // Create header for matching return message to original command
        String signalHeader = strSIG.replace(STRINGS[12], "")
                .replace("\r", "")
                + STRINGS[15];
        driver.send(STRINGS[19]);

        String rtnStr = driver.getExpectedResponse(STRINGS[3],
                responseTime);

        if (rtnStr == null) {
            rVal = "";
        } else if (rtnStr.indexOf(STRINGS[3]) > -1) {
            rtnStr = rtnStr.replace(STRINGS[19], "").replace(
                    STRINGS[3], "").replace(
                    "\r", "").replace(
                    "\n", "").replace(signalHeader, "");

            StringTokenizer st = new StringTokenizer(rtnStr, STRINGS[18]);
            rVal = st.nextToken().trim();

        } else {
            rVal = "";
        }

        int result = Integer.parseInt(rVal);
        // Calculate the percentage of signal level (maximum value is 31)
        result = result * 100 / 31;

        if (AbstractEngineTransport.z) {
            GsmATGenCommands.z = !GsmATGenCommands.z;
        }

        return result;
    }

    /**
     * Delete message with the index of inbound message
     * This is used to delete a GSM SMS
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param inbMsg
     *            used to support the inbound message of GSM
     * @param responseTime
     *            - typical response time in milliseconds
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public void deleteMessage(final GsmSerialPortDriver driver,
            final GsmInboundMessage inbMsg, final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        deleteMessage(driver, inbMsg.getMemIndex(), responseTime);
    }

    /**
     * Delete message based on Index String
     * This is used to delete a GSM SMS
     * 
     * @param driver
     *            was used to support the MC55i send and receive
     * @param indexResponse
     *            used to support the response message index
     * @param responseTime
     *            - typical response time in milliseconds
     * @throws IOException
     * @throws UnsupportedCommOperationException
     */
    public void deleteMessage(final GsmSerialPortDriver driver, final int indexResponse, 
            final int responseTime) throws IOException,
            UnsupportedCommOperationException {
        int index = indexResponse;

        if (index >= 0) {

            String command = (STRINGS[20].replace(
                    STRINGS[10], "" + index));
            driver.send(command);

            if (driver.getOneLineResponse(STRINGS[3],
                    STRINGS[1], responseTime) != MessageStatus.SUCCESS) {
                throw new TransportUnrecoverableException(logString(
                        LogMessages.GSM_DELETE_ERROR, STRINGS[20]));
            }
        } else {
            throw new TransportUnrecoverableException(logString(
                    LogMessages.GSM_DELETE_INVALID_ID_ERROR));
        }
    }

    /**
     * First decoding step: a single character string gets its character
     * masked
     */
    private static char[] toChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is masked with a repeating
     * five value key
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 86;
                break;
            case 1:
                key = 81;
                break;
            case 2:
                key = 31;
                break;
            case 3:
                key = 72;
                break;
            default:
                key = 112;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Rethrows any throwable without wrapping it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
