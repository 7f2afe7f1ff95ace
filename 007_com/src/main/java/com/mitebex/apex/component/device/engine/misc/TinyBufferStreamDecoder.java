/*
 * Turns the bytes of an InputStream into chars through a CharsetDecoder while holding only a small
 * byte buffer, so it takes from the stream only what the current request needs. read takes the
 * shared lock and returns a pending low surrogate first. It then calls decode, which alternates
 * decoder.decode and readBytes until at least one char is out or the stream ends. readBytes
 * compacts the buffer, grows it by one byte only when an incomplete sequence fills it, and flips
 * it back, so bytes is in read mode between calls. Instances come from forInputStreamReader; after
 * close, every read or ready throws.
 */
package com.mitebex.apex.component.device.engine.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Decodes the bytes of an input stream into characters, like the decoder of InputStreamReader,
 * but with a byte buffer of the given (tiny) size: it never reads ahead of what it returns by more
 * than that, so the bytes of a serial port are not taken from the port before they are asked for.
 * A read of the stream that returns no byte (a receive timeout) is reported as an IOException.
 */
final class TinyBufferStreamDecoder {

    private final InputStream in;

    /**
     * Monitor shared with the owning reader; read, ready and close all synchronize on it, so two
     * threads never advance the decoder state at once.
     */
    private final Object lock;

    private final CharsetDecoder decoder;

    /** Undecoded bytes, kept ready for reading (flipped). */
    private ByteBuffer bytes;

    private boolean closed;

    /** The second char of a surrogate pair that a single-char read could not return. */
    private boolean haveLeftover;

    private char leftover;

    private TinyBufferStreamDecoder(InputStream in, Object lock, Charset charset, int bufferSize) {
        this.in = in;
        this.lock = lock;
        // REPLACE turns malformed or unmappable bytes into the charset's replacement char, so the
        // decode loop normally sees only underflow or overflow.
        this.decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Math.max keeps the capacity at least one, so a size of zero or less still allows reading
        // one byte at a time.
        this.bytes = ByteBuffer.allocate(Math.max(1, bufferSize));
        // Flipping the empty buffer leaves it in read mode with nothing remaining, the state
        // decode expects.
        this.bytes.flip();
    }

    /**
     * @param charsetName the character set, or null for the default one
     * @throws UnsupportedEncodingException if the character set is not supported
     */
    static TinyBufferStreamDecoder forInputStreamReader(InputStream in, Object lock, String charsetName, int bufferSize)
            throws UnsupportedEncodingException {
        Charset charset;
        if (charsetName == null) {
            charset = Charset.defaultCharset();
        } else {
            try {
                if (!Charset.isSupported(charsetName)) {
                    throw new UnsupportedEncodingException(charsetName);
                }
            } catch (IllegalCharsetNameException e) {
                // An illegal name is reported like an unsupported one, so callers handle a single
                // checked exception.
                throw new UnsupportedEncodingException(charsetName);
            }
            charset = Charset.forName(charsetName);
        }
        return new TinyBufferStreamDecoder(in, lock, charset, bufferSize);
    }

    int read() throws IOException {
        char[] one = new char[1];
        // Goes through the array path so the surrogate and leftover handling lives in one place;
        // the result is -1 at the end or the char as 0 to 65535.
        return read(one, 0, 1) == -1 ? -1 : one[0];
    }

