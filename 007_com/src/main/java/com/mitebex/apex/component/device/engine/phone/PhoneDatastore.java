package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.resource.FileItemFilter;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.broker.resource.ResourceVersioning;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneRuntimeException;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Set of static utilities to manage the phone datastore.
 */
public class PhoneDatastore extends TelviRoObject implements PhoneDefinitions {

	/**
     * <p>This builds the output file path for a given recording base path.</p>
     * 
     * @param basePath The base recording directory.
     * @param type The phone tts type.
     * @param item The name of the recorded item.
     * @param domainStr The phone tts domain.  If null or empty, the default domain is used.
     * @param languageDir The phone tts language directory under the domain dir. 
     */
    public static String makeRecordingFilePath(String basePath, PlayType type, String item, String domainStr, String languageDir) {
	String seprator = System.getProperty(STRINGS[1]);
	
	StringBuffer sb = new StringBuffer();
	
	item = new String(item.trim());
	
	if(domainStr == null || domainStr.length() <= 0)
	    domainStr = STRINGS[0];
	
	if(domainStr.equalsIgnoreCase(STRINGS[2]))
	    domainStr = STRINGS[0];
	
	sb.append(basePath);
	sb.append(seprator);
	sb.append(STRINGS[3]);
	sb.append(seprator);
	sb.append(STRINGS[4]);
	sb.append(seprator);
	sb.append(domainStr);
	sb.append(seprator);
	sb.append(STRINGS[7]);
	sb.append(seprator);
	
	if(type.equals(PlayType.NAME)) {
	    sb.append(STRINGS[5]);
	}
	else {
	    sb.append(languageDir.toLowerCase());
	    sb.append(seprator);
	    
	    if(type.equals(PlayType.MESSAGE)) {
		sb.append(STRINGS[9]);
	    }
	    else {
		sb.append(STRINGS[13]);
	    }
	}
	sb.append(seprator);
	
	// Item names that are already escaped are used as they are.
	if(ResourceServiceImpl.isFileNameEscaped(item)) {
	    sb.append(item);
	}
	else {
	    sb.append(ResourceServiceImpl.buildRecordingFileName(item));
	}
	
	if(!item.endsWith("")) {
	    sb.append("");
	}

	sb.append(STRINGS[15]);
	return(sb.toString());
    }
    
    /**
     * <p>
     * This build the main directory for a recording with specified domain and
     * language directory.
     * </p>
     * 
     * @param basePath The base recording directory.
     * @param domainDir The domain directory.
     * @param languageDir The language directory under the domain dir.
     * @param type The phone resource type.
     * @return The main directory for the recording domain.
     */
    public static String makeRecordingDomainDir(String basePath, 
						String domainDir, 
						String languageDir, 
						PlayType type) {
	StringBuffer sb = new StringBuffer();
	
	if(domainDir == null || domainDir.length() <= 0)
	    domainDir = STRINGS[0];
	
	if(domainDir.equalsIgnoreCase(STRINGS[2]))
	    domainDir = STRINGS[0];
	
	String seprator = System.getProperty(STRINGS[1]);
	
	sb.append(basePath);
	sb.append(seprator);
	sb.append(STRINGS[3]);
	sb.append(seprator);
	sb.append(STRINGS[4]);
	sb.append(seprator);
	sb.append(domainDir);
	createDomainDir(sb.toString(), languageDir, type);
	
	return(sb.toString());
    }
    
    /**
     * <p>
     * This method builds up the main domain name directory and it also creates
     * the directory on the file system.
     * </p>
     * 
     * @param basePath The domain directory.
     * @param languageDir The phone tts language directory under the domain dir.
     * @param type The resource item type.
     */
    private static void createDomainDir(String basePath, String languageDir, PlayType type) {
	String seprator = System.getProperty(STRINGS[1]);
	String fname = "";
	
	try {
	    fname = new File(basePath).getAbsolutePath();
	    fname += seprator + STRINGS[10] + seprator + languageDir.toLowerCase() + seprator;
	
	    if(type.equals(PlayType.NAME)) {
		fname += STRINGS[5];
	    }
	    else if(type.equals(PlayType.MESSAGE)) {
		fname += STRINGS[9];
	    }
	    else {
		fname += STRINGS[13];
	    }
            File dir = new File(fname);
            dir.mkdirs();

            // Verify the directories were created.
            if(!dir.exists())  {
                throw new Exception(STRINGS[8] + fname + "");
            }
	}
	catch(Exception ex) {
	    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
	    
	    throw new PhoneRuntimeException(STRINGS[14] + 
		    basePath + STRINGS[11] + languageDir + STRINGS[12] + ex.toString());
	}
    }
    
