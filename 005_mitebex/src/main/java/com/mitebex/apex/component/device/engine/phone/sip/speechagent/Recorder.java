/*
 * Records audio from a SIP call into versioned files under the phone install directory. It can
 * also check whether a recording exists and delete recordings, and it reports each stored or
 * cleared recording to the node as a resource change. record creates the domain directory, picks
 * the next versioned file name from the root path, lets the call record into it, then reads the
 * file back and posts its bytes. deleteRecording removes the files listed beside the root path and
 * posts a null value. File paths and resource identifiers both come from PhoneDatastore, so the
 * same type, id, language and domain lead to the same file set and resource.
 */
package com.mitebex.apex.component.device.engine.phone.sip.speechagent;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.broker.resource.FileItemFilter;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.device.engine.phone.PhoneDatastore;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.sip.SipDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.model.resource.ResourceSetType;

import java.io.File;
import java.io.IOException;

import javax.media.ResourceUnavailableException;

public class Recorder extends TelviRoObject {   
    
    /**
     * Default language, read only by the one-argument getResourceSetType overload; setLanguage can
     * replace it after construction.
     */
    private String              language;
    private SipDeviceEngine     deviceEngine;
    private String              phoneInstallDir;
    
    
    
    /**
     * The call whose startRecording this recorder drives; it is assigned once in the constructor
     * and never replaced.
     */
    private SipCall             call;
    
    // error message parts, kept encoded
    private static final String[] TEXT = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
    
    /**
     * Only stores the references; no directory or file is touched until a method is called.
     */
    public Recorder(SipCall call, String language, SipDeviceEngine deviceEngine, String phoneInstallDir) {
        this.call               = call;
        this.language           = language;
        this.deviceEngine       = deviceEngine;
        this.phoneInstallDir    = phoneInstallDir;
    } 

    /**
     * Resolves the resource set with the recorder's current language, so a later setLanguage
     * changes what this returns.
     */
    private ResourceSetType getResourceSetType(PlayType type) {
        return getResourceSetType(type, getLanguage());
    }
    
    private ResourceSetType getResourceSetType(PlayType type, String language) {
        return PhoneDatastore.getResourceSetType(type, language);
    }
    
    /**
     * The id is lower-cased both for the file path and for the resource identifier, so ids that
     * differ only in case share one recording set. Media, resource, I/O and HAL failures are all
     * rethrown as PhoneApiException with the same message prefix plus the cause's text.
     */
    public void record(PlayType type, String id, String language, int timeoutInSeconds, boolean assured, String domain) {
                
        // The directory has to exist before a file path inside it is handed to the call for
        // recording.
        PhoneDatastore.makeRecordingDomainDir(this.getPhoneInstallDir(), language, domain, type);
        
        String filename = makeRecordingFilePath(type, id.toLowerCase(), language, domain);
        
        // Each recording goes to a new name derived from the root path, so earlier versions stay
        // on disk until deleteRecording removes them.
        String nextRecording = PhoneDatastore.findNextRecording(filename);
        
        try {
            this.getCall().startRecording(nextRecording, timeoutInSeconds, assured);
            
            // The bytes are read back only after startRecording returns; if the read yields null,
            // no resource change is posted.
            byte [] recordedFile = PhoneDatastore.retrieveResourceFromFile(nextRecording);
            if(recordedFile != null) {            
                ResourceIdentifier resourceId = PhoneDatastore.makeResourceIdentifier(type,
                                                                                      getResourceSetType(type, domain), 
                                                                                      id.toLowerCase(), 
                                                                                      language);                
                sendResourceChangedMessage(resourceId, recordedFile);
            }
                                    
        } catch (TelviroMediaException e) {
            throw new PhoneApiException(TEXT[3] + e.toString());            
        } catch(ResourceUnavailableException e) {
            throw new PhoneApiException(TEXT[3] + e.toString());
        } catch (IOException e) {
            throw new PhoneApiException(TEXT[3] + e.toString());
        } catch(PhoneHalException e) {
            throw new PhoneApiException(TEXT[3] + e.toString());
        }        
    }
    
