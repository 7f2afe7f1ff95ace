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

/**
 * This class provides a thin wrapper around the serial port
 * to hide some details from its owner. The port is configured,
 * connected via the JavaxComm involed, and data is sent to and
 * read from the port.
 */
public class SerialPortDriver extends TelviRoObject
{
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int PORT_OPEN_TIMEOUT = 30 * 1000;
    private static final int PORT_WRITE_TIMEOUT = 10 * 1000;

    /** Text labels kept in masked form. */
    private static final String[] STRINGS = {
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")
    };

    private SerialPort serialPort;
    private BufferedReader inputStream;
    private PrintStream outputStream;
    private String portOwnerName = STRINGS[3];
    private CommPortIdentifier commId;
    private int baudrate;
    private int databits;
    private int stopbits;
    private int parity;

    private int flowControl;
    private String lastResponse;
    private LogProxy log;

    /** Access the LogProxy object that this class uses.
     *  @return The LogProxy object that this class used  to record log
     *          events.
     */
    public LogProxy getLog()
    {
        if (log == null) {
            log = new LogProxy(this.getClass());
        }
        return log;
    }

    /**Set the LogProxy object that this class will use to record 
     * log events.
     *  @param log The LogProxy object that will be used to record log
     *          events.
     *  @see LogProxy
     */
    public void setLog(LogProxy log)
    {
        this.log = log;
    }

    /** Sets the port owner name, which is a human readable string to
     * identify the owner.
     *  @param portOwnerName The port owner name.
     */
    public void setPortOwnerName(String portOwnerName)
    {
        this.portOwnerName = portOwnerName;
    }

    /** A "guard" for the write method so the port is shutdown is a 
     * write operation lasts for more then 10 secounds.
     */
    private static Timer writeTimer = new Timer(STRINGS[6]);

    /** This timer task is run when a write operation to the port
     * has lasted too long.
     * @see SerialPortDriver
     * @see TimerTask
     * @see Timer
     */
    private class WriterTimerTask extends TimerTask
    {
        public void run()
        {
            SerialPortDriver.this.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object [] {SerialPortDriver.this.getCommID().getName()});
            
            // if the write timer has expired - something has gone wrong and we need to kill the comm port
            SerialPortDriver.this.close();
            
