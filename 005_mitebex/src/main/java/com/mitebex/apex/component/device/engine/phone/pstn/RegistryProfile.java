/*
 * Loads the telephony configuration file into five category lists, each holding one list of
 * entries per section found in the file. initialize builds the file path and calls parseFile,
 * which reads the file line by line; a line that starts with one of the five section markers opens
 * a new entry list in the matching category, and later lines go through paseOneLine into whichever
 * list was opened last. The lists are never cleared, so calling initialize again appends further
 * sections to the same lists. The getters hand the lists to callers.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RegistryProfile extends TelviRoObject {
	private static final String REGISTRY_FILE_NAME=decode("");
	
	/**
	 * Each inner list is one occurrence of that section header, kept in file order, so a header
	 * that appears twice yields two inner lists.
	 */
	private List<List<RegistryEntry>> agTrunkConfig=new ArrayList<List<RegistryEntry>>();
	private List<List<RegistryEntry>> gcTrunkConfig=new ArrayList<List<RegistryEntry>>();
	private List<List<RegistryEntry>> mediaConfig=new ArrayList<List<RegistryEntry>>();
	private List<List<RegistryEntry>> ttsConfig=new ArrayList<List<RegistryEntry>>();
	private List<List<RegistryEntry>> asrConfig=new ArrayList<List<RegistryEntry>>();
	
	private final static String AG_TRUNK_SECTION=decode("");
	private final static String GC_TRUNK_SECTION=decode("");
	private final static String MEDIA_SECTION=decode("");
	private final static String TTS_SECTION=decode("");
	private final static String ASR_SECTION=decode("");
	
  
	public void initialize(String configDir) {

		if (StringUtility.isEmptyString(configDir)) {
			logWarn(LogMessages.PHONE_INVALID_CONFIG_DIR, new Object[0]);
			return;
		}

		// The path is configDir, then this property's value, then the file name, joined with
		// nothing added between them; if the property is unset, append writes the text "null" into
		// the path.
		String filename=System.getProperty(decode(""));
		
		filename=new StringBuilder().append(configDir).append(filename).append(REGISTRY_FILE_NAME).toString();

		parseFile(filename);
	}
	
	@SuppressExceptionLogging
	private void parseFile(String fileName) {
		BufferedReader reader=null;
		String line=null;
		int lineCount=0;
		
		List<RegistryEntry> currentSection=null;
		
		try {
			reader=new BufferedReader(new FileReader(fileName));
			
			while((line=reader.readLine())!=null) {
				lineCount++;
				String lineTrim=line.trim();
				
				// The markers are checked in this fixed order and the first prefix match wins, so
				// a marker that begins with another marker's text can only be matched if it is
				// tested first.
				if (lineTrim.startsWith(AG_TRUNK_SECTION)) {
					currentSection=new ArrayList<RegistryEntry>();
					agTrunkConfig.add(currentSection);
					continue;
				}
				
				if (lineTrim.startsWith(GC_TRUNK_SECTION)) {
					currentSection=new ArrayList<RegistryEntry>();
					gcTrunkConfig.add(currentSection);
					continue;
				}
				
				if (lineTrim.startsWith(MEDIA_SECTION)) {
					currentSection=new ArrayList<RegistryEntry>();
					mediaConfig.add(currentSection);
					continue;
				}
				
				if (lineTrim.startsWith(TTS_SECTION)) {
					currentSection=new ArrayList<RegistryEntry>();
					ttsConfig.add(currentSection);
					continue;
				}
				
				if (lineTrim.startsWith(ASR_SECTION)) {
					currentSection=new ArrayList<RegistryEntry>();
					asrConfig.add(currentSection);
					continue;
				}
				
				// Lines before the first section header are ignored.
				if (currentSection==null) {
					continue;	//We don't process anything outside of these sections.
				}
				
				// A failure on one line is logged with its line count and parsing moves on to the
				// next line.
				try {
					paseOneLine(lineTrim,currentSection);
					
				} catch (Exception e) {
					logError(LogMessages.PHONE_GLOBALCALL_PARSE_ERROR, new Object[] { lineCount, e.toString() });
				}
			}
			
		} catch (IOException e) {
			// Any read failure, including a missing file, is logged at info level, and the lists
			// keep whatever sections were parsed before it.
			logInfo(LogMessages.PHONE_REGISTRY_READ_FAILED, new Object[] {e.getMessage()});
			return;
		}
		
	}

	private void paseOneLine(String line, List<RegistryEntry> currentSection) {
			if (line == null || line.trim().length() == 0) {
				return;
			}
			
			if (line.trim().startsWith("")) {
				return;
			}
			
			if (line.trim().startsWith("")) {
				return;
			}
			
			// Only a '#' after the first character is cut off, so a line whose first character is
			// '#' is not shortened here.
			int commentIndex=line.indexOf('#');
			
			if (commentIndex>0) {
				line=line.substring(0, commentIndex).trim();
			}
			
			String[] keyValue=line.split(decode(""));
			// An entry needs four fields: type, description, key and value; lines with fewer are
			// dropped.
			if (keyValue.length<4) {
				return;
			}
			
			//The value itself may contain the separator, so take everything after the key as the value.
			if (keyValue.length>4) {
				// The value restarts one character past the key, so with separator S the pieces T,
				// D, K, V1, V2 give the value V1SV2.
				String valueString=line.substring(line.indexOf(keyValue[2])+keyValue[2].length()+1);
				keyValue[3]=valueString;
			}
			
			RegistryEntry entry=new RegistryEntry();
			
			entry.setType(keyValue[0]);
			entry.setDescription(keyValue[1]);
			entry.setKey(keyValue[2]);
			entry.setValue(keyValue[3]);
			
			currentSection.add(entry);
	}

	/**
	 * These getters return the live lists, so a caller's changes alter this profile's state.
	 */
	public List<List<RegistryEntry>> getAgTrunkConfig() {
		return agTrunkConfig;
	}

	public List<List<RegistryEntry>> getGcTrunkConfig() {
		return gcTrunkConfig;
	}

	public List<List<RegistryEntry>> getMediaConfig() {
		return mediaConfig;
	}

	public List<List<RegistryEntry>> getTtsConfig() {
		return ttsConfig;
	}

	public List<List<RegistryEntry>> getAsrConfig() {
		return asrConfig;
	}
	
	/** Decodes an encoded string constant. */
	private static String decode(String encoded) {
		// Each character is XORed with a mask picked by its index modulo 5, and the result is
		// interned; an empty input gives an empty string.
		char[] chars=encoded.toCharArray();
		// A one-character input is XORed once more here before the loop.
		if (chars.length==1) {
			chars[0]^=0x1c;
		}
		for (int i=0; i<chars.length; i++) {
			int mask;
			switch (i%5) {
				case 0:
					mask=112;
					break;
				case 1:
					mask=86;
					break;
				case 2:
					mask=122;
					break;
				case 3:
					mask=78;
					break;
				default:
					mask=28;
					break;
			}
			chars[i]^=mask;
		}
		return new String(chars).intern();
	}
	
}
