package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundDataSource;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundStream;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;
import javax.media.protocol.PushBufferStream;

/** 
 * Handle sending rtp traffic to sip carrier.
 */
public class SipOutboundDataHandler extends TelviRoObject {
    /**
     * the main buffer how may bytes for the play buffer.
     */
    private static final int PLAY_BUFFER_SIZE = 81920;
    
    /**
     * the buffer size of dtmf buffer. 
     */
    private static final int DTMF_BUFFER_SIZE = 24;
    
    /**
     * The DTMF Flag.
     */
    private static final byte DTMF_FLAG = 32;
    
    /**
     * the number of silence packets at the beginning of the transmission.
     */
    private static final byte NUM_BEGIN_SILENCE_PACKETS = 20;
    
    /**
     *  the number of silence packets to insert between digits.
     */
    private static final byte NUM_SILENCE_PACKETS_BETWEEN_DIGITS = 40;
        
    /** * the main buffer how may bytes for the play buffer. */
    private byte[] dataBuffer = new byte[PLAY_BUFFER_SIZE];
    /** * the buffer size of dtmf buffer. */
    private byte[] dtmfBuffer = new byte[DTMF_BUFFER_SIZE];
    /** * the sip call. */
    private SipCallImpl call;
    
    /**
     * constructor.
     * @param call sip call object.
     */
    public SipOutboundDataHandler(SipCallImpl call) {
        this.call = call;
    }
    
    
    /**
     * send a dtmf string to the other party.
     * @param str string containing dtmf digits
     * @throws TelviroMediaException 
     */
    public void sendDtmf(String str) throws TelviroMediaException {
        // get the valid sesssion.
        SipCallSession csession = this.getCall().getValidSession();
        AudioOutboundDataSource dataSource = csession.getOutboundDataSource();
        if (dataSource == null) {
            throw new TelviroMediaException(
                    logString(
                            LogMessages.SIP_PHONE_NOT_CONNECTED));
        }
        PushBufferStream[] streams = dataSource.getStreams();
        if (streams != null && streams.length > 0) {
            if (str.length() > dtmfBuffer.length / 4) {
                dtmfBuffer = new byte[str.length() * 4];
            }
            byte[] silence = SipConstants.MU_SILENCE;
            
            AudioFormat silenceFormat = SipConstants.MULAW_DEFAULT_FORMAT;
            
            if (!csession.getEncoding().equalsIgnoreCase(
                    SipConstants.MULAW_DEFAULT_FORMAT.getEncoding())) {
                silence = SipConstants.A_SILENCE;
                silenceFormat = SipConstants.ALAW_DEFAULT_FORMAT;
            }
            
            AudioOutboundStream stream = (AudioOutboundStream) streams[0];
            
            // send the first N silence packets.
            for (byte i = 0; i < NUM_BEGIN_SILENCE_PACKETS; i++) {
                try {
                    sendData(silence, 0, silence.length, silenceFormat);
                } catch(IOException ex) {
                    // logged by the exception logging aspect.
                }
            }
            
            for (int i = 0; i < str.length(); i++) {
                int j = 0;
                char c = str.charAt(i);
                
                // convert the dtmf character into a 'byte' 
                // code packing into buffer for sending.
                if (this.convertDtmfChar(c, this.dtmfBuffer, j++)) {
                    this.dtmfBuffer[j++] = 10;
                    this.dtmfBuffer[j++] = 3;
                    this.dtmfBuffer[j++] = DTMF_FLAG; 
                    // send the data packet.
                    stream.send(
                            new AudioData(this.dtmfBuffer, 0, j)); 
                }
                // send the silence packets between the digitis.
                if (i < str.length()) {
                    for (byte k = 0; k < NUM_SILENCE_PACKETS_BETWEEN_DIGITS; k++) {
                        try {
                            sendData(silence, 0, silence.length, silenceFormat); 
                        } catch(IOException ex) {
                            // logged by the exception logging aspect.
                        }
                    }
                }
            }           
            return;
        }
        // if the audio stream is null then throw exception.
        throw new TelviroMediaException(
                logString(
                        LogMessages.SIP_PHONE_NOT_CONNECTED));
    }

