/*
 * Declares get and set pairs for the organization uuid and the last updater's uuid that change
 * capture reads from an entity.
 */
package com.quabelor.revisions;

import java.util.UUID;

/**
 * An entity whose stored rows carry the uuid of their organization and of the user who changed them
 * last, for change capture.
 */
public interface AuditServiceRevisionableChangeCaptureObject {

    UUID getOrgUuid();

    void setOrgUuid(UUID orgUuid);

    UUID getUpdatedByUuid();

    void setUpdatedByUuid(UUID updatedByUuid);
}
