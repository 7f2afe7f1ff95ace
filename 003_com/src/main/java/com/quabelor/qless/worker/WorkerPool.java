/*
 * Runs a fixed set of daemon threads that poll one Redis-backed queue: each loop moves due
 * scheduled jobs into the waiting sorted set, pops the lowest-scored waiting job, runs it by
 * reflection, then deletes it, requeues it or records it as failed. Connections come from the
 * shared Context and are closed before the job code runs, so none is held while a job works. The
 * volatile running flag is shared by every worker and shutdown; clearing it ends each loop after
 * its current job.
 */
package com.quabelor.qless.worker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabelor.qless.Context;
import com.quabelor.qless.job.JobProcessResult;
import com.quabelor.qless.job.JobProcessResultListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.resps.Tuple;

/**
 * Worker threads that run the jobs of one queue, started when the pool is made and stopped with
 * {@link #shutdown()} or when the context is closed. Each worker moves the delayed jobs that are due
 * to the waiting jobs, takes the first waiting job, creates its job class and calls its
 * {@code process(Object...)} with the job's text arguments. A job succeeds when that returns a
 * successful JobProcessResult (or no result); otherwise it is run again while it has retries left
 * and then moved to the queue's failed jobs. The queue's listeners are told every result.
 */
public class WorkerPool {

    private static final Log LOGGER = LogFactory.getLog(WorkerPool.class);

    private static final Gson GSON = new Gson();
    /**
     * Pause after an empty poll or a failed loop, so idle workers do not query Redis without a
     * break.
     */
    private static final long IDLE_SLEEP_MILLIS = 500;
    /**
     * Upper bound on scheduled jobs moved per poll; any further due jobs are moved on later polls.
     */
    private static final int DUE_BATCH = 100;

    private final Context context;
    private final String queueName;
    private final List<Thread> workers = new ArrayList<Thread>();
    /**
     * Checked by every worker at the top of each loop; volatile so the write in shutdown is seen
     * by the worker threads.
     */
    private volatile boolean running = true;

