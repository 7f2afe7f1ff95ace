/*
 * Wraps a javax.comm serial port for line- and block-oriented exchanges with a device. A caller
 * sets the port identifier, owner name, line settings and flow control through the setters, then
 * calls initPort. initPort opens the port and builds a PrintStream for writing and a
 * BufferedReader over a SerialPortStreamReader for reading. The send methods write under a time
 * limit: either the port's own write timeout or a shared timer task that closes and reopens the
 * port. The read methods set the receive timeout, collect text until a marker, size cap or
 * timeout, log it and store it as lastResponse. close tears down the port and both streams.
 */
package com.mitebex.apex.component.device.engine.misc;

import Serialio.SerOutputStream;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class SerialPortDriver extends TelviRoObject
{
    /**
     * Milliseconds that CommPortIdentifier.open waits for another owner to release the port before
     * throwing PortInUseException; 30000 is 30 seconds.
     */
    private static final int PORT_OPEN_TIMEOUT = 30000;
    /**
     * Read buffer size used only by getResponse(String, int); the other block reads allocate a
     * literal 1024.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Write guard in milliseconds, shared by both send overloads that take a String or a char.
     */
    private static final int PORT_WRITE_TIMEOUT = 10000;

    /** Encoded string constants, decoded once when the class is loaded. */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Owner name handed to open; setPortOwnerName must be called before initPort to take effect.
     */
    private String portOwnerName = STRINGS[4];
    private SerialPort serialPort;
    private BufferedReader inputStream;
    private PrintStream outputStream;
    private CommPortIdentifier commId;
    private int baudrate;
    private int databits;
    private int stopbits;
    private int parity;
    private int flowControl;
    /**
     * Text of the most recent read, set by every read method and reset to an empty string by
     * close.
     */
    private String lastResponse;

    /**
     * Created on first use by getLog unless setLog supplied one.
     */
    private LogProxy log;

    public SerialPortDriver()
    {
        super();
    }

    /**
     * Requires setCommID to have been called, otherwise getCommID().open fails with a
     * NullPointerException. The line settings are read only here, so changing them later has no
     * effect until the next initPort. A flow-control value other than 0, 1 or 2 sets no mode at
     * all and only applies the line parameters.
     */
    public void initPort() throws PortInUseException, UnsupportedCommOperationException, IOException
    {
        // Blocks up to PORT_OPEN_TIMEOUT while another owner holds the port.
        setSerialPort((SerialPort) getCommID().open(getPortOwnerName(), PORT_OPEN_TIMEOUT));
        // Keep DTR raised; a failure here is only logged.
        try{
            getSerialPort().setDTR(true);
        } catch (Exception ex) {
            getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION,
                    new Object[] {STRINGS[0]+getSerialPort().getName(),
                    ex.getMessage()});
        }

        // Flow control setting: 1 selects RTS/CTS, 2 selects XON/XOFF, 0 none.
        if (getFlowControl() == SerialPort.FLOWCONTROL_NONE) {
            getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            getSerialPort().setSerialPortParams(getBaudrate(), getDatabits(), getStopbits(), getParity());
            initStreams();
            return;
        } // end if
        if (getFlowControl() == 1) {
            // The javax.comm flow-control constants are separate bits, so adding the in and out
            // flags enables both directions.
            getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN + SerialPort.FLOWCONTROL_RTSCTS_OUT);
            getSerialPort().setSerialPortParams(getBaudrate(), getDatabits(), getStopbits(), getParity());
            initStreams();
            return;
        } // end if
        if (getFlowControl() == 2) {
            getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_OUT + SerialPort.FLOWCONTROL_XONXOFF_IN);
        } // end if
        // Reached for value 2 and for any unrecognised value.
        getSerialPort().setSerialPortParams(getBaudrate(), getDatabits(), getStopbits(), getParity());
        initStreams();
    } // end method

    private void initStreams() throws IOException
    {
        // Requests a zero-size output buffer from the port before the PrintStream is wrapped
        // around it.
        getSerialPort().setOutputBufferSize(0);
        setOutputStream(new PrintStream(getSerialPort().getOutputStream()));
        // Reading goes through a BufferedReader, so ready, read and readLine in the other methods
        // all act on characters from SerialPortStreamReader.
        setInputStream(new BufferedReader(new SerialPortStreamReader(getSerialPort().getInputStream())));
    }

    /**
     * Discards only what the reader reports as ready without blocking; characters that arrive
     * after ready turns false remain for the next read. Needs initPort first, because the reader
     * is null before that.
     */
    public void clearBuffer() throws IOException
    {
        for (; getInputStream().ready(); )
            getInputStream().read();
    }

    /**
     * True means a read will not block on the buffered reader; false does not mean the device has
     * finished sending.
     */
    public boolean dataAvailable() throws IOException
    {
        return getInputStream().ready();
    }

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public void close()
    {
        // Records whether both streams existed before teardown; only then does close pause at the
        // end.
        boolean initialized = false;
        if (getInputStream() != null && getOutputStream() != null)
            initialized = true;
        try
        {
            if(getSerialPort() != null ){
                // Lowers DTR, undoing the setDTR(true) in initPort, before the port itself is
                // closed.
                getSerialPort().setDTR(false);
            }
           
        }
        catch(Exception ex){
            getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, 
                    new Object[] {STRINGS[3], ex.getMessage()}); 
        }
        finally {
            //If an exception is thrown while we are trying to close the port and its streams, we must first check
            //to see if the object isn't null before closing. If it is, well then we must do nothing since it would be possible
            //to throw a null pointer exception on the object we are trying to close if it is null.
            try
            {
                // Each of the three closes has its own try, so a failing port close still lets
                // both streams be closed.
                if (getSerialPort() != null)
                {
                    getLog().logDebug(LogMessages.SERIAL_PORT_CLOSE, new Object[]{});
                    getSerialPort().close();
                }
            }
            catch (Exception ex)
            {
                getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, 
                        new Object[] {STRINGS[3], ex.getMessage()}); 
            }
            //Close the input stream
            try
            {
                if (this.inputStream != null)
                {
                    getLog().logDebug(LogMessages.SERIAL_INPUT_STREAM_CLOSE, new Object[]{});
                    getInputStream().close();
                }
            }
            catch (Exception ex)
            {
                getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, 
                        new Object[] {STRINGS[3], ex.getMessage()}); 
            }
            
            //Close the output stream
            try{
                if (this.outputStream != null)
                {
                    getLog().logDebug(LogMessages.SERIAL_OUTPUT_STREAM_CLOSE, new Object[] {});
                    getOutputStream().close();
                }                               
            }
            catch (Exception ex){
                getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, 
                        new Object[] {STRINGS[3], ex.getMessage()}); 
            }             
        }
        // Keeps getLastResponse from returning a reply from the closed session.
        setLastResponse("");
        // Pause before returning when the streams had been opened.
        try
        {
            // The 4000 ms pause happens only after a session that had its streams open, so closing
            // a driver that was never opened returns at once. An interruption ends the pause early
            // and the interrupt is swallowed.
            if (initialized)
                Thread.sleep(4000);
        }
        catch (InterruptedException e)
        {
            // Ignore the interruption and return.
        }
    }

    public void send(String message) throws IOException
    {
        // The message is logged in readable form.
        send(message, false);
    }

    /**
     * With masked set, the log receives a fixed placeholder instead of the content. The write is
     * bracketed by guardWrite and, in finally, unguardWrite, so a scheduled timer task is
     * cancelled even when print or flush throws.
     */
    public void send(String message, boolean masked) throws IOException
    {
        if (masked)
        {
            getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{STRINGS[5],STRINGS[7]});
        } // end if
        else
        {
            getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC,new Object[]{STRINGS[5],StringUtility.getPrintableString(message.getBytes(), message.length())});
        } // end else
        // When the timer path is used and the write stalls beyond 10 seconds, the task closes and
        // reopens the port from the timer thread.
        TimerTask timerTask = guardWrite(PORT_WRITE_TIMEOUT);
        try {
            getOutputStream().print(message);
            getOutputStream().flush();
        } finally {
            unguardWrite(timerTask);
        }
    } // end method

    /**
     * Builds the log text only when debug logging is on, so sending single characters costs
     * nothing extra otherwise.
     */
    public void send(char messageChar) throws IOException
    {
        if (getLog().isDebugEnabled())
        {
            StringBuffer message = new StringBuffer();
            message.append(messageChar);
            getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{STRINGS[5],StringUtility.getPrintableString(message.toString().getBytes(), message.toString().length())});
        }
        TimerTask timerTask = guardWrite(PORT_WRITE_TIMEOUT);
        try {
            getOutputStream().print(messageChar);
            getOutputStream().flush();
        } finally {
            unguardWrite(timerTask);
        }
    } // end method

    /**
     * Makes one read call of up to numBytes characters; it may return fewer, and the rest stay
     * unread. A negative count throws NegativeArraySizeException, and zero reads nothing.
     */
    public void skipBytes(int numBytes) throws IOException
    {
        char[] chars = new char[numBytes];
        int bytesRead = getInputStream().read(chars);
        getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[]{STRINGS[2],StringUtility.getPrintableString(String.valueOf(chars).getBytes(), bytesRead)});
    } // end method

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public String getOneLineResponse(int timeout) throws UnsupportedCommOperationException
    {
        // The receive timeout is in milliseconds and limits this readLine. An expired or failed
        // read is handled by the IOException catch below.
        getSerialPort().enableReceiveTimeout(timeout);
        String response = "";
        try
        {
            // readLine strips the line terminator and returns null at end of stream.
            response = getInputStream().readLine();
            logResponse(response);
        }
        catch (IOException ie)
        {
            // response is assigned only when readLine succeeds, so here it is still empty and a
            // failed read yields null. The overloads below use that null to stop looping.
            if (response.length() <= 0)
                response = null;
        }
        // lastResponse is set even when the result is null.
        setLastResponse(response);
        return response;
    }

    /**
     * Reads lines until one contains messageSuccess (case-sensitive) and returns SUCCESS, or
     * returns TIMEOUT once a read yields null. Each line has its own timeout, so the total wait is
     * unbounded while lines keep arriving. Example: with messageSuccess "OK", the lines "BUSY" and
     * then "OK" give SUCCESS on the second line.
     */
    public MessageStatus getOneLineResponse(String messageSuccess, int timeout) throws UnsupportedCommOperationException
    {
        MessageStatus result = MessageStatus.UNKNOWN;
        String response;
        while ((response = getOneLineResponse(timeout)) != null)
        {
            if (response.indexOf(messageSuccess) >= 0)
                return MessageStatus.SUCCESS;
            setLastResponse(response);
        } // end while
        return MessageStatus.TIMEOUT;
    } // end method

    /**
     * Comparison is case-insensitive, and any non-empty line matching neither marker ends the wait
     * with FAILED. Only empty lines keep the loop going. Example: with "OK" and "ERROR", an empty
     * line continues, "ok" gives SUCCESS, and "BUSY" gives FAILED.
     */
    public MessageStatus getOneLineResponse(String messageSuccess, String messageFailed, int timeout) throws UnsupportedCommOperationException
    {
        MessageStatus result = MessageStatus.UNKNOWN;
        String response;
        while ((response = getOneLineResponse(timeout)) != null)
        {
            // Stores the line in its received case before it is upper-cased for matching.
            setLastResponse(response);
            response = response.toUpperCase();
            // Upper-casing the markers again on each pass leaves them unchanged after the first.
            messageSuccess = messageSuccess.toUpperCase();
            messageFailed = messageFailed.toUpperCase();
            
            if (response.indexOf(messageSuccess) >= 0)
                return MessageStatus.SUCCESS;
            if (response.indexOf(messageFailed) >= 0)
                return MessageStatus.FAILED;
            if (!StringUtility.isEmptyString(response))
                return MessageStatus.FAILED;
        }

        return MessageStatus.TIMEOUT;
    }

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public String getResponse(int maxResponse) throws UnsupportedCommOperationException
    {
        // maxResponse is the receive timeout for each read, not for the whole call. The result is
        // null only when a read throws before anything arrived. If the loop ends normally with no
        // data, the result is an empty string.
        getSerialPort().enableReceiveTimeout(maxResponse);
        StringBuffer response = new StringBuffer();
        String result = "";
        try
        {
            char[] buffer = new char[1024];
            int bytesRead;
            // Stops when a read returns 0 characters or -1 at end of stream; there is no size cap
            // here.
            while ((bytesRead = getInputStream().read(buffer)) > 0)
            {
                response.append(buffer, 0, bytesRead);
                logResponse(new String(buffer, 0, bytesRead));
            } // end while
            result = response.toString();
        } catch (IOException ie)
        {
            if (response.length() <= 0)
                result = null;
            else
                result = response.toString();
        } // end catch

        // Stores an empty string, not null, when nothing arrived.
        setLastResponse(response.toString());
        return result;
    } // end method

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public String getExpectedResponse(String expected, int maxResponse) throws UnsupportedCommOperationException
    {
        // The search runs on the whole accumulated text, so an expected marker split across two
        // chunks is still found. maxResponse serves both as the per-read timeout and as an overall
        // limit. The overall limit is checked only after a chunk arrives. Example: maxResponse
        // 3000 with chunks at 1000, 2500 and 3500 ms stops after the third chunk, because 3500 >
        // 3000.
        getSerialPort().enableReceiveTimeout(maxResponse);
        StringBuffer response = new StringBuffer();
        String result;
        try
        {
            int bytesRead = 0;
            char[] buffer = new char[1024];
            long start = System.currentTimeMillis();
            while ((bytesRead = getInputStream().read(buffer)) > 0)
            {
                response.append(buffer, 0, bytesRead);
    
                logResponse(new String(buffer, 0, bytesRead));
    
                if (response.indexOf(expected) >= 0)
                {
                    break;
                }
    
                if ((System.currentTimeMillis() - start) > maxResponse)
                    break;
            }
            // Unlike getResponse(int), a normal end with no data returns null.
            if (response.length() <= 0)
                result = null;
            else
                result = response.toString();
        }
        catch (IOException ie)
        {
            if (response.length() <= 0)
                result = null;
            else
                result = response.toString();
        }

        setLastResponse(response.toString());
        return result;
    }

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public MessageStatus getResponse(String messageSuccess, int maxResponse) throws UnsupportedCommOperationException
    {
        // Starting at FAILED means that ending on a zero read or on the size cap without the
        // marker reports FAILED. Any IOException reports TIMEOUT, even when some data had already
        // arrived.
        MessageStatus status = MessageStatus.FAILED;

        getSerialPort().enableReceiveTimeout(maxResponse);
        StringBuffer response = new StringBuffer();
        try
        {
            int bytesRead = 0;
            char[] buffer = new char[DEFAULT_BUFFER_SIZE];

            while ((bytesRead = getInputStream().read(buffer)) > 0)
            {
                response.append(buffer, 0, bytesRead);

                logResponse(new String(buffer, 0, bytesRead));

                // The cap is tested before the marker. Example: 1000 characters followed by a
                // 100-character chunk containing the marker gives 1100 > 1024, so the result is
                // FAILED.
                if (response.length() > 1024)
                    break;

                if (response.toString().indexOf(messageSuccess) >= 0)
                {
                    status = MessageStatus.SUCCESS;
                    break;
                }
            }
        }
        catch (IOException ie)
        {
            status = MessageStatus.TIMEOUT;
        }
        
        setLastResponse(response.toString());
        return status;
    } // end method

    /**
     * Logging is suppressed for this method to eliminate unnecessary log messages from appearing.
     */
    @SuppressExceptionLogging
    public MessageStatus getResponse(String messageSuccess, String messageFailed, int maxResponse) throws UnsupportedCommOperationException
    {
        // Matching is case-sensitive, unlike the line-based overload with two markers. Success is
        // tested first, so text containing both markers gives SUCCESS. The failure marker ends the
        // loop with the initial FAILED.
        MessageStatus status = MessageStatus.FAILED;

        getSerialPort().enableReceiveTimeout(maxResponse);
        StringBuffer response = new StringBuffer();
        try
        {
            int bytesRead = 0;
            char[] buffer = new char[1024];

            while ((bytesRead = getInputStream().read(buffer)) > 0)
            {
                response.append(buffer, 0, bytesRead);

                logResponse(new String(buffer, 0, bytesRead));

                if (response.length() > 1024)
                    break;

                if (response.toString().indexOf(messageSuccess) >= 0)
                {
                    status = MessageStatus.SUCCESS;
                    break;
                }

                if (response.toString().indexOf(messageFailed) >= 0)
                    break;
            }
        }
        catch (IOException ie)
        {
            status = MessageStatus.TIMEOUT;
        }

        setLastResponse(response.toString());
        return status;
    }

    /**
     * Skips null, which readLine can return.
     */
    private void logResponse(String response)
    {
        if (response != null)
            getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC,new Object[]{STRINGS[2],StringUtility.getPrintableString(response.getBytes(), response.length())});
    }

    /*
     * ======================================================================
     * Getters/Setters
     * ======================================================================
     */

    private SerialPort getSerialPort() {
        return this.serialPort;
    }

    private void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    protected PrintStream getOutputStream() {
        return this.outputStream;
    } // end method

    private void setInputStream(BufferedReader bufferedReader) {
        this.inputStream = bufferedReader;
    } // end method

    protected BufferedReader getInputStream()
    {
        return this.inputStream;
    }

    private void setOutputStream(PrintStream outputStream)
    {
        this.outputStream = outputStream;
    } // end method

    private String getPortOwnerName()
    {
        return this.portOwnerName;
    } // end method

    public void setPortOwnerName(String portOwnerName)
    {
        this.portOwnerName = portOwnerName;
    } // end method

    private CommPortIdentifier getCommID()
    {
        return this.commId;
    } // end method

    public void setCommID(CommPortIdentifier commId)
    {
        this.commId = commId;
    } // end method

    private int getBaudrate()
    {
        return this.baudrate;
    } // end method

    public void setBaudrate(int baudrate)
    {
        this.baudrate = baudrate;
    } // end method

    private int getDatabits()
    {
        return this.databits;
    } // end method

    public void setDatabits(int databits)
    {
        this.databits = databits;
    } // end method

    private int getFlowControl()
    {
        return this.flowControl;
    } // end method

    public void setFlowControl(int flowControl)
    {
        this.flowControl = flowControl;
    } // end method

    private int getParity()
    {
        return this.parity;
    } // end method

    public void setParity(int parity)
    {
        this.parity = parity;
    } // end method

    private int getStopbits()
    {
        return this.stopbits;
    } // end method

    public void setStopbits(int stopbits)
    {
        this.stopbits = stopbits;
    } // end method

    public String getLastResponse()
    {
        return lastResponse;
    }

    private void setLastResponse(String lastResponse)
    {
        this.lastResponse = lastResponse;
    }
    
    /**
     * The LogProxy is keyed by the runtime class, so a subclass logs under its own name.
     */
    public LogProxy getLog() {
        if (this.log == null) {
            this.log = new LogProxy(getClass());
        }
        
        return this.log;
    }

    public void setLog(LogProxy log) {
        this.log = log;
    }

    /**
     * A single Timer thread serves every driver instance. Timer(String) creates a non-daemon
     * thread.
     */
    private static Timer writeTimer = new Timer(STRINGS[9]);

    private static Timer getWriteTimer() {
        return writeTimer;
    }


    /**
     * When the port reports support for the feature named by STRINGS[6], the write timeout is set
     * on the Serialio output stream and null is returned, because there is nothing to cancel.
     * Otherwise a WriterTimerTask is scheduled to fire after delay milliseconds and is returned to
     * the caller.
     */
    private TimerTask guardWrite(int delay) throws IOException {
        if (getSerialPort().isSupported(STRINGS[6])) {
            SerOutputStream stream = (SerOutputStream) getSerialPort().getOutputStream();
            stream.setWriteTimeout(delay);
            return null;
        } else {
            TimerTask task = new WriterTimerTask();
            getWriteTimer().schedule(task, delay);
            return task;
        }
    }

    /**
     * null marks the stream-timeout path. purge removes cancelled tasks from the shared queue, so
     * repeated sends do not let them accumulate.
     */
    private void unguardWrite(TimerTask timerTask) {
        if (timerTask != null) {
            timerTask.cancel();
            getWriteTimer().purge();
        }
    }

    /**
     * Returns the port's name once initPort has run, otherwise a fixed fallback from STRINGS.
     */
    public String getName() {
        return getSerialPort() != null ? getSerialPort().getName() : STRINGS[1];
    }

    /**
     * XORs each character with a key chosen by its index mod 5: 7, 72 and 48 for remainders 0 to
     * 2, and 40 for 3 and 4. For example, index 7 has remainder 2 and uses key 48. A one-character
     * input is also XORed with 0x28 before its index-0 key. intern returns the canonical String
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 48;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reopens the port when a write did not finish in time.
     */
    private class WriterTimerTask extends TimerTask {

        /**
         * Runs on the shared timer thread while the sending thread may still be blocked in print.
         * It closes the driver, including the 4 s pause, and reopens it with the stored settings,
         * replacing both streams. An exception thrown from here ends the Timer thread, and later
         * schedule calls on that Timer then throw IllegalStateException.
         */
        @Override
        public void run() {
            SerialPortDriver.this.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object[] {getCommID().getName()});
            SerialPortDriver.this.close();
            try {
                SerialPortDriver.this.initPort();
            } catch (PortInUseException e) {
                throw new TransportRecoverableException(e);
            } catch (UnsupportedCommOperationException e) {
                throw new TransportUnrecoverableException(e);
            } catch (IOException e) {
                throw new TransportRecoverableException(e);
            }
            SerialPortDriver.this.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object[] {getCommID().getName()});
        }
    }

} // end class
