/*
 * Names the three group fields that a SortableField-based sort can use.
 */
package com.quabelor.reb.client.group;

import com.quabelor.reb.helper.sorting.SortableField;

public enum GroupSortableField implements SortableField {
	NAME,
	STATUS,
	COMPLETE
}
