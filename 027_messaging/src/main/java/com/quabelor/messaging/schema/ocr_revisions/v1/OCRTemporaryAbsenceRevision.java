/*
 * Immutable revision message describing a member's temporary absence: its period, the operation
 * applied, and optionally a replacement and a group, over the shared header.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class OCRTemporaryAbsenceRevision extends OCRRevisionBase {
    @NonNull
    protected final UUID memberId;
    @NonNull
    protected final UUID temporaryAbsenceId;
    @NonNull
    protected final Date startDate;
    @NonNull
    protected final Date endDate;
    @NonNull
    protected final Operation operation;
    protected final UUID replacementId;
    protected final UUID groupId;

    @Builder
    public OCRTemporaryAbsenceRevision(@NonNull UUID memberId, @NonNull UUID temporaryAbsenceId, @NonNull Date startDate, @NonNull Date endDate, @NonNull Operation operation, UUID replacementId, UUID groupId, @NonNull UUID orgId, @NonNull UUID msgId, @NonNull Date at) {
        // The type tag is fixed to TemporaryAbsenceRevision; callers cannot choose it.
        super(OCRRevisionType.TemporaryAbsenceRevision, orgId, msgId, at);
        this.memberId = memberId;
        this.groupId = groupId;
        this.temporaryAbsenceId = temporaryAbsenceId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.operation = operation;
        this.replacementId = replacementId;
    }
}
