/*
 * Exposes one outbound audio stream as a JMF push-buffer data source with a connect-then-start
 * lifecycle. connect only sets a flag, and start throws an Error until the source is connected.
 * Once connected, start sets the atomic started flag and turns the wrapped stream on with
 * start(true); stop reverses both. disconnect stops a started source first and clears the
 * connected flag even if stopping fails, while getContentType returns null whenever the source is
 * disconnected.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Duration;
import javax.media.Time;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class AudioOutboundDataSource extends PushBufferDataSource {

	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS = { decode(""), decode("") };

	protected AudioOutboundStream stream;
	/**
	 * The runtime array holds AbstractOutboundStream, so the constructor throws
	 * ArrayStoreException for any other AudioOutboundStream implementation.
	 */
	protected AudioOutboundStream[] streams = new AbstractOutboundStream[1];
	protected String contentType = STRINGS[0];
	protected boolean connected = false;
	protected Time duration = Duration.DURATION_UNKNOWN;
	protected Object[] controls = new Object[0];
	private AtomicBoolean started = new AtomicBoolean(false);

	public AudioOutboundDataSource(AudioOutboundStream stream) {
		this.stream = stream;
		streams[0] = stream;
	}

	public String getContentType() {
		if(!isConnected()) {
			return null;
		}
		return contentType;
	}

	public byte[] getData() {
		return getStream().getFirstData();
	}

	@Override
	public void connect() throws IOException {
		if(isConnected()) {
			return;
		}
		setConnected(true);
	}

	public void disconnect() {
		try {
			if(isStarted()) {
				stop();
			}
		} catch(IOException e) {
			// logged by the ExceptionLogging aspect
		}

		setConnected(false);
	}

	public void start() throws IOException {
		if(!isConnected()) {
			// This is an Error, not an IOException, so callers that only catch IOException will
			// not catch it.
			throw new Error(STRINGS[1]);
		}

		if(isStarted()) {
			return;
		}
		setStarted(true);
		getStream().start(true);
	}

	@Override
	public void stop() throws IOException {
		// Reads the field directly, so stopping a disconnected source does nothing.
		if(connected && isStarted()) {
			setStarted(false);
			getStream().start(false);
		}
	}

	public Object[] getControls() {
		return controls;
	}

	@Override
	public Object getControl(String controlName) {
		try {
			// An unknown class name makes this throw, and the catch returns null; with the default
			// empty controls array, even a known class returns null.
			Class<?> cls = Class.forName(controlName);
			Object[] cs = getControls();
			for(int i = 0; i < cs.length; i++) {
				if(cls.isInstance(cs[i])) {
					return cs[i];
				}
			}
			return null;
		} catch(Exception e) {
			// logged by the ExceptionLogging aspect
			return null;
		}
	}

	public Time getDuration() {
		return duration;
	}

	@Override
	public PushBufferStream[] getStreams() {
		return streams;
	}

	private boolean isStarted() {
		return started.get();
	}

	private void setStarted(boolean started) {
		this.started.set(started);
	}

	private boolean isConnected() {
		return connected;
	}

	private void setConnected(boolean connected) {
		this.connected = connected;
	}

	private AbstractOutboundStream getStream() {
		return (AbstractOutboundStream) stream;
	}

	/**
	 * Each character is XORed with a key picked by its index modulo 5, a one-character input gets
	 * one extra XOR first, and the result is interned.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		if(cs.length == 1) {
			cs[0] ^= 4;
		}
		for(int i = 0; i < cs.length; i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 4;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
