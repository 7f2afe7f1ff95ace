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
 * Play a phrase
 *
 */
class PhrasePlayer extends AbstractPlayer {
	
	// Gender used when no recording exists for the requested one
	private static final String FALLBACK_GENDER = unscramble(toKeyedChars(""));
	
	private String phoneInstallDir;
	
	/**
	 * Construct the phrase player
	 * @param phoneInstallDir file path for datastore for spoken message part
	 * @param call the call to play on
	 */
	public PhrasePlayer(String phoneInstallDir, SipCall call) {
		super(call);
		this.phoneInstallDir = phoneInstallDir;
	}	
	
	/**
	 * Play the phrase
	 */
	@Override
	boolean play(Map<String, AbstractPlayer> playerMap, PlayType pType, String playString
            , String originalTtsString, String language, String defaultGender, boolean scaleSound) throws TelviroMediaException
	{
		boolean playedFile = true;
        String gender = defaultGender;
		// Get the best file considering the locale and genders of the datastore file
		String recordingFileName = PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(), pType, playString, language, gender);
		recordingFileName = PhoneDatastore.findLatestRecording(recordingFileName);
		File recordingFile = new File(recordingFileName);
		if (!recordingFile.exists()) {
			gender = FALLBACK_GENDER;
			recordingFileName = PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(), pType, playString, language, gender);
			recordingFileName = PhoneDatastore.findLatestRecording(recordingFileName);
			recordingFile = new File(recordingFileName);
		}
		
		if (!recordingFile.exists()) {
			if (!pType.equals(PlayType.MESSAGE)) {
				if (originalTtsString.equalsIgnoreCase(PlayTypeOption.SPELL.toString())) {
					logDebug(LogMessages.FAILED_LOCATE_FILE, new Object[] {playString});
					this.getCharacterPlayer(playerMap).play(playerMap, pType, playString,  originalTtsString, language, defaultGender, scaleSound);
					return true;
				} else {
					logDebug(LogMessages.FAILED_LOCATE_FILE, new Object[] {playString});
					this.getTtsPlayer(playerMap).play(playerMap, pType, playString, originalTtsString, language, defaultGender, scaleSound);
					return true;
				}
			}
			
			playedFile = false;
			return playedFile;
		}
		try {
			playFile(recordingFileName, scaleSound);
		} catch (IOException e) {
			logError(LogMessages.FILE_IO_EXCEPTION, new Object[]{e.getMessage()});
		}
		
		return playedFile;
	}

	/**
	 * Play the datastore file
	 * @param recordingFileName datastore file to play
	 * @throws IOException 
	 */
	private void playFile(String recordingFileName, boolean scaleSound) 
		throws TelviroMediaException, IOException {
		File recordingFile = new File(recordingFileName);
        getCall().play(recordingFile, scaleSound);
	}
	
	private AbstractPlayer getCharacterPlayer(Map<String, AbstractPlayer> playerMap) {
		return (CharactersPlayer) playerMap.get(PlayType.CHARACTERS.toString());
	}

	private String getPhoneInstallDir() {
		return phoneInstallDir;
	}
	
	private AbstractPlayer getTtsPlayer(Map<String, AbstractPlayer> playerMap) {
		return (TtsPlayer) playerMap.get(PlayType.TTS.toString());
	}
	
	// First stage of undoing the build-time string scrambling
	private static char[] toKeyedChars(String scrambled) {
		char[] chars = scrambled.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x33;
		}
		return chars;
	}
	
	// Second stage: XOR each character with a rotating five-value key
	private static String unscramble(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