    /**
     * <p>
     * This method builds the {@link ResourceIdentifier} for a given file name
     * and language.
     * </p>
     * 
     * @param type The voice recording type.
     * @param languageDir The resource set type.
     * @param name The resource name to record.
     * @param domain The domain of the recording.
     * @return The {@link ResourceIdentifier} representing this resource file.
     */
    public static ResourceIdentifier makeResourceIdentifier(PlayType type, 
				    			    ResourceSetType languageDir, 
				    			    String name,
				    			    String domain) {
	ResourceIdentifier resid = new ResourceIdentifier();
	
	if(type == PlayType.NAME) {
	    resid.setResourceItemType(ResourceItemType.NAME);
	}
	else if(type == PlayType.MESSAGE) {
	    resid.setResourceItemType(ResourceItemType.MESSAGE);
	}
	else {
	    resid.setResourceItemType(ResourceItemType.PHRASE);
	}
	
	resid.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
	resid.setSetType(languageDir);
	resid.setDomain(domain);
	
	// Matches the file name built by makeRecordingFilePath
	if(name.endsWith("")) {
	    resid.setItemIdentifier(name + STRINGS[15]);
	}
	else {
	    resid.setItemIdentifier(name + "" + STRINGS[15]);
	}
	
	return(resid);
    }
    
    /**
     * <p>
     * This builds the grammar file path for the given grammar name.
     * </p>
     * 
     * @param grammarDir The base directory.
     * @param name The name of the grammar.
     * @return The file path that represents a grammar file.
     */
    public static String makeGrammarFilePath(String grammarDir, String name) {
	StringBuffer sb = new StringBuffer();
	
	String seprator = System.getProperty(STRINGS[1]);
	
	sb.append(grammarDir);
	sb.append(seprator);
	sb.append(STRINGS[3]);
	sb.append(seprator);
	sb.append(STRINGS[16]);
	sb.append(seprator);
	sb.append(name);
	sb.append(STRINGS[17]);
	
	return(sb.toString());
    }
	
    /**
     * <p>
     * This method returns the {@link ResourceSetType} for a voice recording type
     * and language.
     * </p>
     * 
     * @param type The voice recording type.
     * @param languageDir The language of the recording.
     * @return The names set for name recordings, otherwise the set of the language.
     */
    public static ResourceSetType getResourceSetType(PlayType type, String languageDir) {
	ResourceSetType resSetType = ResourceSetType.ENGLISH;
	
	if(type == PlayType.NAME) {
	    resSetType = ResourceSetType.NAMES;
	}
	else {
	    resSetType = ResourceSetType.getVoiceLanguageSetType(languageDir);
	}
	
	return(resSetType);
    }

    /**
     * <p>
     * This method finds the latest created voice recording of the source
     * resource.  "latest" is defined as the highest version number.
     * </p>
     * 
     * @param sourceRes The source full path name.
     * @return The full path of the latest version of the source recording.
     */
    public static String findLatestRecording(String sourceRes) {
	File srec = new File(sourceRes);
	File dir = new File(srec.getParent());
	long latestVersion = -1;
	int  latestItem = 0; 
	String[] items = null;
	
	String baseName = srec.getName();

	items = dir.list(new FileItemFilter(baseName));
	
	if(items != null) {
	    for(int index = 0; index < items.length; index++) {
		String[] nparts = ResourceVersioning.fileDecode(items[index]);
		
		if(nparts[1].length() != 0) {
		    long version = Long.parseLong(nparts[1]);
		    
		    if(version > latestVersion) {
			latestVersion = version;
			latestItem = index;
		    }
		}
		else if(latestVersion == -1) {
		    latestVersion = 0;
		    latestItem = index;
		}
	    }
	}
	
	if(items != null && items.length > 0) {
	    baseName = items[latestItem];
	    File node = new File(srec.getParent(), baseName);
	    sourceRes = node.getAbsolutePath();
	}
	
	if(latestVersion > 0) {
	    String[] nparts = ResourceVersioning.fileDecode(baseName);
	    
	    baseName = ResourceVersioning.fileEncode(nparts[0], String.valueOf(latestVersion), nparts[2]);
	    File node = new File(srec.getParent(), baseName);
	    sourceRes = node.getAbsolutePath();
	}
	
	return(sourceRes);
    }
    
    /**
     * <p>
     * This increments the version of the source voice recording.
     * </p>
     * 
     * @param sourceRes The source full path name.
     * @return The new full path of the source recording with the version number incremented.
     */
    public static String findNextRecording(String sourceRes) {
	File srec = new File(sourceRes);
	
	if(srec.exists()) {
	    sourceRes = findLatestRecording(sourceRes);
	    
	    File nfile = new File(sourceRes);
	    String[] nparts = ResourceVersioning.fileDecode(nfile.getName());
	    long newVersion = 0;
	    
	    if(nparts[1].length() == 0) {
		newVersion = 1;
	    }
	    else {
		newVersion = Long.parseLong(nparts[1]);
		newVersion++;
	    }
	    
	    String baseName = ResourceVersioning.fileEncode(nparts[0], String.valueOf(newVersion), nparts[2]);
	    File node = new File(srec.getParent(), baseName);
	    sourceRes = node.getAbsolutePath();
	}

	return(sourceRes);
    }
    
