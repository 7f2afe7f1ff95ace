package com.mitebex.apex.datasynchronizer.configuration;

/**
 * Checks a synchronizer configuration before it is used.
 */
public interface ConfigurationValidator {

    /**
     * Checks that each company's staging area and one_db settings agree.
     *
     * @return null when every company passes, otherwise a message for the first one that does not
     */
    public String checkStagingInfo(String configString) throws Exception;

    /**
     * @return true when the configuration is valid against the configuration schema
     */
    public boolean isValidBySchema(String configString);

    /**
     * Validates the configuration against the schema the file handler supplies.
     *
     * @return an empty string when valid, otherwise the validation error
     */
    public String validateBySchema(String configString, ConfigurationFileHandler configurationFileHandler);

    /**
     * Validates the configuration against the configuration schema.
     *
     * @return an empty string when valid, otherwise the validation error
     */
    public String validateBySchema(String configString);
}
