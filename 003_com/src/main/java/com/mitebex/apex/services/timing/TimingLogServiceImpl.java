/*
 * Collects timing logs from callers into a bounded queue. A background thread saves them in
 * batches, and a second thread turns each closed event's logs into per-notification timing
 * statistics. inject feeds logQueue, and LogSavingThread drains it through processLog, saving
 * batches with timingLogDAO. An EVENT_CLOSED log makes it flush and pass that log to
 * statisticsQueue. StatisticCalculatingThread then reloads the event's logs, builds one history
 * per delivered notification, turns it into a timeline of intervals and sums them by type. Both
 * threads start in the constructor but read the DAO fields only when they save or calculate.
 */
package com.mitebex.apex.services.timing;

import com.mitebex.apex.dao.hibernate.TimingLogDAO;
import com.mitebex.apex.dao.jdbc.NotificationTimingDAO;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimingLogServiceImpl implements TimingLogService
{

	private static final Logger LOGGER = Logger.getLogger(TimingLogServiceImpl.class);

	/**
	 * Shared by the injecting callers and LogSavingThread, and bounded at queueSize.
	 */
	private final BlockingQueue<TimingLog> logQueue;

	/**
	 * Filled only with EVENT_CLOSED logs by LogSavingThread and drained by
	 * StatisticCalculatingThread. When it is full, add throws and that closing log is never
	 * processed.
	 */
	private final BlockingQueue<TimingLog> statisticsQueue;

	private final int batchSize;

	private final boolean enableTimingLog;

	private TimingLogDAO timingLogDAO;

	private NotificationTimingDAO notificationTimingDAO;

	/**
	 * queueSize must be at least 1, since ArrayBlockingQueue rejects smaller capacities.
	 */
	public TimingLogServiceImpl(final int queueSize, final int batchSize, final boolean enableTimingLog)
	{
		this.batchSize = batchSize;
		this.enableTimingLog = enableTimingLog;
		this.logQueue = new ArrayBlockingQueue<TimingLog>(queueSize);
		this.statisticsQueue = new ArrayBlockingQueue<TimingLog>(queueSize);
		new LogSavingThread().start();
		new StatisticCalculatingThread().start();
	}

	public void setTimingLogDAO(final TimingLogDAO timingLogDAO)
	{
		this.timingLogDAO = timingLogDAO;
	}

	public void setNotificationTimingDAO(final NotificationTimingDAO notificationTimingDAO)
	{
		this.notificationTimingDAO = notificationTimingDAO;
	}

	@Override
	public void inject(final TimingLog log)
	{
		if (!enableTimingLog)
		{
			return;
		}
		try
		{
			// A short timed offer comes first. If the queue stays full for more than 10 ms, put
			// blocks until the saving thread frees a slot, so a log is never dropped but the
			// caller can stall.
			final boolean offered = logQueue.offer(log, 10, TimeUnit.MILLISECONDS);
			if (!offered)
			{
				final long start = System.currentTimeMillis();
				logQueue.put(log);
				if (LOGGER.isDebugEnabled())
				{
					final long time = System.currentTimeMillis() - start;
					LOGGER.debug("Timing log queue was full, took " + time + " ms.");
				}
			}
		}
		catch (InterruptedException e)
		{
			LOGGER.error("Timing event injection was interrupted" + " while waiting on its queue, this event may have"
					+ " invalid timing data");
			// The log was not queued, and the caller gets an unchecked exception wrapping the
			// interrupt.
			throw new RuntimeException(e);
		}
	}

	private void flush(final List<TimingLog> batchEntries)
	{
		// If saveAll throws, clear is skipped, so the entries stay in the batch and are saved
		// again with the next flush.
		timingLogDAO.saveAll(batchEntries);
		batchEntries.clear();
	}

	private void processLog(final List<TimingLog> batchEntries) throws InterruptedException
	{
		// The two-second timeout means a partial batch is saved after two idle seconds.
		final TimingLog log = logQueue.poll(2, TimeUnit.SECONDS);
		if (log == null)
		{
			if (batchEntries.size() > 0)
			{
				flush(batchEntries);
			}
		}
		else if (log.getType().equals("EVENT_CLOSED"))
		{
			// The closing log itself is never added to a batch. Pending logs are flushed first so
			// that findAllForEvent on the statistics thread can see them.
			flush(batchEntries);
			statisticsQueue.add(log);
		}
		else
		{
			batchEntries.add(log);
			// A batchSize of 1 or less saves every log on its own.
			if (batchEntries.size() >= batchSize)
			{
				flush(batchEntries);
			}
		}
	}

	private void calculateStats(final Event event)
	{
		final List<TimingLog> logs = timingLogDAO.findAllForEvent(event);
		final Map<Long, List<TimingLog>> notificationHistories = assembleHistories(logs);
		final Map<Long, List<TimelineItem>> notificationTimelines = convertToTimeline(
				notificationHistories);
		for (Map.Entry<Long, List<TimelineItem>> entry : notificationTimelines.entrySet())
		{
			// Histories that could not be converted were already dropped, and empty timelines are
			// skipped here.
			if ((entry.getValue() != null) && (entry.getValue().size() > 0))
				saveAggregate(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds each item's duration to the bucket named by its description. An unknown description
	 * throws, which aborts the rest of this event's calculation.
	 */
	private void saveAggregate(final Long notificationId, final List<TimelineItem> timelineItems)
	{
		TimelineItem first = timelineItems.get(0);
		TimelineItem last = timelineItems.get(timelineItems.size() - 1);
		// For example, if the first item starts at 1000 and the last ends at 4500, the wall time
		// is 3500 ms.
		long totalWallTime = last.end.getTime() - first.start.getTime();
		long injectToStartResolutionTime = 0;
		long totalResolutionTime = 0;
		long totalEscalationDelay = 0;
		long totalTimeframeWait = 0;
		long totalDeviceDelay = 0;
		long deviceEngineQueueTime = 0;
		long totalDeliveryDelay = 0;
		long individualDeliveryTime = 0;
		long unaccountedTime = 0;
		long overlappingTimeline = 0;
		long totalEventSuspensionTime = 0;
		Long resolutionNodeId = null;
		Long deliveryNodeId = null;
		Date queueStartTime = null;
		Date queueEndTime = null;
		Date batchStartTime = null;
		boolean isSuspendEvent = false;
		TimelineItem previous = null;
		for (TimelineItem item : timelineItems)
		{
			long time = item.end.getTime() - item.start.getTime();
			if ("EVENT_INJECTED".equals(item.description))
			{
				injectToStartResolutionTime = time;
			}
			else if ("EVENT_RESOLUTION_STARTED".equals(item.description))
			{
				totalResolutionTime += time;
				resolutionNodeId = item.nodeId;
			}
			else if ("NOTIFICATION_RESOLVED".equals(item.description))
			{
				totalResolutionTime += time;
			}
			else if ("TIMEFRAME_SUSPENDED".equals(item.description))
			{
				totalTimeframeWait += time;
			}
			else if ("ESCALATION_SUSPENDED".equals(item.description))
			{
				totalEscalationDelay += time;
			}
			else if ("DEVICE_DELAY_SUSPENDED".equals(item.description))
			{
				totalDeviceDelay += time;
			}
			else if ("DEVICE_ENGINE_QUEUED".equals(item.description))
			{
				deviceEngineQueueTime += time;
				queueStartTime = item.start;
				queueEndTime = item.end;
			}
			else if ("PROTOCOL_PROVIDER_BATCH_STARTING".equals(item.description))
			{
				batchStartTime = item.start;
			}
			else if ("PROTOCOL_PROVIDER_DELIVERING".equals(item.description))
			{
				individualDeliveryTime = time;
				// Measured from the start of the batch, so a PROTOCOL_PROVIDER_BATCH_STARTING item
				// must come earlier in the timeline. Otherwise batchStartTime is null and this
				// throws a NullPointerException.
				totalDeliveryDelay = item.end.getTime() - batchStartTime.getTime();
				deliveryNodeId = item.nodeId;
			}
			else if ("EVENT_SUSPENDED".equals(item.description))
			{
				totalEventSuspensionTime += time;
				isSuspendEvent = true;
				// we're suspending, so the device engine queueing doesn't count for too!
				if (queueStartTime != null)
				{
					// Only the overlap with the queued interval is removed. For example, with a
					// queue of 100–300 and a suspension of 200–500, the overlap is 200–300, so 100
					// ms comes off.
					Date commonTimeStart = last(queueStartTime, item.start);
					Date commonTimeEnd = first(queueEndTime, item.end);
					if (commonTimeStart.before(commonTimeEnd))
					{
						deviceEngineQueueTime -= commonTimeEnd.getTime() - commonTimeStart.getTime();
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("Invalid event " + item.description);
			}
			// For example, if the previous item ends at 1000, a start of 1200 adds 200 to
			// unaccounted time, while a start of 900 adds 100 to overlap. After any
			// EVENT_SUSPENDED item, overlaps are no longer counted.
			long unaccounted = previous == null ? 0
					: (item.start.getTime() - previous.end.getTime());
			if (unaccounted > 0)
				unaccountedTime += unaccounted;
			if (unaccounted < 0)
			{
				if (!isSuspendEvent)
				{
					overlappingTimeline += -unaccounted;
				}
			}
			previous = item;
		}
		// A row is written only when the notification and both node ids were found.
		if ((notificationId != null) && (resolutionNodeId != null) && (deliveryNodeId != null))
		{
			notificationTimingDAO.saveStatistics(notificationId, resolutionNodeId, deliveryNodeId,
					totalWallTime, totalEventSuspensionTime, injectToStartResolutionTime,
					totalResolutionTime, totalEscalationDelay, totalDeviceDelay, totalTimeframeWait,
					deviceEngineQueueTime, totalDeliveryDelay, individualDeliveryTime,
					unaccountedTime, overlappingTimeline);
		}
		else
		{
			LOGGER.warn("Could not save timing statistics for live notification "
					+ notificationId + " using resolution node " + resolutionNodeId
					+ " and delivery node " + deliveryNodeId);
		}
	}

	/**
	 * Returns the earlier date and ignores a null argument. On a tie it returns b.
	 */
	private Date first(final Date a, final Date b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.before(b) ? a : b;
	}

	/**
	 * Returns the later date and ignores a null argument. On a tie it returns b.
	 */
	private Date last(final Date a, final Date b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.after(b) ? a : b;
	}

	/**
	 * Histories whose conversion returns null are left out of the result.
	 */
	private Map<Long, List<TimelineItem>> convertToTimeline(
			Map<Long, List<TimingLog>> notificationHistories)
	{
		Map<Long, List<TimelineItem>> map = new HashMap<Long, List<TimelineItem>>();
		for (Map.Entry<Long, List<TimingLog>> entry : notificationHistories.entrySet())
		{
			List<TimelineItem> timelineItems = convertToTimeline(entry.getValue());
			if (timelineItems != null)
				map.put(entry.getKey(), timelineItems);
		}
		return map;
	}

	/**
	 * Walks the sorted history and stops at the delivered log. A log with a duration becomes its
	 * own interval, plus a filler interval up to the next matching log when a gap remains. A log
	 * without a duration spans up to the next matching log.
	 */
	private List<TimelineItem> convertToTimeline(final List<TimingLog> logs)
	{
		final List<TimelineItem> timeline = new ArrayList<TimelineItem>(logs.size());
		TimelineItem previous = null;
		final int logsSize = logs.size();
		for (int i = 0; i < logsSize; i++)
		{
			TimingLog log = logs.get(i);
			// A resume log only closes the preceding suspension, so it adds no item of its own.
			if (log.getType().equals("EVENT_RESUMED"))
			{
				continue;
			}
			if (log.getType().equals("PROTOCOL_PROVIDER_DELIVERED"))
			{
				break;
			}
			Long nodeId = log.getNode() == null ? null : log.getNode().getId();
			if (log.getDuration() != null)
			{
				// For example, a create time of 1000 and a duration of 250 end at 1250. If the
				// match comes at 1400, a filler from 1250 to 1400 takes the previous item's
				// description.
				Date endDate = new Date(log.getCreateDate().getTime() + log.getDuration());
				TimelineItem timelineItem = new TimelineItem(log.getId(), log.getType(),
						log.getCreateDate(), endDate, nodeId);
				timeline.add(timelineItem);
				TimingLog match = findMatch(logs, i, log.getType());
				if ((match != null) && match.getCreateDate().after(endDate))
				{
					String description = previous == null ? match.getType() : previous.description;
					TimelineItem postItem = new TimelineItem(null, description, endDate,
							match.getCreateDate(), nodeId);
					timeline.add(postItem);
					previous = postItem;
				}
				else
				{
					previous = timelineItem;
				}
			}
			else
			{
				// A final log without a duration has no end yet, so the timeline built so far is
				// returned.
				if (i + 1 >= logsSize)
				{
					// if we get here, it's in progress at this point (interim history)
					return timeline;
				}
				TimingLog match = findMatch(logs, i, log.getType());
				// An unmatched interval invalidates the whole history, which the caller then
				// drops.
				if (match == null)
					return null;
				TimelineItem timelineItem = new TimelineItem(log.getId(), log.getType(),
						log.getCreateDate(), match.getCreateDate(), nodeId);
				timeline.add(timelineItem);
				previous = timelineItem;
			}
		}
		return timeline;
	}

	/**
	 * A suspension matches the next resume. Any other log matches the next log that is neither a
	 * suspension nor a resume. A resume log never matches anything.
	 */
	private TimingLog findMatch(List<TimingLog> logs, int logIdx, String type)
	{
		for (int idx = logIdx + 1; idx < logs.size(); idx++)
		{
			TimingLog match = logs.get(idx);
			String matchedType = match.getType();
			if (type.equals("EVENT_SUSPENDED") && matchedType.equals("EVENT_RESUMED"))
			{
				return match;
			}
			if (!(type.equals("EVENT_SUSPENDED") || type.equals("EVENT_RESUMED"))
					&& !(matchedType.equals("EVENT_SUSPENDED") || matchedType.equals("EVENT_RESUMED")))
			{
				return match;
			}
		}
		return null;
	}

	/**
	 * The four event-level types are copied into every history. Every other log is grouped by its
	 * notification id, so it is expected to carry a notification.
	 */
	private Map<Long, List<TimingLog>> assembleHistories(List<TimingLog> logs)
	{
		List<TimingLog> eventLogs = new ArrayList<TimingLog>(4);
		Map<Long, List<TimingLog>> notificationLogs = new HashMap<Long, List<TimingLog>>();
		// separate the logs into event and notification groups
		for (TimingLog log : logs)
		{
			if (log.getType().equals("EVENT_INJECTED")
					|| log.getType().equals("EVENT_RESOLUTION_STARTED")
					|| log.getType().equals("EVENT_SUSPENDED")
					|| log.getType().equals("EVENT_RESUMED"))
			{
				eventLogs.add(log);
			}
			else
			{
				long notificationId = log.getNotification().getId();
				List<TimingLog> sublist = notificationLogs.get(notificationId);
				if (sublist == null)
				{
					sublist = new ArrayList<TimingLog>();
					notificationLogs.put(notificationId, sublist);
				}
				sublist.add(log);
			}
		}
		// build a history per delivered notification, pulling in logs of its parent notifications
		Map<Long, List<TimingLog>> map = new HashMap<Long, List<TimingLog>>();
		// Each PROTOCOL_PROVIDER_DELIVERED log yields one history keyed by its notification. A
		// second delivered log for the same notification replaces the earlier entry.
		for (TimingLog log : logs)
		{
			if (log.getType().equals("PROTOCOL_PROVIDER_DELIVERED"))
			{
				List<TimingLog> history = new ArrayList<TimingLog>(15);
				history.addAll(eventLogs);
				long notificationId = log.getNotification().getId();
				addFiltered(notificationId, notificationLogs, history);
				// Sorting relies on TimingLog's natural ordering, which convertToTimeline needs to
				// be chronological.
				Collections.sort(history);
				map.put(notificationId, history);
			}
		}
		return map;
	}

	/**
	 * Walks up the parent chain one level at a time. It adds the notification's logs, then the
	 * logs of each one's parent notification, and stops when no parent has logs.
	 */
	private void addFiltered(long notificationId, Map<Long, List<TimingLog>> notificationLogs,
			List<TimingLog> history)
	{
		Set<TimingLog> currentLogs = new HashSet<TimingLog>();
		// The delivered log belongs to this notification, so this list is present.
		currentLogs.addAll(notificationLogs.get(notificationId));
		Set<TimingLog> nextLogs = new HashSet<TimingLog>();
		while (!currentLogs.isEmpty())
		{
			history.addAll(currentLogs);
			for (TimingLog currentLog : currentLogs)
			{
				Notification parent = currentLog.getParent();
				if (parent != null && notificationLogs.containsKey(parent.getId()))
				{
					nextLogs.addAll(notificationLogs.get(parent.getId()));
				}
			}
			// The two sets are swapped so they can be reused. Clearing after the swap empties the
			// level that has just been processed.
			Set<TimingLog> temp = currentLogs;
			currentLogs = nextLogs;
			nextLogs = temp;
			nextLogs.clear();
		}
	}

	/**
	 * A fixed interval of the timeline. The id is null for filler intervals.
	 */
	private static class TimelineItem
	{
		public final Long id;

		public final String description;

		public final Date start;

		public final Date end;

		public final Long nodeId;

		private TimelineItem(final Long id, final String description, final Date start,
				final Date end, final Long nodeId)
		{
			this.id = id;
			this.description = description;
			this.start = start;
			this.end = end;
			this.nodeId = nodeId;
		}
	}

	private class LogSavingThread extends Thread
	{
		private LogSavingThread()
		{
			super("LogSavingThread");
		}

		@Override
		public void run()
		{
			// Only this thread touches the batch, so it needs no locking.
			final List<TimingLog> batchEntries = new ArrayList<TimingLog>(batchSize);
			while (true)
			{
				try
				{
					processLog(batchEntries);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the thread. A runtime failure is only logged, and the loop
					// carries on with any unsaved batch intact.
					LOGGER.warn("Timing log save thread was interrupted, "
							+ "maybe a shudown?  Stopping.");
					return;
				}
				catch (RuntimeException e)
				{
					LOGGER.error("Could not save batch of timing logs", e);
				}
			}
		}
	}

	private class StatisticCalculatingThread extends Thread
	{
		private StatisticCalculatingThread()
		{
			super("StatisticCalculatingThread");
		}

		@Override
		public void run()
		{
			while (true)
			{
				TimingLog log = null;
				try
				{
					log = statisticsQueue.take();
					// A failed calculation is logged and the thread moves on to the next closed
					// event.
					calculateStats(log.getEvent());
				}
				catch (InterruptedException e)
				{
					LOGGER.warn("Statistics-calculating thread was interrupted, "
							+ "maybe a shudown?  Stopping.");
					return;
				}
				catch (RuntimeException e)
				{
					LOGGER.error("Could not save statistics for log " + log, e);
				}
			}
		}
	}
}
