/*
 * Bundles the four sections of the event report card, each held as its own DTO and set separately.
 * A section never set stays null. The card does no calculation of its own and never calls
 * populateDeviceTotalPercentage on its device totals.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * The event report card: delivery details, person totals, the delivery result and device totals.
 */
public class EventReportCardDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = 4779404040104545470L;

    private EventDeliveryDetailsDTO eventDeliveryDetailsDTO;
    private PersonTotalDTO personTotalDTO;
    private EventDeliveryResultDTO eventDeliveryResultDTO;
    /**
     * Holds the device totals object itself, so its shares are whatever its last
     * populateDeviceTotalPercentage call produced.
     */
    private DeviceTotalDTO deviceTotalDTO;

    public EventReportCardDTO() { /* for GWT */ }

    public EventDeliveryDetailsDTO getEventDeliveryDetailsDTO() {
        return eventDeliveryDetailsDTO;
    }

    public void setEventDeliveryDetailsDTO(EventDeliveryDetailsDTO eventDeliveryDetailsDTO) {
        this.eventDeliveryDetailsDTO = eventDeliveryDetailsDTO;
    }

    public PersonTotalDTO getPersonTotalDTO() {
        return personTotalDTO;
    }

    public void setPersonTotalDTO(PersonTotalDTO personTotalDTO) {
        this.personTotalDTO = personTotalDTO;
    }

    public EventDeliveryResultDTO getEventDeliveryResultDTO() {
        return eventDeliveryResultDTO;
    }

    public void setEventDeliveryResultDTO(EventDeliveryResultDTO eventDeliveryResultDTO) {
        this.eventDeliveryResultDTO = eventDeliveryResultDTO;
    }

    public DeviceTotalDTO getDeviceTotalDTO() {
        return deviceTotalDTO;
    }

    public void setDeviceTotalDTO(DeviceTotalDTO deviceTotalDTO) {
        this.deviceTotalDTO = deviceTotalDTO;
    }
}
