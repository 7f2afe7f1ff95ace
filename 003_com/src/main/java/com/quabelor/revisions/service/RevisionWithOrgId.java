/*
 * Immutable holder returned by GroupRevisionConverter; both fields are set once, in the
 * constructor.
 */
package com.quabelor.revisions.service;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

/**
 * A revision record ready to publish and the organization (customer) uuid it is keyed by.
 */
public class RevisionWithOrgId {

    /**
     * A UUID despite the name; GroupRevisionConverter fills it from the organization's customer
     * id.
     */
    private final UUID orgId;
    private final XAvroGenericRecord record;

    public RevisionWithOrgId(UUID orgId, XAvroGenericRecord record) {
        this.orgId = orgId;
        this.record = record;
    }

    public UUID getOrgId() {
        return orgId;
    }

    public XAvroGenericRecord getRecord() {
        return record;
    }
}
