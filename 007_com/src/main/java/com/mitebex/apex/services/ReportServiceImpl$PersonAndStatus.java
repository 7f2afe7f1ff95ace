/*
 * Pairs a person with a delivery status and keeps a reference to the report service that created
 * the pair.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.DeliveryStatus;

class ReportServiceImpl$PersonAndStatus {
    private DeliveryStatus status;
    private Person person;
    /**
     * Final, so the owning service cannot change after construction.
     */
    final ReportServiceImpl reportService;
    
    /**
     * Only the service is set here; getPerson and getStatus return null until their setters are
     * called.
     */
    ReportServiceImpl$PersonAndStatus(final ReportServiceImpl reportService) {
        this.reportService = reportService;
    }
    
    public Person getPerson() {
        return this.person;
    }
    
    public void setPerson(final Person p) {
        this.person = p;
    }
    
    public DeliveryStatus getStatus() {
        return this.status;
    }
    
    public void setStatus(final DeliveryStatus s) {
        this.status = s;
    }
}
