/*
 * Adapts an InputStream, typically a serial port's, to a Reader by passing every read, ready and
 * close call to a TinyBufferStreamDecoder built over the stream. The stream is passed to the
 * Reader superclass as its lock object.
 */
package com.mitebex.apex.component.device.engine.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class SerialPortStreamReader extends Reader {

    private final TinyBufferStreamDecoder decoder;

    public SerialPortStreamReader(final InputStream in) {
        super(in);

        try {
            decoder = TinyBufferStreamDecoder.forInputStreamReader(in, this, null, 1);
        }
        catch (UnsupportedEncodingException e) {
            // A checked encoding failure here is rethrown as an Error, so construction either
            // succeeds or fails unchecked.
            throw new Error(e);
        }

    }

    @Override public int read() throws IOException {
        return decoder.read();
    }

    @Override public int read(char cbuf[], int offset, int length) throws IOException {
        return decoder.read(cbuf, offset, length);
    }

    @Override public boolean ready() throws IOException {
        return decoder.ready();
    }

    @Override public void close() throws IOException {
        decoder.close();
    }



}
