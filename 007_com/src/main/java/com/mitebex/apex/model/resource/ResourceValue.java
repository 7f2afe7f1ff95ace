/*
 * Stores a value given as bytes and reads it back as bytes or as a Blob.
 */
package com.mitebex.apex.model.resource;

import java.sql.Blob;

public interface ResourceValue {
    void setValueInBytes(byte[] value);
    Blob getValue();
    byte[] getValueInBytes();
}
