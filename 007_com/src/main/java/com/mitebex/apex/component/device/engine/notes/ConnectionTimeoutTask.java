package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.LogMessages;

import java.util.TimerTask;

/**
 * ConnectionTimeoutTask is a special class thats used by the NotesTransport
 * when ever it makes a Domino connection attempt. Since doing a connection attempt
 * is an unpredictable thing and we could hang indefinitely, we schedule this
 * task that will go off and monitor its state.
 * 
 */
class ConnectionTimeoutTask extends TimerTask {

    /** The transport that we are monitoring connect for. */
    private NotesTransport transport;

    /**
     * Constructor for this class.
     */
    ConnectionTimeoutTask(final NotesTransport transport) {
        super();
        this.transport = transport;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    public void run() {
        // cancel it out if it did not
        cancel();
        // disconnect the transport, that will fire a exception for us.
        transport.disconnect();
        // and log the error as well
        transport.logError(LogMessages.NOTES_CONNECTION_TIMEOUT);

    }// end run method

} // end connectionTimeout class
