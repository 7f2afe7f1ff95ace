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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * PhoneDatastore provides all methods responsible for building path
 * names or locating resources on disk.
 */

public class PhoneDatastore extends TelviRoObject implements PhoneDefinitions {

    private static final String[] strings;

    /** Builds the conditional grammar file name.
     * @param runtimeDirectory name of runtime directory
     * @param conditionName value for condition name
     * @return full path to the requested grammar file 
     */
    public static String makeGrammarFilePath(String runtimeDirectory, String conditionName) {
        StringBuffer pathName = new StringBuffer();              
        String dirDelim = System.getProperty(strings[1]);        
        pathName.append(runtimeDirectory);
        pathName.append(dirDelim);
        pathName.append(strings[2]);
        pathName.append(dirDelim);
        pathName.append(strings[3]);
        pathName.append(dirDelim);
        pathName.append(conditionName);
        pathName.append(strings[0]);        
        return pathName.toString();
    }

    /** Builds the conditional voice recording file name.
     * @param resourceDir base resource directory
     * @param playType play type
     * @param baseResourceName value for resource name
     * @param domainName domain name
     * @param language language
     * @return a String containing the fully defined voice recording file name
     */
    public static String makeRecordingFilePath(String resourceDir, PlayType playType, String baseResourceName, String domainName, String language) {
        StringBuffer pathName   = new StringBuffer();
        String resourceName = new String(baseResourceName.trim());
        String domain = strings[5];
        
        if (domainName != null && domainName.length() > 0) {
        	domain = domainName;
        }
        
        if (domain.equalsIgnoreCase(strings[8])) {
        	domain = strings[5];
        }

        String dirDelim = System.getProperty(strings[1]); 
        pathName.append(resourceDir);
        pathName.append(dirDelim);
        pathName.append(strings[2]);
        pathName.append(dirDelim);
        pathName.append(strings[10]);
        pathName.append(dirDelim);
        pathName.append(domain);
        pathName.append(dirDelim);
        pathName.append(strings[7]);
        pathName.append(dirDelim);

        if (playType.equals(PlayType.NAME)) {
            pathName.append(strings[11]);
        } else {
        	pathName.append(language.toLowerCase());
            pathName.append(dirDelim);
            if (playType.equals(PlayType.MESSAGE)) {
                pathName.append(strings[9]);
            } else {
                pathName.append(strings[6]);
            }
        }
        pathName.append(dirDelim);
        
        if (ResourceServiceImpl.isFileNameEscaped(resourceName)) {
        	pathName.append(resourceName);
        } else {
            String fileName = ResourceServiceImpl.buildRecordingFileName(resourceName);
            pathName.append(fileName);
        }
        
        if (!resourceName.endsWith("")) {
        	pathName.append("");
        }
        pathName.append(strings[4]);
        return pathName.toString();
    }
    
    /** Retrieves voice recording domain directory.
     * @param resourceDir base resource directory
     * @param domainName domain name
     * @param language language
     * @param playType play type
     * @return a String containing the fully defined voice recording domain directory
     */
    public static String makeRecordingDomainDir(String resourceDir, String domainName, String language, PlayType playType) {
        StringBuffer pathName = new StringBuffer();
        String domain = strings[5];
        
        if (domainName != null && domainName.length() > 0) {
        	domain = domainName;
        }
        
        if (domain.equalsIgnoreCase(strings[8])) {
        	domain = strings[5];
        }
        
        String dirDelim = System.getProperty(strings[1]);  
        pathName.append(resourceDir);
        pathName.append(dirDelim);
        pathName.append(strings[2]);
        pathName.append(dirDelim);
        pathName.append(strings[10]);
        pathName.append(dirDelim);
        pathName.append(domain);

        createDomainDir(pathName.toString(),language,playType);
        
        return pathName.toString();
    }

