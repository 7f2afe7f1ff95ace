/*
 * Base for outbound RTP audio streams that JMF pulls from. Callers queue AudioData with send, and
 * the same thread then waits while the stream is started but has no transfer handler, and
 * afterwards pushes the queued audio out one packet at a time. Each push calls the handler's
 * transferData, which pulls through read; read slices the head chunk into pieces no longer than
 * the subclass packet length and stamps the format and a running sequence number.
 * transferOnePacket paces pushes at about PACKET_INTERVAL ms, shortening the pause when the
 * previous push was late.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.LogProxy;
import com.sun.media.protocol.BasicSourceStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;

public abstract class AbstractOutboundStream extends BasicSourceStream
		implements AudioOutboundStream {

	/**
	 * FIFO of pending audio chunks; every operation takes dataPoolLock, so send, read and
	 * cleanData may run on different threads.
	 */
	class DataPool {

		private Queue<AudioData> dataPoolData;

		private Lock dataPoolLock;

		private DataPool() {
			dataPoolData = new LinkedList<AudioData>();
			dataPoolLock = new ReentrantLock();
		}

		AudioData peek() {
			dataPoolLock.lock();
			try {
				return dataPoolData.peek();
			} finally {
				dataPoolLock.unlock();
			}
		}

		AudioData poll() {
			dataPoolLock.lock();
			try {
				return dataPoolData.poll();
			} finally {
				dataPoolLock.unlock();
			}
		}

		void clear() {
			dataPoolLock.lock();
			try {
				dataPoolData.clear();
			} finally {
				dataPoolLock.unlock();
			}
		}

		void add(AudioData data) {
			dataPoolLock.lock();
			try {
				dataPoolData.add(data);
			} finally {
				dataPoolLock.unlock();
			}
		}
	}

	/**
	 * Milliseconds per wait slice in procss; the wait repeats until a handler is set or the stream
	 * stops.
	 */
	protected static final int WAIT_START_TIMEOUT = 1000;

	/**
	 * Default pause in ms after each pushed packet.
	 */
	protected static final int PACKET_INTERVAL = 18;

	// decrease or increase packet delay

	private static final int UP_BOUNDARY = 50;

	/**
	 * A gap since the last push larger than this shortens the pause; a gap larger than UP_BOUNDARY
	 * removes it.
	 */
	private static final int LOW_BOUNDARY = 32;

	/**
	 * A gap in ms above this is logged at debug level as a slow push.
	 */
	private static final int LOG_WAIT_TRESHOLD = 4000;

	private DataPool dataPool = new DataPool();

	private ContentDescriptor contentDescriptor = new ContentDescriptor(
			ContentDescriptor.RAW);

	private AtomicBoolean started = new AtomicBoolean(false);

	private BufferTransferHandler transferHandler;

	private int sequenceNumber = 0;

	private long lastSendTime = 0L;

	/**
	 * Number of packet-size slices already read from the head chunk; reset to 0 when the chunk is
	 * removed or the pool is empty.
	 */
	private int readTimes = 0;

	private ReentrantLock packetMofiyLock = new ReentrantLock();

	private LogProxy proxy;

	@Override
	public long getContentLength() {
		return -1L;
	}

	@Override
	public boolean endOfStream() {
		return false;
	}

	@Override
	public void read(Buffer buffer) throws IOException {
		AudioData data = getDataPool().peek();
		try {
			packetMofiyLock.lock();
			// An empty pool leaves the buffer untouched and restarts slicing.
			if (data == null) {
				readTimes = 0;
				return;
			}
			int packetLength = getPacketLength();
			int offset = data.getOffset();
			int length = data.getLength();
			// Example with packet length 160 and a 400-byte chunk at offset 0: successive reads
			// give offset 0 length 160, offset 160 length 160, and offset 320 length 80; the
			// fourth read removes the chunk from the pool.
			if (length > packetLength) {
				if (readTimes * packetLength < length) {
					int newOffset = offset + readTimes * packetLength;
					int newLength = offset + length - newOffset > packetLength ? packetLength
							: offset + length - newOffset;
					buffer.setData(data.getData());
					buffer.setOffset(newOffset);
					buffer.setLength(newLength);
					readTimes++;
				} else {
					readTimes = 0;
					getDataPool().poll();
				}
			} else {
				// A chunk no longer than one packet is passed whole and removed at once.
				buffer.setData(data.getData());
				buffer.setOffset(data.getOffset());
				buffer.setLength(data.getLength());
				readTimes = 0;
				getDataPool().poll();
			}

			buffer.setFormat(getDefaultFormat());
			buffer.setSequenceNumber(getSequenceNumber());
			buffer.setFlags(0);
			buffer.setHeader(null);
			setSequenceNumber(getSequenceNumber() + 1);
		} finally {
			packetMofiyLock.unlock();
		}

	}

	@Override
	public void setTransferHandler(BufferTransferHandler transferHandler) {
		synchronized (this) {
			this.transferHandler = transferHandler;
			// Wakes threads in procss that are waiting for a handler.
			this.notifyAll();
		}

	}

	/**
	 * Passing false also wakes waiters, whose loop then ends because the stream is no longer
	 * started.
	 */
	public void start(boolean startFlag) {
		setStarted(startFlag);
		synchronized (this) {
			this.notifyAll();
		}
	}

	@Override
	public void send(AudioData data) throws TelviroMediaException {
		// Sending before start(true) fails, and the data is not queued.
		if (!isStarted()) {
			throw new FoundationSuppressLogStackTraceException(getProxy()
					.logString(LogMessages.CANNOT_SEND_DATA));
		}
		getDataPool().add(data);
		// The sending thread drains the pool itself, so send returns only once the queue is empty
		// or the stream stops.
		procss();
	}

	@Override
	public void cleanData() {
		getDataPool().clear();
		packetMofiyLock.lock();
		this.lastSendTime = 0L;
		this.readTimes = 0;
		packetMofiyLock.unlock();
	}

	private void procss() {
		// wait for a transfer handler while the stream is started
		while (true) {
			if (this.getTransferHandler() == null && isStarted()) {
				try {
					synchronized (this) {
						// Interruptions are ignored; the loop simply checks the handler and the
						// started state again.
						this.wait(WAIT_START_TIMEOUT);
					}
				} catch (InterruptedException ex) {
				}
			} else {
				break;
			}
		}
		// transfer data
		if (isStarted() && this.getTransferHandler() != null) {
			while (isStarted() && getDataPool().peek() != null) {
				transferOnePacket();
			}
		}
	}

	@Override
	public Format getFormat() {
		return getDefaultFormat();
	}

	protected void transferOnePacket() {
		if (isStarted() && this.getTransferHandler() != null) {
			long sleepTime = AbstractOutboundStream.PACKET_INTERVAL; // default
																		// timer

			// send packets
			long curTime = System.currentTimeMillis();
			try {
				packetMofiyLock.lock();
				// Pacing example: a 40 ms gap gives a sleep of 18 - (40 - 32) = 10 ms, a gap over
				// 50 ms gives none, and gaps up to 32 ms or exactly 50 keep 18 ms.
				if (lastSendTime > 0) {
					long timePass = curTime - lastSendTime;
					if (timePass > AbstractOutboundStream.UP_BOUNDARY) {
						sleepTime = 0L;
					} else if (timePass > AbstractOutboundStream.LOW_BOUNDARY
							&& timePass < AbstractOutboundStream.UP_BOUNDARY) {
						sleepTime = AbstractOutboundStream.PACKET_INTERVAL
								- (timePass - AbstractOutboundStream.LOW_BOUNDARY);
					}// do not change sleepTime
					if (timePass > LOG_WAIT_TRESHOLD) {
						getProxy().logDebug(
								LogMessages.RTP_BTRANSFER_TOO_LONG, timePass);
					}
				}
				lastSendTime = curTime;
			} finally {
				packetMofiyLock.unlock();
			}
			// The handler pulls the next packet through read on this stream.
			getTransferHandler().transferData(this);

			try {
				if (sleepTime > 0L
						&& sleepTime <= AbstractOutboundStream.PACKET_INTERVAL) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException ex) {
				getProxy().logWarn(LogMessages.INTERRUPTED_EXCEPTION,
						ex.getMessage());
			}

		}
	}

	protected abstract AudioFormat getDefaultFormat();

	protected abstract int getPacketLength();

	protected boolean isStarted() {
		return started.get();
	}

	protected void setStarted(boolean startFlag) {
		started.set(startFlag);
	}

	public ContentDescriptor getContentDescriptor() {
		return contentDescriptor;
	}

	protected DataPool getDataPool() {
		return dataPool;
	}

	protected void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	protected int getSequenceNumber() {
		return sequenceNumber;
	}

	protected BufferTransferHandler getTransferHandler() {
		return transferHandler;
	}

	/**
	 * Returns the whole backing array of the head chunk, ignoring its offset and length, or null
	 * when nothing is queued.
	 */
	public byte[] getFirstData() {
		AudioData dt = getDataPool().peek();
		return dt != null ? dt.getData() : null;
	}

	/**
	 * Created lazily on first use.
	 */
	private LogProxy getProxy() {
		if (proxy == null) {
			proxy = new LogProxy(getClass());
		}
		return proxy;
	}
}
