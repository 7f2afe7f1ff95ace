/*
 * Adapts a native serial port object to the javax.comm SerialPort contract. The constructor opens
 * the port, wraps its input stream and starts an event task bound to both this wrapper and the
 * port. Getters and setters translate between javax.comm constants and the port's own codes
 * through parallel lookup arrays and handshake bit masks. Setters that change line settings finish
 * with reOpen, which pauses the event task, resets the port and restores DTR and RTS. Signal I/O
 * failures are passed to a logging aspect and rethrown unchecked, and a static initializer builds
 * the message table and join points before any instance exists.
 */
package javax.comm;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/** Java Comm API serial port implementation
  *
  */
public class SerialPortImpl extends SerialPort {
    /**
     * Taken from the port before it is opened; the buffer-size setters change it and depend on
     * reOpen to apply the change.
     */
    private SerialConfig cfg;                 // Serial port configuration
    private SerialPortLocal jsp;            // Serial port
    private SerInputStream inpStream;         // Serial port input stream
    /**
     * Holds the last requested DTR level, which isDTR returns instead of reading the line; it is
     * stored even when setDTR returns early because the feature is unsupported.
     */
    private boolean softDTR;                  // Desired DTR state
    private boolean softRTS;                  // Desired RTS state
    private boolean portOpen = false;
    /**
     * Created in the constructor and set to null by close; the listener and notify methods
     * dereference it directly, so they need a port that has not been closed.
     */
    private SerialPortEventTask seTask;       // Asynchronous event thread
    /**
     * Compared with strings[17] in close and reOpen to choose the longer, timeout-based wait.
     */
    private String osName =
        new String(System.getProperty(strings[7]));

    // Monitor interface
    protected StatusAcceptor sa;

    /**
     * Indexed by the port's bit-rate code: getBaudRate returns bitRate[code], and
     * setSerialPortParams stores the index whose entry equals the requested rate.
     */
    private static final int bitRate[] = {};

    /**
     * Parallel to jxDataBits: jspDataBits[i] is the port code for jxDataBits[i], so DATABITS_7 at
     * position 2 maps to port code 2.
     */
    private static final int jspDataBits[] = {0, 1, 2, 3};

    private static final int jxDataBits[] = {
        SerialPort.DATABITS_5,
        SerialPort.DATABITS_6,
        SerialPort.DATABITS_7,
        SerialPort.DATABITS_8
    };

    /**
     * Parallel to jxStopBits, position by position.
     */
    private static final int jspStopBits[] = {0, 1};

    private static final int jxStopBits[] = {
        SerialPort.STOPBITS_1,
        SerialPort.STOPBITS_2
    };

    /**
     * Parallel to jxParity: for example, port code 4 sits at the same position as PARITY_SPACE.
     */
    private static final int jspParity[] = {0, 1, 2, 3, 4};

    private static final int jxParity[] = {
        SerialPort.PARITY_NONE,
        SerialPort.PARITY_ODD,
        SerialPort.PARITY_EVEN,
        SerialPort.PARITY_MARK,
        SerialPort.PARITY_SPACE
    };

    private static final int jspFlow[] = {0, 1, 2, 3};
    
    private String rightWayMsg = strings[8];

    /** constructor
      * @param portName
      * @exception IOException
      */
    public SerialPortImpl(String portName) throws IOException {
        // The config is fetched and the name is set before open; if open throws IOException it
        // propagates and no event task is started.
        jsp = new SerialPortLocal();
        cfg = jsp.getConfig();
        jsp.setPortName(portName);
        jsp.open();

        // Built once, so getInputStream hands every caller this same instance and the receive
        // threshold, timeout and framing settings stay shared.
        inpStream = new SerInputStream(jsp);
        portOpen = true;

        // Fills the inherited name field, although getName reads the name back from the port
        // instead.
        name = portName;

        // In a new instance this is always null, so the task is always created and started here,
        // and it runs until close or finalize aborts it.
        if (seTask == null) {
            seTask = new SerialPortEventTask(this, jsp);
            seTask.start();
        }
    }

