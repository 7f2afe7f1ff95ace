/*
 * Adapts a byte InputStream into a character Reader by forwarding every read, ready and close call
 * to a TinyBufferStreamDecoder built once in the constructor. The stream itself is handed to
 * Reader as the lock object. An UnsupportedEncodingException while building the decoder goes to
 * the exception logging aspect and is then rethrown as an Error. The static initializer prepares
 * the string table and the join point that this logging call needs.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SerialPortStreamReader extends Reader
{
    /**
     * Holds all reading state; this class keeps none of its own.
     */
    private final TinyBufferStreamDecoder sd;
    private static final JoinPoint.EnclosingStaticPart joinPoint;
    private static final String[] strings;
    
    public SerialPortStreamReader(final InputStream inputStream) {
        super(inputStream);
        final TinyBufferStreamDecoder sd;
        try {
            // The decoder is given this reader, so both share the same Reader identity.
            sd = TinyBufferStreamDecoder.forInputStreamReader(inputStream, this, null, 1);
            this.sd = sd;
        }
        catch (UnsupportedEncodingException ex) {
            // The aspect is called by hand before the rethrow, using the join point built in the
            // static block.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SerialPortStreamReader.joinPoint);
            // Wrapping in Error keeps the constructor free of checked exceptions; callers cannot
            // recover a reader without a decoder.
            throw new Error(ex);
        }
    }
    
    @Override
    public int read() throws IOException {
        // Return values, including any end-of-stream result, come straight from the decoder.
        return sd.read();
    }
    
    @Override
    public int read(final char[] array, final int off, final int len) throws IOException {
        return sd.read(array, off, len);
    }
    
    @Override
    public boolean ready() throws IOException {
        return sd.ready();
    }
    
    @Override
    public void close() throws IOException {
        // Closing the decoder is the only cleanup step; this class has no other resources to
        // release.
        sd.close();
    }
    
    // A single character is masked on its own; longer strings pass through unchanged.
    // An empty string keeps this loop spinning.
    private static char[] decodeChars(final String s) {
        final char[] array = s.toCharArray();
        while (true) {
            final int length = array.length;
            if (length >= 2) {
                return array;
            }
            if (length != 0) {
                array[0] = (char)('\u0069' ^ array[0]);
                return array;
            }
        }
    }
    
    // Every character is masked with a repeating five-character key.
    private static String decodeString(final char[] array) {
        int index = 0;
        do {
            char key;
            switch (index % 5) {
                case 0: {
                    key = ';';
                    break;
                }
                case 1: {
                    key = 'f';
                    break;
                }
                case 2: {
                    key = '\u0017';
                    break;
                }
                case 3: {
                    key = '!';
                    break;
                }
                default: {
                    key = 'i';
                    break;
                }
            }
            array[index] = (char)(array[index] ^ key);
            ++index;
        } while (index < array.length);
        // Interning lets equal strings share one instance.
        return new String(array).intern();
    }
    
    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        try {
            final String[] array = new String[2];
            array[0] = decodeString(decodeChars(""));
            array[1] = decodeString(decodeChars(""));
            strings = array;
            // Join point handed to the exception logging aspect
            final Factory factory = new Factory(SerialPortStreamReader.strings[1], Class.forName(SerialPortStreamReader.strings[0]));
            joinPoint = factory.makeESJP(decodeString(decodeChars("")), factory.makeConstructorSig("", SerialPortStreamReader.strings[0], decodeString(decodeChars("")), decodeString(decodeChars("")), ""), 23);
        }
        catch (Throwable t) {
            // Any failure in class setup, checked or not, is rethrown unchanged, and the class
            // then fails to initialize.
            throw sneakyThrow(t);
        }
    }
}
