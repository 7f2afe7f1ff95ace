package com.mitebex.foundation.utility;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class CircularQueue<E> extends AbstractQueue<E> implements Queue<E>
{
    /**
     * Backing array and its length.
     */
    private E[] queue;
    private int length;

    /**
     * Stores the index where the next element is written.
     */
    private int tailIndex = 0;

    /**
     * Stores the index of first element in array.
     */
    private int headIndex = 0;

    /**
     * True if the queue holds no elements, false otherwise.
     */
    private boolean empty = true;

    /**
     * Invokes the two-parameter constructor, passing in the size of the collection.
     * 
     * @param collection The collection to copy into the queue.
     */
    public CircularQueue(final Collection<E> collection)
    {
        this(collection, collection.size());
    }

    /**
     * Invokes the one-parameterized constructor and adds each element inside the passed in collection to the newly
     * created queue.
     * 
     * @param collection The collection to copy into the queue.
     * @param size The desired length of the internal array (queue).
     */
    public CircularQueue(final Collection<E> collection, final int size)
    {
        this(size);

        /*
         * Iterate over each element inside collection and add it to the queue.
         */
        for (final E item : collection)
        {
            add(item);
        }
    }

    /**
     * Invokes the one-parameterized constructor and sets length to 20.
     */
    public CircularQueue()
    {
        this(20);
    }

    /**
     * Sets <code>queue</code> to be of size <code>size</code>.
     * 
     * @param size The desired length of the internal array (queue).
     */
    public CircularQueue(final int size)
    {
        length = size;
        queue = (E[])new Object[size];
    }

    /**
     * Instantiates and returns new iterator of specified type.
     * 
     * @see java.util.Collection#iterator()
     */
    public Iterator<E> iterator()
    {
        return new ArrayIterator<E>(this.queue, this.headIndex, this.tailIndex, this.empty);
    }

    /**
     * Returns the number of elements in the queue.
     * 
     * @see java.util.Collection#size()
     */
    public int size()
    {
        if (this.empty)
        {
            return 0;
        }
        else if (headIndex < tailIndex)
        {
            return this.length - (this.headIndex + (this.length - this.tailIndex));
        }
        else if (tailIndex < headIndex)
        {
            return this.tailIndex + (this.length - this.headIndex);
        }
        else
        {
            return this.length;
        }
    }

    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(final Object object)
    {
        if (this.empty || null == object)
        {
            return false;
        }

        /*
         * Get head and tail of array indices to search through.
         */
        int start = this.headIndex;
        int stop = this.tailIndex;

        /*
         * If the head index is before the tail index (not wrapped), only search between them.
         */
        if (start < stop)
        {
            for (int i = start; i < stop; i++)
            {
                if (object.equals(this.queue[i]))
                {
                    return true;
                }
            }

            return false;
        }

        /*
         * Search from the head index to the last index in the array for an element equal to the object.
         */
        for (int i = start; i < this.length; i++)
        {
            if (object.equals(this.queue[i]))
            {
                return true;
            }
        }

        /*
         * Search from the first array index to the tail index for an element equal to the object.
         */
        for (int i = 0; i < this.tailIndex; i++)
        {
            if (object.equals(this.queue[i]))
            {
                return true;
            }
        }

        /*
         * Reaching here means the object was not contained in the array.
         */
        return false;
    }

    /**
     * Offers an element <code>object</code> for insertion into the array. Overwrites the head of the queue if the array
     * is full and increments the tailIndex. If tailIndex was added onto the end of the array and went OOB, sets
     * tailIndex back to 0. Returns true for all cases.
     * 
     * @see java.util.Queue#offer(java.lang.Object)
     */
    public boolean offer(final E o)
    {
        this.queue[this.tailIndex] = o;

        /*
         * If not empty and the head of the array equals the tail of the array, increment head and set head to 0 if
         * head went OOB.
         */
        if (!this.empty && this.headIndex == this.tailIndex)
        {
            this.headIndex++;

            if (this.headIndex >= this.length)
            {
                this.headIndex = 0;
            }
        }

        this.tailIndex++;

        if (this.tailIndex >= this.length)
        {
            this.tailIndex = 0;
        }

        this.empty = false;

        return true;
    }

    /**
     * Removes and returns the head of the queue. Sets index to null for garbage collection.
     * 
     * @see java.util.Queue#poll()
     */
    public E poll()
    {
        if (this.empty)
        {
            return null;
        }

        E o = this.queue[this.headIndex];

        this.queue[this.headIndex] = null;

        this.headIndex++;

        if (this.headIndex >= this.length)
        {
            this.headIndex = 0;
        }

        this.empty = (this.tailIndex == this.headIndex);

        return o;
    }

    /**
     * Peeks at and returns the head of the queue.
     * 
     * @see java.util.Queue#peek()
     */
    public E peek()
    {
        if (this.empty)
        {
            return null;
        }

        return this.queue[this.headIndex];
    }

    /**
     * Builds and returns a List out of the elements in this queue, head first.
     * 
     * @return A new list of the elements in the queue.
     */
    public List<E> getQueue()
    {
        List<E> ret = new ArrayList<E>(size());

        for (Iterator<E> i = iterator(); i.hasNext();)
        {
            ret.add(i.next());
        }

        return ret;
    }

    /**
     * Resets the queue and adds each element inside given list <code>l</code> to the queue.
     * 
     * @param l The list of elements to fill the queue with.
     */
    public void setQueue(final List<E> l)
    {
        this.empty = true;
        this.headIndex = 0;
        this.tailIndex = 0;

        for (Iterator<E> i = l.iterator(); i.hasNext();)
        {
            offer(i.next());
        }
    }

/**
 * Simple iterator that operates over an array <code>arr</code> with specified start and end indices. The iterator uses
 * an <code>empty</code> flag to break for loops if the iterator points to an empty array.
 * 
 * @param <E> The element type.
 */
static class ArrayIterator<E> implements Iterator<E>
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
    public ArrayIterator(final E[] arr, final int start, final int end, final boolean empty)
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
}
