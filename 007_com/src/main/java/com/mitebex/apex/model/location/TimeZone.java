package com.mitebex.apex.model.location;

import java.util.Date;

/**
 * This is a Java Bean version of TimeZone which delegates method calls to the internally held TimeZone
 */
public class TimeZone extends java.util.TimeZone implements Comparable {

    private static final long serialVersionUID = -5824612385052815097L;

    private Long   id;
    private String name;
    private String offset;

    /**
     * Lazily created from the ID of this time zone
     */
    private java.util.TimeZone internalTimeZone;

    /**
     * Default constructor
     */
    public TimeZone() {
        super();
    }

    // -------------------------------------------------------------------------
    // Delegated methods
    // -------------------------------------------------------------------------

    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return this.getInternalTimeZone().getOffset(era, year, month, day, dayOfWeek, milliseconds);
    }

    @Override
    public void setRawOffset(int offsetMillis) {
        this.getInternalTimeZone().setRawOffset(offsetMillis);
    }

    @Override
    public int getRawOffset() {
        return this.getInternalTimeZone().getRawOffset();
    }

    @Override
    public boolean useDaylightTime() {
        return this.getInternalTimeZone().useDaylightTime();
    }

    @Override
    public boolean inDaylightTime(Date date) {
        return this.getInternalTimeZone().inDaylightTime(date);
    }

    // -------------------------------------------------------------------------
    // Standard getters and setters
    // -------------------------------------------------------------------------

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the offset
     */
    public String getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(String offset) {
        this.offset = offset;
    }

    // -------------------------------------------------------------------------
    // getter for the internal timezone
    // -------------------------------------------------------------------------

    private java.util.TimeZone getInternalTimeZone() {
        if (this.internalTimeZone == null) {
            this.internalTimeZone = java.util.TimeZone.getTimeZone(this.getID());
        }

        return this.internalTimeZone;
    }

    // -------------------------------------------------------------------------
    // Object overrides
    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof TimeZone) {
            TimeZone theTimeZone = (TimeZone) obj;
            return this.getID().equals(theTimeZone.getID());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.getID() == null ? 0 : this.getID().hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        return this.getID().compareTo(((TimeZone) obj).getID());
    }

    @Override
    public String toString() {
        return this.internalTimeZone == null ? null : this.internalTimeZone.toString();
    }
}
