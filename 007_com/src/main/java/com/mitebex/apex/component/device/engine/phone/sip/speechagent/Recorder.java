/*
 * Records, checks and deletes voice recordings for one SIP call, keeping files under the phone
 * install directory. record picks the next free file for a name, domain, language and play type,
 * has the call record into it, then reads the bytes back. deleteRecording removes every file
 * matching that name. Both post a ResourceChangedMessage through the device engine: record posts
 * the bytes, and deleteRecording posts null contents. The call, engine and install directory are
 * fixed at construction, and only the default language can change later.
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
   private SipDeviceEngine deviceEngine;
   private SipCall call;
   private String language;
   private String phoneInstallDir;
   private static final String[] strings;

   public Recorder(SipCall call, String language, SipDeviceEngine deviceEngine, String phoneInstallDir) {
      this.call = call;
      this.language = language;
      this.deviceEngine = deviceEngine;
      this.phoneInstallDir = phoneInstallDir;
   }

   /**
    * The name is lowercased once, so the same key goes into both the file path and the resource
    * identifier.
    */
   public void record(PlayType playType, String rawName, String domain, int timelimit, boolean allowInterrupt, String language) {
      String name = rawName.toLowerCase();
      // Make sure the recording directory exists
      PhoneDatastore.makeRecordingDomainDir(this.getPhoneInstallDir(), domain, language, playType);
      // Find the next file name before recording
      String recordingPath = PhoneDatastore.findNextRecording(this.makeRecordingFilePath(playType, name, domain, language));

      try {
         this.getCall().startRecording(recordingPath, timelimit, allowInterrupt);
         // The file is read back as soon as startRecording returns. A null result means no message
         // is posted.
         byte[] recording = PhoneDatastore.retrieveResourceFromFile(recordingPath);
         if (recording != null) {
            this.sendResourceChangedMessage(PhoneDatastore.makeResourceIdentifier(playType, this.getResourceSetType(playType, language), name, domain), recording);
         }

      } catch (TelviroMediaException e) {
         // Each of the four checked failures is rethrown as PhoneApiException with the same prefix
         // and the cause's text. The method declares no throws, so PhoneApiException must be
         // unchecked.
         throw new PhoneApiException(strings[3] + e.toString());
      } catch (ResourceUnavailableException e) {
         throw new PhoneApiException(strings[3] + e.toString());
      } catch (IOException e) {
         throw new PhoneApiException(strings[3] + e.toString());
      } catch (PhoneHalException e) {
         throw new PhoneApiException(strings[3] + e.toString());
      } 


   }

   public boolean isRecording(PlayType playType, String name, String domain, String language) {

      try {
         boolean recording = false;
         // Only MESSAGE, PHRASE and NAME are checked on disk. Any other play type falls through
         // and reports false.
         switch(playType) {
         case MESSAGE:
         case PHRASE:
         case NAME:
            String latestRecording = PhoneDatastore.findLatestRecording(this.makeRecordingFilePath(playType, name, domain, language));
            recording = new File(latestRecording).exists();
         }

         return recording;
      } catch (Exception e) {
         // Any exception, including one from building the path, is rethrown as PhoneApiException
         // whose text carries the play type and the name.
         throw new PhoneApiException(strings[1] + playType + strings[0] + name + strings[2] + e.toString());
      } 


   }

   /**
    * Deletes every file in the recording's directory that FileItemFilter matches against the base
    * file name, which covers the numbered copies created by record.
    */
   public void deleteRecording(String name, PlayType tooBadWeHaveTags, String domain, String language) {
      String filesInPath = this.makeRecordingFilePath(tooBadWeHaveTags, name, domain, language);
      File file = new File(filesInPath);
      File dir = new File(file.getParent());
      // File.list returns null when the directory does not exist or cannot be read, so the null
      // check treats that case as nothing to delete.
      String[] files = dir.list(new FileItemFilter(file.getName()));
      if(files != null && files.length > 0) {
         for(int i = 0; i < files.length; i++) {
            new File(dir.getPath(), files[i]).delete();
         }
      }

      // The null-contents message goes out whenever matches were found, because the result of each
      // delete call is not checked.
      if(files != null && files.length > 0) {
         this.sendResourceChangedMessage(PhoneDatastore.makeResourceIdentifier(tooBadWeHaveTags, this.getResourceSetType(tooBadWeHaveTags, language), name.toLowerCase(), domain), (byte[])null);
      }

   }

   private String makeRecordingFilePath(PlayType playType, String rawName, String domain, String language) {
      return PhoneDatastore.makeRecordingFilePath(this.getPhoneInstallDir(), playType, rawName, domain, language);
   }

   private ResourceSetType getResourceSetType(PlayType playType) {
      return this.getResourceSetType(playType, this.getLanguage());
   }

   private ResourceSetType getResourceSetType(PlayType playType, String language) {
      return PhoneDatastore.getResourceSetType(playType, language);
   }

   /**
    * Messages are tagged as coming from the phone device engine. With no node component context
    * the message is dropped without error.
    */
   private void sendResourceChangedMessage(ResourceIdentifier id, byte[] contents) {
      ResourceChangedMessage resChangedMessage = new ResourceChangedMessage();
      resChangedMessage.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
      resChangedMessage.setResourceIdentifier(id);
      resChangedMessage.setResourceValue(contents);
      if(this.getDeviceEngine().getNodeComponentContext() != null) {
         this.getDeviceEngine().getNodeComponentContext().post(resChangedMessage);
      }

   }

   private String getLanguage() {
      return this.language;
   }

   private String getPhoneInstallDir() {
      return this.phoneInstallDir;
   }

   /**
    * Changes the default language used by the one-argument getResourceSetType. The public methods
    * take their language as an argument instead.
    */
   public void setLanguage(String language) {
      this.language = language;
   }

   private SipDeviceEngine getDeviceEngine() {
      return this.deviceEngine;
   }

   private SipCall getCall() {
      return this.call;
   }

   static {
      // Builds the four message prefixes once at class load, each by unmasking and then decoding a
      // literal. They are used in the exception texts above.
      strings = new String[] {
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask(""))
      };
   }

   // Single-character strings get their first character masked with a fixed key
   private static char[] unmask(String s) {
      char[] chars = s.toCharArray();
      if(chars.length >= 2) {
         // Strings of two or more characters pass through unchanged.
         return chars;
      }

      while(chars.length == 0) {
         // an empty string is never unmasked
      }

      chars[0] ^= 0x73;
      return chars;
   }

   // Each character is XORed with a key chosen by its position modulo 5
   private static String decode(char[] chars) {
      int i = 0;
      do {
         int key;
         // The keys cycle 5, 21, 34, 91, 115 by position. For example, index 7 gives 7 % 5 = 2, so
         // it uses key 34.
         switch(i % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 21;
            break;
         case 2:
            key = 34;
            break;
         case 3:
            key = 91;
            break;
         default:
            key = 115;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while(i < chars.length);

      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();
   }
}
