/*
 * Five constants, one for each revision kind; their order fixes each ordinal, so adding a constant
 * anywhere but the end shifts the ordinals after it.
 */
package com.quabelor.messaging.schema.ocr_revisions.v1;

/**
 * Kind of change an OCR revision message carries; each OCR revision class passes its own constant.
 */
public enum OCRRevisionType {
    OCRConfigRevision,
    GroupRevision,
    ShiftMemberRevision,
    ShiftRevision,
    TemporaryAbsenceRevision
}
