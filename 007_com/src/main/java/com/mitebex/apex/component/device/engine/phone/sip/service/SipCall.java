package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallState;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * @described Represents current call on the server
 * 
 */
public interface SipCall {
	
	/**
     * @return the id of the Sip call
     */
	public String getCallId();
	
	public SipCallState getState();
	
	public Collection<SipParticipant> getParticipants();
    
    /**
     * Find a SIP Call participant with the given id
     * @param id
     * @return the SipParticipant or null if not found
     */
    public SipParticipant findParticipant(String id);
    
    /**
     * @return the number of participants in the call
     */
    public int getCallParticipantsCount();
    
    public void playDtmf(String tone, boolean toCaller) throws TelviroMediaException ;

    /**
     * 
     * @param name
     * @param sync
     * @throws TelviroMediaException
     */
    public boolean play(String name, boolean sync) throws TelviroMediaException ;
    
    /**
     * 
     * @param f - the File that holds audio data
     * @param sync - send data synchronously or not
     * @throws TelviroMediaException 
     * @throws FileNotFoundException 
     * @throws IOException 
     * @discription Start playing the audio file to the Call
     */
    public void play(File f, boolean sync) throws FileNotFoundException, IOException, TelviroMediaException;
    
    /**
     * 
     * @param data - audio bytes to play
     * @throws TelviroMediaException
     * @throws IOException 
     * @discription Start playing the audio bytes to the Call
     */
    public void play(byte[] data) throws TelviroMediaException, IOException;
    public void play(byte[] data, AudioFormat sourceFormat) throws TelviroMediaException, IOException;
    public void play(byte[] data, int off, int len, AudioFormat sourceFormat) throws TelviroMediaException, IOException;
    /**
     * Stop any the data processing.
     */
    public void playSilence();
    
    /**
     * 
     * @throws TelviroMediaException 
     */
    public boolean isHumanVoice() throws TelviroMediaException; 
    
    public String getDtmf() throws TelviroMediaException ;
    
    /**
     * Clear outgoing  (acknowledged) DTMF buffer data.
     */
    public void clearDtmf() throws TelviroMediaException ;
    
    public void clearDtmf(int howMuchDigits) throws TelviroMediaException ;

    /**
     * 
     * @param filename
     * @param silenceTimeout
     * @throws IOException
     * @throws FileNotFoundException
     * @throws TelviroMediaException 
     * @throws ResourceUnavailableException 
     */
    public void startRecording(String filename, int silenceTimeout, boolean add_wav) throws IOException, FileNotFoundException, TelviroMediaException, ResourceUnavailableException ;
    
    public String recognize(String contextName, String challenge, String localeCode, File audioLogFile) throws TelviroMediaException, FileNotFoundException, IOException;
    
    /**
     * 
     * @param personality
     */
    public void setTtsPersonality(String personality);
    
    /**
     * 
     * @param language
     */
    public void setVoiceLanguage(String language);
    
    /**
     * Force engine (call) to stop sending data to the clients.
     * May be used in case of error conditions.
     */
    public void forceToStopSendingData();
    
    /**
     * Waits for until playing data will be stopped and quiet duration is elapsed
     * or cancel call if timeout exceeded
     * @param quietMs quiet duration required to return from the method
     * @param timeoutMs max amount of time to wait - do not wait longer then specified
     * @return true if wait succeeded, false if timeout exceeded
     * @throws TelviroMediaException 
     */
    public boolean waitForSilence(int quietMs, int timeoutMs) throws TelviroMediaException;

    void setDialingString(String sipCallNumber);

	public SipServiceProvider getProvider();

	public void setProvider(SipServiceProvider value);
}
