package com.quabelor.scheduler.sdk;

import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;

/**
 * Stand-in for the client of the scheduling service, an outside service whose client library is not
 * available. The service is played in this JVM: a submitted job is kept under its customer and job
 * key (a later submit with the same key replaces it) and is run at each time of its trigger (from
 * the start time, by its Quartz cron expression, without end) by the worker given for its job name.
 */
public class SchedulingServiceSdk {

    private static final Log LOG = LogFactory.getLog(SchedulingServiceSdk.class);

    private final Map<String, Consumer<ScheduledJob>> workers;
    private final Map<String, ScheduledFuture<?>> scheduled = new HashMap<String, ScheduledFuture<?>>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduling-service");
        thread.setDaemon(true);
        return thread;
    });

    public SchedulingServiceSdk() {
        this(Collections.<String, Consumer<ScheduledJob>>emptyMap());
    }

    /** @param workers the workers that carry out the jobs, by job name */
    public SchedulingServiceSdk(Map<String, Consumer<ScheduledJob>> workers) {
        this.workers = new HashMap<String, Consumer<ScheduledJob>>(workers);
    }

    public void submit(ScheduledJob job, UUID customerId) {
        final CronExpression cron;
        try {
            cron = new CronExpression(job.getTrigger().getCron());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression of job " + job.getJobKey(), e);
        }
        String key = customerId + "/" + job.getJobKey();
        synchronized (scheduled) {
            ScheduledFuture<?> earlier = scheduled.remove(key);
            if (earlier != null) {
                earlier.cancel(false);
            }
            scheduleNext(key, job, cron, Date.from(job.getTrigger().getStartTime()));
        }
    }

    /** Schedules the next run of the job at or after the given time; the caller holds the lock on scheduled. */
    private void scheduleNext(final String key, final ScheduledJob job, final CronExpression cron, Date notBefore) {
        final Date next = cron.getNextValidTimeAfter(new Date(Math.max(notBefore.getTime(), System.currentTimeMillis()) - 1));
        if (next == null) {
            return;
        }
        final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<ScheduledFuture<?>>();
        self.set(timer.schedule(() -> {
            synchronized (scheduled) {
                // a run of a job that was replaced meanwhile is dropped
                if (scheduled.get(key) != self.get()) {
                    return;
                }
            }
            run(job);
            synchronized (scheduled) {
                if (scheduled.get(key) == self.get()) {
                    scheduleNext(key, job, cron, new Date(next.getTime() + 1000));
                }
            }
        }, Math.max(0, next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
        scheduled.put(key, self.get());
    }

    private void run(ScheduledJob job) {
        Consumer<ScheduledJob> worker = workers.get(job.getJobName());
        if (worker == null) {
            LOG.warn("No worker runs jobs named " + job.getJobName() + "; job " + job.getJobKey() + " not run");
            return;
        }
        try {
            worker.accept(job);
        } catch (RuntimeException e) {
            LOG.error("Job " + job.getJobKey() + " failed", e);
        }
    }
}
