/*
 * Revision that carries a Shift and converts to and from an Avro GenericRecord: the shared
 * revision fields go through RevisionBase, while the shift is nested as its own record under the
 * "shift" key, which both the decoding constructor and getGenericRecord use.
 */
package com.quabelor.messaging.schema.revisions.v5;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v4.Shift;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;

@EqualsAndHashCode(callSuper = true)
@ToString
@RequiredArgsConstructor
@NoArgsConstructor
public class ShiftRevision extends RevisionBase {

    private static final String SHIFT_FIELD = "shift";

    @Getter @Setter @NonNull private Shift shift;

    @Builder
    public ShiftRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull Shift shift) {
        super(id, at, sequence, operation, by);
        this.shift = shift;
    }

    public ShiftRevision(@NonNull ShiftRevision other) {
        super(other);
        // Shares the other revision's Shift object rather than copying it, so changes made through
        // one revision's shift show in the other.
        this.shift = other.shift;
    }

    public ShiftRevision(@NonNull GenericRecord record) {
        super(record);
        // The stored value is cast to GenericRecord, so a "shift" field holding anything other
        // than a record fails here with ClassCastException.
        this.shift = new Shift((GenericRecord) record.get(SHIFT_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(SHIFT_FIELD, shift.getGenericRecord())
                .build();
    }
}
