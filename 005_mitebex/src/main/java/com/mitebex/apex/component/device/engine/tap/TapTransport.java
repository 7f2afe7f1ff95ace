/*
 * Sends messages over a serial port in framed blocks that each end with a three-character
 * checksum, on top of a dial-out transport base. connect sets up and opens the port from the
 * service provider's settings, optionally sends modem init strings and dials, then runs the start
 * handshake through TapState before marking the transport connected. The write methods frame text
 * as first, middle, last or single blocks, and processOneBlock sends each block and turns the
 * server reply into success or a recoverable or unrecoverable exception. disconnect runs the
 * closing state only when connected and always closes the port. Writes are only accepted between
 * connect and disconnect, because each write checks the connected flag.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EngineSerialPortSetting;
import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.component.device.engine.tap.state.TapServerReply;
import com.mitebex.apex.component.device.engine.tap.state.TapState;
import com.mitebex.apex.component.device.engine.transports.AbstractDialOutTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.TapServiceProvider;
import com.mitebex.apex.model.engines.providers.TaplServiceProvider;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class TapTransport extends AbstractDialOutTransport {
    private static final String PORT_OWNER_NAME;
    /**
     * Number of extra sends processOneBlock allows after a NACK or TIMEOUT reply, so a block goes
     * out at most four times.
     */
    private static final int DEFAULT_RESEND_TIMES = 3;
    
    private PhoneClassHandler phoneClass;
    /**
     * When true, connect skips the init strings and the dialing and starts the handshake directly
     * on the opened port.
     */
    private boolean ltap;

    private static final JoinPoint.EnclosingStaticPart CONNECT_JOIN_POINT;
    private static final JoinPoint.EnclosingStaticPart DISCONNECT_JOIN_POINT;
    /**
     * Five strings built in the static block. connect uses entries 0 to 2 as the expected init
     * reply, a dial argument and the setting key. Entries 3 and 4 give the source name and class
     * name for the join-point factory.
     */
    private static final String[] STRINGS;

    static {
        try {
            PORT_OWNER_NAME = decode("");
            String[] strings = new String[5];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode("");
            }
            STRINGS = strings;
            Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[4]));
            CONNECT_JOIN_POINT = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), STRINGS[4], "", "", decode(""), decode("")), 66);
            DISCONNECT_JOIN_POINT = factory.makeESJP(decode(""),
                    factory.makeMethodSig("", decode(""), STRINGS[4], "", "", "", decode("")), 135);
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the initializer unchanged. The
            // throw keyword also satisfies definite assignment for the final fields.
            throw rethrow(thrown);
        }
    }

    @Override
    public void connect() throws IOException {
        // Opening an already open transport is refused with a state exception instead of
        // initialising the port again.
        if (isConnected()) {
            throw new TelviRoInvalidStateException(this.logString(LogMessages.SERIAL_PORT_REOPEN_ERROR));
        }

        this.setSerialPortSetting((EngineSerialPortSetting)this.getResource().getSetting(STRINGS[2]));

        // The provider is always cast to TaplServiceProvider here. The non-ltap branch below also
        // needs it to be a TapServiceProvider, or that cast fails.
        TaplServiceProvider sp = (TaplServiceProvider) this.getServiceProvider();

        this.getPortDriver().setFlowControl(sp.getFlowControl());
        this.getPortDriver().setBaudrate(sp.getBaudrate());
        this.getPortDriver().setDatabits(sp.getDatabits());
        this.getPortDriver().setStopbits(sp.getStopbits());
        this.getPortDriver().setParity(sp.getParity());
        this.getPortDriver().setCommID(this.getCommID());
        this.getPortDriver().setPortOwnerName(TapTransport.PORT_OWNER_NAME);
        try {
            this.getPortDriver().initPort();

            if (!isLtap()) {
                TapServiceProvider tsp = (TapServiceProvider) this.getServiceProvider();
                String initialStirng = tsp.getInitialString();
                
                String[] inits = this.getInitialStringsFromString(initialStirng);
                // If the provider's initial string gives no array, the transport's default init
                // strings are used instead.
                if (inits == null) {
                    inits = this.getInitialStrings();
                }
                // null entries are skipped
                for (int i = 0; i < inits.length; i++) {
                    // Each init string must return MessageStatus.SUCCESS while waiting for
                    // STRINGS[0] with a 10000 timeout. The first failure aborts connect with a
                    // recoverable exception that names the port and the command.
                    if (inits[i] != null && this.sendCommand(inits[i], STRINGS[0], 10000) != MessageStatus.SUCCESS) {
                        throw new TransportRecoverableException(this.logString(LogMessages.SERIAL_PORT_INI_FAILED,
                                this.getPortDriver().getName(), inits[i]));
                    }
                }
                
                // The carrier detect timeout from the serial setting is multiplied by 1000, so a
                // setting of 30 gives 30000.
                this.dialPhone(STRINGS[1], tsp.getPhoneNumber(), this.getPhoneClass(), getSerialPortSetting().getSetting().getCarrierDetectTimeout()*1000);
            }
            
            // The start handshake with the provider password runs in both modes. Only FAILED
            // aborts; any other reply goes on to mark the transport connected.
            TapServerReply reply = TapState.STATRT.process(this, sp.getPassword());

            if (reply == TapServerReply.FAILED) {
                throw new TransportRecoverableException(this.logString(LogMessages.RECOVERABLE_CONNECTION_FAILED_ERROR_NOEX));
            }
        } catch (PortInUseException e) {
            // Passes the exception to the ExceptionLogging aspect's before advice with the connect
            // join point, then reports a busy port as a recoverable error. An unsupported port
            // operation below is reported as unrecoverable instead.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, CONNECT_JOIN_POINT);
            throw new TransportRecoverableException(e);
        } catch (UnsupportedCommOperationException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, CONNECT_JOIN_POINT);
            throw new TransportUnrecoverableException(e);
        }
        // The connected flag is set only after the handshake, so any exception above leaves the
        // transport unconnected.
        this.setConnected(true);
        this.logDebug(LogMessages.CONNECTION_OPENED, this.getDeviceEngine().getProtocol().toString());
    }

    @Override
    public void disconnect() {
        try {
            if (this.isConnected()) {
                // The closing state runs only on an open connection. The flag is cleared whether
                // or not the closing state succeeds.
                TapState.DISCONNECT.process(this, "");
            }
            this.setConnected(false);
        } catch (Exception e) {
            // Errors while closing are logged and swallowed, so disconnect does not throw from
            // here, and the port is still closed in finally.
            this.setConnected(false);
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, DISCONNECT_JOIN_POINT);
            logWarn(LogMessages.TAP_CLOSE_ERROR, new Object[]{e});
        } finally {
            this.closePort();
        }
    }

    /**
     * Synchronized so that concurrent closes of the port driver run one at a time; disconnect also
     * calls it from its finally block.
     */
    public synchronized void closePort() {
        this.getPortDriver().close();
        logDebug(LogMessages.CONNECTION_CLOSED, this.getDeviceEngine().getProtocol().toString());
    }

    public void writeFirstBlock(String password, String message) throws IOException {
        if (!this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        // The password is converted into the PIN field using the provider's settings before
        // framing.
        String macPWid = Converter.getInstance().convertPIN(password, (TaplServiceProvider) this.getServiceProvider());
        String innerMessage = replaceControlChars(message);

        StringBuffer buf = new StringBuffer();

        // Layout: STX, PIN, CR, message, US, then the checksum over every preceding character. The
        // US ending, rather than ETX, leaves the message open for more blocks.
        buf.append(TapProtocolBytesString.STX_STR);
        buf.append(macPWid);
        buf.append(TapProtocolBytesString.CR_STR);
        buf.append(innerMessage);
        buf.append(TapProtocolBytesString.US_STR);
        buf.append(this.getCheckSum(buf.toString().getBytes()));

        this.processOneBlock(buf.toString());
    }

    public void writeMiddleBlock(String message) throws IOException {
        if (!this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        String innerMessage = replaceControlChars(message);

        StringBuffer buf = new StringBuffer();

        // Middle blocks carry no PIN: STX, message, US, then the checksum.
        buf.append(TapProtocolBytesString.STX_STR);
        buf.append(innerMessage);
        buf.append(TapProtocolBytesString.US_STR);
        buf.append(this.getCheckSum(buf.toString().getBytes()));

        this.processOneBlock(buf.toString());
    }

    /**
     * Ends the text with CR then ETX instead of US, which closes a sequence of several blocks.
     */
    void writeLastBlock(String message) throws IOException {
        if (!this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        String innerMessage = replaceControlChars(message);

        StringBuffer buf = new StringBuffer();

        buf.append(TapProtocolBytesString.STX_STR);
        buf.append(innerMessage);
        buf.append(TapProtocolBytesString.CR_STR);
        buf.append(TapProtocolBytesString.ETX_STR);
        buf.append(this.getCheckSum(buf.toString().getBytes()));

        this.processOneBlock(buf.toString());
    }

    public void writeOneBlock(String password, String message) throws IOException {
        if (!this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        String macPWid = Converter.getInstance().convertPIN(password, (TaplServiceProvider) this.getServiceProvider());
        String innerMessage = replaceControlChars(message);

        StringBuffer buf = new StringBuffer();

        // A single block combines the PIN header of a first block with the CR and ETX ending of a
        // last block.
        buf.append(TapProtocolBytesString.STX_STR);
        buf.append(macPWid);
        buf.append(TapProtocolBytesString.CR_STR);
        buf.append(innerMessage);
        buf.append(TapProtocolBytesString.CR_STR);
        buf.append(TapProtocolBytesString.ETX_STR);
        buf.append(this.getCheckSum(buf.toString().getBytes()));

        this.processOneBlock(buf.toString());
    }

    /**
     * Sums the bytes, counting zero bytes as spaces, and encodes the low 12 bits as three
     * characters, each 0x30 plus one nibble, most significant first. For bytes 0x02, 0x41, 0x1F
     * the sum is 98, which is 0x062, giving "062". A sum of 0x1AB gives '1', ':' and ';', because
     * nibbles above 9 run past the digits. Bytes are signed, so any byte above 0x7F lowers the
     * sum.
     */
    private String getCheckSum(byte[] data) {
        StringBuffer recValue = new StringBuffer();
        int sum = 0;

        for (int i = 0; i < data.length; i++) {
            // Zero bytes are also rewritten to 0x20 in the array that was passed in, not only
            // counted as 0x20.
            if (data[i] == 0) {
                data[i] = 0x20;
            }
            sum += (int) data[i];
        }

        byte[] bd = new byte[3];

        bd[0] = ((Integer) (0x30 + ((sum >> 8) & 0xF))).byteValue();
        bd[1] = ((Integer) (0x30 + ((sum >> 4) & 0xF))).byteValue();
        bd[2] = ((Integer) (0x30 + (sum & 0xF))).byteValue();
        recValue.append(new String(bd, 0, 3));

        return recValue.toString();
    }

    private void processOneBlock(String block) throws IOException {
        TapState state = TapState.SENDONESESSION;
        TapServerReply reply = TapServerReply.FAILED;

        int retry = DEFAULT_RESEND_TIMES;
        // Sends the block and reads the reply through the SENDONESESSION state. NACK and TIMEOUT
        // each use up one of three retries, and any other reply ends the loop at once. If every
        // reply is NACK, sends happen with retry at 3, 2, 1 and 0. The fourth reply is kept,
        // because the retry check comes before the decrement.
        do {
            this.sendCmdMessage(block);

            reply = state.process(this, "");

            if (retry <= 0) {
                break;
            }

            if (reply == TapServerReply.NACK || reply == TapServerReply.TIMEOUT) {
                retry--;
            } else {
                break;
            }
        } while (reply != TapServerReply.NACK || reply != TapServerReply.TIMEOUT);

        // The last reply decides the outcome. RS means rejection and is unrecoverable, and TIMEOUT
        // is recoverable. Any other reply except ACK, including a NACK after the retries run out,
        // is recoverable and reported as discarded.
        if (reply == TapServerReply.RS) {
            throw new TransportUnrecoverableException(this.logString(LogMessages.TAP_MSG_REJECTED));
        } else if (reply == TapServerReply.TIMEOUT) {
            throw new TransportRecoverableException(this.logString(LogMessages.TAP_MSG_TIMEOUT));
        } else if (reply != TapServerReply.ACK) {
            throw new TransportRecoverableException(this.logString(LogMessages.TAP_MSG_DISCARDED));
        }
    }

    private String replaceControlChars(String message) {
        // When the provider does not support control characters, newlines become spaces first. The
        // text then goes through replaceNonAsciiCharacters with an empty replacement.
        if (!((TaplServiceProvider) this.getServiceProvider()).isSupportCtl()) {
            message = StringUtility.replaceNewLineWithSpace(message);
        }

        return StringUtility.replaceNonAsciiCharacters(message,"");
    }

    private boolean isLtap() {
        return ltap;
    }

    public void setLtap(boolean ltap) {
        this.ltap = ltap;
    }

    private PhoneClassHandler getPhoneClass() {
        return phoneClass;
    }

    /**
     * This handler is the value that connect passes to dialPhone in the non-ltap path.
     */
    void setPhoneClass(PhoneClassHandler phoneClass) {
        this.phoneClass = phoneClass;
    }

    /**
     * Applies prepare and then applyKey, and interns the result, so equal outputs share one String
     * instance.
     */
    private static String decode(String encoded) {
        return applyKey(prepare(encoded));
    }

    // Single-character strings get an extra XOR with 3 before the key is applied.
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 3;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key.
    private static String applyKey(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key index is i modulo 5, so the sixth character reuses the first key value.
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 3;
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
