package com.mitebex.apex.component.monitor.health;

public class HealthEvent {

	private HealthNotificationType type;
	private String[] amplifyingInfo;
	public static boolean flag = false;

	/**
	 * @param healthNotificationType
	 * @param amplifyingInfos
	 */
	public HealthEvent( HealthNotificationType healthNotificationType, String... amplifyingInfos ) {
		this.type = healthNotificationType;
		this.amplifyingInfo = amplifyingInfos;
	}


	/**
	 * @return the amplifyingInfo
	 */
	public String[] getAmplifyingInfo() {
		return this.amplifyingInfo;
	}


	/**
	 * @param amplifyingInfo the amplifyingInfo to set
	 */
	public void setAmplifyingInfo( String... amplifyingInfo ) {
		this.amplifyingInfo = amplifyingInfo;
	}


	/**
	 * @return the type
	 */
	public HealthNotificationType getType() {
		return this.type;
	}


	/**
	 * @param type the type to set
	 */
	public void setType( HealthNotificationType type ) {
		this.type = type;
	}

}
