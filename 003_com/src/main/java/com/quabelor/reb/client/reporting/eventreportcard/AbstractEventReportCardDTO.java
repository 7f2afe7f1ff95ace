/*
 * Gives the event report card section DTOs a common serializable parent with no state; the
 * protected constructor lets only subclasses create it.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

import java.io.Serializable;

/**
 * Base of the section DTOs of the event report card.
 */
public abstract class AbstractEventReportCardDTO implements Serializable {

    private static final long serialVersionUID = -3017347735512357018L;

    protected AbstractEventReportCardDTO() {
        super();
    }
}
