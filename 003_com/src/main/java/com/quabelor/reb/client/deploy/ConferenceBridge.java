package com.quabelor.reb.client.deploy;

import com.mitebex.apex.model.messaging.ConferenceBridgeType;

import java.io.Serializable;
import java.util.Date;

/**
 * Class to hold the basic conference information
 */
public class ConferenceBridge implements Serializable {

	private static final long serialVersionUID = 5705823055008103411L;

	private ConferenceBridgeType type;
	private String conferenceId;
	private String bridgeNumber = null;
	/**
	 * Not derived from bridgeStartTime. Each setter changes only its own field.
	 */
	private String formattedBridgeStartTime;
	private String initiatorName;
	private Date bridgeStartTime;

	/**
	 * Default constructor
	 */
	public ConferenceBridge() {
		// A new bridge has no conference id and defaults to QUABELOR_BRIDGE.
		this.conferenceId = null;
		this.type = ConferenceBridgeType.QUABELOR_BRIDGE;
	}

	/**
	 * @return the type
	 */
	public ConferenceBridgeType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(ConferenceBridgeType type) {
		this.type = type;
	}

	/**
	 * @return the conferenceId
	 */
	public String getConferenceId() {
		return conferenceId;
	}

	/**
	 * @param conferenceId
	 *            the conferenceId to set
	 */
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	/**
	 * @return the bridgeNumber
	 */
	public String getBridgeNumber() {
		return bridgeNumber;
	}

	/**
	 * @param bridgeNumber
	 *            the bridgeNumber to set
	 */
	public void setBridgeNumber(String bridgeNumber) {
		this.bridgeNumber = bridgeNumber;
	}

	/**
	 * @return the formattedBridgeStartTime
	 */
	public String getFormattedBridgeStartTime() {
		return formattedBridgeStartTime;
	}

	/**
	 * @param formattedBridgeStartTime
	 *            the formattedBridgeStartTime to set
	 */
	public void setFormattedBridgeStartTime(String formattedBridgeStartTime) {
		this.formattedBridgeStartTime = formattedBridgeStartTime;
	}

	/**
	 * @return the initiatorName
	 */
	public String getInitiatorName() {
		return initiatorName;
	}

	/**
	 * @param initiatorName
	 *            the initiatorName to set
	 */
	public void setInitiatorName(String initiatorName) {
		this.initiatorName = initiatorName;
	}

	/**
	 * @return the bridgeStartTime
	 */
	public Date getBridgeStartTime() {
		return bridgeStartTime;
	}

	/**
	 * @param bridgeStartTime
	 *            the bridgeStartTime to set
	 */
	public void setBridgeStartTime(Date bridgeStartTime) {
		this.bridgeStartTime = bridgeStartTime;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity is checked first, so a bridge without a conference id still equals itself.
		if (this == obj) {
			return true;
		}
		boolean isEqual = false;
		if (obj instanceof ConferenceBridge) {
			final ConferenceBridge otherBridge = (ConferenceBridge) obj;
			// bridges are equal when their conference ids match, ignoring case
			if (conferenceId != null && otherBridge.getConferenceId() != null) {
				isEqual = conferenceId.equalsIgnoreCase(otherBridge.getConferenceId());
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// case-insensitive, consistent with equals
		if (conferenceId == null) {
			// An id-less bridge equals only itself, so an identity hash is consistent with equals.
			return System.identityHashCode(this);
		}
		// Ids differing only in case, such as "ABC" and "abc", hash alike because they are equal.
		return conferenceId.toLowerCase().hashCode();
	}

}
