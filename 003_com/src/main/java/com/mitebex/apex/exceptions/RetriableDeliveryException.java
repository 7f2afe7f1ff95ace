/*
 * An unchecked exception that keeps, next to its message, an int server code and a server message
 * string. Both are fixed at construction and read through getters.
 */
package com.mitebex.apex.exceptions;

public class RetriableDeliveryException extends TelviRoRuntimeException
{
    private static final long serialVersionUID = 1229522911984636467L;
    private final int serverCode;
    private final String serverMessage;

    public RetriableDeliveryException(final String msg, final int serverCode, final String serverMessage)
    {
        super( msg );
        this.serverCode = serverCode;
        this.serverMessage = serverMessage;
    }

    public int getServerCode()
    {
        return serverCode;
    }

    public String getServerMessage()
    {
        return serverMessage;
    }
}
