/*
 * Collects index and delete jobs in a concurrent queue and sends them to Elasticsearch as one bulk
 * request. A flush happens either when addJob pushes the queue to maxNumberDocuments or when a
 * timer task fires. The timer runs a self-rescheduling Worker, first after two minutes and then
 * interval milliseconds after each run ends. Failures on the timer thread cannot reach a caller,
 * so their document ids are stored in failedIds and thrown as a BulkException on the next addJob.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.mitebex.apex.dao.nosql.LogMessages;
import com.mitebex.apex.dao.nosql.esclient.core.Bulk;
import com.mitebex.apex.dao.nosql.esclient.core.BulkResult;
import com.mitebex.apex.dao.nosql.esclient.core.Delete;
import com.mitebex.apex.dao.nosql.esclient.core.Index;
import com.mitebex.apex.dao.nosql.esclient.exception.BulkException;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * ESBulkQueue takes in ESBulkQueueJobs, and batches them into a single
 * ElasticSearch bulk job every interval milliseconds or until the queue
 * count reaches a certain number.
 */
public class ESBulkQueue {

	private static final LogProxy logProxy = new LogProxy(ESBulkQueue.class);

	private final ESClientFactory clientFactory;
	private final Timer timer;
	private final long interval;
	private final int maxNumberDocuments;

	private final Queue<ESBulkQueueJob> queue = new ConcurrentLinkedQueue<ESBulkQueueJob>();
	/**
	 * Guarded by the synchronized processBulkException and processFailedIds. Holds ids from
	 * timer-thread failures until the next addJob reports them.
	 */
	private final List<String> failedIds = new ArrayList<String>();

	public class Worker extends TimerTask {
		@Override
		public void run() {
			try {
				if (!queue.isEmpty()) {
					doWork();
				}
			} catch (BulkException ex) {
				processBulkException(ex);
				return;
			} catch (Exception ex) {
				logProxy.logError(LogMessages.FAILED_BULK_OPERATION,
						ex.getMessage());
				return;
			} finally {
				// Runs even after the return in either catch block, so one failed run never stops
				// the cycle; only stop() ends it.
				timer.schedule(new Worker(), interval);
			}
		}
	}

	public ESBulkQueue(ESClientFactory clientFactory, long interval,
			int maxNumberDocuments) {
		this.clientFactory = clientFactory;
		this.interval = interval;
		this.maxNumberDocuments = maxNumberDocuments;
		timer = new Timer();
	}

	public void addJob(ESBulkQueueJob job) throws Exception {
		queue.add(job);

		// With maxNumberDocuments of 100, the 100th queued job flushes the whole queue on the
		// caller's thread. A BulkException from that flush propagates straight to the caller.
		if (queue.size() >= maxNumberDocuments) {
			doWork();
		}

		// Reached only when the flush did not throw. It reports failures collected by the timer
		// thread, even if the job just added was itself accepted.
		processFailedIds();
	}

	public void initialScheduleJob() {
		// The first run waits 2 minutes, converted here to 120000 milliseconds.
		timer.schedule(new Worker(), TimeUnit.MILLISECONDS.convert(2,
				TimeUnit.MINUTES));
	}

	public void stop() {
		timer.cancel();
	}

	private void doWork() throws Exception {
		Bulk action = new Bulk();

		// Drains every job present, including ones other threads add during the loop. poll can
		// still return null if another drain emptied the queue first.
		while (!queue.isEmpty()) {
			ESBulkQueueJob job = queue.poll();
			if (job != null) {
				if (job instanceof ESIndexBulkQueueJob) {
					Index.Builder builder = new Index.Builder(
							job.getIndexName(), job.getTypeName(),
							((ESIndexBulkQueueJob) job).getData());
					action.addIndex(builder.build());
				} else if (job instanceof ESDeleteBulkQueueJob) {
					Delete.Builder builder = new Delete.Builder(
							job.getIndexName(), job.getTypeName(),
							((ESDeleteBulkQueueJob) job).getId());
					action.addDelete(builder.build());
				}
			}
		}

		// Skips the network call when nothing was queued or no job matched a known type.
		if (!action.isIndexEmpty() || !action.isDeleteEmpty()) {
			BulkResult r = getClientFactory().getESClient().bulk(action);

			if (!r.isOk()) {
				throw new BulkException(
						logProxy.logString(
								LogMessages.PARTIAL_FAILED_BULK_OPERATION),
								r.getFailedIds());
			}
		}
	}

	private ESClientFactory getClientFactory() {
		return this.clientFactory;
	}

	private synchronized void processBulkException(BulkException ex) {
		failedIds.addAll(ex.getFailedIds());
	}

	private synchronized void processFailedIds() throws Exception {
		if (!failedIds.isEmpty()) {
			List<String> fids = new ArrayList<String>(failedIds);
			failedIds.clear();
			throw new BulkException(
					logProxy.logString(LogMessages.PARTIAL_FAILED_BULK_OPERATION),
					fids);
		}
	}
}
