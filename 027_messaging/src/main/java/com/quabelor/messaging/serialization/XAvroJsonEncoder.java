/*
 * Builds a JsonEncoder once in the constructor for one schema and output stream, and forwards
 * every Encoder call unchanged. Writes must follow the schema's order, since the wrapped encoder
 * checks each call against it. flush must be called before the stream holds the complete JSON,
 * because the encoder buffers its output.
 */
package com.quabelor.messaging.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.util.Utf8;

/**
 * Avro JSON encoder used by {@link XAvroJsonMapper}. Avro's {@link JsonEncoder} can only be made
 * through {@link EncoderFactory}, so this class writes through one built for the given schema;
 * unions keep their type-name wrapper, which {@link XAvroJsonDecoder} reads back.
 */
public class XAvroJsonEncoder extends Encoder {

    private final JsonEncoder out;

    /**
     * pretty selects Avro's indented JSON; otherwise the output is compact.
     */
    public XAvroJsonEncoder(Schema schema, OutputStream outputStream, boolean pretty) throws IOException {
        this.out = EncoderFactory.get().jsonEncoder(schema, outputStream, pretty);
    }

    @Override
    public void writeNull() throws IOException {
        out.writeNull();
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        out.writeBoolean(b);
    }

    @Override
    public void writeInt(int n) throws IOException {
        out.writeInt(n);
    }

    @Override
    public void writeLong(long n) throws IOException {
        out.writeLong(n);
    }

    @Override
    public void writeFloat(float f) throws IOException {
        out.writeFloat(f);
    }

    @Override
    public void writeDouble(double d) throws IOException {
        out.writeDouble(d);
    }

    @Override
    public void writeString(Utf8 utf8) throws IOException {
        out.writeString(utf8);
    }

    @Override
    public void writeString(String str) throws IOException {
        out.writeString(str);
    }

    @Override
    public void writeBytes(ByteBuffer bytes) throws IOException {
        // Bytes go out as a JSON string with one ISO-8859-1 character per byte, so a 16-byte UUID
        // becomes a 16-character string.
        out.writeBytes(bytes);
    }

    @Override
    public void writeBytes(byte[] bytes, int start, int len) throws IOException {
        out.writeBytes(bytes, start, len);
    }

    @Override
    public void writeFixed(byte[] bytes, int start, int len) throws IOException {
        out.writeFixed(bytes, start, len);
    }

    @Override
    public void writeEnum(int e) throws IOException {
        // Takes the symbol's index in the schema's enum, which the encoder writes out as the
        // symbol's name.
        out.writeEnum(e);
    }

    @Override
    public void writeArrayStart() throws IOException {
        out.writeArrayStart();
    }

    @Override
    public void setItemCount(long itemCount) throws IOException {
        // Arrays and maps need setItemCount, then one startItem per item, between the start and
        // end calls, or the encoder's schema check fails.
        out.setItemCount(itemCount);
    }

    @Override
    public void startItem() throws IOException {
        out.startItem();
    }

    @Override
    public void writeArrayEnd() throws IOException {
        out.writeArrayEnd();
    }

    @Override
    public void writeMapStart() throws IOException {
        out.writeMapStart();
    }

    @Override
    public void writeMapEnd() throws IOException {
        out.writeMapEnd();
    }

    @Override
    public void writeIndex(int unionIndex) throws IOException {
        // Writes the union branch, which in JSON becomes an object keyed by the branch's type
        // name; a null branch stays bare.
        out.writeIndex(unionIndex);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
