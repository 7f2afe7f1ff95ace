package com.mitebex.apex.component.device.engine.phone;

/**
 * Defines the constants used by the phone components.
 * 
 */
public interface PhoneDefinitions {
    // ************************ common call processing definitions ***********

    /**
     * The license key for Infozoom
     */
    public static final long INFOZOOM_LICENSE_KEY = 643521856L;

    /**
     * The default language used by Nuance to render prompts.
     */
    public static final String DEFAULT_VOICE_LANGUAGE = "English";

    /**
     * The default local for English
     */
    public static final String DEFAULT_VOICE_LOCAL = "409";

    public static final String DEFAULT_PROMPT_RECORDING = "GetVoice Prompt";

    /**
     * The sub directory used to store the voice configuration files
     */
    public static final String VOICE_CONFIGURATION_SUB_DIR = "VoiceConfiguration";

    /**
     * The name of the directory used by Nuance to locate the grammar files.
     */
    public static final String VOICE_GRAMMARS_SUB_DIR = "Grammars";

    /**
     * Directory path appended to the TelviRo temp directory for the directory containing the Nuance datastores.
     */
    public static final String VOICE_RECORDINGS_SUB_DIR = "Datastore";

    public static final String VOICE_RECORDINGS_DIR = "Recordings";

    /**
     * The directory name in the TelviRo temp directory used by Nuance as the domain directory for recordings.
     */
    public static final String VOICE_DOMAIN_RECORDINGS_DIR = "recordings";

    /**
     * The directory name used for the default domain.
     */
    public static final String DEFAULT_DOMAIN = "common";

    /**
     * Name of the sub-directory containing the phrase recordings for the default domain.
     */
    public static final String DIR_NAME_PHRASE = "phrases";

    /**
     * Name of the sub-directory containing the name recordings for the default domain.
     */
    public static final String DIR_NAME_NAMES = "names";

    /**
     * Name of the sub-directory containing the message recordings for the default domain.
     */
    public static final String DIR_NAME_MESSAGES = "messages";

    /**
     * Name of the filename extension Nuance adds to the filenames of their recordings.
     */
    public static final String RECORDINGS_FILE_EXTENSION = "";

    /**
     * The Nuance RecorderTool_SOUND filetype.
     */
    public static final int SOUND_FILE_TYPE = 3;

    // ************************** common phonecard definitions ****************
    /**
     * number of seconds an asynchronous call can last before timing out.
     */
    public static final int MAX_ASYNC_WAIT_TIME = 300;

    /**
     * milliseconds to sleep between test for the async call completing.
     */
    public static final int ASYNC_POLL_INTERVAL = 100;

    /**
     * The number of seconds a call will be allowed to ring before giving up.
     */
    public static final int DEFAULT_CALL_TIMEOUT = 120;

    /**
     * The number of seconds a call will be allowed to ring before a inbound answer timeout event is given to the task.
     */
    public static final int DEFAULT_CALLIN_TIMEOUT = 10;
}
