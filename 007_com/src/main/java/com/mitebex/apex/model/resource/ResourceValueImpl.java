/*
 * Holds a resource's binary content as a JDBC Blob alongside its database id, and converts between
 * that Blob and a byte array. Setting bytes wraps them in a Blob made by Hibernate. Reading bytes
 * streams the Blob's content through a fixed buffer into an in-memory stream. SQL and I/O errors
 * raised while reading are rethrown unchecked.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.hibernate.Hibernate;

/**
 * Hibernate implementation of {@code ResourceValue}.
 * 
 */
public class ResourceValueImpl implements ResourceValue {

    private Long id; // db id

    private Blob value;

    public ResourceValueImpl() {
    }

    /**
     * {@inheritDoc}
     */
    public Blob getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(Blob value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getValueInBytes() {
        // A null Blob fails with a NullPointerException when its stream is requested.
        return toByteArray(value);
    }

    /**
     * {@inheritDoc}
     */
    public void setValueInBytes(byte[] value) {
        this.value = Hibernate.createBlob(value);
    }

    /*
     * Converts a Hibernate Blob to a byte[]
     */
    @SuppressExceptionLogging
    private byte[] toByteArray(Blob fromBlob) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            return toByteArrayImpl(fromBlob, baos);
        } catch (SQLException e) {
            // Wrapping the checked exceptions lets the public getter declare no throws clause.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                // a failed close is ignored
            }
        }
    }

    /*
     * Copies the content of the Blob into the given stream and returns it as a byte[]
     */
    @SuppressExceptionLogging
    private byte[] toByteArrayImpl(Blob fromBlob, ByteArrayOutputStream baos) throws SQLException, IOException {
        // The buffer size only sets the chunking; a 10000-byte Blob might read as 4000, 4000,
        // 2000, then -1.
        byte[] buf = new byte[4000];
        int dataSize = 0;
        InputStream in = fromBlob.getBinaryStream();

        try {
            while ((dataSize = in.read(buf)) != -1) {
                // Only dataSize bytes are written because a read may fill the buffer partly.
                baos.write(buf, 0, dataSize);
            }
        } finally {
            // Close errors are swallowed so they cannot replace the bytes already read or an
            // earlier exception.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // a failed close is ignored
            }
        }

        return baos.toByteArray();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
