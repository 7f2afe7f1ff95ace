package com.quabelor.revisions;

// SKELETON
public class AuditServiceRevision {
}
