/*
 * Dials a phone number through the port driver: it builds a dial string from a phone number and an
 * optional phone class, sends it as a carriage-return-terminated command, then reads response
 * lines until a success marker shows up or the driver returns no line. Each response line is
 * checked against a table of error markers, and a match throws TransportRecoverableException
 * carrying the message at the same index. Port I/O goes through the superclass's port driver. The
 * static dialCounter and AbstractEngineTransport.flag are read and updated by dialPhone,
 * getDialString and checkError, so every instance shares them.
 */
package com.mitebex.apex.component.device.engine.transports;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

public abstract class AbstractDialOutTransport extends AbstractSerialPortTransport
{
    /**
     * Only the two accessors below touch this; it starts false and changes only through
     * setConnected.
     */
    private boolean connected;
    protected static final String DEFAULT_DIAL_PREFIX;
    /**
     * Success marker searched for in each lowercased response line by dialPhone.
     */
    private static final String SUCCESS = decodeString(decodeChars(""));
    /**
     * Error markers used by checkError; entry i pairs with ERROR_STR[i], so both arrays must keep
     * the same length and order (eight entries each here).
     */
    private static final String[] ERROR_CHK = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
    private static final String[] ERROR_STR = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    static 
    {
        // Prefix unmasked once at class load and exposed to subclasses.
        DEFAULT_DIAL_PREFIX = decodeString(decodeChars(""));
    }

