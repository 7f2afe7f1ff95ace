package com.mitebex.apex.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.DeliveryStatus;

/** Wraps a person that might need to be mapped to a delivery status (for reporting purposes) */
class PersonAndStatus {
    private Person person;
    private DeliveryStatus status;

	final ReportServiceImpl reportService;
    PersonAndStatus(ReportServiceImpl reportService) {
		super();
		this.reportService = reportService;
	}

	public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public DeliveryStatus getStatus() {
        return status;
    }

    public void setStatus(DeliveryStatus status) {
        this.status = status;
    }
}
