/*
 * Points at an attachment file and its position, converting to and from an Avro generic record
 * against getSchema(). The copy constructor, the record constructor and the builder all turn a
 * null position into 0. The Lombok all-args constructor and setter do not.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentFileReference implements XAvroGenericRecord {
    private String file;
    
    /**
     * Defaults to 0 for the no-args constructor.
     */
    private Integer position = 0;

    public AttachmentFileReference(@NonNull AttachmentFileReference other) {
        this.file = other.getFile();
        this.position = other.getPosition();
        if (position == null) {
            position = 0;
        }
    }

    /**
     * Reads "file" and "position" through the XAvroGenericRecord helpers. An absent position
     * becomes 0 instead of staying null.
     */
    public AttachmentFileReference(@NonNull GenericRecord record) {
        this.file = getSafeStringValue(record.get("file"));
        this.position = getSafeIntValue(record.get("position"));
        if (position == null) {
            position = 0;
        }
    }

    /**
     * Writes the same two field names the record constructor reads, so a record round-trips
     * through this class.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("file", this.getFile())
                .set("position", this.getPosition())
                .build();
    }

    public static AttachmentFileReferenceBuilder builder() {
        return new AttachmentFileReferenceBuilder();
    }

    /**
     * Written by hand instead of generated, so the position setter can apply the null-to-0 rule.
     * Its field default of 0 covers builds where position is never set.
     */
    public static class AttachmentFileReferenceBuilder {
        private String file;
        private Integer position = 0;

        AttachmentFileReferenceBuilder() {}

        @Override
        public String toString() {
            return "com.quabelor.messaging.schema.revisions.v1.AttachmentFileReference.AttachmentFileReferenceBuilder(file="
                    + file + ", position=" + position + ")";
        }

        public AttachmentFileReferenceBuilder file(String file) {
            this.file = file;
            return this;
        }

        // A null position falls back to the default of 0
        public AttachmentFileReferenceBuilder position(Integer position) {
            this.position = position == null ? Integer.valueOf(0) : position;
            return this;
        }

        public AttachmentFileReference build() {
            // Goes through the all-args constructor, which adds no null check of its own, so the
            // builder's normalised position is what reaches the object.
            return new AttachmentFileReference(file, position);
        }
    }
}