    /**
     * Returns the chars of s; only a one-char input has its char XORed with 0x64 first, so that
     * char is masked twice once decodeString applies its rotating key.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        // a single-character string carries an extra mask on its only char
        if (charArray.length == 1) {
            charArray[0] ^= 0x64;
        }
        return charArray;
    }
    
    /**
     * Undoes a per-position XOR in place and interns the result, so equal constants share one
     * String instance; for example the char at index 7 uses key 81, since 7 % 5 = 2.
     */
    private static String decodeString(final char[] array) {
        // iterate over chars, masking each with a rotating five-value key
        for (int i = 0; i < array.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 100;
                    break;
            }
            array[i] = (char)(array[i] ^ key);
        }
        return new String(array).intern();
    }

    /**
     * Sends s, a space and the dial string as one command, then reads lines with timeout n. A line
     * containing SUCCESS ends the method when the counter snapshot is zero; otherwise it flips the
     * shared flag and reading goes on. If the driver returns null first, the method returns
     * without an exception.
     */
    protected void dialPhone(final String s, final PhoneNumber phoneNumber, final PhoneClassHandler phoneClassHandler, final int n) throws IOException, UnsupportedCommOperationException, TransportRecoverableException {
        // Snapshot taken before getDialString runs, so any increment made during this call does
        // not change the success check below.
        final int dialCounter = AbstractSerialPortTransport.dialCounter;
        final String string = s + " " + this.getDialString(phoneNumber, phoneClassHandler);
        this.sendCmdMessage(string);
        String s2;
        while ((s2 = this.getOneLineResponse(n)) != null) {
            // Lowercased and trimmed so marker matching ignores case and surrounding whitespace.
            final String lowerCase = s2.toLowerCase().trim();
            if (lowerCase.indexOf(AbstractDialOutTransport.SUCCESS) >= 0) {
                if (dialCounter == 0) {
                    return;
                }
                AbstractEngineTransport.flag = !AbstractEngineTransport.flag;
            }
            // Runs on every line, including one that held SUCCESS while the counter is non-zero,
            // so an error marker throws before any resend.
            this.checkError(lowerCase);
            // A non-empty line that does not begin with the sent command, that is, not its echo,
            // makes the same command go out again; blank lines and echoes do not.
            if (!StringUtility.isEmptyString(lowerCase) && !lowerCase.toLowerCase().startsWith(string.toLowerCase())) {
                this.sendCmdMessage(string);
            }
        }
    }
    
    /**
     * Sends s, then waits up to n for the expected response s2 and returns the driver's
     * MessageStatus.
     */
    public MessageStatus sendCommand(final String s, final String s2, final int n) throws IOException, UnsupportedCommOperationException {
        this.sendCmdMessage(s);
        return this.getOneLineResponse(s2, n);
    }
    
    public void sendCmdMessage(final String s) throws IOException {
        // A carriage return ends each command.
        this.getPortDriver().send(s + "\r");
    }
    
    public String getOneLineResponse(final int n) throws UnsupportedCommOperationException {
        return this.getPortDriver().getOneLineResponse(n);
    }
    
    public MessageStatus getOneLineResponse(final String s, final int n) throws UnsupportedCommOperationException {
        return this.getPortDriver().getOneLineResponse(s, n);
    }
    
    public String getResponse(final int n) throws UnsupportedCommOperationException {
        return this.getPortDriver().getResponse(n);
    }
    
    public MessageStatus getResponse(final String s, final int n) throws UnsupportedCommOperationException {
        return this.getPortDriver().getResponse(s, n);
    }
    
    protected boolean isConnected() {
        return this.connected;
    }
    
    protected void setConnected(final boolean connected) {
        this.connected = connected;
    }
    
    /**
     * Starts from the plain dial number and, when a handler is given, reformats it by phone class.
     * With no configured class but a non-empty class list, the first class is used and a warning
     * logged; e.g. empty name, classes [A], counter 0: it warns with A, returns perform(number,
     * "A") and skips the rest of the block.
     */
    protected String getDialString(final PhoneNumber phoneNumber, final PhoneClassHandler phoneClassHandler) {
        final int dialCounter = AbstractSerialPortTransport.dialCounter;
        String s = phoneNumber.getDialNumberAsString();
        final String phoneClassName = this.getSerialPortSetting().getSetting().getPhoneClassName();
        resolve: {
            if (StringUtility.isEmptyString(phoneClassName) && phoneClassHandler != null && phoneClassHandler.getPhoneClasses().size() > 0) {
                final String name = ((PhoneClass) phoneClassHandler.getPhoneClasses().get(0)).getName();
                final Object[] array5 = new Object[1];
                array5[0] = name;
                super.logWarn(LogMessages.UNKNOWN_PHONE_CLASS_USING_DEFAULT, array5);
                s = phoneClassHandler.perform(phoneNumber, name);
                if (dialCounter == 0) {
                    break resolve;
                }
            }
            // With a configured class and a handler, the handler formats the number, warning only
            // when the counter is non-zero; otherwise a warning is logged with the current string
            // s, which is returned as it stands.
            if (!StringUtility.isEmptyString(phoneClassName) && phoneClassHandler != null) {
                s = phoneClassHandler.perform(phoneNumber, this.getSerialPortSetting().getSetting().getPhoneClassName());
                if (dialCounter != 0) {
                    final Object[] array = new Object[1];
                    array[0] = s;
                    super.logWarn(LogMessages.UNKNOWN_PHONE_CLASS_SETTINGS, array);
                }
            }
            else {
                final Object[] array = new Object[1];
                array[0] = s;
                super.logWarn(LogMessages.UNKNOWN_PHONE_CLASS_SETTINGS, array);
            }
        }
        // When the shared flag is set, the static counter becomes the snapshot plus one, so later
        // calls on any instance see the new value.
        if (AbstractEngineTransport.flag) {
            AbstractSerialPortTransport.dialCounter = dialCounter + 1;
        }
        return s;
    }
    
    /**
     * Scans the markers in order and throws at the first one found, so an earlier entry wins when
     * a line holds several; with no match it returns normally.
     */
    private void checkError(final String s) {
        final int dialCounter = AbstractSerialPortTransport.dialCounter;
        int i = 0;
        // b only lets the first pass run regardless of i; after that the loop stops once i reaches
        // the array length.
        boolean b = dialCounter == 0;
        while (!b || i < AbstractDialOutTransport.ERROR_CHK.length) {
            if (s.indexOf(AbstractDialOutTransport.ERROR_CHK[i]) >= 0) {
                throw new TransportRecoverableException(AbstractDialOutTransport.ERROR_STR[i]);
            }
            ++i;
            b = true;
        }
    }
}