    /** Creates domain directory.
     * @param domainPathName domain path name
     * @param language language
     * @param playType play type
     */
    private static void createDomainDir(String domainPathName, String language, PlayType playType) {
    	
    	String dirDelim = System.getProperty(strings[1]); 

        try {
			String dirName = new File(domainPathName).getAbsolutePath();
	        String resourceDir = dirName + dirDelim
	            + strings[14] + dirDelim;
	        resourceDir += language.toLowerCase()
	        + dirDelim;

	        if (playType.equals(PlayType.NAME)) {
	        	resourceDir += strings[11].toString();
	        } else {
	        	if (playType.equals(PlayType.MESSAGE)) {
	        		resourceDir += strings[9].toString();
	        	} else {
	        		resourceDir += strings[6].toString();
	        	}
	        }        
	        
	        File fDir = new File(resourceDir);
	        fDir.mkdirs();    
	        
	        if (!fDir.exists()) {
	            throw new Exception(strings[13] + resourceDir + "");
	        }
        } catch (Exception e) {
            // the exception is logged by the ExceptionLogging aspect
            throw new PhoneRuntimeException(strings[15] + domainPathName + strings[16] + language + strings[17] + e.toString());
        }
        
    }
    
    /** Builds the resource identifier.
     * @param playType play type
     * @param resourceSetType resource type
     * @param resourceName resource name
     * @param domainName domain name 
     * @return a ResourceIdentifier instance containing the resource identifier
     */
    public static ResourceIdentifier makeResourceIdentifier(
            PlayType playType, ResourceSetType resourceSetType, String resourceName, String domainName) {

        ResourceIdentifier rid = new ResourceIdentifier();
        if (playType == PlayType.NAME) {
            rid.setResourceItemType(ResourceItemType.NAME);
        } else if (playType == PlayType.MESSAGE) {
            rid.setResourceItemType(ResourceItemType.MESSAGE);
        } else {
            rid.setResourceItemType(ResourceItemType.PHRASE);
        }
        
        rid.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
        rid.setSetType(resourceSetType);
        rid.setDomain(domainName);
        
        if (resourceName.endsWith("")) {
        	rid.setItemIdentifier(resourceName + strings[4]); 
        } else {
        	rid.setItemIdentifier(resourceName + "" + strings[4]);         	
        }
        return rid;
    }

    /** Builds the runtime file name.
     * @param runtimeDirectory name of runtime directory
     * @param baseName name minus extension
     * @return full path to the requested runtime file 
     */
    public static String makeRuntimeFile(String runtimeDirectory, String baseName) {
        StringBuffer pathName = new StringBuffer();
        String dirDelim = System.getProperty(strings[1]);        
        pathName.append(runtimeDirectory);
        pathName.append(dirDelim);
        pathName.append(strings[2]);
        pathName.append(dirDelim);
        pathName.append(strings[19]);
        File fDir = new File(pathName.toString());        
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        pathName.append(dirDelim);
        pathName.append(baseName);
        pathName.append(strings[18]);
        return pathName.toString();
    }
    
    /** Retrieves resource set type based on playtype and language.
     * @param playType play type
     * @param language language
     * @return the resource set type
     */
    public static ResourceSetType getResourceSetType(PlayType playType, String language) {
    	ResourceSetType resourceSetType = ResourceSetType.ENGLISH;
    	if (playType == PlayType.NAME) {
    		resourceSetType = ResourceSetType.NAMES;
    	} else {
    		resourceSetType = ResourceSetType.getVoiceLanguageSetType(language);
    	}    		
    	    		    
    	return resourceSetType;
    }

    /** Retrieves latest voice recording file name from specified resource name.
     * @param pathName full path to specified voice recording file 
     * @return a String with the actual voice recording file name to be used.
     */
    public static String findLatestRecording(String pathName) {               
        File file = new File(pathName);
        File parentDir = new File(file.getParent());
        String fileIdentifier = file.getName();
        int ndxVersion = 0;
        long maxVersion = -1L;
         
        String[] fileList = parentDir.list(new FileItemFilter(fileIdentifier));
        
        if (fileList != null) {
	        for (int ndx = 0; ndx < fileList.length; ++ndx) {
	            String[]fileDecode = ResourceVersioning.fileDecode(fileList[ndx]);
	            
	            if (fileDecode[1].length() == 0) {
	                if (maxVersion == -1L) {
	                    maxVersion = 0L;
	                    ndxVersion = ndx;
	                }
	            } else {
	                long version = Long.parseLong(fileDecode[1]);
	                if (version > maxVersion) {
	                    maxVersion = version;
	                    ndxVersion = ndx;
	                }
	            }
	        }
        }
        
        if (fileList != null && fileList.length > 0) {
        	fileIdentifier = fileList[ndxVersion];
        	pathName = new File(file.getParent(), fileIdentifier).getAbsolutePath();
        }
        
        if (maxVersion > 0) {
            String[] fileName = ResourceVersioning.fileDecode(fileIdentifier);
        	String encodingFile = ResourceVersioning.fileEncode(fileName[0], String.valueOf(maxVersion), fileName[2]);
        	pathName = new File(file.getParent(), encodingFile).getAbsolutePath();
        }

        return pathName;        
    }
    
