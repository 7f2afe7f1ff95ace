/*
 * Turns the voice and recognizer token collections of a SAPI speech object, reached through a COM
 * bridge, into Java lists of tokens. Both static methods take the same path: fetch the token
 * collection, get its enumerator, pull one item at a time until the enumerator reports none, wrap
 * each item as a token, and release each intermediate COM reference along the way. The tokens put
 * in the returned list are not released here.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectToken;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechObjectTokens;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecognizer;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechVoice;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechObjectTokenJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IEnumVARIANT;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IEnumVARIANTJCW;

import java.util.ArrayList;
import java.util.List;

public class SipSapiHelper extends TelviRoObject {

    /**
     * Helper method to get all TTS engine list.
     * 
     * @param speechVoice the voice whose TTS engines are listed
     * @return the tokens of all TTS engines
     * @throws ComJniException
     */
    public static List<ISpeechObjectToken> getAllTTS(ISpeechVoice speechVoice) throws ComJniException {
        List<ISpeechObjectToken> ttsList = new ArrayList<ISpeechObjectToken>();
        ISpeechObjectTokens ttsOT = speechVoice.getVoices();
        
        IUnknown enumObj = ttsOT.get_NewEnum();
        // enumObj is released once it has been wrapped as an enumerator; only newEnum is used
        // after this point.
        IEnumVARIANT newEnum = IEnumVARIANTJCW.getIEnumVARIANTFromUnknown(enumObj);
        enumObj.release();
        boolean loop = true;
        while (loop) {
            Variant[] value = new Variant[1];
            value[0] = new Variant();
            int[] result = new int[1];
            // Asks for one item per call; result[0] receives how many were fetched, so any value
            // other than 1 means the enumeration is exhausted and ends the loop.
            newEnum.next(1, value, result);
            if (result[0] != 1){
                loop = false;
            } else {
                IUnknown itemUnKnow = value[0].getUnknown();
                // The token is wrapped from the item's unknown before that unknown and the Variant
                // are released; the token itself stays referenced by the list.
                ISpeechObjectToken voiceObj = ISpeechObjectTokenJCW.getISpeechObjectTokenFromUnknown(itemUnKnow);
                itemUnKnow.release();
                value[0].release();
                ttsList.add(voiceObj);
            }
        }
        newEnum.release();
        ttsOT.release();
        return ttsList;
    }
    
    /**
     * Helper method to get all ASR engine list.
     * 
     * @param speechRecognizer the recognizer whose ASR engines are listed
     * @return the tokens of all ASR engines
     * @throws ComJniException
     */
    public static List<ISpeechObjectToken> getAllASR(ISpeechRecognizer speechRecognizer) throws ComJniException {
        List<ISpeechObjectToken> asrList = new ArrayList<ISpeechObjectToken>();
        ISpeechObjectTokens asrOT = speechRecognizer.getRecognizers();

        IUnknown enumObj = asrOT.get_NewEnum();
        IEnumVARIANT newEnum = IEnumVARIANTJCW.getIEnumVARIANTFromUnknown(enumObj);
        enumObj.release();
        boolean loop = true;
        while (loop) {
            Variant[] value = new Variant[1];
            value[0] = new Variant();
            int[] result = new int[1];
            // Same enumeration as in getAllTTS, walking the recognizer tokens instead of the
            // voices.
            newEnum.next(1, value, result);
            if (result[0] != 1){
                loop = false;
            } else {
                IUnknown itemUnKnow = value[0].getUnknown();
                ISpeechObjectToken voiceObj = ISpeechObjectTokenJCW.getISpeechObjectTokenFromUnknown(itemUnKnow);
                itemUnKnow.release();
                value[0].release();
                asrList.add(voiceObj);
            }
        }
        newEnum.release();
        asrOT.release();
        return asrList;
    }
}
