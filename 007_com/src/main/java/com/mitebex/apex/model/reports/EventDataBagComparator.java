/*
 * Orders EventDataBag items by key with the default-locale Collator, so keys follow language rules
 * rather than raw character codes, and the flag picks the direction.
 */
package com.mitebex.apex.model.reports;

import java.text.Collator;
import java.util.Comparator;

public class EventDataBagComparator implements Comparator <EventDataBag> {

	private boolean isAscending;
	
	public EventDataBagComparator(boolean isAscending) {
		this.isAscending = isAscending;
		
		col = Collator.getInstance();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(EventDataBag a, EventDataBag b) {
		int result = col.compare(a.getKey(), b.getKey());
		
		if (result != 0) {
			// Equal keys stay 0 in both directions.
			return isAscending ? result : -result;
		} else {
			return 0;
		}
	}

	Collator	col = null; 
}
