/*
 * Wraps one accepted client socket for the inbound VDevice side. connect opens data streams over
 * the socket, receiveMessage reads one reply through VDeviceProtocol, and disconnect closes the
 * output stream, the input stream and then the socket. setClientSocket must be called before
 * connect.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class VDeviceInboundTransport extends AbstractVDeviceTransport {
    private Socket clientSocket;
    private DataInputStream clientInStream;
    private DataOutputStream clientOutStream;

    @Override
    public void connect() {
        try {
            setClientOutStream(new DataOutputStream(getClientSocket().getOutputStream()));
            setClientInStream(new DataInputStream(getClientSocket().getInputStream()));
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, which VDeviceInboundTask
            // catches in its general Exception handler.
            throw new TransportUnrecoverableException(e);
        }
    }

    /**
     * Blocks until VDeviceProtocol has read a full reply from the input stream; it needs connect
     * to have run first.
     */
    public VDeviceReply receiveMessage() throws IOException {
        return VDeviceProtocol.getInstance().readReply(getClientInStream());
    }

    /**
     * Synchronized so a close from stop and the one in processMessages' finally block run one at a
     * time; the null checks let it run before connect.
     */
    @Override
    public synchronized void disconnect() {
        try {
            if (getClientOutStream() != null) {
                getClientOutStream().close();
            }
            if (getClientInStream() != null) {
                getClientInStream().close();
            }
            if (getClientSocket() != null) {
                getClientSocket().close();
            }
        } catch (IOException e) {
            // A failed close is only logged as a warning and is not rethrown to the caller.
            logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e);
        }
    }

    /********************** Getter & Setter ************************/
    protected DataInputStream getClientInStream() {
        return clientInStream;
    }

    protected void setClientInStream(DataInputStream clientInStream) {
        this.clientInStream = clientInStream;
    }

    protected DataOutputStream getClientOutStream() {
        return clientOutStream;
    }

    protected void setClientOutStream(DataOutputStream clientOutStream) {
        this.clientOutStream = clientOutStream;
    }

    protected Socket getClientSocket() {
        return clientSocket;
    }

    protected void setClientSocket(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }
}
