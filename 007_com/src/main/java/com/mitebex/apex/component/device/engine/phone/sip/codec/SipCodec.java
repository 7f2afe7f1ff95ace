package com.mitebex.apex.component.device.engine.phone.sip.codec;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

/**
 * @described Interface to convert voice data between formats
 * 
 */
public interface SipCodec {
	/**
     * Set data handler to get convert data. Used for linear encoders.
     * @param dataHandler the handler
     */
    public void setDataHandler(DataHandler dataHandler);
    
	/**
     * Convert input (voice) stream to output stream.
     * @param inputBuffer source buffer
     * @param outputBuffer target buffer
	 * @throws IOException 
     */
    public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException;
    
    /**
     * Open this codec.
     * @throws ResourceUnavailableException if resources are insufficient
     */
    public void open() throws ResourceUnavailableException;
    
    /**
     * Close related resources of this codec.
     */
    public void close();
}
