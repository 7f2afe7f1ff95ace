/*
 * Pairs a coverage group with the time it was last used. Only the coverage counts for identity,
 * and sorting puts the most recently used first.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class FavouriteCoverage extends TelviRoObject implements Comparable {
	private Group coverage;
	private Timestamp lastUsed;

	public FavouriteCoverage() {
		// The constructors that take no timestamp stamp the current time, so a new favourite sorts
		// ahead of older ones.
		this.lastUsed = new Timestamp(new Date().getTime());
	}

	public FavouriteCoverage(Group coverage) {
		this.coverage = coverage;
		this.lastUsed = new Timestamp(new Date().getTime());
	}

	public FavouriteCoverage(Group coverage, Timestamp lastUsed) {
		this.coverage = coverage;
		this.lastUsed = lastUsed;
	}

	public void setCoverage(Group coverage) {
		this.coverage = coverage;
	}

	public Group getCoverage() {
		return this.coverage;
	}

	public void setLastUsed(Timestamp lastUsed) {
		this.lastUsed = lastUsed;
	}

	public Timestamp getLastUsed() {
		return this.lastUsed;
	}

	/**
	 * Registers the coverage as this object's identity.
	 */
	@Override
	public List<Object> registerMyEquates() {
		// The timestamp is left out, so two favourites for the same coverage match even when used
		// at different times.
		return createEquatesList(new Object[] { getCoverage() });
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) {
		int result = 0;

		FavouriteCoverage favouriteCoverage = (FavouriteCoverage) other;
		// sorted by last used (timestamp), most recent first

		result = (favouriteCoverage.getLastUsed()).compareTo(getLastUsed());

		// use coverage name if timestamps are equal
		if (result == 0) {
			result = this.getCoverage().getTargetName().compareTo(
					favouriteCoverage.getCoverage().getTargetName());
		}

		return result;
	}
}
