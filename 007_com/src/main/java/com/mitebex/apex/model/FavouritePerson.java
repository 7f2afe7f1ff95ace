package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class FavouritePerson extends TelviRoObject implements Comparable {

    private Person person;
    private Timestamp lastUsed;

    public FavouritePerson() {
        lastUsed = new Timestamp(new Date().getTime());
    }

    public FavouritePerson(Person p) {
        person = p;
        lastUsed = new Timestamp(new Date().getTime());
    }

    public FavouritePerson(Person p, Timestamp lastUsed) {
        this.person = p;
        this.lastUsed = lastUsed;
    }

    /**
     * Sets favourite user.
     *
     * @param person     - person
     */
    public void setPerson(Person person) {
        this.person = person;
    }

    /**
     * Gets favourite user.
     *
     * @return the favourite person
     */
    public Person getPerson() {
        return person;
    }

    /**
     * Sets date of the last usage.
     *
     * @param lastUsed - date of the last usage
     */
    public void setLastUsed(Timestamp lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Gets date of the last usage.
     *
     * @return date of the last usage.
     */
    public Date getLastUsed() {
        return lastUsed;
    }

    /**
     * Implementation for registerMyEquates
     *
     * @see com.mitebex.apex.TelviRoObject
     */
    public List<Object> registerMyEquates() {
        return createEquatesList(getPerson());
    }

    /**
     *
     * Orders by date of the last usage, most recent first, then by the person's target name.
     *
     * @param obj
     * @return int
     */
    public int compareTo(Object obj) {
    	int compareResult = 0;
    	FavouritePerson fPerson = (FavouritePerson) obj;

        // 1st Priority - lastUsed
        Date lastUsedToCompare = fPerson.getLastUsed();
        compareResult = lastUsedToCompare.compareTo(this.getLastUsed());
        if (compareResult != 0) return compareResult;

        // 2nd Priority - targetName
        return this.getPerson().getTargetName().compareTo(fPerson.getPerson().getTargetName());
	}
}
