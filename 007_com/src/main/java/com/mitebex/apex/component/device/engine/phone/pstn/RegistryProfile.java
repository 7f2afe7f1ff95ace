package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * <p><code>RegistryProfile</code> parses the registry file into a java profile.
 * </p>
 */
public class RegistryProfile extends TelviRoObject {
    private List<List<RegistryEntry>> agTrunkConfig = new ArrayList<List<RegistryEntry>>();

    private List<List<RegistryEntry>> gcTrunkConfig = new ArrayList<List<RegistryEntry>>();

    private List<List<RegistryEntry>> mediaConfig = new ArrayList<List<RegistryEntry>>();

    private List<List<RegistryEntry>> ttsConfig = new ArrayList<List<RegistryEntry>>();

    private List<List<RegistryEntry>> asrConfig = new ArrayList<List<RegistryEntry>>();

    /**
     * registry file name
     */
    private static final String REGISTRY_FILE_NAME;
    
    /**
     * the agent trunk section name in the registry file
     */
    private static final String AG_TRUNK_SECTION;
    
    /**
     * the global call trunk section name in the registry file
     */
    private static final String GC_TRUNK_SECTION;
    
    /**
     * the media section name in the registry file
     */
    private static final String MEDIA_SECTION;
    
    /**
     * the tts section name in the registry file
     */
    private static final String TTS_SECTION;

    /**
     * the asr section name in the registry file
     */
    private static final String ASR_SECTION;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    private static final String[] decoded;

