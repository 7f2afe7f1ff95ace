/*
 * Records a call's audio to a file on a background thread. Callers hand AudioData to log(), which
 * puts it on a bounded queue. The minimum-priority Worker thread started by start() opens the file
 * that the settings name for the phone number, writes the queue into it, and waits up to a second
 * whenever the queue is empty. stop() sets the shared stop flag; after that, log() accepts nothing
 * and the worker writes out what is still queued, then closes the file. Nothing reaches the file
 * unless start() has been called.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SipAudioLogHandler extends TelviRoObject {
    /* Specified thread name prefix */
    private static final String THREAD_NAME_PREFIX = "";
    /**
     * Upper bound, in milliseconds, on each idle wait of the worker, so it rechecks stop and the
     * queue at least about once a second.
     */
    private static final long DEFAULT_WAIT_TIMEOUT = 1000;
    /* Numbered thread name */
    private static final AtomicInteger THREAD_NAME = new AtomicInteger(1);
    private final BlockingQueue<AudioData> dataQueue;
    private Worker worker;
    /**
     * Written by stop() and by the worker when it ends; once true, log() refuses data and the
     * worker leaves its main loop.
     */
    private boolean stop;
    private SipAudioLogSettings audioLogSettings;
    private String phoneNumber;
    private FileOutputStream stream;

    /**
     * Creates new instance of SipAudioLogHandler
     *
     * @param audioLogSettings
     * @param phoneNumber
     */
    public SipAudioLogHandler(SipAudioLogSettings audioLogSettings, String phoneNumber) {
        this.audioLogSettings = audioLogSettings;
        this.phoneNumber = phoneNumber;
        // Bounded by the configured capacity; add() in log() throws IllegalStateException when the
        // queue is full rather than blocking.
        this.dataQueue = new ArrayBlockingQueue<AudioData>(audioLogSettings.getCapacity());
        this.worker = new Worker();
        // The counter is shared by all handlers, and each constructor takes the next number, so
        // worker threads get distinct names.
        this.worker.setName(THREAD_NAME_PREFIX + THREAD_NAME.getAndIncrement());
        this.worker.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Starts worker thread.
     */
    public void start() {
        getWorker().start();
    }

    /**
     * Stops worker thread.
     */
    public void stop() {
        synchronized (this) {
            stop = true;
            this.notifyAll();
        }
    }

    /**
     * Adds audio data to storage and notifies worker.
     *
     * @param data
     */
    public boolean log(AudioData data) {
        boolean result = false;
        // Returns false without queuing once stop is set, including after the worker has ended on
        // its own.
        if (!stop) {
            result = getDataQueue().add(data);
            synchronized (this) {
                this.notifyAll();
            }
        }
        return result;
    }

    /**
     * Write AudioData.
     *
     * @param data
     * @throws IOException
     */
    private void writeToFile(AudioData data) throws IOException {
        // Each chunk is flushed right away, so the file holds everything written so far even if
        // the worker dies.
        if (getStream() != null) {
            getStream().write(data.getData(), data.getOffset(), data.getLength());
            getStream().flush();
        }
    }

    private BlockingQueue<AudioData> getDataQueue() {
        return this.dataQueue;
    }

    private Worker getWorker() {
        return this.worker;
    }

    private FileOutputStream getStream() {
        return stream;
    }

    private void setStream(FileOutputStream stream) {
        this.stream = stream;
    }

    private SipAudioLogSettings getAudioLogSettings() {
        return audioLogSettings;
    }

    private String getPhoneNumber() {
        return phoneNumber;
    }

    private class Worker extends Thread {

        /**
         * Worker thread body which opens audio log file, removes items from storage and writes it to audio log file.
         */
        @Override
        @SuppressExceptionLogging
        public void run() {
            try {
                while (!stop) {
                    if (getStream() == null) {
                        // The file is opened lazily on the first pass. A null path ends the loop
                        // without opening anything, and the finally block then sets stop.
                        String logDirPath = getAudioLogSettings().assembleLogDirPath(getPhoneNumber());
                        String logFilePath = getAudioLogSettings().getFilePath(logDirPath);
                        if (logFilePath == null) {
                            break;
                        }
                        setStream(new FileOutputStream(getAudioLogSettings().getFilePath(logDirPath)));
                    }

                    // poll() does not block. On an empty queue the worker sleeps at most
                    // DEFAULT_WAIT_TIMEOUT before checking stop again; otherwise it writes until
                    // the queue is empty before rechecking stop.
                    AudioData data = getDataQueue().poll();
                    if (data == null) {
                        synchronized (this) {
                            wait(DEFAULT_WAIT_TIMEOUT);
                        }

                        continue;

                    } else {
                        while (data != null) {
                            writeToFile(data);
                            data = getDataQueue().poll();
                        }
                    }
                }

                // Write out whatever is still queued after stopping
                AudioData data = getDataQueue().poll();
                while (true) {
                    if (data == null) {
                        break;
                    } else {
                        writeToFile(data);
                        data = getDataQueue().poll();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an IOException from the file or an interrupted wait, ends
                // the worker and is logged with its message.
                logError(LogMessages.LOG_AUDIO_EXCEPTION, new Object[]{e.getMessage()});

            } finally {
                // Makes log() reject new data however the worker ended.
                stop = true;
                if (getStream() != null) {
                    try {
                        getStream().close();
                    } catch (Exception e) {
                        // failure on close is ignored
                    }
                    // With the reference cleared, any later writeToFile call does nothing.
                    setStream(null);
                }
            }
        }
    }
}
