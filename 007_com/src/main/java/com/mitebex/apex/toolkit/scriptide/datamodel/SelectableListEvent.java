/*
 * Carries the list as the event source and the affected item, which is fixed at construction and
 * may be null, since nothing here checks it.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel;

import java.util.EventObject;

/**
 * Tells a {@link SelectableListListener} which item of a {@link SelectableList} was added,
 * removed, changed, selected or deselected.
 *
 * @param <T> the type of the list's items
 */
public class SelectableListEvent<T> extends EventObject {
	private static final long serialVersionUID = 1L;

	private final T item;

	/**
	 * @param source the list
	 * @param item the item concerned
	 */
	public SelectableListEvent(Object source, T item) {
		// EventObject throws IllegalArgumentException for a null source, so the list must always
		// be given.
		super(source);
		this.item = item;
	}

	/**
	 * @return the item concerned
	 */
	public T getItem() {
		return item;
	}
}
