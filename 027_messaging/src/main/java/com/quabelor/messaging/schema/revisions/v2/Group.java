/*
 * Maps one Avro group record to a mutable Java object and back. The GenericRecord constructor
 * reads each field by the name constants below through helpers inherited from XAvroGenericRecord,
 * and getGenericRecord writes the same names into a builder over getSchema(), so both directions
 * share one set of keys. Status and site are converted as an enum and a nested record, and the
 * other fields pass through as they are.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * DTO class wrapper for Avro Group schema.
 */
@lombok.Data
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@lombok.Builder
public class Group implements XAvroGenericRecord {

    /**
     * These names are the keys both for reading and for building records, so each must match a
     * field name in the schema from getSchema(), or GenericRecordBuilder.set rejects it.
     */
    private static final String ID = "id";
    private static final String TARGET_NAME = "targetName";
    private static final String STATUS = "status";
    private static final String EXTERNAL_KEY = "externalKey";
    private static final String EXTERNALLY_OWNED = "externallyOwned";
    private static final String TIMEZONE = "timezone";
    private static final String SITE = "site";
    private static final String ALLOW_DUPLICATES = "allowDuplicates";
    private static final String DESCRIPTION = "description";
    private static final String OBSERVED_BY_ALL = "observedByAll";
    private static final String USE_DEFAULT_DEVICES = "useDefaultDevices";

    /**
     * Lombok adds a null check for id to the generated setter and to the all-args constructor that
     * the builder calls.
     */
    private @lombok.NonNull
    UUID id;
    private String targetName;
    private RecipientStatus status;
    private String externalKey;
    private Boolean externallyOwned;
    private String timezone;
    private SiteReference site;
    private Boolean allowDuplicates;
    private String description;
    private Boolean observedByAll;
    private Boolean useDefaultDevices;

    /**
     * Copy constructor
     *
     * @param other Group object to use as source for the constructor
     */
    public Group(@lombok.NonNull Group other) {

        // Shallow copy: the UUID, enum and SiteReference instances are shared with other, not
        // duplicated.
        this.id = other.id;
        this.targetName = other.targetName;
        this.status = other.status;
        this.externalKey = other.externalKey;
        this.externallyOwned = other.externallyOwned;
        this.timezone = other.timezone;
        this.site = other.site;
        this.allowDuplicates = other.allowDuplicates;
        this.description = other.description;
        this.observedByAll = other.observedByAll;
        this.useDefaultDevices = other.useDefaultDevices;
    }

    /**
     * Generic record constructor.
     *
     * @param record to copy source values from.
     */
    public Group(@lombok.NonNull GenericRecord record) {
        // Each value goes through a getSafe helper of XAvroGenericRecord rather than a raw cast,
        // and site is rebuilt as a SiteReference from its nested record.
        this.id = getSafeUUIDValue(record.get(ID));
        this.targetName = getSafeStringValue(record.get(TARGET_NAME));
        this.status = getSafeEnumValue(RecipientStatus.class, record.get(STATUS));
        this.externalKey = getSafeStringValue(record.get(EXTERNAL_KEY));
        this.externallyOwned = getSafeBooleanValue(record.get(EXTERNALLY_OWNED));
        this.timezone = getSafeStringValue(record.get(TIMEZONE));
        this.site = getSafeReferenceValue(record.get(SITE), SiteReference.class);
        this.allowDuplicates = getSafeBooleanValue(record.get(ALLOW_DUPLICATES));
        this.description = getSafeStringValue(record.get(DESCRIPTION));
        this.observedByAll = getSafeBooleanValue(record.get(OBSERVED_BY_ALL));
        this.useDefaultDevices = getSafeBooleanValue(record.get(USE_DEFAULT_DEVICES));
    }

    /**
     * Returns a generic record for this class
     *
     * @return GenericRecord for this object
     */
    @Override
    public GenericRecord getGenericRecord() {
        // Status is passed through getGenericEnum, and site is turned into its own record when
        // present and left null otherwise. If a field's schema does not accept null, setting null
        // there makes the builder throw.
        return new GenericRecordBuilder(this.getSchema())
            .set(ID, this.getId())
            .set(TARGET_NAME, this.getTargetName())
            .set(STATUS, getGenericEnum(this.getStatus()))
            .set(EXTERNAL_KEY, this.getExternalKey())
            .set(EXTERNALLY_OWNED, this.getExternallyOwned())
            .set(TIMEZONE, this.getTimezone())
            .set(SITE, this.getSite() == null ? null : this.getSite().getGenericRecord())
            .set(ALLOW_DUPLICATES, this.getAllowDuplicates())
            .set(DESCRIPTION, this.getDescription())
            .set(OBSERVED_BY_ALL, this.getObservedByAll())
            .set(USE_DEFAULT_DEVICES, this.getUseDefaultDevices())
            .build();
    }

}