            try
            {
                SerialPortDriver.this.initPort();
            }
            catch (PortInUseException e)
            {
                throw new TransportRecoverableException(e);
            }
            catch (UnsupportedCommOperationException e)
            {
                throw new TransportUnrecoverableException(e);
            }
            catch (IOException e)
            {
                throw new TransportRecoverableException(e);
            }
            SerialPortDriver.this.logError(LogMessages.SERIAL_PORT_WRITE_TIMEOUT, new Object [] {SerialPortDriver.this.getCommID().getName()});
        }
    }

    /** Gets the port owner name.
     *  @return The port owner name
     */
    private String getPortOwnerName()
    {
        return portOwnerName;
    }
    /** Gets the timer object used to guard the write operation.
     *  @return The timer object used to gaurd the write operation.
     */
    private static Timer getWriteTimer()
    {
        return writeTimer;
    }
    /** Sets the serial input stream.
     *  @param inputStream The serial input stream.
     */
    private void setInputStream(BufferedReader inputStream)
    {
        this.inputStream = inputStream;
    }
    /** Gets the serial input stream.
     * @return The serial input stream;
     */
    protected BufferedReader getInputStream()
    {
        return this.inputStream;
    }
    /** Gets the serial output stream.
     * @return The serial output stream;
     */
    protected PrintStream getOutputStream()
    {
        return this.outputStream;
    }
    /** Sets the serial output stream.
     * @param outputStream The serial output stream;
     */
    private void setOutputStream(PrintStream outputStream)
    {
        this.outputStream = outputStream;
    }
    /** Sets the serial port object.
     * @param serialPort The serial port object.
     */
    private void setSerialPort(SerialPort serialPort)
    {
        this.serialPort = serialPort;
    }
    /** Gets the serial port object.
     * @return The serial port object.
     */
    private SerialPort getSerialPort()
    {
        return this.serialPort;
    }
    /** Initialize the serial port. The attribute objects
     *  need to have been set. In order to change attributes setters are
     *  available.
     *  @exception PortInUseException Sent if the port is already in our of the system's use.
     *  @exception UnsupportedCommOperationException Sent if the port does not allow the requested
     *                                               operations to be performed.
     *  @exception IOException Sent if theneeded streams could not be set up and initialized.
     */
    public void initPort()
                  throws PortInUseException, UnsupportedCommOperationException, IOException
    {
        this.setSerialPort( (SerialPort) this.getCommID().open(this.getPortOwnerName(), PORT_OPEN_TIMEOUT));
        
        // A failure to raise DTR is only logged.
        try
        {
            getSerialPort().setDTR(true);
        }
        catch (Exception e)
        {
            this.getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, new Object [] { STRINGS[0], e.getMessage() });
        }
        
        if (this.getFlowControl() == SerialPort.FLOWCONTROL_NONE)
        {
            this.getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
        else if (this.getFlowControl() == SerialPort.FLOWCONTROL_RTSCTS_IN)
        {

            this.getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_OUT | SerialPort.FLOWCONTROL_RTSCTS_IN);
        }
        else if (this.getFlowControl() == 2)
        {
            // setting 2 selects XON/XOFF flow control
            this.getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_OUT | SerialPort.FLOWCONTROL_XONXOFF_IN);

        }
        this.getSerialPort().setSerialPortParams( this.getBaudrate(),this.getDatabits(),this.getStopbits(),this.getParity());
        initStreams();
    }

    /** Initializes the IO stream objects for the serial port.
     *  @exception IOException Sent if theneeded streams could not be set up and initialized.
     *  @see #initPort.
     */
    private void initStreams()
                      throws IOException
    {
        this.getSerialPort().setOutputBufferSize(0);

        this.setOutputStream(new PrintStream(this.getSerialPort().getOutputStream()));
        this.setInputStream(new BufferedReader(new SerialPortStreamReader(this.getSerialPort().getInputStream())));
    }

    /**Clear all data that is waiting to be read from the port.
     * @exception IOException Sent if there is a problem reading from the port.
     */
    public void clearBuffer()
                     throws IOException
    {
        boolean readData = true;
        while (readData)
        {
            if (this.getInputStream().ready())
            {
                this.getInputStream().read();
            }
            else
            {
                readData = false;
            }
        }
    }
    /**Find out if data is available to be read from the port.
     * @return True if there is data available to be read, false otherwise.
     * @exception IOException Sent if there is a problem reading from the port.
     */
    public boolean dataAvailable()
                          throws IOException
    {
        return (this.getInputStream().ready());
    }

    /**Close the port in use, stop listening, free resources, and quit.
     *
     * After executing this method, the port is clean and no longer in use.
     */
    @SuppressExceptionLogging
    public void close()
    {
        boolean threadsOpen = this.getInputStream() != null && this.getOutputStream() != null;
        try
        {
            try
            {
                if (this.getSerialPort() != null)
                {
                    this.getSerialPort().setDTR(false);
                }
            }
            catch (Exception e)
            {
                this.getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, new Object [] { STRINGS[0], e.getMessage() });
            }
        }
        finally
        {
            try
            {
                if (this.getSerialPort() != null)
                {
                    this.getLog().logDebug(LogMessages.SERIAL_PORT_CLOSE, new Object [] {});
                    this.getSerialPort().close();
                }
            }
            catch (Exception e)
            {
                this.getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, new Object [] { STRINGS[0], e.getMessage() });
            }
            try
            {
                if (this.getInputStream() != null)
                {
                    this.getLog().logDebug(LogMessages.SERIAL_INPUT_STREAM_CLOSE, new Object [] {});
                    this.getInputStream().close();
                }
            }
            catch (Exception e)
            {
                this.getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, new Object [] { STRINGS[0], e.getMessage() });
            }
            try
            {
                if (this.getOutputStream() != null)
                {
                    this.getLog().logDebug(LogMessages.SERIAL_OUTPUT_STREAM_CLOSE, new Object [] {});
                    this.getOutputStream().close();
                }
            }
            catch (Exception e)
            {
                this.getLog().logDebug(LogMessages.UNHANDLED_EXCEPTION, new Object [] { STRINGS[0], e.getMessage() });
            }
        }
        this.setLastResponse("");
        try
        {
            if (threadsOpen)
            {
                Thread.sleep(4000);
            }
        }
        catch (InterruptedException ie)
        {
            // do nothing
        }
    }

    /** Send the given data to the port. Configuration parameters, 
     * such as baudrates, etc. have to have been set, and the port
     *  initialized before usage.
     *  @param data The data to be send through the port.
     *
     *  After executing this method the data has been send to the external 
     *  system.
     */
    public void send(String data)
              throws IOException
    {
        send(data, false);
    }

    /** Send the given data to the port. Configuration parameters, 
     * such as baudrates, etc. have to have been set, and the port
     *  initialized before usage.
     *  @param data The data to be send through the port.
     *  @param isSecured Whether the data is kept out of the log.
     *
     *  After executing this method the data has been send to the external 
     *  system.
     */
    public void send(String data, boolean isSecured)
              throws IOException
    {
        if (isSecured)
        {
            this.getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object [] { STRINGS[1], STRINGS[2]});
        }
        else
        {
            this.getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object [] { STRINGS[1], StringUtility.getPrintableString(data.getBytes(), data.length())});
        }
        TimerTask task = guardWrite(PORT_WRITE_TIMEOUT);
        try
        {
            this.getOutputStream().print(data);
            this.getOutputStream().flush();
        }
        finally
        {
            unguardWrite(task);
        }
    }
    /** Send the given data to the port. Configuration parameters, 
     * such as baudrates, etc. have to have been set, and the port
     *  initialized before usage.
     *  @param data The data to be send through the port.
     *
     *  After executing this method the data has been send to the external 
     *  system.
     */
    public void send(char data)
              throws IOException
    {
        if (this.getLog().isDebugEnabled())
        {
            StringBuffer buf = new StringBuffer();
            buf.append(data);
            this.getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object [] { STRINGS[1], StringUtility.getPrintableString(buf.toString().getBytes(), buf.toString().length())});
        }
        TimerTask task = guardWrite(PORT_WRITE_TIMEOUT);
        try
        {
            this.getOutputStream().print(data);
            this.getOutputStream().flush();
        }
        finally
        {
            unguardWrite(task);
        }
    }
    /** Skips the number of bytes specified in the input stream
     *  to the port.
     *  @param bytes The number of bytes to be skipped.
     */
    public void skipBytes(int bytes)
                   throws IOException
    {
        char[] skippedBytes = new char[bytes];
        int readBytes = this.getInputStream().read(skippedBytes);
        this.getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object [] { STRINGS[5], StringUtility.getPrintableString(new String(skippedBytes).getBytes(), readBytes)});
    }
    /**Get the reponse from the port.
     * @param timeout The time to wait on the port for data to be received.
     * @return The response read from the port.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    @SuppressExceptionLogging
    public String getOneLineResponse(int timeout)
                              throws UnsupportedCommOperationException
    {
        getSerialPort().enableReceiveTimeout(timeout); 
        String readLine = "";
        try
        {
            readLine = this.getInputStream().readLine();
            logResponse(readLine);
        }
        catch (IOException ioe)
        {
            if (readLine.length() <= 0)
            {
                readLine = null;
            }
        }
        this.setLastResponse(readLine);
        return readLine;
    }

    /**This method mimics a readline from a file - where a line is potentially
     * several characters long. Lines are read from the port and checked 
     * against the "positive" expected response responseOK. The method will
     * read until a line contains it or a timeout is detected.
     * @param responseOK The required "positive" response expected from the port.
     * @param timeout The time to wait on the port for data to be received.
     * @return A MessageStatus object which denotes the status of the message.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    public MessageStatus getOneLineResponse(String responseOK, int timeout)
                                     throws UnsupportedCommOperationException
    {
        String readLine = null;
        MessageStatus status = MessageStatus.UNKNOWN;
        do
        {
            if ((readLine = getOneLineResponse(timeout)) == null)
            {
                status = MessageStatus.TIMEOUT;
                break;
            }
            if (readLine.indexOf(responseOK) >= 0)
            {
                status = MessageStatus.SUCCESS;
                break;
            }
            this.setLastResponse(readLine);
        }
        while (true);
        return status;
    }
    /**This method mimics a readline from a file - where a line is potentially
     * several characters long. The response is read from the port and is checked 
     * against a "positive" expectedReponses responseOK and a "negative" expectedReponse 
     * responseNOK. The method will read until either condition comes true or
     * a timeout is detected.
     * @param responseOK The required "positive" response expected from the port.
     * @param responseNOK The required "negative" response expected from the port.
     * @param timeout The time to wait on the port for data to be received.
     * @return A MessageStatus object which denotes the status of the message.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    public MessageStatus getOneLineResponse(String responseOK, String responseNOK, int timeout)
                                     throws UnsupportedCommOperationException
    {
        StringBuffer strBuf = null;
        String readLine = null;
        String ok = null;
        String nok = null;
        MessageStatus status = MessageStatus.UNKNOWN;
        do
        {
            if ((readLine = getOneLineResponse(timeout)) == null)
            {
                status = MessageStatus.TIMEOUT;
                break;
            }
            this.setLastResponse(readLine);
            strBuf = new StringBuffer(readLine);
            ok = strBuf.toString().toUpperCase();
            nok = responseOK.toUpperCase();
            String response = responseNOK.toUpperCase();
            if (ok.indexOf(nok) >= 0)
            {
                status = MessageStatus.SUCCESS;
                break;
            }
            if (ok.indexOf(response) >= 0)
            {
                status = MessageStatus.FAILED;
                break;
            }
            if (!StringUtility.isEmptyString(readLine))
            {
                status = MessageStatus.FAILED;
            }
        }
        while (true);
        return status;
    }

    private void logResponse(String response)
    {
        if (response != null)
        {
            this.getLog().logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object [] { STRINGS[5], StringUtility.getPrintableString(response.getBytes(), response.length())});
        }
    }

    /**Get the reponse from the port.
     * @param timeout The time to wait on the port for data to be received.
     * @return The data read, or null if a read error came before any
     *         data was read.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */

    @SuppressExceptionLogging
    public String getResponse(int timeout)
                       throws UnsupportedCommOperationException
    {
        getSerialPort().enableReceiveTimeout(timeout); 
        int bytesRead = 0;
        StringBuffer buffer = new StringBuffer();
        String response = "";

        try
        {
            char[] readBytes = new char[DEFAULT_BUFFER_SIZE];
            do
            {
                bytesRead = this.getInputStream().read(readBytes);
                if( bytesRead <= 0 )
                {
                    break;
                }
                buffer.append(readBytes, 0, bytesRead);
                logResponse(new String(readBytes, 0, bytesRead));
            } while( true );
            response = buffer.toString();
        }
        catch (IOException ioe)
        {
            if( buffer.length() <= 0 )
            {
                response = null;
            }
            else
            {
                response = buffer.toString();
            }
        }
        this.setLastResponse(buffer.toString());
        return response;
    }

    /**Get the reponse from the port - as opposed to <code>getResponse</code>
     * we wait for a specific substringof chars to appear in the response.
     * @param expectedResponse The expected string to wait for.
     * @param timeout The time to wait on the port for data to be received.
     * @return The response read from the port or null in case of failure.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    @SuppressExceptionLogging
    public String getExpectedResponse( String expectedResponse, int timeout )
                                throws UnsupportedCommOperationException
    {
        getSerialPort().enableReceiveTimeout(timeout); 
        int bytesRead = 0;
        StringBuffer buffer = new StringBuffer();
        String response;

        try
        {
            char[] readBytes = new char[DEFAULT_BUFFER_SIZE];
            long start = System.currentTimeMillis() ;
            do
            {
                // first attempt to read from the port
                bytesRead = this.getInputStream().read(readBytes);

                // nothing read means no more data arrived, either way - we are done here
                if( bytesRead <=0 )
                {
                    break;
                }
                buffer.append(readBytes, 0, bytesRead);
                logResponse(new String(readBytes, 0, bytesRead));

                // check to see if we have already read the string we were expecting
                if( buffer.indexOf( expectedResponse ) >= 0 )
                {
                    break;
                }
                // see if we have exceeded the max timeout
                if( System.currentTimeMillis() - start > timeout )
                {
                    break;
                }
            } while( true );
            if( buffer.length() <= 0 )
            {
                response = null;
            }
            else
            {
                response = buffer.toString();
            }
        }
        catch (IOException ioe)
        {
            if( buffer.length() <= 0 )
            {
                response = null;
            }
            else
            {
                response = buffer.toString();
            }
        }
        this.setLastResponse(buffer.toString());
        return response;
    }

    /**Get the reponse from the port.
     * @param success The success response to wait for.
     * @param timeout The time to wait on the port for data to be received.
     * @return A MessageStatus object which denotes the status of the message.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    @SuppressExceptionLogging
    public MessageStatus getResponse(String success, int timeout)
                              throws UnsupportedCommOperationException
    {
        MessageStatus status = MessageStatus.FAILED;
        getSerialPort().enableReceiveTimeout(timeout); 
        int bytesRead = 0;
        StringBuffer buffer = new StringBuffer();

        try
        {
            char[] readBytes = new char[DEFAULT_BUFFER_SIZE];
            boolean first = true;
            do
            {
                if( first )
                {
                    bytesRead = this.getInputStream().read(readBytes);
                    if( bytesRead <= 0 )
                    {
                        break;
                    }
                    first = false;
                }
                else
                {
                    buffer.append(readBytes, 0, bytesRead);
                    logResponse(new String(readBytes, 0, bytesRead));
                    if( buffer.length() > (DEFAULT_BUFFER_SIZE) )
                    {
                        break;
                    }
                    if( buffer.toString().indexOf(success) >= 0 )
                    {
                        status = MessageStatus.SUCCESS;
                        break;
                    }
                    first = true;
                }
            } while( true );
        }
        catch( IOException ioe )
        {
            status = MessageStatus.TIMEOUT;
        }
        this.setLastResponse(buffer.toString());
        return status;
    }
    /**Get the reponse from the port.
     * @param success The success response to wait for.
     * @param failure The failure response to wait for.
     * @param timeout The time to wait on the port for data to be received.
     * @return A MessageStatus object which denotes the status of the message.
     * @exception UnsupportedCommOperationException This exception is thrown in
     *                                              case the serial input stream
     *                                              unexpectedly refuses to allow
     *                                              certain operations.
     */
    @SuppressExceptionLogging
    public MessageStatus getResponse( String success, String failure, int timeout )
                               throws UnsupportedCommOperationException
    {
        MessageStatus status = MessageStatus.FAILED;
        getSerialPort().enableReceiveTimeout(timeout); 
        int bytesRead = 0;
        StringBuffer buffer = new StringBuffer();

        try
        {
            char[] readBytes = new char[DEFAULT_BUFFER_SIZE];
            boolean first = true;
            do
            {
                if( first )
                {
                    bytesRead = this.getInputStream().read(readBytes);
                    if( bytesRead <= 0 )
                    {
                        break;
                    }
                    first = false;
                }
                else
                {
                    buffer.append(readBytes, 0, bytesRead);
                    logResponse(new String(readBytes, 0, bytesRead));
                    if( buffer.length() > (DEFAULT_BUFFER_SIZE) )
                    {
                        break;
                    }
                    if( buffer.toString().indexOf(success) >= 0 )
                    {
                        status = MessageStatus.SUCCESS;
                        break;
                    }
                    if( buffer.toString().indexOf(failure) >= 0 )
                    {
                        break;
                    }
                    first = true;
                }
            } while( true );
        }
        catch( IOException ioe )
        {
            status = MessageStatus.TIMEOUT;
        }
        this.setLastResponse(buffer.toString());
        return status;
    }
    /**Get the baudrate of this port.
     */
    private int getBaudrate()
    {
        return baudrate;
    }
    /**Set the baudrate of this port.
     */
    public void setBaudrate( int baudrate )
    {
        this.baudrate=baudrate;
    }

    /**Get the number of databits of this port.
     */
    private int getDatabits()
    {
        return databits;
    }

    /**Set the number of databits of this port.
     */
    public void setDatabits( int databits )
    {
        this.databits = databits;
    }
    /**Get the flow control setting of this port.
     */
    private int getFlowControl()
    {
        return flowControl;
    }
    /**Set the flow control setting of this port.
     */
    public void setFlowControl( int flowControl )
    {
        this.flowControl = flowControl;
    }
    /**Get the parity of this port.
     */
    private int getParity()
    {
        return parity;
    }
    /**Set the parity of this port.
     */
    public void setParity( int parity )
    {
        this.parity = parity;
    }
    /**Get the number of stopbits of this port.
     */
    private int getStopbits()
    {
        return stopbits;
    }
    /**Set the number of stopbits of this port.
     */
    public void setStopbits( int stopbits )
    {
        this.stopbits = stopbits;
    }
    /**Get the communication ID of this port.
     */
    private CommPortIdentifier getCommID()
    {
        return commId;
    }
    /**Set the communication ID of this port.
     */
    public void setCommID( CommPortIdentifier commId )
    {
        this.commId = commId;
    }
    /** Guard a write operation for a given of milliseconds to
     * make sure no write operation is locked up for more then 
     * the given of milliseconds.
     */
    private TimerTask guardWrite( int millis )
                    throws IOException
    {
        // the internal writer supports the writeTimeout method - so if available
        if( this.getSerialPort().isSupported(STRINGS[4]) )
        {
            ((SerOutputStream) this.getSerialPort().getOutputStream()).setWriteTimeout( millis ); 
            return null;
        }

        WriterTimerTask task = new WriterTimerTask();
        this.getWriteTimer().schedule( task, millis );
        return task;
    }
    /**
     * This methods "stops" the guard timer task.
     */
    private void unguardWrite( TimerTask task )
    {
        if( task != null )
        {
            task.cancel();
            this.getWriteTimer().purge();
        }
    }


    public String getLastResponse()
    {
        return lastResponse;
    }

    private void setLastResponse(String lastResponse)
    {
        this.lastResponse = lastResponse;
    }

    /** Recovers a string stored in masked form.
     *  @param masked The masked string.
     *  @return The plain string.
     */
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x38;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
