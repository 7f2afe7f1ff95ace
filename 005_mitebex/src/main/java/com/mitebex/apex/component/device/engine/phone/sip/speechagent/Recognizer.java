/*
 * Runs speech recognition on a SIP call after resolving and checking the files it needs. getASR
 * builds the prompt path from the phrase recordings for the current language, asks PhoneDatastore
 * for the newest version of that file and fails if it is absent. When the recognition type matches
 * the first decoded text, ignoring case, a grammar file is also resolved and must exist; otherwise
 * no grammar file is sent. SipCall.recognize then does the work, and the checked exceptions it or
 * the file lookups raise are turned into PhoneApiException. The language can be changed later
 * through setLanguage, which affects the next prompt lookup.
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

public class Recognizer extends TelviRoObject {
    // Encoded texts, decoded when the class loads
    private static final String[] STRINGS = {
            decode(unmask("")),
            decode(unmask(""))
    };

  private SipCall call;
    /**
     * Mutable via setLanguage, so the locale used for prompt paths is whatever was set before the
     * getASR call.
     */
    private String language;
    private String phoneInstallDir;

    public Recognizer(SipCall call, String language, String phoneInstallDir) {
        this.call = call;
        this.language = language;
        this.phoneInstallDir = phoneInstallDir;
    }

    /**
     * Runs recognition on the call with the given prompt and, for grammar based recognition, a grammar file.
     */
    public String getASR(final String asrType, final String grammar, final String prompt, final String noStartDTMFOption) throws TelviroMediaException {
        // Returned only when recognize completes; every failure path throws instead.
        String response = "";

        try {

            // Prompt files come from the phrase recordings; without a prompt a default one is used
            String promptName = prompt;
            if ((promptName == null) || (promptName.length() == 0)) {
                // A null or empty prompt falls back to the second decoded text as the prompt name.
                promptName = STRINGS[1];
            }

            // get the prompt file path for the language
            String promptFullFileName = this.makeFullFilePath(PlayType.PHRASE, promptName, noStartDTMFOption, this.getLanguage());
            // Check if a newer version is available for us to consume
            promptFullFileName = PhoneDatastore.findLatestRecording(promptFullFileName);
            File promptFile = new File(promptFullFileName);

            // The check is made on the path returned by findLatestRecording, not the one first
            // built.
            if (!promptFile.exists()) {
                throw new PhoneApiException(this.logString(LogMessages.ASR_FAILED_LOCATE_PROMPT_FILE, promptFullFileName));
            }

            File grammarFile = null;
            // Only this type needs a grammar; for any other type grammarFile stays null and is
            // passed to recognize as null.
            if (asrType.equalsIgnoreCase(STRINGS[0])) {
                String grammarFullFileName;
                if (StringUtility.isEmptyString(grammar)) {
                    throw new PhoneApiException(this.logString(LogMessages.ASR_NO_GRAMMAR_FILE));
                } else {
                    // The grammar name is trimmed only for building the path; recognize below
                    // still receives the grammar string as given.
                    grammarFullFileName = PhoneDatastore.makeGrammarFilePath(this.getPhoneInstallDir(), grammar.trim());
                }
                grammarFile = new File(grammarFullFileName);
                if (!grammarFile.exists()) {
                    throw new PhoneApiException(this.logString(LogMessages.ASR_FAILED_LOCATE_GRAMMAR_FILE, grammarFullFileName));
                }
            }

            // Receives the resolved prompt path as a string and the grammar as both its name and
            // its File.
            response = getCall().recognize(asrType, grammar, promptFullFileName, grammarFile);

        } catch (TelviroMediaException e1) {
            // Each caught type is converted the same way, keeping only the cause's message in the
            // logged text.
            throw new PhoneApiException(this.logString(LogMessages.ASR_EXCEPTION, e1.getMessage()));
        } catch (FileNotFoundException e2) {
            throw new PhoneApiException(this.logString(LogMessages.ASR_EXCEPTION, e2.getMessage()));
        } catch (IOException e3) {
            throw new PhoneApiException(this.logString(LogMessages.ASR_EXCEPTION, e3.getMessage()));
        } catch (PhoneHalException e4) {
            throw new PhoneApiException(this.logString(LogMessages.ASR_EXCEPTION, e4.getMessage()));
        }

        return response;
    }

    private String makeFullFilePath(final PlayType recordingType, final String recordingName, final String recordingCategory,
                                           final String localeName) {
        return PhoneDatastore.makeRecordingFilePath(this.getPhoneInstallDir(), recordingType, recordingName, recordingCategory, localeName);
    }

    private String getLanguage() {
        return language;
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    /**
     * Takes effect on the next getASR call, since the language is read each time a prompt path is
     * built.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    private SipCall getCall() {
        return call;
    }

    // First decoding step: a single character is masked with its own key
    private static char[] unmask(String text) {
        // A copy of the input is returned; text not exactly one character long passes through
        // unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            // XOR with 0xf applied to a lone character only, before decode() runs.
            chars[0] ^= 0xf;
        }
        return chars;
    }

    // Second decoding step: every character is masked with a rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, e.g. index 6 gives 6 % 5 = 1 and uses key 29,
            // index 4 falls to the default 15.
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
