package com.mitebex.apex.model.engines.providers;

import java.util.ArrayList;

/**
 * UCP service provider base class.
 */
public class UcpServiceProvider extends PagerServiceProvider {
    /**
     * Hex charset.
     */
    public static final int ENCODE_HEX = 0;

    /**
     * GSM charset.
     */
    public static final int ENCODE_GSM = 1;

    /**
     * Password.
     */
    private String password;

    /**
     * User name.
     */
    private String userName;

    /**
     * Originator address.
     */
    private String originator;

    /**
     * (E) Encoded flag to indicate message is sent in Hex.
     */
    private int encoded;

    /**
     * LEVEL_1 code.
     */
    public static final String LEVEL_1 = "01";

    /**
     * LEVEL_30 code.
     */
    public static final String LEVEL_30 = "30";

    /**
     * LEVEL_50 code.
     */
    public static final String LEVEL_50 = "50";

    /**
     * LEVEL_1S code.
     */
    public static final String LEVEL_1S = "1";

    /**
     * Command Level.
     */
    private String commandLevel;

    /**
     * Maximum message length.
     */
    private int maxMessageLength = 160;

    
    /**
     * Retrieves the max message length.
     *
     * @return the maximum message length (or -1 for infinite).
     */
    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    /**
     * Sets the allowed maximum message length.
     *
     * @param maxMessageLength
     *      maximum message length to set. To specify infinite length, both
     *      <code>-1</code> and <code>0</code> values are allowed. However,
     *      <code>0</code> will be stored as <code>-1</code>.
     */
    @Override
    public void setMaxMessageLength(final int maxMessageLength) {
        // 0 is stored as -1, meaning no limit. Any value other than -1 is checked with a minimum
        // of 10 and null as the maximum, so 9 is rejected and 160 is kept.
        if (maxMessageLength == 0) {
            this.maxMessageLength = -1;
        } else {
            if (maxMessageLength != -1) {
                checkRange("Maximum Message Length", maxMessageLength, 10, null);
            }
            this.maxMessageLength = maxMessageLength;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebMaxMessageLength(final Integer webMaxMessageLength) {
        // A null from the web form means no limit and is stored as -1.
        if (webMaxMessageLength == null) {
            maxMessageLength = -1;
        } else {
            // -1 skips the range check. Any other value, including 0, must pass the minimum of 10.
            if (webMaxMessageLength.intValue() != -1) {
                checkRange("Maximum Message Length", webMaxMessageLength, 10, null);
            }

            maxMessageLength = webMaxMessageLength.intValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getWebMaxMessageLength() {
        // The -1 sentinel goes back out as null, so "no limit" survives a round trip.
        if (maxMessageLength == -1) {
            return null;
        }

        return maxMessageLength;
    }

    /**
     * Gets the password.
     * @return password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     * @param value password.
     */
    public void setPassword(final String value) {
        // At most 100 characters.
        checkLength("Password", value, null, 100);
        password = value;
    }

    /**
     * Gets the user name.
     * @return user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the user name.
     * @param value user name.
     */
    public void setUserName(final String value) {
        checkLength("User Name", value, null, 100);
        userName = value;
    }

    /**
     * Retrieves the originator.
     * @return originator.
     */
    public String getOriginator() {
        return originator;
    }

    /**
     * Sets the originator.
     * @param orginator originator.
     */
    public void setOriginator(final String orginator) {
        // At most 1000 characters.
        checkLength("Originator", orginator, null, 1000);
        this.originator = orginator;
    }

    /**
     * Retrieves the command level.
     * @return command level.
     */
    public String getCommandLevel() {
        return commandLevel;
    }

    /**
     * Sets the command level.
     * @param commandLevel command level.
     */
    public void setCommandLevel(final String commandLevel) {
        // Stored as given and not checked against getCommandLevelList.
        this.commandLevel = commandLevel;
    }

    /**
     * Generates a command level list.
     * @return list of command level.
     */
    public ArrayList<String> getCommandLevelList() {
        // A new list is built on each call, so callers may modify it. LEVEL_1S is not offered
        // here.
        ArrayList<String> commands = new ArrayList<String>();
        commands.add(LEVEL_1);
        commands.add(LEVEL_30);
        commands.add(LEVEL_50);
        return commands;
    }

    /**
     * Retrieves encoded.
     * @return encoded.
     */
    public int getEncoded() {
        return encoded;
    }

    /**
     * Sets encoded.
     * @param encoded encoded.
     */
    public void setEncoded(final int encoded) {
        // Stored without a range check. The field starts at 0, the same value as ENCODE_HEX.
        this.encoded = encoded;
    }
}