    /** Retrieves next available voice recording number.
     * @param pathName full path to specified voice recording file 
     * @return a String with the actual voice recording file name to be used.
     */
    public static String findNextRecording(String pathName) {
        File fFile = new File(pathName);
        long maxVersion = 0;
        
        if (fFile.exists()) {
            // File exists, last version
            File latestVersion = new File(findLatestRecording(pathName));
            String[] fileDecode = ResourceVersioning.fileDecode(latestVersion.getName());
            if (fileDecode[1].length() == 0) {
                // No version yet
                maxVersion = 1L;
            } else {
                // Bump the version
                maxVersion = Long.parseLong(fileDecode[1]) + 1L;
            }        
            String encodedFile = ResourceVersioning.fileEncode(fileDecode[0], String.valueOf(maxVersion), fileDecode[2]);
            pathName = new File(fFile.getParent(), encodedFile).getAbsolutePath();
        } 
        
        return pathName;        
    }
    
    /** Retrieves voice recording file contents.
     * @param pathName full path to specified voice recording file 
     * @return file contents
     */
    public static byte[] retrieveResourceFromFile(String pathName) {
        
        byte[] baResource = (byte[])null;
        File fFile = new File(pathName);
        DataInputStream inFile = null;
        
        try {
            FileInputStream istream = new FileInputStream(fFile);
            inFile = new DataInputStream(istream);                
            baResource = new byte[inFile.available()];
            inFile.readFully(baResource);
            inFile.close();
            inFile = null;    
        } catch (FileNotFoundException e) {
            // the exception is logged by the ExceptionLogging aspect
            baResource = (byte[]) null;
        } catch (IOException e) {
            // the exception is logged by the ExceptionLogging aspect
            baResource = (byte[]) null;
        } 
        
        return baResource;
        
    }
    
    /** Gets installed languages.
     * @param resourceDir base resource directory
     * @return list of installed languages
     */
    public static List<String> getInstalledVoiceLanguages(String resourceDir) {
    	    		
		List<String> installedVoices = new ArrayList<String>();
    	StringBuffer stringBuffer = new StringBuffer();
    	String dirDelim = System.getProperty(strings[1]);
    	stringBuffer.append(resourceDir);
    	stringBuffer.append(dirDelim);
    	stringBuffer.append(strings[2]);    	
    	stringBuffer.append(dirDelim);
    	stringBuffer.append(strings[10]);
    	stringBuffer.append(dirDelim);
    	stringBuffer.append(strings[5]);
    	stringBuffer.append(dirDelim);
    	stringBuffer.append(strings[7]);
    	
    	File recordingsDir = null;
    	int ndx = 0;
    	for (ndx = 0; ndx < 100; ++ndx) {
        	recordingsDir = new File(stringBuffer.toString());
        	if (recordingsDir.isDirectory()) {
        		break;
        	}
        	if (ndx == 99) {
        		throw new InvalidEngineSettingsException(strings[12]);
        	}
        	try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// the exception is logged by the ExceptionLogging aspect
			}
    	}
    	    	
    	String[] dirList = recordingsDir.list();
    	for (ndx = 0; ndx < dirList.length; ++ndx) {
    		File file = new File(recordingsDir, dirList[ndx]);
    		if (file.isDirectory()) {
    			if (!dirList[ndx].equalsIgnoreCase(strings[11])) {
        			installedVoices.add(dirList[ndx].toLowerCase());
    			}    			
    		}
    	}
    	    	    	    	
		return installedVoices;
    }
    
    // --------------------------------- string table
    
    static {
    	// Unmasks the string table used by this class.
    	String[] temp = new String[]{"","","","","","","","","","","","","","","","","","","","","",""};
    	for (int i = 0; i < temp.length; ++i) {
    		temp[i] = decode(unmask(temp[i]));
    	}
        strings = temp;
    }

    // Single-character entries carry an extra mask on their only character.
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    // Removes the rotating XOR mask from every character.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