    /** get baud rate
      */
    public int getBaudRate() {
        // The port reports an index rather than a rate, and that index is looked up in bitRate.
        return (bitRate[jsp.getBitRate()]);
    }

    /** get data bits
      */
    public int getDataBits() {
        // Scans the table for the port's code and returns -1 when none matches; if codes repeated,
        // the last match would win. For example, port code 3 gives DATABITS_8.
        int dbits = jsp.getDataBits();
        int jb = -1;
        for (int i = 0; i < jspDataBits.length; i++) {
            if (dbits == jspDataBits[i]) {
                jb = jxDataBits[i];
            }
        }

        return jb;
    }

    /** get stop bits
      */
    public int getStopBits() {
        // Same scan as getDataBits: port code 1 gives STOPBITS_2, and an unknown code gives -1.
        int sbits = jsp.getStopBits();
        int jb = -1;
        for (int i = 0; i < jspStopBits.length; i++) {
            if (sbits == jspStopBits[i]) {
                jb = jxStopBits[i];
            }
        }

        return jb;
    }

    /** get parity
      */
    public int getParity() {
        // Same scan: port code 2 gives PARITY_EVEN, and an unknown code gives -1.
        int pb = jsp.getParity();
        int jb = -1;
        for (int i = 0; i < jspParity.length; i++) {
            if (pb == jspParity[i]) {
                jb = jxParity[i];
            }
        }

        return jb;
    }

    /** get flow control mode
      */
    public int getFlowControlMode() {
        int fval = 0;
        // Bit 0x40 maps to XON/XOFF in, 0x80 to XON/XOFF out, 0x10 to RTS/CTS in and 0x20 to
        // RTS/CTS out. Other bits are ignored, so a handshake of 0x50 gives XONXOFF_IN |
        // RTSCTS_IN, and 0 gives FLOWCONTROL_NONE.
        int flow = jsp.getHandshake();

        // map the port's handshake bits to javax.comm flow control flags
        if ((flow & 0x40) == 0x40) {
            fval = fval | SerialPort.FLOWCONTROL_XONXOFF_IN;
        }
        if ((flow & 0x80) == 0x80) {
            fval = fval | SerialPort.FLOWCONTROL_XONXOFF_OUT;
        }
        if ((flow & 0x10) == 0x10) {
            fval = fval | SerialPort.FLOWCONTROL_RTSCTS_IN;
        }
        if ((flow & 0x20) == 0x20) {
            fval = fval | SerialPort.FLOWCONTROL_RTSCTS_OUT;
        }
        return fval;
    }

    /** Set flow control mode
      * @param mode
      * @exception UnsupportedCommOperationException
      */
    public void setFlowControlMode(int mode)
        throws UnsupportedCommOperationException {
        if (true) {
            // Builds the inverse of the mapping in getFlowControlMode, so XONXOFF_OUT | RTSCTS_IN
            // becomes 0x80 | 0x10 = 0x90.
            int jfl = 0;
            if ((mode & SerialPort.FLOWCONTROL_XONXOFF_IN) ==
                SerialPort.FLOWCONTROL_XONXOFF_IN) {
                jfl |= 0x40;
            }
            if ((mode & SerialPort.FLOWCONTROL_XONXOFF_OUT) ==
                SerialPort.FLOWCONTROL_XONXOFF_OUT) {
                jfl |= 0x80;
            }
            if ((mode & SerialPort.FLOWCONTROL_RTSCTS_IN) ==
                SerialPort.FLOWCONTROL_RTSCTS_IN) {
                jfl |= 0x10;
            }
            if ((mode & SerialPort.FLOWCONTROL_RTSCTS_OUT) ==
                SerialPort.FLOWCONTROL_RTSCTS_OUT) {
                jfl |= 0x20;
            }
            // The handshake is stored on the port object, and reOpen resets the port so that it
            // takes effect.
            jsp.setHandshake(jfl);
            reOpen();
            return;
        }
        if (mode == SerialPort.FLOWCONTROL_NONE) {
            jsp.setHandshake(0);
            reOpen();
            return;
        }
        if ((mode & SerialPort.FLOWCONTROL_XONXOFF_IN) ==
            SerialPort.FLOWCONTROL_XONXOFF_IN ||
            (mode & SerialPort.FLOWCONTROL_XONXOFF_OUT) ==
            SerialPort.FLOWCONTROL_XONXOFF_OUT) {
            jsp.setHandshake(1);
            reOpen();
            return;
        }
        if ((mode & SerialPort.FLOWCONTROL_RTSCTS_IN) ==
            SerialPort.FLOWCONTROL_RTSCTS_IN ||
            (mode & SerialPort.FLOWCONTROL_RTSCTS_OUT) ==
            SerialPort.FLOWCONTROL_RTSCTS_OUT) {
            jsp.setHandshake(2);
            reOpen();
            return;
        }
        throw new UnsupportedCommOperationException(strings[5] + mode);
    }

