package com.quabelor.reb.client.common;

import java.io.Serializable;

/**
 * wrapper class for ids.
 */
public class Id implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid;

	/**
	 * Default constructor for serialization
	 */
	public Id() {
	}

	/**
	 * Main constructor.
	 * @param uid
	 */
	public Id(String uid) {
		this.uid = uid;
	}

	/**
	 * Returns id as long value
	 * 
	 * @return
	 */
	public long longValue() {
		try {
			// A null or non-numeric uid yields 0 instead of throwing.
			return Long.parseLong(uid);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Return id as string.
	 * @return
	 */
	public String getId() {
		return uid;
	}
	
	/**
	 * Set id
	 */
	public void setId(String uid){
		this.uid=uid;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return uid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Id) {
			// Equality and hashCode depend only on uid. Both throw NullPointerException when this
			// id's uid is null.
			return uid.equals(((Id) o).uid);
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return uid.hashCode();
	}
}