    /**
     * Function to send file.
     * @param playFile file that is Mulaw file.
     * @param cache cache of play file data.
     * @throws TelviroMediaException
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public void sendFile(
                File playFile, 
                SipPlayFileCache cache) 
            throws TelviroMediaException, IOException, 
                    FileNotFoundException {
        logDebug(
                LogMessages.PLAY_FILE_NAME, 
                playFile.getName());
        // check for mulaw data cache.
        byte[] data = cache.getData(playFile);
        
        if (data == null) {
            // read data from file and write to stream.
            InputStream is = new FileInputStream(playFile);            
            BufferedInputStream bis = new BufferedInputStream(is);   
            // create byte array to buffer input stream as data.
            byte[] buffer = new byte[1024];
            int readCount = 0;
            
            // read data and send for transmission.
            try {
                while ((readCount = bis.read(buffer)) >= 0) {
                    if (readCount == 0) {
                        continue;
                    } 
                    // check if have to terminate transmission.
                    if (!StringUtility.isEmptyString(
                            this.getCall().getDtmf())) {
                        this.stopSending();
                        break;
                    }
                    sendData(buffer, 0, readCount, SipConstants.MULAW_DEFAULT_FORMAT);
                }
            } finally {
                bis.close();
                is.close();
            }
        } else {
            // using data  
            sendData(data, 
                    0, 
                    data.length,
                    SipConstants.MULAW_DEFAULT_FORMAT);                            
        }
    }
    
    /**
     * send data to jmf udp transmitter.
     * @param data data to transmit.
     * @throws TelviroMediaException
     * @throws IOException 
     */
    public void sendData(byte[] data, 
            int startIndex,
            int len, 
            AudioFormat df) 
    throws TelviroMediaException, IOException { 
        
        SipCallSession csession = this.getCall().getValidSession();
        AudioOutboundDataSource ods = csession.getOutboundDataSource();
        if (ods == null) {
            throw new TelviroMediaException(
                    logString(
                            LogMessages.SIP_PHONE_NOT_CONNECTED));
        }
        
        PushBufferStream[] streams = ods.getStreams();
        if (streams == null || streams.length <= 0) {
            throw new TelviroMediaException(
                    logString(
                            LogMessages.SIP_PHONE_NOT_CONNECTED));
        }
        
        // create our own buffer to hold the data.
        // @todo: is that needed???
        AudioData ad = null;
        if (df.getEncoding().equals(csession.getEncoding())) {
            ad = new AudioData(data, startIndex, len, df);
        } else {
            javax.media.Buffer buff = new javax.media.Buffer();
            buff.setData(data);
            buff.setOffset(startIndex);
            buff.setLength(len);
            javax.media.Buffer out = new javax.media.Buffer();
            
            if (csession.getEncoding().equalsIgnoreCase(
                    SipConstants.ALAW_DEFAULT_FORMAT.getEncoding())) {
                if (this.dataBuffer.length < len * 5) {
                    this.dataBuffer = new byte[len * 5];
                }
            } else if (this.dataBuffer.length < len) {
                this.dataBuffer = new byte[len];
            }
            
            out.setData(this.dataBuffer);
            out.setOffset(0);
            out.setLength(0);
            // get the comvertor
            String codecEncoding = csession.getEncoding();
            SipCodec codec = SipCodecFactory.getCodec(
                    df.getEncoding(), 
                    codecEncoding);
            if (codec != null) {
                try {
                    codec.open();
                }  catch (ResourceUnavailableException e) {
                    //@todo fix the exception handling.
                    logWarn(
                            LogMessages.CODEC_RES_UNAVAI, 
                            e.getMessage());
                }
            
                codec.convert(buff, out);   
                ad = new AudioData(
                    (byte[]) out.getData(), 
                    out.getOffset(), 
                    out.getLength(), 
                    SipCodecFactory.getFormat(codecEncoding));     
                codec.close();
            } else {
                ad = new AudioData(
                        (byte[]) buff.getData(), 
                        buff.getOffset(), 
                        buff.getLength(), 
                        SipConstants.MULAW_DEFAULT_FORMAT);
            }
        }        
        
        // get outbound stream and send the data.
        AudioOutboundStream stream = 
            (AudioOutboundStream)streams[0];
        stream.send(ad);                            
    } 
    
    /**
     * stop sending by clearing the data of the outbound stream.
     * @throws TelviroMediaException
     */
    public void stopSending() throws TelviroMediaException { 
        // get outbound stream and clear its data.
        AudioOutboundDataSource ods = 
            this.getCall().getValidSession().getOutboundDataSource();
        
        if (ods == null) {
            return;
        }
        
        PushBufferStream[] streams = ods.getStreams();
        if (streams == null || streams.length <= 0) {
            return; 
        }
        
        // @todo fix that the outbound should go through
        // different logic.
        AudioOutboundStream stream = 
            (AudioOutboundStream)streams[0];
        stream.cleanData();
    }

    /**
     * Convert a DTMF digit character into a byte for packing.
     * The bytes can then be sent via the RTP layer as-is.  Note
     * that this function does not check for null!
     * @param out The DTMF character to be converted.
     * @param dtmfBuffer The buffer that [may] contain data.
     * @param index The index of the buffer to write the converted data.
     * @return True if the convertion was valid, otherwise false.
     */
    private boolean convertDtmfChar(
                char out, 
                byte[] dtmfBuffer, 
                int index) {
        boolean rc = true;
        switch (out) {
            case '1':
                dtmfBuffer[index] = 1;
                break;
            case '2':
                dtmfBuffer[index] = 2;
                break;
            case '3':
                dtmfBuffer[index] = 3;
                break;
            case '4':
                dtmfBuffer[index] = 4;
                break;
            case '5':
                dtmfBuffer[index] = 5;
                break;
            case '6':
                dtmfBuffer[index] = 6;
                break;
            case '7':
                dtmfBuffer[index] = 7;
                break;
            case '8':
                dtmfBuffer[index] = 8;
                break;
            case '9':
                dtmfBuffer[index] = 9;
                break;
            case '*':
                dtmfBuffer[index] = 10;
                break;
            case '0':
                dtmfBuffer[index] = 0;
                break;
            case '#':
                dtmfBuffer[index] = 11;
                break;
            case 'A':
                dtmfBuffer[index] = 12;
                break;
            case 'B':
                dtmfBuffer[index] = 13;
                break;
            case 'C':
                dtmfBuffer[index] = 14;
                break;
            case 'D':
                dtmfBuffer[index] = 15;
                break;
            default:
                rc = false;
        }  
        
        return rc;
    }
    
    /******************************************************************
     * 
     * private methods and getters/setters
     *     
     ******************************************************************/
    /**
     * Gets the sip call this handler sends data for.
     * @return Returns the call.
     */
    private SipCallImpl getCall() {
        return this.call;
    } 
    
}