    /** send a break
      * @param duration
      */
    public void sendBreak(int duration) {
        // An IOException goes to the logging aspect with joinPoint0 and is rethrown as a
        // RuntimeException that carries only the message strings[9], without the original
        // exception as cause.
        try {
            jsp.sendBreak(duration);
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint0);
            throw new RuntimeException(strings[9]);
        }

    }

    /** set serial port parameters
      * @param baudRate, dataBits, stopBits, parity
      * @exception UnsupportedCommOperationException
      */
    public void setSerialPortParams(int baudRate,
                                    int dataBits,
                                    int stopBits,
                                    int parity)
        throws UnsupportedCommOperationException {
        // The four values are checked in order, and each one is written to the port as soon as it
        // matches. If a later value is rejected, the earlier ones stay set on the port object, but
        // reOpen is not reached.
        boolean found = false;
        for (int i = 0; i < bitRate.length; i++) {
            if (baudRate == bitRate[i]) {
                // Stores the table index, not the rate itself, matching how getBaudRate reads it
                // back.
                jsp.setBitRate(i);
                found = true;
            }
        }

        if (!found) {
            throw new UnsupportedCommOperationException(strings[12]);
        }
        found = false;

        for (int i = 0; i < jxDataBits.length; i++) {
            if (dataBits == jxDataBits[i]) {
                jsp.setDataBits(jspDataBits[i]);
                found = true;
            }
        }

        if (!found) {
            throw new UnsupportedCommOperationException(strings[11]);
        }
        found = false;

        for (int i = 0; i < jxStopBits.length; i++) {
            if (stopBits == jxStopBits[i]) {
                jsp.setStopBits(jspStopBits[i]);
                found = true;
            }
        }
        if (!found) {
            throw new UnsupportedCommOperationException(strings[13]);
        }
        found = false;

        for (int i = 0; i < jxParity.length; i++) {
            if (parity == jxParity[i]) {
                jsp.setParity(jspParity[i]);
                found = true;
            }
        }
        if (!found) {
            throw new UnsupportedCommOperationException(strings[10]);
        }
        // One reset applies all four settings together.
        reOpen();
    }

    /** set data terminal ready state
      */
    public void setDTR(boolean state) {
        softDTR = state;

        // The same feature query key, strings[3], gates both setDTR and setRTS; when unsupported,
        // only a message is printed and the soft state keeps the requested value.
        if (!jsp.isSupported(strings[3])) {
            System.out.println(strings[1]);
            return;
        }

        try {
            // The failure path logs with joinPoint1 and throws with strings[2]; unlike the
            // unsupported case, the soft state has already changed.
            jsp.setDTR(state);
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint1);
            throw new RuntimeException(strings[2]);
        }
    }

    /** get data term ready state
      */
    public boolean isDTR() {
        // Returns the requested level, not a reading of the line.
        return softDTR;
    }

    /** set request-to-send state
      * @param state
      */
    public void setRTS(boolean state) {
        // Mirrors setDTR: soft state first, then the support check, then the hardware write.
        softRTS = state;

        if (!jsp.isSupported(strings[3])) {
            System.out.println(strings[1]);
            return;
        }

        try {
            jsp.setRTS(state);
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
            throw new RuntimeException(strings[14]);
        }
    }

    /** get request-to-send
      */
    public boolean isRTS() {
        // Returns the requested RTS level and never queries the port.
        return softRTS;
    }

    /** get clear-to-send
      */
    public boolean isCTS() {
        try {
            // Reads the live CTS signal from the port each time.
            return jsp.sigCTS();
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint3);
            throw new RuntimeException(strings[4]);
        }
    }

    /**
     * Reads the live DSR signal; failures are logged with joinPoint4 and rethrown with strings[6].
     */
    public boolean isDSR() {
        try {
            return jsp.sigDSR();
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint4);
            throw new RuntimeException(strings[6]);
        }
    }

    /**
     * Reads the live ring signal; failures are logged with joinPoint5 and rethrown with
     * strings[0].
     */
    public boolean isRI() {
        try {
            return jsp.sigRing();
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint5);
            throw new RuntimeException(strings[0]);
        }
    }

    /**
     * Reads the live carrier-detect signal; failures are logged with joinPoint6 and rethrown with
     * strings[15].
     */
    public boolean isCD() {
        try {
            return jsp.sigCD();
        } catch (IOException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint6);
            throw new RuntimeException(strings[15]);
        }
    }

    /** add event listener
      * @param lsnr
      * @exception TooManyListenersException
      */
    public void addEventListener(SerialPortEventListener lsnr)
        throws TooManyListenersException {
        // Delegates to the event task, which decides when TooManyListenersException is thrown.
        seTask.addEventListener(lsnr);
    }

    /** remove event listener
      */
    public void removeEventListener() {
        seTask.removeEventListener();
    }

    /** notify on dta available
      */
    public void notifyOnDataAvailable(boolean enable) {
        // Each notify method switches one SerialPortEvent type on or off in the task's watch set.
        seTask.setWatchEvent(SerialPortEvent.DATA_AVAILABLE, enable);
    }

    /** notify on output empty
      * @param enable
      */
    public void notifyOnOutputEmpty(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
    }

    /** notify on cts
      */
    public void notifyOnCTS(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.CTS, enable);
    }

    /** notify on dsr
      * @param enable
      */
    public void notifyOnDSR(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.DSR, enable);
    }

    /** notify on ring indicator
      */
    public void notifyOnRingIndicator(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.RI, enable);
    }

    /** notify on carrier detect
      */
    public void notifyOnCarrierDetect(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.CD, enable);
    }

    /** notify on overrun error
      */
    public void notifyOnOverrunError(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.OE, enable);
    }

    /** notify on parity error
      */
    public void notifyOnParityError(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.PE, enable);
    }

    /** notify on framing error
      */
    public void notifyOnFramingError(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.FE, enable);
    }

    /** notify on break interrupt
      */
    public void notifyOnBreakInterrupt(boolean enable) {
        seTask.setWatchEvent(SerialPortEvent.BI, enable);
    }

    /** getInputStream
      */
    public InputStream getInputStream() throws IOException {
        // Every call returns the one stream created in the constructor.
        return inpStream;
    }

    /** getOutputStream
      */
    public OutputStream getOutputStream() throws IOException {
        // Each call wraps the same port in a new output stream object.
        return new SerOutputStream(jsp);
    }

    /** getName
      */
    public String getName() {
        // Asks the port, so the result follows any later change to the port's name.
        return jsp.getPortName();
    }

    /** close port
      */
    public void close() {
        try {

            // The task is aborted before the port is closed, so it does not keep polling a closed
            // port.
            if (seTask != null) {
                seTask.abort();
            }
            // On the matching OS, close waits up to 5000 ms plus the larger port timeout for the
            // task to end; with tx 200 and rx 1000 it waits 6000 ms.
            if (osName.equals(strings[17])) {
                int mTkSerial = Math.max(jsp.getTimeoutTx(),
                                         jsp.getTimeoutRx());
                seTask.join(5000 + mTkSerial);
            }
            if (jsp != null) {
                jsp.close();
            }
            // After this, listener, notify and reOpen calls have no task to use; setCheckInterval
            // and setStatusAcceptor check for null first.
            seTask = null;
            super.close();
            portOpen = false;
        } catch (Exception e) {
            // Any failure here is logged, printed and rethrown with the class name, strings[16]
            // and the cause's message.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint7);
            e.printStackTrace();
            throw new RuntimeException(getClass().getName() +
                                       strings[16] + e.getMessage());
        }

    }

    /** set input buffer size
      */
    public void setInputBufferSize(int size) {
        // The new length is written to the config, and reOpen resets the port so that it takes
        // effect.
        cfg.setRxLen(size);
        reOpen();
    }

    /** get input buffer size
      */
    public int getInputBufferSize() {
        // Reports the configured length, which may differ from what the port actually allocated.
        return cfg.getRxLen();
    }

    /** set outputbuffer size
      */
    public void setOutputBufferSize(int size) {
        // Works like setInputBufferSize, but for the transmit length.
        cfg.setTxLen(size);
        reOpen();
    }

    /** get output buffer size
      */
    public int getOutputBufferSize() {
        return cfg.getTxLen();
    }

    // re-open port to make settings effective
    public void reOpen() {
        // Captures the soft DTR state before the reset. RTS is captured only when the handshake
        // code is not 2; otherwise it stays false and is not reasserted.
        try {
            // Save current modem control lines and RTS
            boolean dtrState = isDTR();
            boolean rtsState = false;
            if (jsp.getHandshake() != 2) {
                rtsState = isRTS();
            }

            // The event task is asked to pause, and then waited on, before the port is reset. The
            // wait is 3000 ms by default, or 5000 ms plus the larger port timeout on the matching
            // OS.
            seTask.begPause();
            int mTkSerial = 3000;
            if (osName.equals(strings[17])) {
                mTkSerial = Math.max(jsp.getTimeoutTx(), jsp.getTimeoutRx());
                mTkSerial = 5000 + mTkSerial;
            }
            seTask.waitPause(mTkSerial);

            // After the reset the line levels are restored. setDTR repeats its support check, and
            // RTS is driven only if it was previously true.
            jsp.reset();
            setDTR(dtrState);
            if (rtsState) {
                setRTS(true);
            }
            // Lets the event task resume polling the reset port.
            seTask.endPause();
        } catch (Exception e) {
            // Logs with joinPoint8, prints the trace and rethrows with strings[18] and the cause's
            // message.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint8);
            e.printStackTrace();
            throw new RuntimeException(strings[18] + e.getMessage());
        }
    }

    protected void finalize() {
        // Aborts the event task when the wrapper is collected; it uses seTask without a null
        // check.
        seTask.abort();
    }

    public String toString() {
        // The empty-string concatenations leave the result as just the class name.
        return ((getClass().getName() + "") + "");
    }

    /** Enable receive threshold
      */
    public void enableReceiveThreshold(int thresh) {
        // The threshold lives on the shared input stream.
        inpStream.setRcvThreshold(thresh);
    }

    /** disable receive threshold
      */
    public void disableReceiveThreshold() {
        // A threshold of 1 stands for disabled.
        inpStream.setRcvThreshold(1);
    }

    /** is receive thpreshold enabled
      */
    public boolean isReceiveThresholdEnabled() {
        // Reports enabled only for values above 1, so enableReceiveThreshold(1) reads back as
        // disabled.
        if (inpStream.getRcvThreshold() > 1)
             {
            return true;
        } else {
            return false;
        }
    }

    /** get receive threshold
      */
    public int getReceiveThreshold() {
        return inpStream.getRcvThreshold();
    }

    /** enable receive timeout
      */
    public void enableReceiveTimeout(int interval) {
        // The timeout lives on the shared input stream, and 0 stands for disabled.
        inpStream.setRcvTimeout(interval);
    }

    /** disable receive timeour
      */
    public void disableReceiveTimeout() {
        inpStream.setRcvTimeout(0);
    }

    /** is receive timeout enabled
      */
    public boolean isReceiveTimeoutEnabled() {
        // Reports enabled only for a positive timeout.
        if (inpStream.getRcvTimeout() > 0)
         {
            return true;
        } else {
            return false;
        }
    }

    /** get receive timeout
      */
    public int getReceiveTimeout() {
        return inpStream.getRcvTimeout();
    }

    /** Enable received framing
      */
    public void enableReceiveFraming(int charr) {
        // The framing character lives on the shared input stream.
        inpStream.setRcvFrameChar(charr);
    }

    /** disable received framing
      */
    public void disableReceiveFraming() {
        // -1 stands for no framing character.
        inpStream.setRcvFrameChar(-1);
    }

    /** is received framing enabled
      */
    public boolean isReceiveFramingEnabled() {
        // Any value other than -1, including 0, counts as enabled.
        if (inpStream.getRcvFrameChar() != -1)
             {
            return true;
        } else {
            return false;
        }
    }

    /** get receive framing byte
      */
    public int getReceiveFramingByte() {
        return inpStream.getRcvFrameChar();
    }

    /** Serial port specific methods
      */
    public void setStatusAcceptor(StatusAcceptor sa)
    {
        // The acceptor is kept in the field even when there is no task, and is forwarded to a live
        // task at once.
        this.sa = sa;
        if (seTask != null) {
            seTask.setStatusAcceptor(sa);
        }
    }

    /**
     * Silently ignored once close has cleared the task.
     */
    public void setCheckInterval(int chkTime)
    {
        if (seTask != null) {
            seTask.setCheckPeriod(chkTime);
        }
    }

    /** passes the query on to the underlying port
      */
    public boolean isSupported(String portName) {
        // Forwards the argument unchanged as a feature query to the port, the same call setDTR and
        // setRTS use with strings[3].
        return jsp.isSupported(portName);
    }

