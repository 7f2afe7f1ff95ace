package com.mitebex.foundation.utility;

import java.util.Iterator;

/**
 * Simple iterator that operates over an array <code>arr</code> with specified start and end indices. The iterator uses
 * an <code>empty</code> flag to break for loops if the iterator points to an empty array.
 * 
 * @param <E> The element type.
 */
class CircularQueue$ArrayIterator<E> implements Iterator<E>
{

    /**
     * The array to iterate over.
     */
    E[] arr;

    /**
     * Pointers to current location, starting location, and end location of the array being iterated over.
     */
    private int curr;
    private int start;
    private int end;

    /**
     * True if iterator points to an empty array, false otherwise.
     */
    private boolean empty;

    /**
     * True if the iterator has been used.
     */
    private boolean started = false;

    /**
     * Builds a new iterator given the array <code>arr</code> to iterate over as well as the starting and ending points
     * to iterate over and a flag saying whether the array is empty.
     * 
     * @param arr The array to be iterated over.
     * @param start The location in the array to start iterating over.
     * @param end The location in the array to stop iterating at.
     * @param empty True if <code>arr</code> is empty.
     */
    public CircularQueue$ArrayIterator(final E[] arr, final int start, final int end, final boolean empty)
    {
        this.arr = arr;
        curr = start;
        this.start = start;
        this.end = end;
        this.empty = empty;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        if (this.empty)
        {
            return false;
        }
        else if ((this.start == this.end) && (this.curr == this.end) && this.started)
        {
            return false;
        }
        else if ((this.start >= this.end) && (this.curr >= this.start))
        {
            return true;
        }
        else if (this.curr < this.end)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public E next()
    {
        if (!hasNext())
        {
            return null;
        }

        this.started = true;
        E o = this.arr[this.curr++];

        if (this.curr == this.arr.length)
        {
            this.curr = 0;
        }

        return o;
    }

    /**
     * Non-implemented method.
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