    static {
        try {
            ASR_SECTION = decode(toChars(""));
            TTS_SECTION = decode(toChars(""));
            REGISTRY_FILE_NAME = decode(toChars(""));
            GC_TRUNK_SECTION = decode(toChars(""));
            MEDIA_SECTION = decode(toChars(""));
            AG_TRUNK_SECTION = decode(toChars(""));
            String[] strings = new String[4];
            strings[0] = decode(toChars(""));
            strings[1] = decode(toChars(""));
            strings[2] = decode(toChars(""));
            strings[3] = decode(toChars(""));
            decoded = strings;
            // join point used when reporting handled exceptions to the exception logging aspect
            Factory factory = new Factory(decoded[2], Class.forName(decoded[3]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), decoded[3],
                    decode(toChars("")), decode(toChars("")), "",
                    decode(toChars(""))), 71);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

   /**
    * parse the registry file
    * @param filesDir directory holding the registry file
    */
    public void initialize(String filesDir) {
        if (StringUtility.isEmptyString(filesDir)) {
            this.logWarn(LogMessages.PHONE_INVALID_CONFIG_DIR);
            return;
        }

        String property = System.getProperty(decoded[1]);
        filesDir = filesDir + property + REGISTRY_FILE_NAME;
        parseFile(filesDir);
    }

    @SuppressExceptionLogging
    private void parseFile(String regFile) {
    	int controlFlag = PstnResourceManager.z;
    	
        try {
            BufferedReader readerInstance = new BufferedReader(new FileReader(regFile));
            String line;
            int lineNumber = 0;
            List currentList = null;
            while ((line = readerInstance.readLine()) != null) {
                lineNumber++;
                String profileStarterName = line.trim();

                /**
                 * see if the line starts a section - once we find a section match we create
                 * the new element list that will hold its entries as a nested list 
                 */
                if (profileStarterName.startsWith(AG_TRUNK_SECTION)) {
                    currentList = new ArrayList();
                    this.agTrunkConfig.add(currentList);

                    if (controlFlag == 0) continue;
                }
                
                if (profileStarterName.startsWith(GC_TRUNK_SECTION)) {
                    currentList = new ArrayList();
                    this.gcTrunkConfig.add(currentList);

                    if (controlFlag == 0) continue;
                }
                
                if (profileStarterName.startsWith(MEDIA_SECTION)) {
                    currentList = new ArrayList();
                    this.mediaConfig.add(currentList);

                    if (controlFlag == 0) continue;
                }
                
                if (profileStarterName.startsWith(TTS_SECTION)) {
                    currentList = new ArrayList();
                    this.ttsConfig.add(currentList);
                    
                    if (controlFlag == 0) continue;
                }
                
                if (profileStarterName.startsWith(ASR_SECTION)) {
                    currentList = new ArrayList();
                    this.asrConfig.add(currentList);

                    if (controlFlag == 0) continue;
                }

                if (currentList == null && controlFlag == 0) continue;
                try {
                    paseOneLine(profileStarterName, currentList);
                } catch (Exception exception) {
                    ExceptionLogging.aspectOf()
                            .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, ajc$tjp_0);
                    logError(LogMessages.PHONE_GLOBALCALL_PARSE_ERROR, 
                    		lineNumber, exception.toString());
                }
            }
            return;
        } catch (IOException exception) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, ajc$tjp_0);
            this.logWarn(LogMessages.PHONE_REGISTRY_READ_FAILED, exception.getMessage());
        }
    }

    private void paseOneLine(String line, List<RegistryEntry> registrys2) {
    	String[] token;
    	int firstCommentIndex;
    	String lineRead = line;

        if (lineRead == null) return;
        if (lineRead.trim().length() == 0) return;
        String comment = "";
        if (lineRead.trim().startsWith(comment)) return;
        comment = "";
        if (lineRead.trim().startsWith(comment)) return;

        /**
         * Take out comments
         * check to see if the line read from the file has a comment
         */
        comment = "#";

        if ((firstCommentIndex = lineRead.indexOf(comment)) > 0) {
        	lineRead = lineRead.substring(0, firstCommentIndex).trim();
        }
        
        // split the line into its fields
        String splitKey = decoded[0];
        token = lineRead.split(splitKey);
        if (token.length < 4) return;
        if (token.length > 4) {
        	token[3] = lineRead.substring(lineRead.indexOf(token[2])+token[2].length()+1);
        }
        RegistryEntry registry = new RegistryEntry();
        registry.setType(token[0]);
        registry.setDescription(token[1]);
        registry.setKey(token[2]);
        registry.setValue(token[3]);
        registrys2.add(registry);

        return;
    }

    /**
     * @return the agTrunkConfig
     */
    public List<List<RegistryEntry>> getAgTrunkConfig() {
        return this.agTrunkConfig;
    }

    /**
     * @return the gcTrunkConfig
     */
    public List<List<RegistryEntry>> getGcTrunkConfig() {
        return this.gcTrunkConfig;
    }

    /**
     * @return the mediaConfig
     */
    public List<List<RegistryEntry>> getMediaConfig() {
        return this.mediaConfig;
    }

    /**
     * @return the ttsConfig
     */
    public List<List<RegistryEntry>> getTtsConfig() {
        return this.ttsConfig;
    }

    /**
     * @return the asrConfig
     */
    public List<List<RegistryEntry>> getAsrConfig() {
        return this.asrConfig;
    }
    
	/**
	 * <p>Converts String to char array; a single character is masked
	 * before the array is returned.</p>
	 * @param obfuscatedLine
	 *            String that has to be manipulated 
	 * @return character array
	 */
	private static char[] toChars(String obfuscatedLine) {
		char[] arrayOfChar = obfuscatedLine.toCharArray();
		int length;
		do {
			length = arrayOfChar.length;
			if (length >= 2) {
				return arrayOfChar;
			}
		} while (length == 0);
		arrayOfChar[0] ^= 0x52;
		return arrayOfChar;
	}
	
	/**
	 * De-obfuscates the character array
	 * @param arrayOfChar
	 * 		array of char
	 * @return 
	 * 			deobfuscated string 
	 */
	private static String decode(char[] arrayOfChar)
	{
		int length = arrayOfChar.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 82;
					break;
			}
			arrayOfChar[index] = (char) (arrayOfChar[index] ^ key);
			index++;
		} while (index < length);
		return new String(arrayOfChar).intern();
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
