/*
 * Wraps a Plan in a revision envelope whose id, timestamp, sequence, operation and author are held
 * by RevisionBase, and converts it to and from an Avro GenericRecord. Each constructor fills the
 * base fields first and then sets plan. getGenericRecord takes the base's record builder and adds
 * the nested plan record to it.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Deprecated
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class PlanRevision extends RevisionBase {

    final private static String PLAN_FIELD = "plan";

    @NonNull
    private Plan plan;

    @Builder
    public PlanRevision(UUID id, Date at, Long sequence, Operation operation,
            com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull Plan plan){
        super(id, at, sequence, operation, by);
        this.plan = plan;
    }

    public PlanRevision(@NonNull PlanRevision other) {
        super(other);
        this.plan = other.getPlan();
    }

    public PlanRevision(@NonNull GenericRecord record) {
        super(record);
        // The plan field must hold a nested record; it is cast to GenericRecord and wrapped in a
        // new Plan.
        this.plan = new com.quabelor.messaging.schema.revisions.v1.Plan((GenericRecord)record.get(PLAN_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder().set(PLAN_FIELD, getPlan().getGenericRecord()).build();
    }
}