static {

	// The state variable l starts at -1, so the default branch fills slot 0 first. Each case then
	// fills slot k and advances k and l by one, up to case 19, which fills slot 20 and publishes
	// the full 21-entry table to strings.
	String[] decryptedStrings = new String[21];
	int k = 0, l = -1;
	while (true) {
		switch (l) {
			case 0 : decryptedStrings[k] = decode(toChars(""));
				k = 2;
				l = 1;
				continue;
			case 1 : decryptedStrings[k] = decode(toChars(""));
				k = 3;
				l = 2;
				continue;
			case 2 : decryptedStrings[k] = decode(toChars(""));
				k = 4;
				l = 3;
				continue;
			case 3 : decryptedStrings[k] = decode(toChars(""));
				k = 5;
				l = 4;
				continue;
			case 4 : decryptedStrings[k] = decode(toChars(""));
				k = 6;
				l = 5;
				continue;
			case 5 : decryptedStrings[k] = decode(toChars(""));
				k = 7;
				l = 6;
				continue;
			case 6 : decryptedStrings[k] = decode(toChars(""));
				k = 8;
				l = 7;
				continue;
			case 7 : decryptedStrings[k] = decode(toChars(""));
				k = 9;
				l = 8;
				continue;
			case 8 : decryptedStrings[k] = decode(toChars(""));
				k = 10;
				l = 9;
				continue;
			case 9 : decryptedStrings[k] = decode(toChars(""));
				k = 11;
				l = 10;
				continue;
			case 10 : decryptedStrings[k] = decode(toChars(""));
				k = 12;
				l = 11;
				continue;
			case 11 : decryptedStrings[k] = decode(toChars(""));
				k = 13;
				l = 12;
				continue;
			case 12 : decryptedStrings[k] = decode(toChars(""));
				k = 14;
				l = 13;
				continue;
			case 13 : decryptedStrings[k] = decode(toChars(""));
				k = 15;
				l = 14;
				continue;
			case 14 : decryptedStrings[k] = decode(toChars(""));
				k = 16;
				l = 15;
				continue;
			case 15 : decryptedStrings[k] = decode(toChars(""));
				k = 17;
				l = 16;
				continue;
			case 16 : decryptedStrings[k] = decode(toChars(""));
				k = 18;
				l = 17;
				continue;
			case 17 : decryptedStrings[k] = decode(toChars(""));
				k = 19;
				l = 18;
				continue;
			case 18 : decryptedStrings[k] = decode(toChars(""));
				k = 20;
				l = 19;
				continue;
			case 19 : decryptedStrings[k] = decode(toChars(""));
				strings = decryptedStrings;
				break;
			default : decryptedStrings[k] = decode(toChars(""));
				k = 1;
				l = 0;
				continue;
		}
		// Leaves the outer loop after case 19 has broken out of the switch.
		break;
	}
	Factory factory;
	try {
		// The factory needs strings[20] and the class named by strings[19]. If that class cannot
		// be loaded, the initializer fails with ExceptionInInitializerError and SerialPortImpl
		// cannot be used.
		factory = new Factory(SerialPortImpl.strings[20], Class.forName(SerialPortImpl.strings[19]));
	} catch (ClassNotFoundException e) {
		throw new ExceptionInInitializerError(e);
	}
	// Each join point describes one catch site for the logging aspect: 0 for sendBreak, 1 for
	// setDTR, 2 for setRTS, 3 to 6 for the four signal reads, 7 for close and 8 for reOpen.
	joinPoint0 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   decode(toChars("")),
					   decode(toChars("")),
					   "",
					   decode(toChars(""))),
				   143);
	joinPoint1 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   SerialPortImpl.strings[3],
					   SerialPortImpl.strings[19],
					   decode(toChars("")),
					   decode(toChars("")),
					   "",
					   decode(toChars(""))),
				   207);
	joinPoint2 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   decode(toChars("")),
					   decode(toChars("")),
					   "",
					   decode(toChars(""))),
				   231);
	joinPoint3 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   255);
	joinPoint4 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   267);
	joinPoint5 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   279);
	joinPoint6 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   291);
	joinPoint7 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   382);
	joinPoint8 = factory.makeESJP(decode(toChars("")),
				   factory.makeMethodSig("",
					   decode(toChars("")),
					   SerialPortImpl.strings[19],
					   "",
					   "",
					   "",
					   decode(toChars(""))),
				   433);

}



