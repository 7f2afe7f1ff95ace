package com.mitebex.apex.toolkit.scriptide.datamodel;

import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * List model with support for single item selection and change notification.
 *
 *
 * @param <T> type of items managed by this model.
 */
public class SelectableList<T>
{
    private boolean requireSelection;
    private Vector<T> items;
    private T selItem;
    private EventListenerList listenerList;
    
    /**
     * Constructs.
     * 
     * @param requireSelection true if the model should automatically assign 
     *  selection based on the first item added to the model.
     *  
     */
    public SelectableList(boolean requireSelection)
    {
        this.requireSelection = requireSelection;
        this.items = new Vector<T>();
        this.listenerList = new EventListenerList();
    }
    
    /**
     * Adds a listener.
     * 
     * @param li listener.
     */
    public void addSelectableListListener(SelectableListListener<T> li)
    {
        Validator.nonnull(li);
        listenerList.add(SelectableListListener.class, li);
    }
    
    /**
     * Removes a listener.
     * 
     * @param li listener.
     */
    public void removeSelectableListListener(SelectableListListener<T> li)
    {
        Validator.nonnull(li);
        listenerList.remove(SelectableListListener.class, li);
    }
    
    /**
     * Gets the number of items in the list.
     * 
     * @return number of items in the list.
     */
    public int getNumItems()
    {
        return items.size();
    }
    
    /**
     * Gets the item in the list at the specified index .
     * 
     * @param i index of the item to get.
     * @return item in the list at the specified index.
     * @throws IllegalArgumentException if the index is not within the
     *  allowed range of item indices.
     */
    public T getItem(int i)
    {
        Validator.inRange(i, 0, getNumItems() - 1);
        return items.elementAt(i);
    }
    
    /**
     * Gets all the items in the list.
     * 
     * @return list of all the items in the list.
     */
    public Enumeration<T> getItems()
    {
        return items.elements();
    }
    
    /**
     * Gets the index of the specified item in the list.
     * 
     * @param item item to get index of.
     * @return index of the specifed item in the list.
     * @throws IllegalArgumentException if the list does not contain the
     *  specified item.
     */
    public int getIndexOf(T item)
    {
        Validator.contains(items, item);
        return items.indexOf(item);
    }
    
    /**
     * Gets the item in the list that is equal to the specified item. This is 
     * used to get the actual item when the specified item is equal to an item
     * in the list but may be a different instance of the item.
     * 
     * @param item item to look up in the list.
     * @return item in the list that is equals to the spcified item.
     * @throws IllegalArgumentException if the list does not contain the
     *  specified item.
     */
    public T getListItem(T item)
    {
        Validator.contains(items, item);
        return getItem(getIndexOf(item));
    }
   
    /**
     * Adds an item into the list.
     * 
     * @param item to add into the list.
     * @throws IllegalArgumentException if the specified item is already in the 
     *  list.
     */
    public void add(T item)
    {
        Validator.doesNotContain(items, item);
        items.add(item);
        fireItemAdded(new SelectableListEvent<T>(this, item));
        if (requireSelection && !hasSelection())
        {
            select(item);
        }
    }
    
    /**
     * Removes an item from the list.
     * 
     * @param item item to remove from the list.
     * @throws IllegalArgumentException if the specified item is not in the list.
     */
    public void remove(T item)
    {
        Validator.contains(items, item);
        item = getListItem(item);
        if (selItem == item)
        {
            clearSelection();
        }
        int i = getIndexOf(item);
        items.removeElementAt(i);
        fireItemRemoved(new SelectableListEvent<T>(this, item));
        if (requireSelection && !hasSelection() && getNumItems() > 0)
        {
            select(getItem((i < getNumItems()) ? i : (i - 1)));
        }
    }
    
    /**
     * Informs the list that a change has been made to the specified item in the 
     * list. An item change event is fired for the modified item.
     * 
     * @param item item that has been modified.
     * @throws IllegalArgumentException if the specified item is not in the list.
     */
    public void changed(T item)
    {
        Validator.contains(items, item);
        fireItemChanged(new SelectableListEvent<T>(this, getListItem(item)));
    }
    
    /**
     * Does this list contain the specified item.
     * 
     * @param item item to check for in the list.
     * @return true if the specified item is in the list; otherwise false.
     */
    public boolean contains(T item)
    {
        return items.contains(item);
    }
    
    /**
     * Does this list have an item selected.
     * 
     * @return true if this list has an item selected; otherwise false.
     */
    public boolean hasSelection()
    {
        return (selItem != null);
    }
    
    /**
     * Gets the selected item from the list.
     * 
     * @return selected item.
     * @throws IllegalStateException if no item is selected.
     */
    public T getSelection()
    {
        if (selItem == null)
        {
            throw StandardExceptions.newInstance(
                IllegalStateException.class, message);
        }
        return selItem;
    }
    
    /**
     * Clears the selected item, if one is selected.
     * 
     * @return true if an item was selected and was cleared; otherwise false
     *  if no item was selected.
     */
    public boolean clearSelection()
    {
        if (selItem != null)
        {
            SelectableListEvent<T> e = 
                new SelectableListEvent<T>(this, selItem);
            selItem = null;
            fireSelectionCleared(e);
            return true;
        }
        return false;
    }
    
    /**
     * Selects an item.
     * 
     * @param item item to select.
     * @throws IllegalArgumentException if the specified item is not in the list.
     */
    public void select(T item)
    {
        Validator.contains(items, item);
        selItem = getListItem(item);
        fireItemSelected(new SelectableListEvent<T>(this, selItem));
    }
    
    private void fireItemAdded(SelectableListEvent<T> e)
    {
        for (SelectableListListener<T> li : listenerList.getListeners (
            SelectableListListener.class))
        {
            li.itemAdded(e);
        }
    }
    
    private void fireItemRemoved(SelectableListEvent<T> e)
    {
        for (SelectableListListener<T> li : listenerList.getListeners (
            SelectableListListener.class))
        {
            li.itemRemoved(e);
        }
    }    

    private void fireItemChanged(SelectableListEvent<T> e)
    {
        for (SelectableListListener<T> li : listenerList.getListeners (
            SelectableListListener.class))
        {
            li.itemChanged(e);
        }
    }    
    
    private void fireItemSelected(SelectableListEvent<T> e)
    {
        for (SelectableListListener<T> li : listenerList.getListeners (
            SelectableListListener.class))
        {
            li.itemSelected(e);
        }
    }
    
    private void fireSelectionCleared(SelectableListEvent<T> e)
    {
        for (SelectableListListener<T> li : listenerList.getListeners (
            SelectableListListener.class))
        {
            li.selectionCleared(e);
        }
    }
    
    private static final String message = "".intern();
}
