/*
 * A revision that carries a Plan and converts to and from an Avro GenericRecord; the base class
 * handles the shared revision fields, and this class adds the nested plan under the "plan" key.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.revisions.RevisionBase;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@NoArgsConstructor
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class PlanRevision extends RevisionBase {

    private static final String PLAN_FIELD = "plan";

    @NonNull
    private Plan plan;

    @Builder
    public PlanRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull Plan plan) {
        super(id, at, sequence, operation, by);

        this.plan = plan;
    }

    /**
     * Shallow copy: the new revision shares the same Plan instance as the source.
     */
    public PlanRevision(@NonNull PlanRevision other) {
        super(other);
        plan = other.getPlan();
    }

    /**
     * The "plan" field must hold a nested record, which is cast and wrapped in a new Plan.
     */
    public PlanRevision(@NonNull GenericRecord record) {
        super(record);
        plan = new Plan((GenericRecord)record.get(PLAN_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return getGenericRecordBuilder()
                .set(PLAN_FIELD, getPlan().getGenericRecord())
                .build();
    }
}
