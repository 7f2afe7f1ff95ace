/*
 * Drives a dial-out serial connection for the TAP paging protocol, or for LTAP when the ltap field
 * is set, and frames page text into checksummed blocks. connect configures and opens the port; for
 * non-LTAP it also sends modem init strings and dials, and it then runs the STATRT state with the
 * provider password before marking the transport connected. The write block methods need a
 * connected transport, build STX-framed blocks that end in a three-character checksum, and pass
 * them to processOneBlock, which re-sends on NACK or timeout and turns the final reply into an
 * exception. disconnect runs the DISCONNECT state and always closes the port. The static flag,
 * shared by every instance, changes how init strings are sent and whether blocks are re-sent once
 * it is nonzero.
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
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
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

    /**
     * When true, connect skips the init strings and dialing and goes straight to the STATRT
     * exchange.
     */
    private boolean ltap;

    private PhoneClassHandler phoneClass;
	
	/**
	 * Owner name given to the port driver on connect; assigned once in the static initializer.
	 */
	private static final String PORT_OWNER_NAME;
	
    /**
     * Default re-send times if NACK or timeout.
     */
    private static final int DEFAULT_RESEND_TIMES = 3;

    /**
     * Gets the phone class.
     */
    private PhoneClassHandler getPhoneClass() {
        return phoneClass;
    }

    /**
     * sets the phone class.
     */
    void setPhoneClass(PhoneClassHandler phoneClass) {
        // Read by connect only on the non-LTAP path, where it is handed to dialPhone.
        this.phoneClass = phoneClass;
    }

    @Override
    public void connect() throws IOException {
        // Reopening is rejected, so callers must disconnect first, which also closes the port.
        if (isConnected()) {
            throw new TelviRoInvalidStateException(logString(LogMessages.SERIAL_PORT_REOPEN_ERROR, new Object[] {}));
        }

        // setting is important during init
        setSerialPortSetting((EngineSerialPortSetting) getResource()
            .getSetting(strings[0]));

        // All line parameters come from this provider, so the cast must succeed for LTAP and TAP
        // alike.
        TaplServiceProvider engineProvider = (TaplServiceProvider) this.getServiceProvider();

        this.getPortDriver().setFlowControl(engineProvider.getFlowControl());
        this.getPortDriver().setBaudrate(engineProvider.getBaudrate());
        this.getPortDriver().setDatabits(engineProvider.getDatabits());
        this.getPortDriver().setStopbits(engineProvider.getStopbits());
        this.getPortDriver().setParity(engineProvider.getParity());
        this.getPortDriver().setCommID(getCommID());
        this.getPortDriver().setPortOwnerName(PORT_OWNER_NAME);

        try {
            // open port
            this.getPortDriver().initPort();

            // TAPL doesn't have any hardware initialization requirements
            if (!isLtap()) {
                // send initialization string
                TapServiceProvider deviceProvider = (TapServiceProvider) this.getServiceProvider();
                // The provider's init string is split into commands, and a null result falls back
                // to the transport's default strings.
                String[] initCode = getInitialStringsFromString(deviceProvider.getInitialString());
                if (initCode == null) {
                    initCode = getInitialStrings();
                }

                // a set state flag flips the shared transport flag and sends every entry
                if (flag != 0) {
                    // Toggles the static z in AbstractEngineTransport, which all transports share,
                    // so each connect made while flag is nonzero flips it again.
                    AbstractEngineTransport.z = !AbstractEngineTransport.z;
                }

                for (int n = 0; n < initCode.length; n++) {
                    // Null entries are skipped unless flag is set; each sent command gets
                    // strings[2] and 10000, and any result other than SUCCESS fails connect as
                    // recoverable with the transport still disconnected.
                    if (initCode[n] != null || flag != 0) {
                        if (sendCommand(initCode[n], strings[2], 10000) != MessageStatus.SUCCESS) {
                            throw new TransportRecoverableException(logString(LogMessages.SERIAL_PORT_INI_FAILED,
                                new Object[] { initCode[n] }));
                        }
                    }
                }

                // Dial phone
                dialPhone(strings[1], deviceProvider.getPhoneNumber(), getPhoneClass(),
                    getSerialPortSetting().getSetting().getCarrierDetectTimeout() * 1000);
            }

            // send tap start STATRT & wait for ACK
            TapServerReply reply =
                TapState.STATRT.process(this, engineProvider.getPassword());
            // STATRT runs for both TAP and LTAP, and only FAILED aborts here; any other reply is
            // accepted.
            if (reply == TapServerReply.FAILED) {
                throw new TransportRecoverableException(logString(LogMessages.RECOVERABLE_CONNECTION_FAILED_ERROR_NOEX,
                    new Object[] {}));
            }

        } catch (PortInUseException e) {
            // The exception and the connect join point descriptor go to the ExceptionLogging
            // aspect before the rethrow.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, tjpConnect);
            // Something went wrong with the TAP so count this as a recoverable connection
            throw new TransportRecoverableException(e);
        } catch (UnsupportedCommOperationException e) {
            // Unsupported port parameters will not change on retry, so this becomes unrecoverable.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, tjpConnect);
            // Something went wrong with the TAP so count this as an unrecoverable connection
            throw new TransportUnrecoverableException(e);
        }

        // Reached only after the port opened, init and dial succeeded and STATRT did not fail; the
        // write methods depend on this state.
        setConnected(true);
        logDebug(LogMessages.CONNECTION_OPENED, new Object[] { getDeviceEngine().getProtocol().toString() });
    }

    @Override
    public void disconnect() {
        try {
            if (isConnected()) {
                // The DISCONNECT exchange is tried only on a live connection, with an empty
                // argument.
                TapState.DISCONNECT.process(this, "");
            }
            setConnected(false);
        } catch (Exception e) {
            // Failures in the exchange are logged as a warning and swallowed, and the state is
            // cleared either way.
            setConnected(false);
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, tjpDisconnect);
            logWarn(LogMessages.TAP_CLOSE_ERROR, new Object[] { e });
        } finally {
            // make sure we close the port
            closePort();
        }
    }

    /**
     * Synchronized so concurrent closes do not overlap; calling it directly leaves the connected
     * state unchanged.
     */
    public synchronized void closePort() {
        super.getPortDriver().close();
        logDebug(LogMessages.CONNECTION_CLOSED, new Object[] { getDeviceEngine().getProtocol().toString() });
    }

    public void writeFirstBlock(String pin, String text) throws IOException {

        // is connection available?
        if (!isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        // The PIN is converted with the provider's settings; the layout is STX, PIN, CR, text, US,
        // checksum, with US instead of ETX so later blocks continue the message.
        String strPIN = Converter.getInstance().convertPIN(pin, (TaplServiceProvider) this.getServiceProvider());
        text = replaceControlChars(text);

        StringBuffer message = new StringBuffer();
        message.append(TapProtocolBytesString.STX_STR);
        message.append(strPIN);
        message.append(TapProtocolBytesString.CR_STR);
        message.append(text);
        message.append(TapProtocolBytesString.US_STR);
        // checksum
        message.append(getCheckSum(message.toString().getBytes()));

        // Returns only if the server answers ACK within the retry budget.
        processOneBlock(message.toString());
    }

    public void writeMiddleBlock(String text) throws IOException {

        // is connection available?
        if (!isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        text = replaceControlChars(text);

        // Continuation block without a PIN: STX, text, US, checksum.
        StringBuffer message = new StringBuffer();
        message.append(TapProtocolBytesString.STX_STR);
        message.append(text);
        message.append(TapProtocolBytesString.US_STR);
        // checksum
        message.append(getCheckSum(message.toString().getBytes()));

        processOneBlock(message.toString());

    }

    void writeLastBlock(String text) throws IOException {

        // is connection available?
        if (!isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        text = replaceControlChars(text);

        StringBuffer message = new StringBuffer();
        // Closing block: STX, text, CR, ETX, checksum, where ETX ends the message.
        message.append(TapProtocolBytesString.STX_STR);
        message.append(text);
        message.append(TapProtocolBytesString.CR_STR);
        message.append(TapProtocolBytesString.ETX_STR);
        // checksum
        message.append(getCheckSum(message.toString().getBytes()));

        processOneBlock(message.toString());
    }

    public void writeOneBlock(String pin, String text) throws IOException {

        // is connection available?
        if (!isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        String strPIN = Converter.getInstance().convertPIN(pin, (TaplServiceProvider) this.getServiceProvider());
        text = replaceControlChars(text);

        StringBuffer message = new StringBuffer();
        // Whole message in one block: STX, PIN, CR, text, CR, ETX, checksum.
        message.append(TapProtocolBytesString.STX_STR);
        message.append(strPIN);
        message.append(TapProtocolBytesString.CR_STR);
        message.append(text);
        message.append(TapProtocolBytesString.CR_STR);
        message.append(TapProtocolBytesString.ETX_STR);
        // checksum
        message.append(getCheckSum(message.toString().getBytes()));

        processOneBlock(message.toString());

        // After a successful send, a set z increments the static flag, which then stops re-sends
        // in processOneBlock and makes connect send every init entry.
        if (AbstractEngineTransport.z) {
            ++flag;
        }

    }

    /**
     * Sums the bytes, keeps the low 12 bits and writes each 4-bit group as 0x30 plus its value,
     * high group first, giving three characters from '0' to '?'. For example 'A' (65) and 'B' (66)
     * sum to 131, which is 0x083, giving "083". Zero bytes are rewritten to spaces in the given
     * array before they are summed.
     */
    private String getCheckSum(byte[] data) {
        StringBuffer checkSum = new StringBuffer();
        int size = 0;

        for (int n = 0; n < data.length; n++) {
            // change to space if code is 0
            if (data[n] == 0) {
                data[n] = ' ';
            }
            // Java bytes are signed, so a byte above 0x7F lowers the sum.
            size += data[n];
        }
        byte[] checksumData = new byte[3];
        checksumData[0] = Integer.valueOf(0x30 + ((size >> 8) & 0xf)).byteValue();
        checksumData[1] = Integer.valueOf(0x30 + ((size >> 4) & 0xf)).byteValue();
        checksumData[2] = Integer.valueOf(0x30 + (size & 0xf)).byteValue();

        checkSum.append(new String(checksumData, 0, 3));
        return checkSum.toString();
    }

    private void processOneBlock(String message) throws IOException {

        TapServerReply reply = TapServerReply.FAILED;
        // With 3 the block goes out at most four times: the first send plus one re-send for each
        // of 3, 2 and 1 passing the post-decrement test.
        int resendTimes = DEFAULT_RESEND_TIMES;
        TapState state = TapState.SENDONESESSION;

        do {
            sendCmdMessage(message);
            // Each pass re-sends the whole block and reads the reply through the SENDONESESSION
            // state; only NACK or TIMEOUT repeat, and neither does while flag is nonzero.
            reply = state.process(this, "");
        } while (resendTimes-- > 0 && (reply == TapServerReply.NACK || reply == TapServerReply.TIMEOUT) && flag == 0);

        // RS is unrecoverable, while a final TIMEOUT and any other non-ACK reply, such as a NACK
        // left after the retries or FAILED, are recoverable with different log messages.
        if (reply == TapServerReply.RS) {
            // TAP rejects the message.
            throw new TransportUnrecoverableException(logString(LogMessages.TAP_MSG_REJECTED, new Object[] {}));
        } else if (reply == TapServerReply.TIMEOUT) {

            throw new TransportRecoverableException(logString(LogMessages.TAP_MSG_TIMEOUT, new Object[] {}));
        } else if (reply != TapServerReply.ACK) {
            // DISCARD all other reason
            throw new TransportRecoverableException(logString(LogMessages.TAP_MSG_DISCARDED, new Object[] {}));
        }
    }

    private String replaceControlChars(String text) {
        // Newlines become spaces unless the provider supports control characters, and non-ASCII
        // characters are then deleted in every case.
        if (!((TaplServiceProvider) this.getServiceProvider()).isSupportCtl()) {
            text = StringUtility.replaceNewLineWithSpace(text);
        }
        return StringUtility.replaceNonAsciiCharacters(text, "");
    }

    /**
     * True if the transport is for LTAP.
     */
    private boolean isLtap() {
        return ltap;
    }

    public void setLtap(boolean ltap) {
        this.ltap = ltap;
    }

	/**
	 * Five entries filled by the static initializer: [0] is the serial setting key, [1] goes to
	 * dialPhone, [2] goes with each init command, and [3] and [4] are the class name and file name
	 * for the join point factory.
	 */
	private static final String[] strings;

	// decodes the string table and builds the join point descriptors
	static {
		// Each entry comes from decodeChars applied to toChars of its literal.
		PORT_OWNER_NAME = decodeChars(toChars(""));
		String[] decoded = new String[5];
		for (int n = 0; n < decoded.length; n++) {
			decoded[n] = decodeChars(toChars(""));
		}
		strings = decoded;
		try {
			// The descriptors built here are used by the exception logging in connect and
			// disconnect; if the class cannot be loaded, class initialization fails.
			Factory factory = new Factory(strings[4], Class.forName(strings[3]));
			tjpConnect = factory.makeESJP(decodeChars(toChars("")),
				factory.makeMethodSig("", decodeChars(toChars("")), strings[3], "", "",
					decodeChars(toChars("")), decodeChars(toChars(""))), 66);
			tjpDisconnect = factory.makeESJP(decodeChars(toChars("")),
				factory.makeMethodSig("", decodeChars(toChars("")), strings[3], "", "", "",
					decodeChars(toChars(""))), 135);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Returns the literal's characters, first XORing the first character with 0x6c when the array
	 * is shorter than two.
	 */
	private static char[] toChars(String s) {
		char[] c = s.toCharArray();

		if (c.length < 2) {
			c[0] = (char) (c[0] ^ 0x6c);
		}
		return c;
	}

	/**
	 * XORs each character in place with the key that magicNum gives for its index and returns the
	 * interned result.
	 */
	private static String decodeChars(char[] x) {
		for (int i = 0; i < x.length; i++) {
			x[i] = (char) (x[i] ^ magicNum(i));
		}
		return new String(x).intern();
	}

	private static int magicNum(int idx) {
		// The keys repeat with period five over the character index.
		int mod = idx % 5;
		switch (mod) {
		case 0:
			return 16;
		case 1:
			return 48;
		case 2:
			return 29;
		case 3:
			return 113;
		default:
			return 108;
		}
	}

	// state flag; once set, init strings are all sent and blocks are not re-sent
	public static int flag = 0;

	/**
	 * Static join point descriptors passed to ExceptionLogging when connect or disconnect catches
	 * an exception.
	 */
	private static final JoinPoint.EnclosingStaticPart tjpConnect;

	private static final JoinPoint.EnclosingStaticPart tjpDisconnect;
}
