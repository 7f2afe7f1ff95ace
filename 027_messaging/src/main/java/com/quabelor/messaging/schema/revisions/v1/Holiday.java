/*
 * Converts a holiday between this Lombok data object and an Avro GenericRecord, reading id, name,
 * country and recurrence by name in the constructor and writing them back in getGenericRecord. The
 * recurrence is held only as the XAvroGenericRecord interface, so any recurrence record type fits
 * there, and it is turned back into a record through its own getGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * A holiday: its name, the country it belongs to (if any) and the rule giving its dates, held as
 * one of the recurrence records of this package (OnceRecurrence, YearlyRecurrence,
 * MonthlyDayOfWeekRecurrence, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Holiday implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String COUNTRY_FIELD = "country";
    private static final String RECURRENCE_FIELD = "recurrence";

    @NonNull
    private UUID id;
    private String name;
    private String country;
    private XAvroGenericRecord recurrence;

    public Holiday(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
        this.name = getSafeStringValue(record.get(NAME_FIELD));
        this.country = getSafeStringValue(record.get(COUNTRY_FIELD));
        // The recurrence class is named by the schema of the nested record.
        try {
            this.recurrence = getSafeReferenceValue(record.get(RECURRENCE_FIELD));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find class specified for holiday recurrence", e);
        }
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(NAME_FIELD, getName())
                .set(COUNTRY_FIELD, getCountry())
                .set(RECURRENCE_FIELD, getRecurrence() == null ? null : getRecurrence().getGenericRecord())
                .build();
    }
}
