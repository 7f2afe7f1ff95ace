/*
 * Adds a shift member to the revision fields id, at, sequence, operation and by, which
 * RevisionBase handles, and converts it to and from an Avro GenericRecord. Each constructor first
 * passes the shared fields to the matching base constructor and then sets the shift member.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v2.ShiftMember;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class ShiftMemberRevision extends RevisionBase {

    private static final String SHIFT_MEMBER_FIELD = "shiftMember";

    /**
     * Lombok checks this in the all-args constructor and setter, but the no-args constructor
     * leaves it null, which getGenericRecord tolerates by writing null.
     */
    @NonNull private ShiftMember shiftMember;

    @Builder
    public ShiftMemberRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull ShiftMember shiftMember) {

        super(id, at, sequence, operation, by);
        this.shiftMember = shiftMember;
    }

    public ShiftMemberRevision(@NonNull ShiftMemberRevision other) {

        super(other);
        // Shares the same ShiftMember object with other rather than copying it.
        shiftMember = other.shiftMember;
    }

    public ShiftMemberRevision(@NonNull GenericRecord genericRecord) {

        super(genericRecord);
        shiftMember = getSafeReferenceValue(genericRecord.get(SHIFT_MEMBER_FIELD), ShiftMember.class);
    }

    @Override
    public GenericRecord getGenericRecord() {

        // The inherited builder supplies the base fields; only the shift member is added, nested
        // as its own GenericRecord.
        return this.getGenericRecordBuilder().set(SHIFT_MEMBER_FIELD, this.getShiftMember() != null ? this.getShiftMember().getGenericRecord() : null)
                                             .build();
    }
}
