/*
 * Immutable revision message tying a recipient to a shift within a group, tagged
 * ShiftMemberRevision and built through the Lombok builder.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class OCRShiftMemberRevision extends OCRRevisionBase {
    @NonNull
    protected final UUID shiftId;
    @NonNull
    protected final UUID recipientId;
    @NonNull
    protected final UUID groupId;

    @Builder
    public OCRShiftMemberRevision(@NonNull UUID shiftId, @NonNull UUID recipientId, @NonNull UUID groupId, @NonNull UUID orgId, @NonNull UUID msgId, @NonNull Date at) {
        // Base fields go up first, in the base constructor's order: type, org, message, time.
        super(OCRRevisionType.ShiftMemberRevision, orgId, msgId, at);
        this.shiftId = shiftId;
        this.recipientId = recipientId;
        this.groupId = groupId;
    }
}