    /**
     * Only PHRASE, NAME and MESSAGE look at disk; every other type returns false. Unlike record,
     * the id is used as given, not lower-cased. Any exception, including one from
     * findLatestRecording or the File constructor, is wrapped in PhoneApiException naming the type
     * and id.
     */
    public boolean isRecording(PlayType type, String id, String language, String domain) {
        
        try {
            
            boolean result = false;

            String filename = null;

            switch(type) {
                case PHRASE:
                case NAME:
                case MESSAGE: {
                    filename = makeRecordingFilePath(type, id, language, domain);
                    String recordingFileName = PhoneDatastore.findLatestRecording(filename);
                    // Existence is tested on whatever name findLatestRecording returns, not on the
                    // root path itself.
                    File recordingFile = new File(recordingFileName);
                    result = recordingFile.exists();
                } break;
                default:
                    break;
            }
            return result;
        } catch (Exception e) {
            throw new PhoneApiException(TEXT[2] 
                                        + type 
                                        + TEXT[1] 
                                        + id 
                                        + TEXT[0]
                                        +  e.toString());            
        }
        
    }
    

    /**
     * The path uses the id as given, while the resource identifier uses the lower-cased id.
     */
    public void deleteRecording(String id, PlayType type, String language, String domain) {
        
        // path of the root recording, the versions sit beside it
        String filename = makeRecordingFilePath(type, id, language, domain);                
        
        // get the directory to use
        File rootRecordingFile = new File(filename);
        // The parent of the root path is the directory that holds the root file and all its
        // versions.
        File currentDirectory = new File(rootRecordingFile.getParent());
                
        // list all files that match root...
        FileItemFilter filter = new FileItemFilter(rootRecordingFile.getName());
        // File.list returns null when the directory does not exist or cannot be read, which both
        // checks below guard against.
        String [] versionedRecordings = currentDirectory.list(filter);
                
        // delete all version files plus the root file...
        if(versionedRecordings != null && versionedRecordings.length > 0) {                        
            for(int i = 0; i < versionedRecordings.length; i++) {
                File selectedFile = new File(currentDirectory.getPath(), versionedRecordings[i]);
                // The boolean from delete is ignored; whether the message below is sent depends
                // only on how many names were listed, not on how many were removed.
                selectedFile.delete();
            }                
        }
                
        // if any files were deleted, announce the cleared resource...
        if(versionedRecordings != null && versionedRecordings.length > 0) {
            ResourceIdentifier resourceId = PhoneDatastore.makeResourceIdentifier(type,
                                                                                  getResourceSetType(type, domain), 
                                                                                  id.toLowerCase(),
                                                                                  language); 

            // Posts the identifier with a null value, where record posts the recorded bytes.
            sendResourceChangedMessage(resourceId, null);
        }                
        
    }
    
    /**
     * Every recording path this class builds is rooted at the phone install directory given to the
     * constructor.
     */
    private String makeRecordingFilePath(PlayType type, String id, String language, String domain) {
        return PhoneDatastore.makeRecordingFilePath(this.getPhoneInstallDir(), type, id, language, domain);
    }
    
    
    private void sendResourceChangedMessage(ResourceIdentifier resourceId, byte [] resourceValue) {
    	ResourceChangedMessage resourceChangedMessage = new ResourceChangedMessage();
        resourceChangedMessage.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
        resourceChangedMessage.setResourceIdentifier(resourceId);
        resourceChangedMessage.setResourceValue(resourceValue);
        
        // With no node component context the message is dropped silently, without an exception.
        if(getDeviceEngine().getNodeComponentContext() != null) {
            getDeviceEngine().getNodeComponentContext().post(resourceChangedMessage);
        }
    }    

    private String getLanguage() {
        return language;
    }

    private String getPhoneInstallDir() {
        return phoneInstallDir;
    }

    /**
     * Affects only later lookups that go through the language-defaulting getResourceSetType
     * overload.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    private SipDeviceEngine getDeviceEngine() {
        return deviceEngine;
    }

    private SipCall getCall() {
        return call;
    }
    
    /**
     * Each character is XORed with a key chosen by its index modulo 5, cycling through five fixed
     * values. A one-character input is XORed once more with a separate mask before that loop. The
     * result is interned, so equal outputs share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // a single character gets an extra mask
        if (chars.length == 1) {
            chars[0] ^= 0x34;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
