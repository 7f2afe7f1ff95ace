package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * Pass/fail summary of one event's delivery. Both percentages are kept as strings.
 */
public class EventDeliveryResultDTO extends AbstractEventReportCardDTO {


    private static final long serialVersionUID = 8518357008857673063L;
    
    private String percentageRequiredForPass = "100"; // percent required for success
    private String percentageOfPass = "0"; // the percentage of recipients who got a notification
    private long numberRequiredForPass; // the number required to hit that success rate
    private long numberOfSuccess; // the number of recipients who got the notification
    private long numberOfFailure;
    private boolean eventConcluded; // if the event is over or not
    private boolean passed; // if the event was successful, what we are really looking for
    private long total;
    
    /**
     * GUI requires the default constructor
     */
    public EventDeliveryResultDTO() { /* for GWT */ }
    
    public EventDeliveryResultDTO(float percentageRequiredForPass, long numberOfSuccess, long numberOfFailure, long total, boolean eventConcluded) {
        // Stored as the float's text, so 80f becomes "80.0".
        this.percentageRequiredForPass = String.valueOf(percentageRequiredForPass);
        this.numberOfSuccess = numberOfSuccess;
        this.numberOfFailure = numberOfFailure;
        this.eventConcluded = eventConcluded;
        this.total = total;
        // success / total should = expected x / 100
        // so solve for x
        int percentage = Float.valueOf((float)Math.floor(total == 0 ? 0 : ((float)numberOfSuccess * 100f) / (float)total)).intValue();
        this.percentageOfPass = String.valueOf(percentage);
        // The comparison uses the rounded-down value. With a requirement of 77.5, 7 of 9 fails
        // because 77 < 77.5, even though 77.77 would pass.
        this.passed = percentage >= percentageRequiredForPass;
        // Rounded up. For example, 80 percent of 9 recipients is 7.2, so 8 are needed.
        this.numberRequiredForPass = Float.valueOf((float)(Math.ceil(((percentageRequiredForPass / 100f) * (float)total)))).longValue();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nEventDeliveryResultDTO: \n");
        sb.append("percentageRequiredForPass: ").append(percentageRequiredForPass).append("\n");
        sb.append("percentageOfPass: ").append(percentageOfPass).append("\n");
        sb.append("numberRequiredForPass: ").append(numberRequiredForPass).append("\n");
        sb.append("numberOfSuccess: ").append(numberOfSuccess).append("\n");
        sb.append("numberOfFailure: ").append(numberOfFailure).append("\n");
        sb.append("total: ").append(total).append("\n");
        sb.append("passed: ").append(passed).append("\n");
        sb.append("eventConcluded: ").append(eventConcluded).append("\n");
        
        return sb.toString();
    }

    /**
     * @return the percentageRequiredForPass
     */
    public String getPercentageRequiredForPass() {
        return percentageRequiredForPass;
    }

    /**
     * @return the percentageOfPass
     */
    public String getPercentageOfPass() {
        return percentageOfPass;
    }

    /**
     * @return the numberOfSuccess
     */
    public long getNumberOfSuccess() {
        return numberOfSuccess;
    }

    /**
     * @return the numberOfFailure
     */
    public long getNumberOfFailure() {
        return numberOfFailure;
    }

    /**
     * @return the passed
     */
    public boolean isPassed() {
        return passed;
    }

    /**
     * @return the eventConcluded
     */
    public boolean isEventConcluded() {
        return eventConcluded;
    }

    /**
     * @return the total
     */
    public long getTotal() {
        return total;
    }

    /**
     * @return the numberRequiredForPass
     */
    public long getNumberRequiredForPass() {
        return numberRequiredForPass;
    }
    
}
