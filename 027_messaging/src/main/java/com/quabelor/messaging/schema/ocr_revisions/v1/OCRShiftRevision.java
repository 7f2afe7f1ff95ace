/*
 * Immutable revision message for one shift in a group, carrying the shared org, message and time
 * header.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class OCRShiftRevision extends OCRRevisionBase {
    @NonNull
    protected final UUID shiftId;
    @NonNull
    protected final UUID groupId;

    @Builder
    public OCRShiftRevision(@NonNull UUID shiftId, @NonNull UUID groupId, @NonNull UUID orgId, @NonNull UUID msgId, @NonNull Date at) {
        // Tags the message ShiftRevision; all five arguments are null-checked before this runs.
        super(OCRRevisionType.ShiftRevision, orgId, msgId, at);
        this.shiftId = shiftId;
        this.groupId = groupId;
    }
}