    int read(char[] cbuf, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > cbuf.length) {
            throw new IndexOutOfBoundsException();
        }
        synchronized (lock) {
            ensureOpen();
            // A zero-length request returns 0 without touching the stream, but only after the
            // closed check.
            if (length == 0) {
                return 0;
            }
            int n = 0;
            if (haveLeftover) {
                cbuf[offset] = leftover;
                haveLeftover = false;
                n = 1;
                // After the leftover, stop unless more chars are wanted and the stream already has
                // bytes, so a call that has something to return does not block.
                if (length == 1 || !inReady()) {
                    return n;
                }
            }
            // Example: read() asks for one char and the bytes decode to a surrogate pair; both
            // halves land in two, the high one is returned and the low one kept for the next call.
            if (length - n == 1) {
                // room for one char only: decode into two so that a surrogate pair fits
                char[] two = new char[2];
                int m = decode(two, 0, 2);
                if (m == -1) {
                    // Report -1 only when nothing was delivered, not even a leftover.
                    return n == 0 ? -1 : n;
                }
                cbuf[offset + n] = two[0];
                if (m == 2) {
                    leftover = two[1];
                    haveLeftover = true;
                }
                return n + 1;
            }
            int m = decode(cbuf, offset + n, length - n);
            if (m == -1) {
                return n == 0 ? -1 : n;
            }
            return n + m;
        }
    }

    boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            // Buffered bytes may be only part of a sequence, so true here does not promise that a
            // read will not wait for more.
            return haveLeftover || bytes.hasRemaining() || inReady();
        }
    }

    void close() throws IOException {
        synchronized (lock) {
            // The flag makes a second close do nothing, so the stream is closed once.
            if (!closed) {
                closed = true;
                in.close();
            }
        }
    }

    /** Decodes at least one char (reading bytes as needed); -1 at the end of the stream. */
    private int decode(char[] cbuf, int offset, int length) throws IOException {
        CharBuffer chars = CharBuffer.wrap(cbuf, offset, length);
        boolean eof = false;
        while (true) {
            // With eof true the decoder treats the remaining bytes as final, turning an incomplete
            // sequence into replacement chars instead of waiting.
            CoderResult result = decoder.decode(bytes, chars, eof);
            if (result.isUnderflow()) {
                if (eof || !chars.hasRemaining()) {
                    break;
                }
                // Once at least one char is out, read more only if the stream already has bytes,
                // so a partial result comes back without blocking.
                if (chars.position() > offset && !inReady()) {
                    break;
                }
                if (readBytes() < 0) {
                    eof = true;
                    // The stream ended with nothing decoded and no bytes left, so stop; otherwise
                    // loop once more with eof true to flush the buffer.
                    if (chars.position() == offset && !bytes.hasRemaining()) {
                        break;
                    }
                }
                continue;
            }
            if (result.isOverflow()) {
                // A char that does not fit the space left ends the call; a surrogate pair in one
                // free slot would give 0 chars, which read's two-char path avoids.
                break;
            }
            result.throwException();
        }
        if (eof) {
            // Resetting after end of stream keeps the flushed state from carrying into a later
            // call.
            decoder.reset();
        }
        int n = chars.position() - offset;
        // A call that decoded chars before the end returns their count; the next call then reports
        // -1.
        return (n == 0 && eof) ? -1 : n;
    }

    /** Reads more bytes into the buffer; -1 at the end of the stream. */
    private int readBytes() throws IOException {
        // compact moves the unread bytes to the front and switches to write mode; the finally
        // flips back even if the read throws.
        bytes.compact();
        if (!bytes.hasRemaining()) {
            // an incomplete sequence fills the buffer: make room for its next byte
            ByteBuffer larger = ByteBuffer.allocate(bytes.capacity() + 1);
            bytes.flip();
            larger.put(bytes);
            bytes = larger;
        }
        try {
            // Reads at most the free space of the buffer, which keeps the read-ahead tiny.
            int n = in.read(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
            if (n < 0) {
                return n;
            }
            if (n == 0) {
                // Raising here stops decode from looping forever on a port that keeps returning
                // nothing.
                throw new IOException("no data received");
            }
            bytes.position(bytes.position() + n);
            return n;
        } finally {
            bytes.flip();
        }
    }

    private boolean inReady() {
        try {
            return in.available() > 0;
        } catch (IOException e) {
            // If available fails, nothing is taken as waiting, so the callers do not read ahead.
            return false;
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
