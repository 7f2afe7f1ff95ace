/*
 * Holds the three parts of an application status update: event, engine/form and summary data. Each
 * part is set and read independently through its setter and getter. toString starts with a header
 * string, built once when the class loads, and appends each part's own toString in a fixed order,
 * skipping any part that is null.
 */
package com.quabelor.reb.services.deploy.statusupdate;

/**
 * Class responsible for holding data used to update application statuses
 *
 */
public class ApplicationStatusUpdateData {
  private static final String header;

  static {
    // XOR-decodes the header text with a rotating five-value key
    char[] data = "".toCharArray();
    // The key for each character depends on its position modulo 5, so positions 0, 5 and 10 share
    // a key; XOR with the same key again restores the input.
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 70;
          break;
        case 2:
          key = 101;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 87;
          break;
      }
      data[i] = (char)(data[i] ^ key);
    }
    header = new String(data).intern();
  }

  public String toString() {
    StringBuilder returnStr = new StringBuilder(header);
    // Parts that were never set are left out, so the result can be the header alone.
    if (eventData != null)
      returnStr.append(eventData.toString());
    if (engineFormData != null)
      returnStr.append(engineFormData.toString());
    if (summaryData != null)
      returnStr.append(summaryData.toString());
    return returnStr.toString();
  }

  public void setEventData(ApplicationStatusUpdateEventData metaData) {
    this.eventData = metaData;
  }

  public void setEngineFormData(ApplicationStatusUpdateEngineFormData topFormData) {
    this.engineFormData = topFormData;
  }

  public void setSummaryData(ApplicationStatusUpdateSummaryData summaryData) {
    this.summaryData = summaryData;
  }

  public ApplicationStatusUpdateEventData getEventData() {
    return eventData;
  }

  public ApplicationStatusUpdateEngineFormData getEngineFormData() {
    return engineFormData;
  }

  public ApplicationStatusUpdateSummaryData getSummaryData() {
    return summaryData;
  }

  ApplicationStatusUpdateEventData eventData;
  ApplicationStatusUpdateEngineFormData engineFormData;
  ApplicationStatusUpdateSummaryData summaryData;
}
