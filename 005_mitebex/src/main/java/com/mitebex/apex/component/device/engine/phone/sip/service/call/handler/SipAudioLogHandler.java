/*
 * Writes a call's audio frames to a log file on a background thread. Callers pass frames to log,
 * which puts them in a bounded queue sized by the settings' capacity. The Worker thread, begun by
 * start, opens the file on first use, drains the queue and writes each frame, and waits up to a
 * second whenever the queue is empty. stop sets the shared stop flag, after which the worker
 * writes whatever is still queued and closes the file.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SipAudioLogHandler extends TelviRoObject
{
	private static final String THREAD_NAME_PREFIX = decode("");
	private static final long DEFAULT_WAIT_TIMEOUT = 1000;
	/**
	 * Shared by all instances, so each worker thread gets its own number after the prefix,
	 * starting at 1.
	 */
	private final static AtomicInteger THREAD_NAME = new AtomicInteger(1);

	private final BlockingQueue<AudioData> dataQueue;
	private Worker   worker;
	/**
	 * Set by stop and by the worker when it ends; once true, log accepts nothing more.
	 */
	private boolean  stop;
	private SipAudioLogSettings audioLogSettings;
	private FileOutputStream stream;
	private String phoneNumber;
	
	public SipAudioLogHandler(SipAudioLogSettings audioLogSettings, String phoneNumber)
	{
		this.audioLogSettings = audioLogSettings;
		this.phoneNumber = phoneNumber;
		this.dataQueue = new ArrayBlockingQueue<AudioData>(audioLogSettings.getCapacity());
		this.worker = new Worker();
		worker.setName(new StringBuilder(THREAD_NAME_PREFIX).append(THREAD_NAME.getAndIncrement()).toString());
		worker.setPriority(Thread.MIN_PRIORITY);		
	}
	
	public void start()
	{
		getWorker().start();
	}
	
	public void stop()
	{
		synchronized(this)
		{
			stop = true;
			this.notifyAll();
		}
	}
	
	/**
	 * Returns false only after stopping; ArrayBlockingQueue.add throws IllegalStateException
	 * rather than returning false when the queue is full.
	 */
	public boolean log(AudioData audioData)
	{
		boolean result = false;
		if (!stop)
		{
			result = getDataQueue().add(audioData);
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		return result;
	}
	
	private void writeToFile(AudioData data) throws IOException
	{
		// With no stream open, the frame is dropped without error.
		if (getStream() != null)
		{
			getStream().write(data.getData(), data.getOffset(), data.getLength());
			getStream().flush();
		}
	}

	private class Worker extends Thread
	{
		@SuppressExceptionLogging
		public void run()
		{
			try
			{
				AudioData audioData;
				while (!stop)
				{
					// open the log file on first use; without a file path nothing is written
					if (stream == null)
					{
						String logDirPath = getAudioLogSettings().assembleLogDirPath(getPhoneNumber());
						// A null path ends the loop, so the remaining frames are polled but, with
						// no stream, not written.
						if (getAudioLogSettings().getFilePath(logDirPath) == null)
							break;
						stream = new FileOutputStream(getAudioLogSettings().getFilePath(logDirPath));
					}

					audioData = getDataQueue().poll();
					if (audioData == null)
					{
						synchronized(this)
						{
							// Waits on the Worker object itself for at most DEFAULT_WAIT_TIMEOUT
							// milliseconds, then polls again.
							this.wait(DEFAULT_WAIT_TIMEOUT);
						}
					}
					else
					{
						while (audioData != null)
						{
							writeToFile(audioData);
							audioData = getDataQueue().poll();
						}
					}
				}
				
				// go through queue to make sure all audio-frames are being logged
				audioData = getDataQueue().poll();
				while (audioData != null)
				{
					writeToFile(audioData);
					audioData = getDataQueue().poll();
				}
			}
			catch (Exception e) { logError(LogMessages.LOG_AUDIO_EXCEPTION, e.getMessage()); }
			finally
			{
				// Any exception or early exit also marks the handler stopped, so later log calls
				// return false, and the file is closed once.
				stop = true;
				if (stream != null)
				{
					try { stream.close(); } catch (Exception e) {}
					stream = null;
				}
			}
		}
	}

	private BlockingQueue<AudioData> getDataQueue() { return dataQueue; }
	private Worker getWorker() { return worker; }
	private FileOutputStream getStream() { return stream; }
	private void setStream(FileOutputStream stream) { this.stream = stream; }
	private SipAudioLogSettings getAudioLogSettings() {	return audioLogSettings; }
	private String getPhoneNumber() { return phoneNumber; }

	// reverses the XOR encoding of stored string literals
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 93; break;
				case 1: key = 57; break;
				case 2: key = 11; break;
				case 3: key = 81; break;
				default: key = 12; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
