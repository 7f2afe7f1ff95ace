/*
 * Plays a prerecorded file chosen by play type, text, language and voice, and turns to other
 * players in the shared map when no file exists. It first looks for a recording in the requested
 * voice, then in a fixed fallback voice. If neither exists, it stays silent for messages, spells
 * the text with the characters player when the option is SPELL, and otherwise hands the text to
 * the TTS player.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.component.device.engine.phone.PhoneDatastore;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.PlayTypeOption;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Plays installed recordings; if not found, TTS is used
 * instead.
 *
 */
class PhrasePlayer extends AbstractPlayer {
    // voice code used when no recording exists for the requested voice
    private static final String FALLBACK_VOICE = decode("");

    /**
     * Root directory under which recording file paths are built.
     */
    private String phoneInstallDir;
    
    public PhrasePlayer(String phoneInstallDir, SipCall call) {
        super(call);
        this.phoneInstallDir = phoneInstallDir;
    }

    @Override
    void play(Map<String, AbstractPlayer> players, PlayType playType, String playString, String playOptionCode, String language, String voice, boolean stripANSITerminal)
            throws TelviroMediaException {
        String filePath = PhoneDatastore.findLatestRecording(PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(),
                playType, playString, language, voice));
        File nextFile = new File(filePath);

        // The second lookup keeps the same type, text and language and swaps in only the fallback
        // voice.
        if (!nextFile.exists()) {
            filePath = PhoneDatastore.findLatestRecording(PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(),
                    playType, playString, language, FALLBACK_VOICE));
            nextFile = new File(filePath);
        }

        if (!nextFile.exists()) {
            // A missing message recording returns silently, with no log entry and no fallback
            // player.
            if (playType.equals(PlayType.MESSAGE)) {
                return;
            }

            // playOptionCode must not be null on this path, since equalsIgnoreCase is called on
            // it; because case is ignored, "spell" also matches.
            if (playOptionCode.equalsIgnoreCase(PlayTypeOption.SPELL.toString())) {
                logDebug(LogMessages.FAILED_LOCATE_FILE, new Object[]{playString});

                getCharacterPlayer(players).play(players, playType, playString, playOptionCode, language, voice,
                        stripANSITerminal);

                return;
            }

            logDebug(LogMessages.FAILED_LOCATE_FILE, new Object[]{playString});

            getTtsPlayer(players).play(players, playType, playString, playOptionCode, language, voice, stripANSITerminal);

            return;
        }

        // Only IOException is caught and logged here; a TelviroMediaException from the call still
        // propagates to the caller.
        try {
            playFile(filePath, stripANSITerminal);
        } catch (IOException ioException) {
           logError(LogMessages.FILE_IO_EXCEPTION, new Object[]{ioException.getMessage()});
        }
    }

    private void playFile(String filePath, boolean stripANSITerminal) throws TelviroMediaException, IOException {
        File file = new File(filePath);
        getCall().play(file, stripANSITerminal);
    }

    private AbstractPlayer getCharacterPlayer(Map<String, AbstractPlayer> players) {
        // The map must hold a CharactersPlayer under the CHARACTERS key; the cast throws
        // ClassCastException for any other player type.
        return (CharactersPlayer) players.get(PlayType.CHARACTERS.toString());
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    private AbstractPlayer getTtsPlayer(Map<String, AbstractPlayer> players) {
        return (TtsPlayer) players.get(PlayType.TTS.toString());
    }

    // Reverses the XOR encoding applied to the embedded string constants.
    private static String decode(String encoded) {
        // XORs each character with a mask chosen from five values by its position modulo five. A
        // one-character input has its only character XORed once more before the loop. The result
        // is interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3c;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 84;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
