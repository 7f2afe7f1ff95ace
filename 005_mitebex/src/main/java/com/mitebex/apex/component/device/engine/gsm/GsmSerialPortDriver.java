/*
 * Reads one modem reply from the serial port byte by byte. Reading stops when a terminator pattern
 * is found, when the stream ends, or after RETRIES failed reads, and leading line breaks are then
 * stripped.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.misc.SerialPortDriver;

import java.io.IOException;

/**
 * Serial port setup and configuration implementation for gsm devices.
 *
 */
public class GsmSerialPortDriver
    extends SerialPortDriver {

    /**
     * Limit on failed reads; tries is also forced to this value to end the loop.
     */
    private static final int RETRIES = 3;
    /**
     * Milliseconds, as passed to Thread.sleep between failed reads.
     */
    private static final int WAIT_TO_RETRY = 1000;
    /**
     * Initial capacity only; the buffer grows for longer replies.
     */
    private static final int BUFFER_LENGTH = 256;

    /**
     * Reads from the com port until a response terminator has been read, the
     * stream ends or the retries are used up.
     */
    public String getResponse() throws IOException {

        boolean getMore = true;
        int get = -1;
        int tries = 0;
        StringBuffer response = new StringBuffer(BUFFER_LENGTH);
        while (getMore) {
            // This is the only exit path. Example: three IOExceptions in a row raise tries to 1,
            // 2, 3, and the text read so far is returned.
            if (tries >= RETRIES) {
                getMore = false;
                if (dataAvailable()) {
                    // Discards one pending byte before returning.
                    skipBytes(1);
                }

                // strip leading line breaks
                while ((response.length() > 0)
                    && ((response.charAt(0) == '\r') || (response.charAt(0) == '\n'))) {
                    response.delete(0, 1);
                }
                return response.toString();
            }
            get = -1;
            try {
                get = getInputStream().read();
                if (get == -1) {
                    // End of stream drops everything read so far, so the caller receives an empty
                    // string.
                    response.delete(0, response.length());
                    tries = RETRIES;
                    continue;
                }
                response.append((char) get);
                // stop once a response terminator has been read
                if ((response.toString().indexOf("") > -1)
                    || ((response.toString().indexOf("") > -1)
                        && (response.toString().lastIndexOf("\r") > response
                            .toString().indexOf("")))
                    || ((response.toString().indexOf("") > -1) && (response
                        .toString().indexOf("\r",
                                            response.toString().indexOf("")) > -1))) {
                    // A match ends the loop on the next pass rather than immediately.
                    tries = RETRIES;
                }
            }
            catch (IOException e) {
                if (tries < RETRIES) {
                    try {
                        Thread.sleep(WAIT_TO_RETRY);
                    }
                    catch (InterruptedException ex) {
                        logWarn(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
                    }
                    // Only failed reads count toward the limit, so a long successful reply is not
                    // cut short; an interrupted sleep still counts as a try.
                    ++tries;
                }

            }
        }
        return response.toString();
    }
}
