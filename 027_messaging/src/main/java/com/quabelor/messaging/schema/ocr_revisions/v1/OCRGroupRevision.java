/*
 * Immutable revision message naming one group, built through the Lombok builder; the constructor
 * fixes its type as GroupRevision.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class OCRGroupRevision extends OCRRevisionBase {
    @NonNull
    protected final UUID groupId;

    @Builder
    public OCRGroupRevision(@NonNull UUID groupId, @NonNull UUID orgId, @NonNull UUID msgId, @NonNull Date at) {
        // The type is fixed here, so builders never supply it.
        super(OCRRevisionType.GroupRevision, orgId, msgId, at);
        this.groupId = groupId;
    }
}
