package com.mitebex.apex.model.reports;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

class EventSummaryPageImpl$NotificationDetailsListCompletedTimeComparator implements Comparator<NotificationDetailsReportRow> {
    private static final String DATE_PATTERN = "".intern();
    private DateFormat df;
    final EventSummaryPageImpl page;

    private EventSummaryPageImpl$NotificationDetailsListCompletedTimeComparator(EventSummaryPageImpl page) {
      this.page = page;
      df = new SimpleDateFormat(DATE_PATTERN);
    }

    // Accessor constructor used by the enclosing page
    EventSummaryPageImpl$NotificationDetailsListCompletedTimeComparator(EventSummaryPageImpl page,
        EventSummaryPageImpl$1 unused) {
      this(page);
    }

    @Override
    public int compare(NotificationDetailsReportRow o1,
        NotificationDetailsReportRow o2) {
      try{
        return df.parse(o1.getCreatedTime()).compareTo(df.parse(o2.getCreatedTime()));
      }catch (ParseException pe){
        return -1;
      }
    }
  }
