/*
 * Groups a directory, a delimiter and a list of attachment file references, and converts them to
 * and from an Avro GenericRecord. A hand-written builder can grow the list one reference at a
 * time. Nested references are converted with the list helpers of XAvroGenericRecord in both
 * directions.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EventAttachments implements XAvroGenericRecord {
    private String                       directory;
    private String                       delimiter;
    private List<AttachmentFileReference> attachments;

    public EventAttachments(@NonNull EventAttachments other) {
        directory = other.getDirectory();
        delimiter = other.getDelimiter();
        // Each reference is passed to new AttachmentFileReference(a), so the copy gets new element
        // objects in a new list; a null list stays null rather than becoming empty.
        attachments = other.getAttachments() == null ? null : other.getAttachments().stream().map(a -> new AttachmentFileReference(a)).collect(Collectors.toList());
    }

    public EventAttachments(@NonNull GenericRecord record) {
        directory = getSafeStringValue(record.get("directory"));
        delimiter = getSafeStringValue(record.get("delimiter"));
        attachments = toXAvroGenericRecordsList((List) record.get("attachments"), AttachmentFileReference.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("directory", getDirectory())
                .set("delimiter", getDelimiter())
                .set("attachments", toGenericRecordsList(attachments))
                .build();

    }

    public static EventAttachmentsBuilder builder(){
        return new EventAttachmentsBuilder();
    }

    public static class EventAttachmentsBuilder {
        private String                       directory;
        private String                       delimiter;
        private List<AttachmentFileReference> attachments;

        public EventAttachmentsBuilder directory(String dir){
            this.directory = dir;
            return this;
        }

        public EventAttachmentsBuilder delimiter(String del){
            this.delimiter = del;
            return this;
        }

        /**
         * Creates the list on first use and appends, so fileReference(a).fileReference(b) yields
         * [a, b]; after attachments(list) it appends to that caller's list, which must then be
         * modifiable.
         */
        public EventAttachmentsBuilder fileReference(AttachmentFileReference fr){
            if (this.attachments == null){
                this.attachments = new ArrayList<>();
            }
            this.attachments.add(fr);
            return this;
        }
        /**
         * Replaces the whole list, discarding references added earlier with fileReference.
         */
        public EventAttachmentsBuilder attachments(List<AttachmentFileReference> attmnts){
            this.attachments = attmnts;
            return this;
        }
        public EventAttachments build(){
            // The builder's list is handed over without copying, so further fileReference calls on
            // the same builder also change the built object's list.
            return new EventAttachments(this.directory, this.delimiter, this.attachments);
        }
        @Override
        public String toString() {
            return "com.quabelor.messaging.schema.revisions.v3.Event.EventAttachmentsBuilder(directory=" + this.directory + ", delimiter=" + this.delimiter + ", attachments=" + this.attachments + ")";
        }
    }

}
