/*
 * Wraps a LinkedList behind one monitor, the list itself, and notifies Observable observers only
 * after additions. Each add changes the list under that lock and then calls added outside it, so
 * observers run on the adding thread without holding the list lock. Removals, set and clear notify
 * nobody. Iterators and subList return snapshots copied under the lock, so a consumer can iterate
 * while producers keep adding.
 */
package com.mitebex.foundation.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

/**
 * A list that tells its observers when elements are added to it, so that a consumer thread waiting
 * for work (see thread.SEDAQueue and thread.SEDAProcessor) wakes up. Every access locks the list
 * itself, so a consumer can check and take an element atomically inside
 * {@code synchronized (list) { ... }}. Observers are called after the lock is released, with the
 * added element (or collection) as argument.
 */
public class ObservableList extends Observable implements List<Object> {

    /**
     * Every read and write of elements happens while the lock on this list is held.
     */
    private final List<Object> elements = new LinkedList<Object>();

    /**
     * A lock separate from the list lock, so that setChanged and notifyObservers run as a pair.
     * notifyObservers clears the changed flag, and two adders interleaving could otherwise lose a
     * notification.
     */
    private final Object notifyLock = new Object();

    private void added(Object what) {
        synchronized (notifyLock) {
            setChanged();
            notifyObservers(what);
        }
    }

    public boolean add(Object element) {
        synchronized (this) {
            elements.add(element);
        }
        // By the time observers run, another thread may already have taken the element, so they
        // must check the list again under its lock.
        added(element);
        return true;
    }

    public void add(int index, Object element) {
        synchronized (this) {
            elements.add(index, element);
        }
        added(element);
    }

    public boolean addAll(Collection<? extends Object> collection) {
        boolean changed;
        synchronized (this) {
            changed = elements.addAll(collection);
        }
        // Adding an empty collection changes nothing and notifies nobody. Observers get the whole
        // collection as one argument, not one call per element.
        if (changed) {
            added(collection);
        }
        return changed;
    }

    public boolean addAll(int index, Collection<? extends Object> collection) {
        boolean changed;
        synchronized (this) {
            changed = elements.addAll(index, collection);
        }
        if (changed) {
            added(collection);
        }
        return changed;
    }

    /**
     * Replacing an element is not an addition, so no observer is told.
     */
    public synchronized Object set(int index, Object element) {
        return elements.set(index, element);
    }

    public synchronized Object get(int index) {
        return elements.get(index);
    }

    public synchronized Object remove(int index) {
        return elements.remove(index);
    }

    public synchronized boolean remove(Object element) {
        return elements.remove(element);
    }

    public synchronized boolean removeAll(Collection<?> collection) {
        return elements.removeAll(collection);
    }

    public synchronized boolean retainAll(Collection<?> collection) {
        return elements.retainAll(collection);
    }

    public synchronized void clear() {
        elements.clear();
    }

    public synchronized int size() {
        return elements.size();
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    public synchronized boolean contains(Object element) {
        return elements.contains(element);
    }

    public synchronized boolean containsAll(Collection<?> collection) {
        return elements.containsAll(collection);
    }

    public synchronized int indexOf(Object element) {
        return elements.indexOf(element);
    }

    public synchronized int lastIndexOf(Object element) {
        return elements.lastIndexOf(element);
    }

    public synchronized Object[] toArray() {
        return elements.toArray();
    }

    public synchronized <T> T[] toArray(T[] array) {
        return elements.toArray(array);
    }

    /**
     * @return an iterator over a copy of the list taken now; it does not see later changes
     */
    public synchronized Iterator<Object> iterator() {
        // Removing through this iterator changes only the copy.
        return new ArrayList<Object>(elements).iterator();
    }

    /**
     * @return a list iterator over a copy of the list taken now
     */
    public synchronized ListIterator<Object> listIterator() {
        return new ArrayList<Object>(elements).listIterator();
    }

    /**
     * @return a list iterator over a copy of the list taken now
     */
    public synchronized ListIterator<Object> listIterator(int index) {
        return new ArrayList<Object>(elements).listIterator(index);
    }

    /**
     * @return a copy of the given range of the list
     */
    public synchronized List<Object> subList(int fromIndex, int toIndex) {
        // Changes to the returned list do not write through to this one.
        return new ArrayList<Object>(elements.subList(fromIndex, toIndex));
    }
}
