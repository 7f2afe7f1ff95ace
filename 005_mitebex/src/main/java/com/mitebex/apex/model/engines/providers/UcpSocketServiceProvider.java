package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

/**
 * UCP Socket provider service provider class.
 */
public class UcpSocketServiceProvider extends UcpServiceProvider {
    /**
     * Constant default port to 35.
     */
    private static final int DEFAULT_PORT = 35;

    /**
     * Server address.
     */
    private String serverAddress;

    /**
     * Server port.
     */
    private int serverPort = DEFAULT_PORT;

    /**
     * Constructor.
     */
    public UcpSocketServiceProvider() {
        super();
        // The base constructor runs first, then the category is set to SUCP.
        this.setProtocolCategory(MessageProtocol.SUCP);
    }

    /**
     * Gets the server address.
     * @return server address.
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Sets the server address.
     * @param value server address.
     */
    public void setServerAddress(final String value) {
        // At most 100 characters. The setter allows an empty address, but checkProtocolData
        // rejects it.
        checkLength("Server Address", value, null, 100);
        this.serverAddress = value;
    }

    /**
     * Gets the server port.
     * @return server port.
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Sets the server port.
     * @param value server port.
     */
    public void setServerPort(final int value) {
        // 1 to 65535, the TCP port range. The default of 35 lies within it.
        checkRange("Server Port", value, 1, 65535);
        this.serverPort = value;
    }

    /**
     * Performs value checks.
     */
    @Override
    public void checkProtocolData() {
        super.checkProtocolData();

        // A server address is required when the configuration is validated.
        if (StringUtility.isEmptyString(getServerAddress())) {
            throw new TelviRoInvalidDataException(
                this.logString(
                    LogMessages.UCP_EMPTY_PHONE_NUMBER,
                    new Object[0]));
        }

        // The port must be positive.
        if (getServerPort() <= 0) {
            throw new TelviRoInvalidDataException(
                this.logString(
                    LogMessages.UCP_INVALID_PORT_ERROR,
                    new Object[0]));
        }
    }
}