    /**
     * This method reads the contents of a file from the file system and
     * returns it as a byte array.
     * 
     * @param filePath The path to read the contents of.
     *  
     * @return A byte[] item that represents the file's data, or null if it could not be read.
     */
    public static byte[] retrieveResourceFromFile(String filePath) {

	byte[] returnBytes = null;

	File file = new File(filePath);
	
	FileInputStream  fis = null;
	try {
	    fis = new FileInputStream(file);
	    DataInputStream in = new DataInputStream(fis);

	    int read = in.available();
	    byte[] buffer = new byte[read];
	    in.readFully(buffer);
	    returnBytes = buffer;
	    in.close();	
	} catch (FileNotFoundException e) {
	    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
	    
	} catch (IOException e) {
	    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
	    
	}

	return(returnBytes);
    }

    /**
     * <p>
     * This returns a list of languages installed in the file system.
     * </p>
     * 
     * @param phoneDir The phone doc directory.
     * @return A list of languages installed under the docDir. {@link List} of {@link String}.
     */
    public static List<String> getInstalledVoiceLanguages(String phoneDir) {
	List<String> list = new ArrayList<String>();
	StringBuffer sb = new StringBuffer();
	File idir = null;
	String seprator = System.getProperty(STRINGS[1]);
	
	sb.append(phoneDir);
	sb.append(seprator);
	sb.append(STRINGS[3]);
	sb.append(seprator);
	sb.append(STRINGS[4]);
	sb.append(seprator);
	sb.append(STRINGS[0]);
	sb.append(seprator);
	sb.append(STRINGS[7]);

	// Wait up to 100 seconds for the directory to appear.
	int seconds = 100;
	for(int index = 0; index < seconds; index++) {
	    idir = new File(sb.toString());
	    if(idir.isDirectory()) break;
	    else if(index == (seconds - 1)) {
		throw(new InvalidEngineSettingsException(STRINGS[6]));
	    }
	    else {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
		}
	    }
	}
	for (String name : idir.list()) {
	    File dir = new File(idir, name);
	    if(dir.isDirectory() && !name.equalsIgnoreCase(STRINGS[5]))
		list.add(name.toLowerCase());
	}
	
	return(list);
    }
	
	// Encoded string table used throughout this class.
	private static final String[] STRINGS;

	static {
	    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	    String[] decoded = new String[encoded.length];

	    for (int index = 0; index < encoded.length; index++) {
		decoded[index] = decodeString(decodeChars(encoded[index]));
	    }

	    STRINGS = decoded;
	}
	
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
	
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
	
	static {
	    try {
		Factory factory = new Factory(STRINGS[19], Class.forName(STRINGS[18]));
		ajc$tjp_0 = factory.makeESJP(decodeString(decodeChars("")), factory.makeMethodSig("", decodeString(decodeChars("")), STRINGS[18], decodeString(decodeChars("")), decodeString(decodeChars("")), "", decodeString(decodeChars(""))), 172);
		ajc$tjp_1 = factory.makeESJP(decodeString(decodeChars("")), factory.makeMethodSig("", decodeString(decodeChars("")), STRINGS[18], decodeString(decodeChars("")), decodeString(decodeChars("")), "", decodeString(decodeChars(""))), 390);
		ajc$tjp_2 = factory.makeESJP(decodeString(decodeChars("")), factory.makeMethodSig("", decodeString(decodeChars("")), STRINGS[18], decodeString(decodeChars("")), decodeString(decodeChars("")), "", decodeString(decodeChars(""))), 419);
	    }
	    catch (Throwable er) {
		throw rethrowUnchecked(er);
	    }
	}
	
	private static final <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
	    throw (T) e;
	}
	
	private static char[] decodeChars(String str) {
	    
	    final char[] chars = str.toCharArray();

	    // Strings shorter than two characters only get their first character masked.
	    if (chars.length < 2) {
		chars[0] = (char) (chars[0] ^ 98);
	    }

	    return chars;
	}
	
	private static String decodeString(final char[] cypher) {
	    int index = 0;

	    while (index < cypher.length) {
		cypher[index] = (char) (cypher[index] ^ ((index % 5 == 0) ? 99
			: (index % 5 == 1) ? 108
				: (index % 5 == 2) ? 44
					: (index % 5 == 3) ? 51 : 98));
		index++;
	    }
	    return new String(cypher).intern();
	}
}