    public WorkerPool(Context context, String queueName, int numberOfWorkers) {
        this.context = context;
        this.queueName = queueName;
        for (int i = 0; i < numberOfWorkers; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "qless-" + queueName + "-" + i);
            // Daemon threads do not keep the JVM alive, so a process that exits without shutdown
            // stops workers mid-job.
            worker.setDaemon(true);
            workers.add(worker);
        }
        context.registerWorkerPool(this);
        for (Thread worker : workers) {
            worker.start();
        }
    }

    /**
     * Stops the workers after the jobs they are running.
     */
    public void shutdown() {
        running = false;
        for (Thread worker : workers) {
            // Skipping the calling thread means a worker that calls shutdown does not wait the
            // full timeout on its own join.
            if (worker != Thread.currentThread()) {
                try {
                    // Waits at most 10 seconds per worker; a longer job is still running when
                    // shutdown returns.
                    worker.join(10000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops joining; running is already false, so
                    // the workers left still end on their own.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void work() {
        while (running) {
            try {
                if (!runNextJob()) {
                    Thread.sleep(IDLE_SLEEP_MILLIS);
                }
            } catch (InterruptedException e) {
                // An interrupt during a sleep ends this worker even while running is still true.
                return;
            } catch (RuntimeException e) {
                // Runtime failures, such as a Redis error, are logged and followed by the same
                // pause, so one bad poll does not end the worker.
                LOGGER.error("Job queue " + queueName + ": worker error", e);
                try {
                    Thread.sleep(IDLE_SLEEP_MILLIS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * @return false when no job was waiting
     */
    private boolean runNextJob() {
        String jid;
        Map<String, String> job;
        Jedis jedis = context.getConnection();
        try {
            promoteDueJobs(jedis);
            // zpopmin removes and returns the lowest-score member in one step, so two workers
            // never take the same job.
            Tuple next = jedis.zpopmin(Context.waitingKey(queueName));
            if (next == null) {
                return false;
            }
            jid = next.getElement();
            job = jedis.hgetAll(Context.jobKey(jid));
            jedis.hset(Context.jobKey(jid), "state", "running");
        } finally {
            jedis.close();
        }
        // A waiting id whose hash no longer exists is dropped, and true makes the worker poll
        // again without sleeping.
        if (job == null || job.isEmpty()) {
            return true;
        }

        JobProcessResult result = process(job);
        finish(jid, job, result);
        for (JobProcessResultListener listener : context.getJobProcessResultListeners(queueName)) {
            try {
                listener.jobProcessed(queueName, jid, result);
            } catch (RuntimeException e) {
                LOGGER.error("Job queue " + queueName + ": listener failed for job " + jid, e);
            }
        }
        return true;
    }

    private void promoteDueJobs(Jedis jedis) {
        long now = System.currentTimeMillis();
        // Scores in the scheduled set are read as millisecond times: members scored from 0 up to
        // now are due.
        List<String> due = jedis.zrangeByScore(Context.scheduledKey(queueName), 0, now, 0, DUE_BATCH);
        for (String jid : due) {
            // Only the worker whose removal succeeds moves the job, so it is moved once.
            if (jedis.zrem(Context.scheduledKey(queueName), jid) == 1) {
                String priority = jedis.hget(Context.jobKey(jid), "priority");
                jedis.hset(Context.jobKey(jid), "state", "waiting");
                // A missing priority counts as 0; a non-numeric one throws NumberFormatException,
                // which work logs.
                jedis.zadd(Context.waitingKey(queueName),
                    Context.waitingScore(priority == null ? 0 : Integer.parseInt(priority), now), jid);
            }
        }
    }

    private JobProcessResult process(Map<String, String> job) {
        try {
            // data holds a JSON array of strings; a missing field gives null, handled below as no
            // arguments.
            List<String> arguments = GSON.fromJson(job.get("data"), new TypeToken<List<String>>() { }.getType());
            Class<?> jobClass = Class.forName(job.get("klass"));
            Object instance = jobClass.getDeclaredConstructor().newInstance();
            // Only a public process(Object[]) method, declared or inherited, is found; without one
            // the job fails with NoSuchMethodException below.
            Method process = jobClass.getMethod("process", Object[].class);
            Object[] data = arguments == null ? new Object[0] : arguments.toArray(new Object[arguments.size()]);
            // Wrapping the array makes invoke pass it as the single varargs parameter instead of
            // spreading it.
            Object result = process.invoke(instance, new Object[] { data });
            if (result instanceof JobProcessResult) {
                return (JobProcessResult) result;
            }
            return new JobProcessResult(true, null);
        } catch (InvocationTargetException e) {
            // The cause is what the job's process method threw, so the failure message names that
            // exception.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            LOGGER.error("Job queue " + queueName + ": job failed", cause);
            return new JobProcessResult(false, String.valueOf(cause));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Job queue " + queueName + ": job could not be run", e);
            return new JobProcessResult(false, String.valueOf(e));
        }
    }

    private void finish(String jid, Map<String, String> job, JobProcessResult result) {
        Jedis jedis = context.getConnection();
        try {
            if (result.isSuccess()) {
                jedis.del(Context.jobKey(jid));
                return;
            }
            // With remaining at 2, failures requeue at 1 and 0 and the third moves the job to
            // failed at -1; a missing field starts at 0, so it fails at once.
            long remaining = jedis.hincrBy(Context.jobKey(jid), "remaining", -1);
            if (remaining >= 0) {
                String priority = job.get("priority");
                jedis.hset(Context.jobKey(jid), "state", "waiting");
                jedis.zadd(Context.waitingKey(queueName),
                    Context.waitingScore(priority == null ? 0 : Integer.parseInt(priority), System.currentTimeMillis()), jid);
            } else {
                jedis.hset(Context.jobKey(jid), "state", "failed");
                jedis.hset(Context.jobKey(jid), "failure", String.valueOf(result.getMessage()));
                // lpush keeps the newest failure at the head of the list.
                jedis.lpush(Context.failedKey(queueName), jid);
            }
        } finally {
            jedis.close();
        }
    }
}
