/*
 * A plain data holder for a predicate record: an id, two ranking numbers and an event domain id,
 * each read and written through getters and setters without checks.
 */
package com.mitebex.apex.model;

/**
 * Concrete ImportantPredicate 
 *
 */
public class ImportantPredicateImpl{
	private long id;
	private int importantRankingNumber;
	private int rankingNumber;
	/**
	 * Refers to the event domain by its id, not by an object reference.
	 */
	private long eventDomainId;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getImportantRankingNumber() {
		return importantRankingNumber;
	}

	public void setImportantRankingNumber(int importantRankingNumber) {
		this.importantRankingNumber = importantRankingNumber;
	}

	public int getRankingNumber() {
		return rankingNumber;
	}

	public void setRankingNumber(int rankingNumber) {
		this.rankingNumber = rankingNumber;
	}

	public long getEventDomainId() {
		return eventDomainId;
	}

	public void setEventDomainId(long eventDomainId) {
		this.eventDomainId = eventDomainId;
	}


}
