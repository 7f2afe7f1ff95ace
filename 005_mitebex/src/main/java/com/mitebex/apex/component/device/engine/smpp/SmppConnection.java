package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import org.smpp.Session;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.UnbindResp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * smpp communication use link connection to connect to external smsc server. a non-public attribute smppSession will
 * hold the connection data structure. a smppConnection need to keep alive to avoid be closed by smsc server. this class
 * will send enquire link command to smsc server to keep connection alive in certain interval
 * 
 */
public class SmppConnection extends TelviRoObject {

    /** key used to decode the timer name */
    private static final int[] KEY = { 97, 43, 108, 68, 73 };

    /** time in milliseconds checkOut waits for a connection in use */
    private static int DEFAULT_CHECKOUT_TIMEOUT = 60000;

    private String serverAddress;
    private int serverPort;

    private boolean inUsed;
    private Session smppSession;
    private boolean connectionValid = true;

    private static Timer timer;

    private TimerTask enquireTask;
    private int enquireInterval;

    static {
        timer = new Timer(decode(""));
    }

    public SmppConnection(String serverAddress, int serverPort, Session session, int enquireInterval) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.smppSession = session;
        this.enquireInterval = enquireInterval;
    }

    /** start an enquire task to submit enquireLink command to smsc server */
    public void startEnquire() {
        getTimer().schedule(getEnquireTask(), 0, getEnquireInterval() * 1000);
    }

    /** close the connection by terminate enquireLink task and send unbind command to server */
    public void close() {
        logDebug(LogMessages.SMPP_CLOSE_CONNECTION);
        try {
            stopEnquire();
            logDebug(LogMessages.SMPP_UNBOUND);
            UnbindResp response = getSmppSession().unbind();
            if (response != null) {
                logDebug(LogMessages.SMPP_IN_TRAIFIC, response.debugString());
            }
            logDebug(LogMessages.SMPP_CLOSE_CONNECTION_SUCCEEDED);
        } catch (Exception e) {
            logWarn(LogMessages.SMPP_CLOSE_CONNECTION_FAILED, e.getMessage());
        } finally {
            setConnectionValid(false);
        }
    }

    /** marks the connection as in use, waiting a limited time if it is already in use */
    public void checkOut() {
        synchronized (this) {
            if (isInUsed()) {
                try {
                    this.wait(DEFAULT_CHECKOUT_TIMEOUT);
                } catch (InterruptedException e) {
                    logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SMPP, e.getMessage());
                }
            }
            setInUsed(true);
        }
    }

    /** releases the connection and wakes up waiting callers */
    public void checkIn() {
        synchronized (this) {
            setInUsed(false);
            this.notifyAll();
        }
    }

    private void stopEnquire() {
        getEnquireTask().cancel();
        getTimer().purge();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= KEY[i % KEY.length];
        }
        return new String(chars).intern();
    }

    // ================================ required getter/setter ================================

    /**
     * @return the serverAddress
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @return the serverPort
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * @return the inUsed
     */
    public boolean isInUsed() {
        return inUsed;
    }

    /**
     * @param inUsed
     *            the inUsed to set
     */
    private void setInUsed(boolean inUsed) {
        this.inUsed = inUsed;
    }

    /**
     * @return the smppSession
     */
    public Session getSmppSession() {
        return smppSession;
    }

    /**
     * @return the connectionValid
     */
    public boolean isConnectionValid() {
        return connectionValid;
    }

    /**
     * @param connectionValid
     *            the connectionValid to set
     */
    private void setConnectionValid(boolean connectionValid) {
        this.connectionValid = connectionValid;
    }

    private int getEnquireInterval() {
        return enquireInterval;
    }

    private TimerTask getEnquireTask() {
        if (enquireTask == null) {
            enquireTask = new EnquireTimerTask(this);
        }
        return enquireTask;
    }

    /**
     * @return the timer
     */
    private static Timer getTimer() {
        return timer;
    }

    /** the enquireTimerTask to send enquireLink command to smsc server in certain interval */
    class EnquireTimerTask extends TimerTask {

        private SmppConnection connection;

        EnquireTimerTask(SmppConnection connection) {
            this.connection = connection;
        }

        /** @see java.util.TimerTask#run() */
        @Override
        public void run() {
            try {
                checkOut();

                Session session = getSmppSession();
                if (session != null && connection.isConnectionValid()) {

                    EnquireLink enquireLink = new EnquireLink();
                    logDebug(LogMessages.SMPP_OUT_TRAIFIC, enquireLink.debugString());
                    EnquireLinkResp response = session.enquireLink(enquireLink);

                    if (response == null) {
                        logError(LogMessages.SMPP_NO_RESPONSE_ERROR);
                        connection.setConnectionValid(false);
                    } else {
                        logDebug(LogMessages.SMPP_IN_TRAIFIC, response.debugString());
                        int commandStatus = response.getCommandStatus();
                        if (commandStatus != 0) {
                            String errorDescription = SmppErrorCode.getErrorDescription(commandStatus);
                            logError(LogMessages.SMPP_RESPONSE_ERROR, commandStatus, errorDescription);
                            connection.setConnectionValid(false);
                        }
                    }
                }

                if (!connection.isConnectionValid()) {
                    stopEnquire();
                }
            } catch (Throwable t) {
                connection.setConnectionValid(false);
                connection.logError(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SMPP, t.getMessage());
            } finally {
                checkIn();
            }
        }

    }

}
