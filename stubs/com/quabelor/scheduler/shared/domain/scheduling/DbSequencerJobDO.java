/*
 * Job value built only through Builder; each builder setter returns the builder for chaining,
 * build copies the fields as they stand, and a field never set stays null.
 */
package com.quabelor.scheduler.shared.domain.scheduling;

import java.util.UUID;

/**
 * Stand-in for the scheduling service's database sequencer job, built with a builder.
 */
public final class DbSequencerJobDO implements ScheduledJob {

    private final UUID id;
    private final String jobKey;
    private final String jobName;
    private final ScheduleTriggerDO trigger;

    private DbSequencerJobDO(Builder builder) {
        this.id = builder.id;
        this.jobKey = builder.jobKey;
        this.jobName = builder.jobName;
        this.trigger = builder.trigger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getJobKey() {
        return jobKey;
    }

    @Override
    public String getJobName() {
        return jobName;
    }

    @Override
    public ScheduleTriggerDO getTrigger() {
        return trigger;
    }

    public static final class Builder {
        private UUID id;
        private String jobKey;
        private String jobName;
        private ScheduleTriggerDO trigger;

        private Builder() {
        }

        public Builder useRandomId() {
            this.id = UUID.randomUUID();
            return this;
        }

        public Builder jobKey(String jobKey) {
            this.jobKey = jobKey;
            return this;
        }

        public Builder jobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        public Builder trigger(ScheduleTriggerDO trigger) {
            this.trigger = trigger;
            return this;
        }

        public DbSequencerJobDO build() {
            return new DbSequencerJobDO(this);
        }
    }
}
