/*
 * Shared constants for the phone engine: default voice language and locale values, the directory
 * names that make up voice configuration, grammar and recording paths, and integer timeout and
 * polling settings. Every field of an interface is implicitly public, static and final, so
 * implementing classes and other callers read these as plain constants.
 */
package com.mitebex.apex.component.device.engine.phone;

/**
 * Phone Related definitions. 
 *
 */
public interface PhoneDefinitions
{
    public final String DEFAULT_VOICE_LANGUAGE = "English";
    
    public final String DEFAULT_VOICE_LOCAL = "409";

    public final String DEFAULT_PROMPT_RECORDING = "GetVoice Prompt";

    public final String VOICE_CONFIGURATION_SUB_DIR = "VoiceConfiguration";

    public final String VOICE_GRAMMARS_SUB_DIR = "Grammars";

    public final String VOICE_RECORDINGS_SUB_DIR = "Datastore";

    public final String VOICE_RECORDINGS_DIR = "Recordings";

    public final String VOICE_DOMAIN_RECORDINGS_DIR = "recordings";

    public final String DEFAULT_DOMAIN = "common";
    
    /**
     * Folder names under a domain's recordings directory, used alongside DEFAULT_DOMAIN above.
     */
    public final String DIR_NAME_PHRASE = "phrases";

    public final String DIR_NAME_NAMES = "names";

    public final String DIR_NAME_MESSAGES = "messages";

    public final String DIR_NAME_RUNTIME = "runtime";    

    public final String RECORDINGS_FILE_EXTENSION = "";
    
    public final int SOUND_FILE_TYPE = 3;
    
    public final int MAX_ASYNC_WAIT_TIME = 300;

    public final int ASYNC_POLL_INTERVAL = 100;

    public final int DEFAULT_CALL_TIMEOUT = 120;

    public final int DEFAULT_CALLIN_TIMEOUT = 10;
    
    public final long INFOZOOM_LICENSE_KEY = 0L;
}
