/*
 * Holds everything that a Writer and the worker pools share for one Redis-backed job system. The
 * steps run in this order: open connects a JedisPool, setXStream supplies the serializer for job
 * data, and writers and workers then borrow connections through getConnection. Listeners are kept
 * in per-queue lists. Worker pools register so that close can shut them down before the connection
 * is released. The static key and score helpers fix the Redis layout, so every reader and writer
 * builds the same names.
 */
package com.quabelor.qless;

import com.thoughtworks.xstream.XStream;
import com.quabelor.qless.job.JobProcessResultListener;
import com.quabelor.qless.worker.WorkerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The connection of a set of job queues to their Redis server, the XStream that turns job data into
 * text, the listeners of each queue and the worker pools working on them.
 *
 * <p>Layout in Redis, for queue q and job id j: the hash {@code ql:j:j} holds the job (class,
 * queue, priority, retries left, data, state); the sorted set {@code ql:q:q-waiting} holds the
 * jobs ready to run, highest priority first and then oldest first; the sorted set
 * {@code ql:q:q-scheduled} holds delayed jobs by the time they become ready; the list
 * {@code ql:q:q-failed} holds the jobs that failed with no retry left.</p>
 */
public class Context {

    private static final String PREFIX = "ql:";

    /**
     * Volatile, so a pool swapped in by open, or set to null by close, is seen by threads calling
     * getConnection without taking the lock.
     */
    private volatile JedisPool pool;
    private volatile XStream xstream;
    /**
     * The map and its lists are concurrent, so listeners can be added while workers read them.
     */
    private final Map<String, List<JobProcessResultListener>> listeners = new ConcurrentHashMap<String, List<JobProcessResultListener>>();
    /**
     * Copy-on-write, so close can iterate the list while another thread registers a pool.
     */
    private final List<WorkerPool> workerPools = new CopyOnWriteArrayList<WorkerPool>();

    public Context() {
        super();
    }

    /**
     * Connects to the Redis server; a connection opened before is closed first.
     */
    public synchronized void open(RedisConfig config) {
        JedisPool old = this.pool;
        // The new pool is in place before the old one is closed, so getConnection never sees null
        // between the two steps.
        this.pool = new JedisPool(new GenericObjectPoolConfig<Jedis>(), config.getHost(), config.getPort(), config.getTimeout(),
            config.getPassword(), config.getDatabase());
        if (old != null) {
            old.close();
        }
    }

    public void setXStream(XStream xstream) {
        this.xstream = xstream;
    }

    public XStream getXStream() {
        return xstream;
    }

    public void addJobProcessResultListener(String queueName, JobProcessResultListener listener) {
        List<JobProcessResultListener> queueListeners = listeners.get(queueName);
        if (queueListeners == null) {
            // If two threads both find no list, putIfAbsent keeps only one list, and the re-read
            // below makes sure both threads add to that same one.
            listeners.putIfAbsent(queueName, new CopyOnWriteArrayList<JobProcessResultListener>());
            queueListeners = listeners.get(queueName);
        }
        queueListeners.add(listener);
    }

    public List<JobProcessResultListener> getJobProcessResultListeners(String queueName) {
        List<JobProcessResultListener> queueListeners = listeners.get(queueName);
        // A queue with no listeners gets a new empty list that is not stored, so adding to it
        // registers nothing.
        return queueListeners == null ? new ArrayList<JobProcessResultListener>() : queueListeners;
    }

    /**
     * Stops the worker pools of this context and closes the connection.
     */
    public synchronized void close() {
        // The worker pools are stopped before the connection pool is closed, while they can still
        // reach Redis.
        for (WorkerPool workerPool : workerPools) {
            workerPool.shutdown();
        }
        workerPools.clear();
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    /**
     * A connection; the caller closes it (which hands it back).
     *
     * @throws IllegalStateException when the context is not open
     */
    public Jedis getConnection() {
        // The pool is read once into a local, so a close on another thread cannot set it to null
        // between the check and the getResource call.
        JedisPool current = pool;
        if (current == null) {
            throw new IllegalStateException("The job queue context is not open");
        }
        return current.getResource();
    }

    public void registerWorkerPool(WorkerPool workerPool) {
        workerPools.add(workerPool);
    }

    public static String jobKey(String jid) {
        return PREFIX + "j:" + jid;
    }

    public static String waitingKey(String queueName) {
        return PREFIX + "q:" + queueName + "-waiting";
    }

    public static String scheduledKey(String queueName) {
        return PREFIX + "q:" + queueName + "-scheduled";
    }

    public static String failedKey(String queueName) {
        return PREFIX + "q:" + queueName + "-failed";
    }

    /**
     * The score of a waiting job: jobs of higher priority come first, and among equal priorities the
     * one that became ready first.
     */
    public static double waitingScore(int priority, long readyMillis) {
        // Lower scores sort first. For example, priority 1 ready at 5000 scores -1.0e13 + 5000,
        // which is below any priority-0 score such as 3000; for equal priorities the earlier ready
        // time scores lower. The priority only outweighs the ready time while readyMillis stays
        // below 1.0e13.
        return -((double) priority) * 1.0e13 + readyMillis;
    }
}
