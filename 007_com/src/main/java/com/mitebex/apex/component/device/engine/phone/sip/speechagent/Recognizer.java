/*
 * Runs speech recognition on a SIP call: finds the prompt recording for the phrase data, voice and
 * language, checks that it exists on disk, and, for one grammar type, checks that the grammar file
 * exists. It then hands both to SipCall.recognize and returns its result. Checked failures are
 * rethrown as PhoneApiException that carries only the original message. The install directory is
 * fixed at construction, but setLanguage changes the language for later calls.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.PhoneDatastore;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * this class runs speech recognition on a call, prompting the
 * user with a recorded phrase and capturing the user's response
 */
public class Recognizer extends TelviRoObject {

    private SipCall call;
    private String language;
    private String phoneInstallDir;

    // scrambled string literals
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                unscramble(toKeyedChars("")),
                unscramble(toKeyedChars(""))
        };
    }

    /**
     * fullPhonePathInstallDir becomes the base for both the recording and the grammar file paths.
     */
    public Recognizer(SipCall call, String language, String fullPhonePathInstallDir) {
        super();
        this.call = call;
        this.language = language;
        this.phoneInstallDir = fullPhonePathInstallDir;
    }

    public String getASR(String grammarType, String grammarFile, String playPhraseData, String voice) throws TelviroMediaException {
        String playPhraseDataNF = playPhraseData;
        // A null or empty phrase is replaced by STRINGS[1], so the recording lookup always has a
        // phrase name.
        if ((playPhraseData == null) || (playPhraseData.length() == 0)) {
            playPhraseDataNF = STRINGS[1];
        }

        try {
            // The voice is passed in the contextSet position of makeFullFilePath. The recording
            // path returned by findLatestRecording is checked on disk before use.
            String promptFile = PhoneDatastore.findLatestRecording(makeFullFilePath(PlayType.PHRASE, playPhraseDataNF, voice, this.getLanguage()));
            File pFileChk = new File(promptFile);
            if (!pFileChk.exists()) {
                throw new PhoneApiException(logString(LogMessages.ASR_FAILED_LOCATE_PROMPT_FILE, promptFile));
            }

            // This stays null for every other grammar type, and recognize then receives a null
            // grammar file.
            File gFileChk = null;
            // The comparison ignores case, and only this grammar type requires a non-empty grammar
            // file.
            if (grammarType.equalsIgnoreCase(STRINGS[0])) {
                if (StringUtility.isEmptyString(grammarFile)) {
                    throw new PhoneApiException(logString(LogMessages.ASR_NO_GRAMMAR_FILE));
                }
                // The trimmed name builds the checked path, while recognize below receives
                // grammarFile as given.
                String fullPhonePathGrammarPath = PhoneDatastore.makeGrammarFilePath(getPhoneInstallDir(), grammarFile.trim());
                gFileChk = new File(fullPhonePathGrammarPath);
                if (!gFileChk.exists()) {
                    throw new PhoneApiException(logString(LogMessages.ASR_FAILED_LOCATE_GRAMMAR_FILE, fullPhonePathGrammarPath));
                }
            }

            return this.getCall().recognize(grammarType, grammarFile, promptFile, gFileChk);
        } catch (TelviroMediaException e) {
            throw new PhoneApiException(logString(LogMessages.ASR_EXCEPTION, e.getMessage()));
        } catch (FileNotFoundException e) {
            throw new PhoneApiException(logString(LogMessages.ASR_EXCEPTION, e.getMessage()));
        } catch (IOException e) {
            throw new PhoneApiException(logString(LogMessages.ASR_EXCEPTION, e.getMessage()));
        } catch (PhoneHalException e) {
            throw new PhoneApiException(logString(LogMessages.ASR_EXCEPTION, e.getMessage()));
        }
    }

    /**
     * Resolves the recording path under the install directory for the given type, phrase, context
     * set and language.
     */
    private String makeFullFilePath(PlayType type, String data, String contextSet, String language) {
        return PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(), type, data, contextSet, language);
    }

    private String getLanguage() {
        return language;
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    /**
     * Affects the prompt lookup of later getASR calls.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    private SipCall getCall() {
        return call;
    }

    // single-character literals carry an extra key
    private static char[] toKeyedChars(String s) {
        // Only a one-character array gets an extra XOR with 2 before unscramble runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    /**
     * Same five-step XOR cycle as elsewhere, with keys 8, 26, 122, 14 and 2 for indexes mod 5 of 0
     * to 4. For example, index 7 uses 122. The result is interned.
     */
    private static String unscramble(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
