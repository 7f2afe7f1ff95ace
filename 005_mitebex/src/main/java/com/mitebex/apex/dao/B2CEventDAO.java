/*
 * Persistence operations for B2CEvent records. Saving returns a long. Reads go either by event id
 * or by organization, with a start index, buffer size, sort column and EventsFilter. Property-name
 * suggestions are capped by a limit. Every method may throw any Exception.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.b2c.B2CEvent;
import com.quabelor.reb.client.common.SuggestionResult;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;

public interface B2CEventDAO {

    long saveEvent(B2CEvent event) throws Exception;

    BufferedResults<B2CEvent> getEvents(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn, boolean isAscending, EventsFilter filter) throws Exception;

    B2CEvent getEvent(long eventId) throws Exception;

    SuggestionResult<String> findEventPropertyNames(Long orgId, EventsFilter filter, String searchText, int limit) throws Exception;
}

