/*
 * Shared immutable header for OCR revisions: a type tag, organization, message ID and timestamp,
 * null-checked by the Lombok constructor, whose parameter order the subclasses follow.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public abstract class OCRRevisionBase {
    @NonNull
    protected final OCRRevisionType TYPE;
    /**
     * Organization ID
     */
    @NonNull
    protected final UUID orgId;
    @NonNull
    protected final UUID msgId;
    @NonNull
    protected final Date at;
}
