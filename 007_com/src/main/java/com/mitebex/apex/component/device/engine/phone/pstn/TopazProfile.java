package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TopazProfile extends TelviRoObject {	

  private static final String TOPAZ_FILE_NAME	= decode(toChars(""));

  // Profile keys, tech type names and messages, stored encoded
  private static final String[] TEXT = {
    /*  0 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /*  5 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 10 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 15 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 20 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 25 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 30 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 35 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 40 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 45 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 50 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 55 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 60 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 65 */ decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    /* 70 */ decode(toChars("")), decode(toChars("")), decode(toChars(""))
  };

  private transient Map<String, String> topazProfileLines	               				= null; 		//Lines of the profile file
  private transient ArrayList<String> techTypes 	                           	= null;			//Tech Types parsed from the profile file
  private transient Map<String, TopazTTSPersonality> ttsPersonalities         = null;			//TTSPersonalities parsed from the profile file
  private transient Map<String, TopazASRRecognizer> asrRecognizers             = null;			//ASRRecognizers parsed from the profile file

  //****************************************************************************************
  //initialize
  //****************************************************************************************
  public void initialize(String profileDirectory) {

    if (StringUtility.isEmptyString(profileDirectory))
      throw new TelviRoInvalidArgumentException(TEXT[53]);

    // Parse the configuration file
    topazProfileLines = new LinkedHashMap<String, String>(); 
    String pathToProfileDir = profileDirectory + System.getProperty(TEXT[54]);
    parsTopazProfileFile(pathToProfileDir + TOPAZ_FILE_NAME);
    techTypes = new ArrayList<String>();
    parsTopazProfileForTechTypes();

    // Populate TTS personalities & store them in the map
    ttsPersonalities  = new LinkedHashMap<String, TopazTTSPersonality>();
    parsTtsPersonalities();

    // Populate ASR recognizers & store them in the map
    asrRecognizers = new LinkedHashMap<String, TopazASRRecognizer>();
    parsAsrRecognizers();
  }

  //****************************************************************************************
  //isTechTypeSupported
  //****************************************************************************************
  public boolean isTechTypeSupported(String techType) {
    // Validate state
    if (techTypes == null)
      throw new TelviRoUninitializedException(TEXT[55]);

    return techTypes.contains(techType);
  }

  //****************************************************************************************
  //isRealPhoneLinesSupported
  //****************************************************************************************
  public boolean isRealPhoneLinesSupported() {
    return isTechTypeSupported(TEXT[70]);
  }

  //****************************************************************************************
  //getTtsPersonalityCount
  //****************************************************************************************
  public int getTtsPersonalityCount() {
    if (ttsPersonalities == null)
      throw new TelviRoUninitializedException(TEXT[50]);

    return ttsPersonalities.size();
  }

  //****************************************************************************************
  //getTtsPersonality
  //****************************************************************************************
  public TopazTTSPersonality getTtsPersonality(int index) {

    if (ttsPersonalities == null)
      throw new TelviRoUninitializedException(TEXT[50]);
    if (index < 0 || index >= getTtsPersonalityCount())
      throw new TelviRoInvalidArgumentException(TEXT[72]);

    TopazTTSPersonality ttsPersonaliy = null;
    int idx = 0;

    // Walk though the set of TTS personalities, looking for one matching the index specified
    for (String key : ttsPersonalities.keySet()) {
      if (idx == index) {
        ttsPersonaliy = ttsPersonalities.get(key);
        break;
      }
      idx++;
    }

    return ttsPersonaliy;
  }

  //****************************************************************************************
  //getTtsPersonalityByVoice
  //****************************************************************************************
  public TopazTTSPersonality getTtsPersonalityByVoice(String voice) {

    if (ttsPersonalities == null)
      throw new TelviRoUninitializedException(TEXT[50]);

    TopazTTSPersonality ttsPersonaliy = null;

    // Walk though the set of TTS personalities, looking for one matching the voice specified
    for (String key : ttsPersonalities.keySet()) {
      if (ttsPersonalities.get(key).getVoice().equals(voice)) {
        ttsPersonaliy = ttsPersonalities.get(key);
        break;
      }
    }

    return ttsPersonaliy;
  }

  //****************************************************************************************
  // getAsrRecognizerCount
  //****************************************************************************************
  public int getAsrRecognizerCount() {

    if (asrRecognizers == null)
      throw new TelviRoUninitializedException(TEXT[30]);

    return asrRecognizers.size();
  }

  //****************************************************************************************
  //getAsrRecognizer
  //****************************************************************************************
  public TopazASRRecognizer getAsrRecognizer(int index) {

    if (asrRecognizers == null)
      throw new TelviRoUninitializedException(TEXT[71]);

    TopazASRRecognizer ttsPersonaliy = null;
    int idx = 0;

    // Walk though the set of ASR recognizers, looking for one matching the index specified
    for (String key : asrRecognizers.keySet()) {
      if (idx == index) {
        ttsPersonaliy = asrRecognizers.get(key);
        break;
      }
      idx++;
    }

    return ttsPersonaliy;
  }

  //****************************************************************************************
  //getAsrRecognizer
  //****************************************************************************************
  public TopazASRRecognizer getAsrRecognizer(String name) {

    if (asrRecognizers == null)
      throw new TelviRoUninitializedException(TEXT[30]);

    return asrRecognizers.get(name);
  }

  //****************************************************************************************
  //getAsrRecognizerIndex
  //****************************************************************************************
  public int getAsrRecognizerIndex(String recognizerName) {

    if (StringUtility.isEmptyString(recognizerName))
      throw new TelviRoInvalidArgumentException(TEXT[51]);

    int recognizerIndex = -1;
    int idx = 0;
    for (String key : asrRecognizers.keySet()) {
      if (asrRecognizers.get(key).getName().equals(recognizerName)) {
        recognizerIndex = idx;
        break;
      }
      idx++;
    }

    if (recognizerIndex < 0)
      throw new TelviRoInvalidArgumentException(TEXT[52]);

    return recognizerIndex;
  }

  //****************************************************************************************
  //getResourceIndexOffset
  //****************************************************************************************
  public int getResourceIndexOffset(String techType) {

    int idxOffset = -1;
    if (techType.endsWith(TEXT[13]))
      idxOffset = getTtsResourceIndexOffset(techType);
    else if (techType.endsWith(TEXT[15]))
      idxOffset = getAsrResourceIndexOffset(techType);

    if (idxOffset < 0)
      throw new TelviRoInvalidArgumentException(TEXT[67]);

    return idxOffset;
  }

  //****************************************************************************************
  //getTtsResourceIndexOffset
  //****************************************************************************************
  private int getTtsResourceIndexOffset(String techType) {

    int idxOffset = 0;
    for (String type : techTypes) {

      // Check to see if we have reached the specified tech type
      if (type.endsWith(TEXT[13])) {
        if (type.equals(techType))
          break;

        String keyComponents =
          TEXT[12] + type + TEXT[14];
        idxOffset += Integer.parseInt(topazProfileLines.get(keyComponents));
      }
    }

    return idxOffset;
  }

  //****************************************************************************************
  //getAsrResourceIndexOffset
  //****************************************************************************************
  private int getAsrResourceIndexOffset(String techType) {

    int idxOffset = 0;
    for (String type : techTypes) {

      // Check to see if we have reached the specified tech type
      if (type.endsWith(TEXT[15])) {
        if (type.equals(techType))
          break;

        String keyComponents =
          TEXT[12] + type + TEXT[14];
        idxOffset += Integer.parseInt(topazProfileLines.get(keyComponents));
      }
    }

    return idxOffset;
  }

  //****************************************************************************************
  //PRIVATE METHODS
  //****************************************************************************************
  //parsTopazProfileFile
  //****************************************************************************************
  private void parsTopazProfileFile(String pathToProfileFile) {

    // Validate input parameters
    if (StringUtility.isEmptyString(pathToProfileFile))
      throw new TelviRoUninitializedException(TEXT[68]);

    try (BufferedReader fileReader = new BufferedReader(new FileReader(pathToProfileFile))) {

      String line = null;
      int positionOfEquals = -1;
      String key = null;
      String value = null;
      while ((line = fileReader.readLine()) != null) {
        positionOfEquals = line.lastIndexOf("");
        key = line.substring(0, positionOfEquals);
        value = line.substring(positionOfEquals + 1);

        // Add key / value pair to map
        topazProfileLines.put(key, value);
      }
    }
    catch (IOException exIo) {
      // Throw our own Alarm Point exception
      throw new TelviRoInvalidArgumentException(TEXT[69] + exIo.toString());
    }
  }

  //****************************************************************************************
  //parsTopazProfileForTechTypes
  //****************************************************************************************
  private void parsTopazProfileForTechTypes() {

    int numberOfTechTypes = new Integer(topazProfileLines.get(TEXT[11])).intValue();
    if (numberOfTechTypes == 0) // 0 indicates an error
      throw new TelviRoInvalidArgumentException(TEXT[8]);

    // Walk through the parameters in search of the tech types
    for (int idx = 0; idx < numberOfTechTypes; idx++) {
      String topazKey = TEXT[9] + idx + TEXT[10];
      techTypes.add(topazProfileLines.get(topazKey));
    }
  }

  //****************************************************************************************
  //parsTtsPersonalities
  //****************************************************************************************
  private void parsTtsPersonalities() {

    // Attempt to read in the length of the personalities array, based off of the number of TTS
    // personalities tag in the profile file
    int numberOfPersonalities = 0;
    if (topazProfileLines.containsKey(TEXT[49]))
      numberOfPersonalities = Integer.parseInt(topazProfileLines.get(TEXT[49]));

    // Read in all TTS personalities
    if (numberOfPersonalities > 0) {
      for (int idx = 0; idx < numberOfPersonalities; idx++) {
        boolean skipThisPersonality = false;
        TopazTTSPersonality ttsPersonality = new TopazTTSPersonality();

        // Compose base profile file key
        String personalityBaseKey =
          TEXT[43] + idx + TEXT[2];

        // Read in the tech type associated with this personality
        String personalityTechType =
          topazProfileLines.get(personalityBaseKey + TEXT[47]);
        if (isTechTypeSupported(personalityTechType)) {
          ttsPersonality.setName(topazProfileLines.get(personalityBaseKey + TEXT[40]));
          ttsPersonality.setTechType(personalityTechType);

          // Read in the tech index associated with this personality
          ttsPersonality.setTechIndex(Integer.parseInt(topazProfileLines.get(personalityBaseKey + TEXT[41])));


          //Read in TTS voice info based on the tech type associated with this personality
          if (personalityTechType.equals(TEXT[45]))
            skipThisPersonality = parsTtsSapi4Personalities(personalityTechType, ttsPersonality);
          else if (personalityTechType.equals(TEXT[44]))
            skipThisPersonality = parsTtsSapi5Personalities(personalityTechType, ttsPersonality);
          else if (personalityTechType.equals(TEXT[42]))
            skipThisPersonality = parsTtsNuPersonalities(personalityTechType, ttsPersonality);
          else if (personalityTechType.equals(TEXT[48]) || personalityTechType.equals(TEXT[46]))
            skipThisPersonality = parsTtsLHPersonalities(ttsPersonality);
          else
            skipThisPersonality = true;

          // Don't add this personality if the parse methods did not parse a voice
          if (!skipThisPersonality)
            ttsPersonalities.put(ttsPersonality.getVoice(), ttsPersonality);
        }
      }
    }
  }

  //****************************************************************************************
  //parsTtsSapi4Personalities
  //****************************************************************************************
  private boolean parsTtsSapi4Personalities(
      String personalityTechType,
      TopazTTSPersonality ttsPersonality) {

    // Read in the max number of sapi4 tech types
    boolean skipThisPersonality = false;
    int maxTechTypes = Integer.parseInt(topazProfileLines.get(TEXT[38]));
    if (ttsPersonality.getTechIndex() >= maxTechTypes)
      skipThisPersonality = true;
    else {
      // Read in the max number of sapi4 voices
      String voiceLimitKey =
        TEXT[39] + ttsPersonality.getTechIndex() + TEXT[36];
      int voiceCount = Integer.parseInt(topazProfileLines.get(voiceLimitKey));
      if (voiceCount >= Integer.parseInt(topazProfileLines.get(TEXT[32])))
        skipThisPersonality = true;
      else {
        // Initialize the voices key base with the last known number of voices, which is the proper index
        // to use to locate the next set of voice parameters
        String voicesKeyBase =
          TEXT[31] + voiceCount + TEXT[2] + personalityTechType;

        ttsPersonality.setVoice(topazProfileLines.get(voicesKeyBase + TEXT[34]));

        // Initiate read of tech type specific parameters
        String voiceParam =
          topazProfileLines.get(voicesKeyBase + TEXT[37]);
        String voiceCharacteristic =
          topazProfileLines.get(voicesKeyBase + TEXT[33]);
        voiceParam += TEXT[35] + voiceCharacteristic;

        // Save off the sapi 4 specific parameter string in the voice's description field
        ttsPersonality.setDescription(voiceParam);
      }
    }

    return skipThisPersonality;
  }

  //****************************************************************************************
  //parsTtsSapi5Personalities
  //****************************************************************************************
  private boolean parsTtsSapi5Personalities(
      String personalityTechType,
      TopazTTSPersonality ttsPersonality) {

    // Read in the max number of sapi5 tech types
    boolean skipThisPersonality = false;
    int maxTechTypes = Integer.parseInt(topazProfileLines.get(TEXT[63]));
    if (ttsPersonality.getTechIndex() >= maxTechTypes)
      skipThisPersonality = true;
    else {
      // Read in the max number of sapi5 voices
      String voiceLimitKey =
        TEXT[61] + ttsPersonality.getTechIndex() + TEXT[65];
      int voiceCount = Integer.parseInt(topazProfileLines.get(voiceLimitKey));
      if (voiceCount >= Integer.parseInt(topazProfileLines.get(TEXT[66])))
        skipThisPersonality = true;
      else {
        // Initialize the voices key base with the last known number of voices, which is the proper index
        // to use to locate the next set of voice parameters
        String voicesKeyBase =
          TEXT[62] + voiceCount + TEXT[2] + personalityTechType;

        ttsPersonality.setVoice(topazProfileLines.get(voicesKeyBase + TEXT[60]));

        //Save off sapi 5's tech type in the voice's description field
        String voiceParmValue =
          topazProfileLines.get(voicesKeyBase + TEXT[64]);
        if (voiceParmValue == null)
          voiceParmValue = "";
        else
          voiceParmValue = TEXT[35] + voiceParmValue;
        ttsPersonality.setDescription(personalityTechType + voiceParmValue);
      }
    }

    return skipThisPersonality;
  }

  //****************************************************************************************
  //parsTtsNuPersonalities
  //****************************************************************************************
  private boolean parsTtsNuPersonalities(
      String personalityTechType,
      TopazTTSPersonality ttsPersonality) {

    // Read in the max number of nuance tech types
    boolean skipThisPersonality = false;
    int modelCount = Integer.parseInt(topazProfileLines.get(TEXT[56]));
    if (ttsPersonality.getTechIndex() >= modelCount)
      skipThisPersonality = true;
    else {
      // Initialize the voices key base with the last known number of models, which is the proper index
      // to use to locate the next set of voice parameters
      String voiceKey =
        TEXT[58] + ttsPersonality.getTechIndex() + TEXT[57];
      ttsPersonality.setVoice(topazProfileLines.get(voiceKey));

      // Save off nuance's tech type in the voice's description field
      ttsPersonality.setDescription(personalityTechType + TEXT[35] + TEXT[59]);
    }

    return skipThisPersonality;
  }

  //****************************************************************************************
  //parsTtsLHPersonalities
  //****************************************************************************************
  private boolean parsTtsLHPersonalities(
      TopazTTSPersonality ttsPersonality) {

    // Read in the max number of l&h tech types
    boolean skipThisPersonality = false;
    int maxTechTypes = Integer.parseInt(topazProfileLines.get(TEXT[0]));
    if (ttsPersonality.getTechIndex() >= maxTechTypes)
      skipThisPersonality = true;
    else {
      // Step the stored voice index back by one
      int voiceIdx = Integer.parseInt(topazProfileLines.get(TEXT[4] + ttsPersonality.getTechIndex() + TEXT[7]));
      if (voiceIdx > 0)
        --voiceIdx;
      if (voiceIdx >= Integer.parseInt(topazProfileLines.get(TEXT[5])))
        skipThisPersonality = true;
      else {
        String voiceKeyBase = TEXT[1] + voiceIdx + TEXT[2];

        ttsPersonality.setVoice(topazProfileLines.get(voiceKeyBase + TEXT[3]));

        // Save off the generic description in the voice's description field
        ttsPersonality.setDescription(TEXT[6]);
      }
    }

    return skipThisPersonality;
  }

  //****************************************************************************************
  //parsAsrRecognizers
  //****************************************************************************************
  private void parsAsrRecognizers() {

    // Read in the configured recognizers
    if (topazProfileLines.containsKey(TEXT[19])) {
      int maxRecognizerCount = new Integer(topazProfileLines.get(TEXT[19])).intValue();
      for (int idx=0; idx < maxRecognizerCount; ++idx) {
        TopazASRRecognizer recognizer = new TopazASRRecognizer();
        String recognizerName =
          topazProfileLines.get(TEXT[18] + idx + TEXT[17]);
        recognizer.setName(recognizerName.substring(recognizerName.lastIndexOf("") + 1));
        recognizer.setTechType(TEXT[28]);
        String recognizerDesc =
          topazProfileLines.get(TEXT[18] + idx + TEXT[16]);
        recognizer.setDescription(TEXT[22] + recognizerDesc);

        // Save this ASR recognizer
        asrRecognizers.put(recognizer.getName(), recognizer);
      }
    }

    // Check to see if the first built-in recognizer tech type is supported
    boolean techTypeFound = false;
    for (String techType : techTypes) {
      if (techTypeFound = techType.equals(TEXT[25]))
        break;
    }
    if (techTypeFound) {
      // Only a default recognizer is needed for this tech type
      TopazASRRecognizer recognizer = new TopazASRRecognizer();
      recognizer.setName(TEXT[21]);
      recognizer.setTechType(TEXT[25]);
      recognizer.setDescription(TEXT[20]);
      asrRecognizers.put(recognizer.getName(), recognizer);
    }

    // Check to see if the second built-in recognizer tech type is supported
    techTypeFound = false;
    for (String techType : techTypes) {
      if (techTypeFound = techType.equals(TEXT[26]))
        break;
    }
    if (techTypeFound) {
      // Only a default recognizer is needed for this tech type
      TopazASRRecognizer recognizer = new TopazASRRecognizer();
      recognizer.setName(TEXT[27]);
      recognizer.setTechType(TEXT[26]);
      recognizer.setDescription(TEXT[24]);
      asrRecognizers.put(recognizer.getName(), recognizer);
    }

    // Check to see if the third built-in recognizer tech type is supported
    techTypeFound = false;
    for (String techType : techTypes) {
      if (techTypeFound = techType.equals(TEXT[23]))
        break;
    }
    if (techTypeFound) {
      // Only a default recognizer is needed for this tech type
      TopazASRRecognizer recognizer = new TopazASRRecognizer();
      recognizer.setName(TEXT[29]);
      recognizer.setTechType(TEXT[23]);
      recognizer.setDescription(TEXT[29]);
      asrRecognizers.put(recognizer.getName(), recognizer);
    }
  }

  //****************************************************************************************
  //toChars
  //****************************************************************************************
  private static char[] toChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x58;
    return chars;
  }

  //****************************************************************************************
  //decode
  //****************************************************************************************
  private static String decode(char[] chars) {
    for (int idx = 0; idx < chars.length; idx++) {
      int mask;
      switch (idx % 5) {
        case 0:
          mask = 107;
          break;
        case 1:
          mask = 48;
          break;
        case 2:
          mask = 59;
          break;
        case 3:
          mask = 22;
          break;
        default:
          mask = 88;
          break;
      }
      chars[idx] ^= mask;
    }
    return new String(chars).intern();
  }
}
