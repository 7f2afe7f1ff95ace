/*
 * Declares the COM automation interface for a recognizer. createRecoContext produces the
 * ISpeechRecoContext type, and getStatus returns an ISpeechRecognizerStatus. The recognizer, audio
 * input and profile are set and read as ISpeechObjectToken values, which getRecognizers,
 * getAudioInputs and getProfiles list as ISpeechObjectTokens. Properties are getter and setter
 * pairs, optional trailing arguments become extra overloads, and each call may throw
 * ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecognizer extends IDispatch
{
    public static final Guid IID = new Guid(0x2d5f1c0c, (short) 0xbd75, (short) 0x4b08, new char[]{});

    public void setRefRecognizer(ISpeechObjectToken ppRecognizer) throws ComJniException;

    public ISpeechObjectToken getRecognizer() throws ComJniException;

    public void setAllowAudioInputFormatChangesOnNextSet(boolean allow) throws ComJniException;

    public boolean getAllowAudioInputFormatChangesOnNextSet() throws ComJniException;

    /**
     * The overload pair is one without an argument and one taking an ISpeechObjectToken;
     * setRefAudioInputStream and setRefProfile follow the same pattern.
     */
    public void setRefAudioInput() throws ComJniException;

    public void setRefAudioInput(ISpeechObjectToken ppAudioInput) throws ComJniException;

    public ISpeechObjectToken getAudioInput() throws ComJniException;

    public void setRefAudioInputStream() throws ComJniException;

    public void setRefAudioInputStream(ISpeechBaseStream ppAudioInputStream) throws ComJniException;

    public ISpeechBaseStream getAudioInputStream() throws ComJniException;

    /**
     * Only a getter exists, so this interface can read this flag but not change it.
     */
    public boolean getIsShared() throws ComJniException;

    public void setState(int state) throws ComJniException;

    public int getState() throws ComJniException;

    public ISpeechRecognizerStatus getStatus() throws ComJniException;

    public void setRefProfile() throws ComJniException;

    public void setRefProfile(ISpeechObjectToken ppProfile) throws ComJniException;

    public ISpeechObjectToken getProfile() throws ComJniException;

    /**
     * The overloads add a Variant array of per-element display attributes and then a language id
     * after TextElements. Because TextElements is a Variant, it can hold either a single value or
     * an array.
     */
    public void emulateRecognition(Variant TextElements) throws ComJniException;

    public void emulateRecognition(Variant TextElements, Variant[] elementDisplayAttributes) throws ComJniException;

    public void emulateRecognition(Variant TextElements, Variant[] elementDisplayAttributes, int languageId) throws ComJniException;

    public ISpeechRecoContext createRecoContext() throws ComJniException;

    /**
     * The int type argument selects which format comes back; its values are defined by the COM
     * object.
     */
    public ISpeechAudioFormat getFormat(int type) throws ComJniException;

    /**
     * Numeric and string properties are addressed by Name. The setters take the value directly,
     * while getPropertyNumber and getPropertyString take an int[] or String[], the shape used to
     * hand a value back separately from the boolean result.
     */
    public boolean setPropertyNumber(String Name, int Value) throws ComJniException;

    public boolean getPropertyNumber(String Name, int[] Value) throws ComJniException;

    public boolean setPropertyString(String Name, String Value) throws ComJniException;

    public boolean getPropertyString(String Name, String[] Value) throws ComJniException;

    public boolean isUISupported(String TypeOfUI) throws ComJniException;

    public boolean isUISupported(String TypeOfUI, Variant[] extraData) throws ComJniException;

    /**
     * hWndParent is passed as a plain int handle, and the extraData overload mirrors the optional
     * Variant array of isUISupported.
     */
    public void displayUI(int hWndParent, String Title, String TypeOfUI) throws ComJniException;

    public void displayUI(int hWndParent, String Title, String TypeOfUI, Variant[] extraData) throws ComJniException;

    /**
     * The three overloads filter by no attributes, by required attributes, or by required plus
     * optional attribute strings; getAudioInputs and getProfiles use the same pattern.
     */
    public ISpeechObjectTokens getRecognizers() throws ComJniException;

    public ISpeechObjectTokens getRecognizers(String RequiredAttributes) throws ComJniException;

    public ISpeechObjectTokens getRecognizers(String RequiredAttributes, String OptionalAttributes) throws ComJniException;

    public ISpeechObjectTokens getAudioInputs() throws ComJniException;

    public ISpeechObjectTokens getAudioInputs(String RequiredAttributes) throws ComJniException;

    public ISpeechObjectTokens getAudioInputs(String RequiredAttributes, String OptionalAttributes) throws ComJniException;

    public ISpeechObjectTokens getProfiles() throws ComJniException;

    public ISpeechObjectTokens getProfiles(String RequiredAttributes) throws ComJniException;

    public ISpeechObjectTokens getProfiles(String RequiredAttributes, String OptionalAttributes) throws ComJniException;
    
}
