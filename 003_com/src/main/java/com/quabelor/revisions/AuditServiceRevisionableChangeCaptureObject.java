package com.quabelor.revisions;

// SKELETON
public interface AuditServiceRevisionableChangeCaptureObject {
}
