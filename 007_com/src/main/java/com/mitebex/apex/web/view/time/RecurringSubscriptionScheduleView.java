/*
 * Builds a recurring schedule view for subscriptions. It passes the company zone's underlying time
 * zone and the repeating rule to the shared recurring view.
 */
package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.RepeatingPattern;

/**
 * The recurring schedule view of a subscription timeframe. A subscription timeframe carries the company time
 * zone it is set in; the view reads and builds the recurrence rule in that zone.
 */
public class RecurringSubscriptionScheduleView extends RecurringScheduleView {

	public RecurringSubscriptionScheduleView() {
		super();
	}

	public RecurringSubscriptionScheduleView(OrgTimeZone orgTimeZone, RepeatingPattern rule) {
		// orgTimeZone must be non-null, because it is dereferenced while the superclass arguments
		// are evaluated.
		super(orgTimeZone.getTimeZone(), rule);
	}
}