/**
 * Each join point field is assigned once in the static initializer and passed with the caught
 * exception to the logging aspect.
 */
private static final JoinPoint.EnclosingStaticPart joinPoint0;

private static final JoinPoint.EnclosingStaticPart joinPoint1;

private static final JoinPoint.EnclosingStaticPart joinPoint2;

private static final JoinPoint.EnclosingStaticPart joinPoint3;

private static final JoinPoint.EnclosingStaticPart joinPoint4;

private static final JoinPoint.EnclosingStaticPart joinPoint5;

private static final JoinPoint.EnclosingStaticPart joinPoint6;

private static final JoinPoint.EnclosingStaticPart joinPoint7;

private static final JoinPoint.EnclosingStaticPart joinPoint8;

/**
 * Filled by the static initializer before any instance field initializer reads it, which lets
 * osName and rightWayMsg index it safely.
 */
private static final String[] strings;


/**
 * Arrays shorter than two characters get their first character XORed with 43 before decode runs;
 * longer arrays pass through unchanged.
 */
private static char[] toChars(String s) {
	char[] theChar = s.toCharArray();
	if (theChar.length < 2)
		theChar[0] ^= 43;
	return theChar;
}

/**
 * XORs each character in place with a key chosen by its index modulo 5 (71, 91, 108, 100, 43), so
 * index 6 uses 91. The result is interned, so equal strings share one instance.
 */
private static String decode(char[] decryptChar) {
	for (int k = 0, l = decryptChar.length; k < l; k++)
		decryptChar[k] ^= k % 5 == 0 ? 71 : k % 5 == 1 ? 91 : k % 5 == 2 ? 108 : k % 5 == 3 ? 100 : 43;
	return new String(decryptChar).intern();
}
}
