/*
 * Static helper that reads an InputStream into a UTF-8 string and closes the stream on every exit.
 */
package com.mitebex.apex.datasynchronizer.configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading synchronizer configurations.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * Reads the whole stream (UTF-8) into a string and closes it.
     */
    public static String bufferStream(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks and writes only the count read, so a final short read of
            // 100 bytes adds just those 100 bytes.
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Decoding happens once at the end, so a multi-byte character split across two chunks
            // still decodes correctly.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }
}
