/*
 * Immutable revision message linking a person to an OCR config, on top of the base org, message
 * and timestamp fields.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class OCRConfigRevision extends OCRRevisionBase {
    @NonNull
    protected final UUID personId;
    @NonNull
    protected final UUID ocrConfigId;

    @Builder
    public OCRConfigRevision(@NonNull UUID personId, @NonNull UUID ocrConfigId, @NonNull UUID orgId, @NonNull UUID msgId, @NonNull Date at) {
        super(OCRRevisionType.OCRConfigRevision, orgId, msgId, at);
        this.personId = personId;
        this.ocrConfigId = ocrConfigId;
    }
}
