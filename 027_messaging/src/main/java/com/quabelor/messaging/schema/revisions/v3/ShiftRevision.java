/*
 * A revision entry that carries a v2 Shift alongside the common fields handled by RevisionBase. It
 * converts to and from an Avro GenericRecord, nesting the shift as its own record under the
 * "shift" field.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@RequiredArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Deprecated
public class ShiftRevision extends RevisionBase {
  /**
   * The same name is used for reading and writing, so both directions agree on where the shift is
   * stored.
   */
  private static final String SHIFT_FIELD = "shift";

  @NonNull
  private com.quabelor.messaging.schema.revisions.v2.Shift shift;

  @Builder
  public ShiftRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by,
      @NonNull com.quabelor.messaging.schema.revisions.v2.Shift shift) {
    super(id, at, sequence, operation, by);
    this.shift = shift;
  }

  /**
   * The copy shares the same Shift instance with other rather than duplicating it.
   */
  public ShiftRevision(@NonNull ShiftRevision other) {
    super(other);
    this.shift = other.shift;
  }

  public ShiftRevision(@NonNull GenericRecord record) {
    super(record);
    // The "shift" value must be a nested record, or the cast throws ClassCastException; the v2
    // Shift constructor then decodes it.
    this.shift = new com.quabelor.messaging.schema.revisions.v2.Shift((GenericRecord) record.get(SHIFT_FIELD));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // The builder for the common fields comes first, then the nested shift record is added; shift
    // must be set beforehand, since a null shift throws NullPointerException here.
    return getGenericRecordBuilder()
        .set(SHIFT_FIELD, this.shift.getGenericRecord())
        .build();
  }
}
