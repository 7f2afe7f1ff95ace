package com.mitebex.apex.toolkit.scriptide.datamodel;

import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * A class that maintains a list of items that can be selected.  There may be
 * an active selection, or there may be no selection.  This choice is made when
 * the object is instantiated, and cannot be changed.  If a selection is
 * defined then it is always one of the items in the list.  This class is not
 * multi-thread safe.
 * 
 * @param <T> the class of objects that are added to the list.  They might be
 * {@link XMLable} so they can be serialized, they need to implement
 * {@link #equals(Object)} in a sensible way.
 */
public class SelectableList<T> {

	/**
	 * The list of items.  Items cannot be duplicated.
	 */
	private Vector<T> items;
	/**
	 * Listeners that are watching for changes in the list.
	 */
	private EventListenerList listenerList;
	/**
	 * Indicates whether a selection must be maintained at all times.  If true
	 * then an item will be selected whenever possible.
	 */
	private boolean requireSelection;
	/**
	 * If there is currently a selection the item is stored here.  If the list
	 * is empty or nothing is selected this will be null.
	 */
	private T selItem;

	/**
	 * The constructor for the object.
	 * 
	 * @param selectionRequired a flag that indicates whether something will
	 * be required to be selected at all times.
	 */
	public SelectableList(boolean selectionRequired) {
		requireSelection = selectionRequired;
		items = new Vector<T>();
		listenerList = new EventListenerList();
	}

	/**
	 * Attempt to add a listener to the list.  If the listener has already been
	 * added then this method silently discards the new registration.
	 * 
	 * @param listener the object that is to be registered.  This must not be
	 * null.
	 */
	public void addSelectableListListener(SelectableListListener<T> listener) {
		Validator.nonnull(listener);
		listenerList.add(SelectableListListener.class, listener);
	}

	/**
	 * Remove a listener from the list.  It must be currently registered.  This
	 * method just discards the registration.
	 * 
	 * @param listener the object that is to be removed from the listener set.
	 * This must not be null.
	 */
	public void removeSelectableListListener(SelectableListListener<T> listener) {
		Validator.nonnull(listener);
		listenerList.remove(SelectableListListener.class, listener);
	}

	/**
	 * Get the number of items in the list.
	 * 
	 * @return the number of items in the list.  This is not the number of
	 * items that are currently being displayed.
	 */
	public int getNumItems() {
		return items.size();
	}

	/**
	 * Retrieve a particular item from the list.
	 * 
	 * @param indx the index of the desired item.  This is not any number that
	 * might be displayed in the GUI; it is not related to row numbers.
	 * @return the matching object.  This cannot return a duplicate of the
	 * actual item; it will return a copy of the reference to the object inside
	 * this list.
	 */
	public T getItem(int indx) {
		Validator.inRange(indx, 0, getNumItems()-1);
		return items.elementAt(indx);
	}

	/**
	 * Retrieve an enumeration of all the objects in the list.  There are no
	 * duplicates.
	 * 
	 * @return a enumeration of the list items.
	 */
	public Enumeration<T> getItems() {
		return items.elements();
	}

	/**
	 * Retrieve the index of an object in the list.
	 * 
	 * @param item the object to look for.  It must be in the list.
	 * @return the index of the object.  It cannot be negative or too large.
	 */
	public int getIndexOf(T item) {
		Validator.contains(items, item);
		return items.indexOf(item);
	}

	/**
	 * Do a lookup to find a matching item in the list.  The object that is
	 * found may or may not be the same as the item that was passed in.
	 * 
	 * @param item the desired item.  It must be in the list.
	 * @return a reference to the object in the list.
	 */
	public T getListItem(T item) {
		Validator.contains(items, item);
		return getItem(getIndexOf(item));
	}

	/**
	 * Add an item to this list.  All listeners are notified of the addition.
	 * The item must not already be in the list; duplicates are not permitted.
	 * 
	 * @param item the object to be added to the list.
	 */
	public void add(T item) {
		//duplicates are not permitted
		Validator.doesNotContain(items, item);
		//add the item to the collection
		items.add(item);
		//have all listeners processs this addition
		fireItemAdded(new SelectableListEvent<T>(this, item));
		//if required then select this item
		if(requireSelection == true && hasSelection() == false) {
			select(item);
		}
	}

	/**
	 * Remove an item from the collection.  Listeners are notified of the
	 * removal.
	 * 
	 * @param item the object to remove.  This must already be in the list.
	 */
	public void remove(T item) {
		//the item must already be in the list
		Validator.contains(items, item);
		//get the list's reference to item
		item = getListItem(item);
		//if it's the current selection then deselect
		if(selItem == item) {
			clearSelection();
		}
		//remove the element from the collection
		int indx = getIndexOf(item);
		items.removeElementAt(indx);
		//notify listeners that an item has been removed
		fireItemRemoved(new SelectableListEvent<T>(this, item));
		// keep a selection if one is required, preferring the item that took
		// the removed item's place
		if(requireSelection == true &&
				hasSelection() == false &&
				getNumItems() > 0) {
			if(indx < getNumItems()) {
				select(getItem(indx));
			} else {
				select(getItem(indx-1));
			}
		}
	}

	/**
	 * Update the list to indicate that an item has changed.  It is up to the
	 * programmer to verify that something in item has actually been changed; if
	 * it is an item from this list then it has already been changed.
	 * 
	 * @param item the item that has changed.  It must already be in the list.
	 */
	public void changed(T item) {
		Validator.contains(items, item);
		fireItemChanged(new SelectableListEvent<T>(this, getListItem(item)));
	}

	/**
	 * Check to see if an item is in the list or not.
	 * 
	 * @param item the object to look for.
	 * @return true if the item is in the list, or false if there is not a
	 * matching one.
	 */
	public boolean contains(T item) {
		return items.contains(item);
	}

	/**
	 * Check to see if there is something that is selected.
	 * 
	 * @return true if an item is currently selected, or false if something is
	 * not selected.
	 */
	public boolean hasSelection() {
		return selItem != null;
	}

	/**
	 * Get the currently selected item.  There must be a current selection.
	 * 
	 * @return the current selection.  The item returned is the one currently
	 * in the list, not something a programmer has handed in.  This is not a
	 * copy of the item.
	 */
	public T getSelection() {
		if(selItem == null) {
			throw StandardExceptions.newInstance(IllegalStateException.class, message);
		}
		return selItem;
	}

	/**
	 * Deselect anything that is currently selected.  If nothing is selected
	 * then this will throw no exceptions.  Listeners are notified if there was
	 * an actual selection cleared.
	 * 
	 * @return true if something was cleared (and listeners notified), or false
	 * if nothing is currently selected.
	 */
	public boolean clearSelection() {
		if(selItem != null) {
			SelectableListEvent<T> evt = new SelectableListEvent<T>(this, selItem);
			selItem = null;
			//inform listeners
			fireSelectionCleared(evt);
			//something was cleared so indicate this to the caller
			return true;
		} else {
			//nothing was selected to clear
			return false;
		}
	}

	/**
	 * Select an item in the list.  The caller must hand in a valid reference.
	 * All listeners are informed of this selection.
	 * 
	 * @param item the object hand in; it must already be an element of the
	 * list.
	 */
	public void select(T item) {
		Validator.contains(items, item);
		selItem = getListItem(item);
		fireItemSelected(new SelectableListEvent<T>(this, selItem));
	}

	/**
	 * Send an event to all registered listeners.  They are notified that an
	 * item has been added to the list.
	 * 
	 * @param evt the wrapper for the new item.  This is the object that is
	 * "selected" by the change; it is not the currently selected object.
	 */
	private void fireItemAdded(SelectableListEvent<T> evt) {
		SelectableListListener<T>[] listeners =
			listenerList.getListeners(SelectableListListener.class);
		for(int indx=0; indx<listeners.length; indx++) {
			listeners[indx].itemAdded(evt);
		}
	}

	/**
	 * Send an event to all registered listeners.  They are notified that an
	 * item has been removed from the list.
	 * 
	 * @param evt the wrapper for the object that has been removed.  This is
	 * not the currently selected object.
	 */
	private void fireItemRemoved(SelectableListEvent<T> evt) {
		SelectableListListener<T>[] listeners =
			listenerList.getListeners(SelectableListListener.class);
		for(int indx=0; indx<listeners.length; indx++) {
			listeners[indx].itemRemoved(evt);
		}
	}

	/**
	 * Send an event to all registered listeners.  They are notified that an
	 * item has been changed.
	 * 
	 * @param evt the wrapper for the changed object.
	 */
	private void fireItemChanged(SelectableListEvent<T> evt) {
		SelectableListListener<T>[] listeners =
			listenerList.getListeners(SelectableListListener.class);
		for(int indx=0; indx<listeners.length; indx++) {
			listeners[indx].itemChanged(evt);
		}
	}

	/**
	 * Send an event to all registered listeners.  They are notified that an
	 * item has been selected.
	 * 
	 * @param evt the wrapper for the selected object.
	 */
	private void fireItemSelected(SelectableListEvent<T> evt) {
		SelectableListListener<T>[] listeners =
			listenerList.getListeners(SelectableListListener.class);
		for(int indx=0; indx<listeners.length; indx++) {
			listeners[indx].itemSelected(evt);
		}
	}

	/**
	 * Send an event to all registered listeners.  They are notified that an
	 * item has been deselected.
	 * 
	 * @param evt the wrapper for the object that was selected.
	 */
	private void fireSelectionCleared(SelectableListEvent<T> evt) {
		SelectableListListener<T>[] listeners =
			listenerList.getListeners(SelectableListListener.class);
		for(int indx=0; indx<listeners.length; indx++) {
			listeners[indx].selectionCleared(evt);
		}
	}

	private final static String message;

	static {
		message = decode("");
	}

	/**
	 * Recover a string that is stored in masked form.
	 * 
	 * @param masked the masked text.
	 * @return the interned plain text.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		char[] mask = { 22, 124, 47, 64, 54 };
		for(int indx=0; indx<chars.length; indx++) {
			chars[indx] = (char)(chars[indx] ^ mask[indx % mask.length]);
		}
		return new String(chars).intern();
	}
}
