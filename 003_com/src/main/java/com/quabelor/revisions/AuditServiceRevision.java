/*
 * Holds one queued change. The operation and object are fixed at construction, while the enqueue
 * time is set afterwards through setEnqueueTime.
 */
package com.quabelor.revisions;

/**
 * A change (insert, update or delete) of a revisionable object, waiting to be published, and when
 * it was queued.
 */
public class AuditServiceRevision {

    public enum Operation {
        INSERT,
        UPDATE,
        DELETE
    }

    private final Operation operation;
    private final AuditServiceRevisionableObject revisionableObject;
    /**
     * Stays 0 until setEnqueueTime is called. GroupRevisionConverter uses it as both the
     * revision's date and its sequence, so it must be set before conversion.
     */
    private long enqueueTime;

    public AuditServiceRevision(Operation operation, AuditServiceRevisionableObject revisionableObject) {
        this.operation = operation;
        this.revisionableObject = revisionableObject;
    }

    public Operation getOperation() {
        return operation;
    }

    public AuditServiceRevisionableObject getRevisionableObject() {
        return revisionableObject;
    }

    /**
     * When the revision was queued, in ms.
     */
    public long getEnqueueTime() {
        return enqueueTime;
    }

    public void setEnqueueTime(long enqueueTime) {
        this.enqueueTime = enqueueTime;
    }
}
