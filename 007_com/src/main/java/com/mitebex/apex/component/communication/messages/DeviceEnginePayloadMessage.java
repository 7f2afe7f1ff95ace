/*
 * Wraps one Job for delivery to a device engine over the message bus and scores which subscriber
 * receives it. The constructor stores the protocol and cluster id as routing properties, and
 * scoreSubscriber compares them with each consumer's criteria, favouring same-cluster consumers
 * that have free resources. validate and isValid both require a job. A failed delivery becomes a
 * failure message that wraps this instance.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.JobType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.attribute.Validatable;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Message used to send a MDE Job to a DeviceEngine for processing.
 *
 * Only one {@link Job} may be included in a payload.
 *
 */
public class DeviceEnginePayloadMessage extends MessageBusMessageImpl implements Validatable {
	private MessageProtocol msgProtocol;
	private Job job;
	private long clusterId;

	/**
	 * msgProtocol must be non-null because its toString is called here. Routing reads these string
	 * properties rather than the fields.
	 */
	public DeviceEnginePayloadMessage(final long clusterId, final MessageProtocol msgProtocol) {
		this.msgProtocol = msgProtocol;
		this.clusterId = clusterId;
		getMessageProperties().put(RoutingProperty.PROTOCOL, msgProtocol.toString());
		getMessageProperties().put(RoutingProperty.CLUSTER_ID, Long.toString(clusterId));

		setConsumerDeliveryLimit(100);
	}

	public void validate() {
		validateJob();
	}

	/**
	 * Throws instead of returning a flag; isValid makes the same check without throwing.
	 */
	protected void validateJob() {
		if (this.getJob() == null) {
			throw new TelviRoRuntimeException(strings[0]);
		}
	}

	/**
	 * Convenience method to determine validity of the message.
	 *
	 * @return True if the message is valid, False otherwise.
	 */
	public boolean isValid() {
		if (this.getJob() == null) {
			return false;
		}

		return true;
	}

	/**
	 * Returns 0 for null criteria, a protocol mismatch, or a missing or non-numeric resource
	 * count. Otherwise it returns the resource count, boosted for consumers in the same cluster.
	 */
	public int scoreSubscriber(final RoutingCriteria criteria) {
		if (criteria == null) {
			return 0;
		}
		String protocol1 = criteria.get(RoutingProperty.PROTOCOL);
		String protocol2 = getMessageProperties().get(RoutingProperty.PROTOCOL);
		String cluster = criteria.get(RoutingProperty.CLUSTER_ID);
		final String thisCluster = getMessageProperties().get(RoutingProperty.CLUSTER_ID);

		if (protocol2 != null && protocol2.equals(protocol1)) {
			String resourceAvailablity = criteria.get(RoutingProperty.NUM_RESOURCES);
			if (resourceAvailablity == null) {
				return 0;
			}

			int score;
			try {
				score = Integer.parseInt(resourceAvailablity);
			}
			catch (NumberFormatException e) {
				return 0;
			}

			// consumers in the same cluster are preferred
			if (!StringUtility.isEmptyString(thisCluster) && !StringUtility.isEmptyString(cluster) && Long.parseLong(thisCluster) == Long.parseLong(cluster)) {
				// A count of 0 gets no boost. Example: 5 free resources in the same cluster gives
				// 5 + 1073741823 = 1073741828, which outranks any other-cluster consumer reporting
				// fewer than 1073741824.
				if (score != 0) {
					score += 1073741823;
				}
			}
			return score;
		}
		else {
			return 0;
		}
	}

	/**
	 * Appends the id and protocol, then notification ids only for Notification or Query jobs. The
	 * cast follows the reported JobType.
	 */
	public synchronized String toPrintableString() {
		StringBuffer sb = new StringBuffer();
		sb.append(strings[2]);
		sb.append(getId());

		sb.append(strings[3]);
		sb.append(msgProtocol.toString());

		Job job = this.getJob();
		if (job != null) {
			if (job.getType() == JobType.Notification) {
				NotificationJob notifyJob = (NotificationJob) job;
				sb.append(strings[4]);
				for (long notificationId : notifyJob.getNotificationIds()) {
					sb.append("");
					sb.append(notificationId);
					sb.append("");
				}
			}
			if (job.getType() == JobType.Query) {
				QueryJob queryJob = (QueryJob) job;
				sb.append(strings[1]);
				for (long notificationId : queryJob.getNotificationIds()) {
					sb.append("");
					sb.append(notificationId);
					sb.append("");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Changes only the CLUSTER_ID property that scoreSubscriber reads.
	 */
	public void setClusterId(long clusterId) {
		getMessageProperties().put(RoutingProperty.CLUSTER_ID, Long.toString(clusterId));
	}

	/**
	 * Returns, if exists, the Job being delivered to a DeviceEngine.
	 *
	 * @return The job being processed as part of this DeviceEngine payload.
	 */
	public Job getJob() {
		return job;
	}

	/**
	 * Sets a DeviceEngine job.
	 *
	 * @param job - a DeviceEngine job.
	 */
	public void setJob(Job job) {
		this.job = job;
	}

	public boolean isImmediatePost() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.foundation.component.communication.MessageBusMessageImpl#deliveryFailed()
	 */
	@Override
	public MessageBusMessage deliveryFailed() {
		return new DeviceEnginePayloadDeliveryFailureMessage(this);
	}

	//Strings are stored encoded and decoded once during class initialization.
	private static void fillarray(String[] encoded) {
		encoded[0] = "";
		encoded[1] = "";
		encoded[2] = "";
		encoded[3] = "";
		encoded[4] = "";
	}

	/**
	 * Five labels indexed 0 to 4, filled once by the static block below; validateJob and
	 * toPrintableString read them.
	 */
	private static final String[] strings;

	static {
		String s[] = new String[5];
		fillarray(s);
		for (int i = 0; i < s.length; ++i) {
			s[i] = decodeString(toChars(s[i]));
		}
		strings = s;
	}

	/**
	 * Only a single-character input gets an extra XOR with 0x69 before decodeString runs.
	 */
	private static char[] toChars(final String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x69;
		}
		return chars;
	}
	/**
	 * XORs each character with one of five key characters chosen by its position modulo 5, then
	 * interns the result.
	 */
	private static String decodeString(final char[] chars) {
		for(int i = 0, n = chars.length; i < n; ++i) {
			char c = chars[i];
			switch(i%5) {
			case 0: c ^= 'k'; break;
			case 1: c ^= 't'; break;
			case 2: c ^= 'H'; break;
			case 3: c ^= ']'; break;
			default: c ^= 'i'; break;
			}
			chars[i] = c;
		}
		return new String(chars).intern();
	}
}
