/*
 * Builds a JsonDecoder once in the constructor for one schema and one JSON text, then passes every
 * Decoder call straight to it. Reads must come in the order the schema lays out, because the
 * wrapped decoder follows the schema as it parses. An instance reads its text once and keeps no
 * other state.
 */
package com.quabelor.messaging.serialization;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.JsonDecoder;
import org.apache.avro.util.Utf8;

/**
 * Avro JSON decoder used by {@link XAvroJsonMapper} to read the text written by
 * {@link XAvroJsonEncoder}. Avro's {@link JsonDecoder} can only be made through
 * {@link DecoderFactory}, so this class reads through one built for the given schema and text.
 */
public class XAvroJsonDecoder extends Decoder {

    private final JsonDecoder in;

    /**
     * Declares IOException because the factory sets up the JSON parser over the text here.
     */
    public XAvroJsonDecoder(Schema schema, String json) throws IOException {
        this.in = DecoderFactory.get().jsonDecoder(schema, json);
    }

    @Override
    public void readNull() throws IOException {
        in.readNull();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    @Override
    public int readInt() throws IOException {
        return in.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return in.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return in.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return in.readDouble();
    }

    @Override
    public Utf8 readString(Utf8 old) throws IOException {
        // Passes the old Utf8 through so the wrapped decoder may reuse it instead of allocating a
        // new one.
        return in.readString(old);
    }

    @Override
    public String readString() throws IOException {
        return in.readString();
    }

    @Override
    public void skipString() throws IOException {
        in.skipString();
    }

    @Override
    public ByteBuffer readBytes(ByteBuffer old) throws IOException {
        // The old buffer may be reused for the result, so a caller that keeps earlier bytes needs
        // its own copy.
        return in.readBytes(old);
    }

    @Override
    public void skipBytes() throws IOException {
        in.skipBytes();
    }

    @Override
    public void readFixed(byte[] bytes, int start, int length) throws IOException {
        in.readFixed(bytes, start, length);
    }

    @Override
    public void skipFixed(int length) throws IOException {
        in.skipFixed(length);
    }

    @Override
    public int readEnum() throws IOException {
        return in.readEnum();
    }

    @Override
    public long readArrayStart() throws IOException {
        // Arrays are read in blocks: readArrayStart gives the first block's item count, arrayNext
        // gives the next, and 0 ends the array.
        return in.readArrayStart();
    }

    @Override
    public long arrayNext() throws IOException {
        return in.arrayNext();
    }

    @Override
    public long skipArray() throws IOException {
        return in.skipArray();
    }

    @Override
    public long readMapStart() throws IOException {
        return in.readMapStart();
    }

    @Override
    public long mapNext() throws IOException {
        return in.mapNext();
    }

    @Override
    public long skipMap() throws IOException {
        return in.skipMap();
    }

    @Override
    public int readIndex() throws IOException {
        // Returns the union branch that the JSON names, which is why written union values must
        // keep their type-name wrapper.
        return in.readIndex();
    }
}
