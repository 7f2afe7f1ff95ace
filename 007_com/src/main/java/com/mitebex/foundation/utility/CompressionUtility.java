/*
 * Turns an object into gzipped Java serialization bytes and back. compress and uncompress are
 * exact inverses, and the serialized form passes through a GZIP stream held in memory.
 */
package com.mitebex.foundation.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps objects in compressed form: an object is serialized and gzipped into a byte array, and
 * restored from it.
 */
public class CompressionUtility {

    private CompressionUtility() {
    }

    /**
     * @param object a serializable object (or null)
     * @return the object serialized and gzipped
     */
    public static byte[] compress(Object object) throws IOException {
        // Checked before any stream is built, so a top-level object that is not Serializable fails
        // with this message. null passes and round-trips to null.
        if (object != null && !(object instanceof Serializable)) {
            throw new IOException("not serializable: " + object.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
        try {
            out.writeObject(object);
        } finally {
            // Closing writes the GZIP trailer, so toByteArray must come after it or the bytes
            // would be incomplete.
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * @param compressed bytes made by {@link #compress(Object)}
     * @return the object they hold
     */
    public static Object uncompress(byte[] compressed) throws IOException, ClassNotFoundException {
        // Building this stream already reads the GZIP and serialization headers, so bytes not made
        // by compress fail here with an IOException.
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
