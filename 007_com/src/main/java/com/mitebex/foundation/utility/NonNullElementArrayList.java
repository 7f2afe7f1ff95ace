/*
 * Guards the add, insert, set and bulk add methods of ArrayList with a null check that runs before
 * the list is touched.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that refuses null elements: adding or setting null throws a
 * FoundationNullArgumentException and leaves the list unchanged.
 */
public class NonNullElementArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public NonNullElementArrayList() {
        super();
    }

    @Override
    public boolean add(E element) {
        return super.add(checked(element));
    }

    @Override
    public void add(int index, E element) {
        super.add(index, checked(element));
    }

    @Override
    public E set(int index, E element) {
        return super.set(index, checked(element));
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        // Every element is checked before any is added, so a null anywhere in the collection
        // leaves the list unchanged rather than half extended.
        checkedAll(elements);
        return super.addAll(elements);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        checkedAll(elements);
        return super.addAll(index, elements);
    }

    /**
     * Returns its argument so the check fits inline in the super call; the exception is given the
     * name element.
     */
    private static <T> T checked(T element) {
        if (element == null) {
            throw new FoundationNullArgumentException("element");
        }
        return element;
    }

    private static void checkedAll(Collection<?> elements) {
        for (Object element : elements) {
            checked(element);
        }
    }
}
