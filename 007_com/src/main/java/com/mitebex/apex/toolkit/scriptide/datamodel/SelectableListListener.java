/*
 * Declares the callbacks a selectable list makes for each change, each given an event that names
 * the list and the item concerned.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel;

import java.util.EventListener;

/**
 * Listens to the changes of a {@link SelectableList}.
 *
 * @param <T> the type of the list's items
 */
public interface SelectableListListener<T> extends EventListener {

	void itemAdded(SelectableListEvent<T> event);

	void itemRemoved(SelectableListEvent<T> event);

	void itemChanged(SelectableListEvent<T> event);

	/**
	 * Receives the newly selected item, whereas selectionCleared receives the one that was
	 * selected before.
	 */
	void itemSelected(SelectableListEvent<T> event);

	/**
	 * The selection was cleared; the event holds the item that was selected.
	 */
	void selectionCleared(SelectableListEvent<T> event);
}
