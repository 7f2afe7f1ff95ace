/*
 * Writes one job per enqueue call. It checks the arguments, turns the data into text, builds the
 * job hash, and then stores the hash and adds the job id to either the waiting or the scheduled
 * sorted set of the queue, using the key and score helpers in Context. It needs an open Context,
 * and it needs an XStream whenever any data argument is not a String.
 */
package com.quabelor.qless.queue;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.quabelor.qless.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Puts jobs into one queue of a context.
 */
public class Writer {

    /**
     * A single Gson is shared by all writers and threads; Gson instances can be used from several
     * threads at once.
     */
    static final Gson GSON = new Gson();

    private final Context context;
    private final String queueName;

    public Writer(Context context, String queueName) {
        this.context = context;
        this.queueName = queueName;
    }

    /**
     * Puts a job into the queue.
     *
     * @param priority        jobs of higher priority run first
     * @param jid             the job id, or null for a new one
     * @param delaySeconds    how long the job waits before it can run; 0 or less for no wait
     * @param retries         how often the job is run again after it fails
     * @param tags            tags kept with the job, or null
     * @param dependsOn       ids of jobs that must complete first; not supported, must be null or
     *                        empty
     * @param jobClassName    the class whose {@code process(Object...)} runs the job; it needs a
     *                        no-argument constructor
     * @param data            the job's arguments; each is handed to the job as text: a String as
     *                        it is, anything else as the XML of the context's XStream
     * @return the job id
     */
    public String enqueue(int priority, String jid, int delaySeconds, int retries, String[] tags, String[] dependsOn,
                          String jobClassName, Object[] data) {
        if (dependsOn != null && dependsOn.length > 0) {
            // This check comes first, so a rejected call writes nothing to Redis.
            throw new IllegalArgumentException("Job dependencies are not supported");
        }
        // A new id is a random UUID with its dashes removed, giving 32 hex characters.
        String id = jid != null ? jid : UUID.randomUUID().toString().replace("-", "");

        List<String> arguments = new ArrayList<String>();
        if (data != null) {
            XStream xstream = context.getXStream();
            for (Object argument : data) {
                // A null argument is kept as a null entry; the cast is valid for null.
                if (argument == null || argument instanceof String) {
                    arguments.add((String) argument);
                } else if (xstream != null) {
                    arguments.add(xstream.toXML(argument));
                } else {
                    // This throws before any Redis write, so a failed serialization leaves no
                    // partial job behind.
                    throw new IllegalStateException("No XStream set to serialize " + argument.getClass().getName());
                }
            }
        }

        Map<String, String> job = new HashMap<String, String>();
        job.put("klass", jobClassName);
        job.put("queue", queueName);
        job.put("priority", String.valueOf(priority));
        job.put("retries", String.valueOf(retries));
        // The retries still left start equal to the retries allowed.
        job.put("remaining", String.valueOf(retries));
        job.put("data", GSON.toJson(arguments));
        // Null tags are stored as an empty JSON array, so readers always find an array.
        job.put("tags", GSON.toJson(tags == null ? new String[0] : tags));

        long now = System.currentTimeMillis();
        Jedis jedis = context.getConnection();
        try {
            // A delay of 0 or less takes the waiting branch, and the job can be taken at once.
            if (delaySeconds > 0) {
                job.put("state", "scheduled");
                // The hash is written before the id is added to a sorted set, so a reader that
                // finds the id there can also read the job.
                jedis.hset(Context.jobKey(id), job);
                // The score is the time the job becomes ready; for example, now = 1000 and a delay
                // of 30 give 31000. Multiplying by 1000L is done in long, so large delays do not
                // overflow int.
                jedis.zadd(Context.scheduledKey(queueName), now + delaySeconds * 1000L, id);
            } else {
                job.put("state", "waiting");
                jedis.hset(Context.jobKey(id), job);
                // Ordered by priority first and then by enqueue time; see Context.waitingScore.
                jedis.zadd(Context.waitingKey(queueName), Context.waitingScore(priority, now), id);
            }
        } finally {
            // Closing the Jedis hands it back to the pool, even when a write throws.
            jedis.close();
        }
        return id;
    }
}
