/*
 * Holds one exclusion tied to an optional shift, with exclude and include start and end dates, and
 * converts it to and from an Avro GenericRecord. The field-name constants are shared by the record
 * constructor and getGenericRecord, so each field is read and written under the same key.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Exclusion implements XAvroGenericRecord {

  private static final String EXCLUSION_UUID = "exclusionUuid";
  private static final String SHIFT_UUID = "shiftUuid";
  private static final String EXCLUDE_START = "excludeStart";
  private static final String EXCLUDE_END = "excludeEnd";
  private static final String INCLUDE_START = "includeStart";
  private static final String INCLUDE_END = "includeEnd";

  @NonNull private UUID exclusionUuid;
  private UUID shiftUuid;
  private Date excludeStart;
  private Date excludeEnd;
  private Date includeStart;
  private Date includeEnd;

  /**
   * Shallow copy: the UUID and Date instances are shared with other, not cloned.
   */
  public Exclusion(@NonNull Exclusion other) {
    this.exclusionUuid = other.getExclusionUuid();
    this.shiftUuid = other.getShiftUuid();
    this.excludeStart = other.getExcludeStart();
    this.excludeEnd = other.getExcludeEnd();
    this.includeStart = other.getIncludeStart();
    this.includeEnd = other.getIncludeEnd();
  }

  public Exclusion(@NonNull GenericRecord record) {
    this.exclusionUuid = getSafeUUIDValue(record.get(EXCLUSION_UUID));
    this.shiftUuid = getSafeUUIDValue(record.get(SHIFT_UUID));
    this.excludeStart = getSafeDateValue(record.get(EXCLUDE_START));
    this.excludeEnd = getSafeDateValue(record.get(EXCLUDE_END));
    this.includeStart = getSafeDateValue(record.get(INCLUDE_START));
    this.includeEnd = getSafeDateValue(record.get(INCLUDE_END));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // UUIDs are set as UUID objects, and each date is written as epoch milliseconds or as null
    // when unset, so new Date(1500) becomes 1500L.
    return new GenericRecordBuilder(getSchema())
        .set(EXCLUSION_UUID, this.getExclusionUuid())
        .set(SHIFT_UUID, this.getShiftUuid())
        .set(
            EXCLUDE_START,
            this.getExcludeStart() != null ? this.getExcludeStart().getTime() : null)
        .set(EXCLUDE_END, this.getExcludeEnd() != null ? this.getExcludeEnd().getTime() : null)
        .set(
            INCLUDE_START,
            this.getIncludeStart() != null ? this.getIncludeStart().getTime() : null)
        .set(INCLUDE_END, this.getIncludeEnd() != null ? this.getIncludeEnd().getTime() : null)
        .build();
  }
}
