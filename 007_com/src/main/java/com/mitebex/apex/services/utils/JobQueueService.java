/*
 * Declares the job queue behind notification delivery. It is given the job server host, port,
 * database, timeout and password, queues delivery messages and responses on two named queues,
 * builds a worker pool for each queue with a listener for job results, rebuilds messages from
 * their string form, and is closed at the end.
 */
package com.mitebex.apex.services.utils;

import com.mitebex.apex.services.AllWindowsExpiredException;
import com.mitebex.apex.model.messaging.NotificationDeliveryMessage;
import com.mitebex.apex.model.messaging.NotificationResponseMessage;
import com.quabelor.qless.job.JobProcessResultListener;
import com.quabelor.qless.worker.WorkerPool;

public interface JobQueueService {

    void initial();

    /**
     * Takes all five connection values at once; the setters below take the same values one by one.
     */
    void configure(String jobServerHost, int jobServerPort, int jobDBTimeout, String jobDBPassword, int jobDatabase);

    long queue(NotificationDeliveryMessage deliveryMessage) throws AllWindowsExpiredException;

    void queueResponse(NotificationResponseMessage responseMessage) throws Exception;

    WorkerPool createWorkerPool(int numberOfWorkers, JobProcessResultListener jobProcessResultListener);

    WorkerPool createResponseWorkerPool(int numberOfWorkers, JobProcessResultListener jobProcessResultListener);

    /**
     * Turn the string form of a queued item back into a delivery message or a response message.
     */
    NotificationDeliveryMessage deSerializeMessage(String message);

    NotificationResponseMessage deSerializeResponse(String message);

    void close();

    void setJobServerHost(String jobServerHost);

    void setJobServerPort(int jobServerPort);

    void setJobDBTimeout(int jobDBTimeout);

    void setJobDBPassword(String jobDBPassword);

    void setJobDatabase(int jobDatabase);

    String getMessageQueueName();

    void setMessageQueueName(String messageQueueName);

    String getResponseQueueName();

    void setResponseQueueName(String responseQueueName);

    String getDeviceResponseUrl();

    void setDeviceResponseUrl(String deviceResponseUrl);
}
