package com.mitebex.foundation.utility;

import java.util.Iterator;

/**
 * ArrayIterator implements an iterator of a circular array where the
 * iterator starts at any given index, and wraps around to the beginning when it
 * reaches the last index. The iterator stops when the array is empty, or when
 * it reaches the supplied end index.
 */
class ArrayIterator<E> implements Iterator<E> {
   E[] array;
   private int current;
   private int start;
   private int end;
   private boolean empty;

   /**
    * Constructor for ArrayIterator.
    * 
    * @param array
    *           the array to iterate over. The array is not modified.
    * @param start
    *           the start index for the iterator
    * @param end
    *           the end index for the iterator. The next index beyond the end
    *           will not be traversed.
    * @param empty
    *           true if the array is empty, and has no elements
    */
   public ArrayIterator(E[] array, int start, int end, boolean empty) {
      this.array = array;
      this.current = start;
      this.start = start;
      this.end = end;
      this.empty = empty;
   }

   /**
    * Returns true if the iteration has more elements.
    * 
    * @see java.util.Iterator#hasNext()
    */
   public boolean hasNext() {
      if (empty)
         return false;
      else if (start == end && current == end && started)
         return false;
      else if (start >= end && current >= start)
         return true;
      else
         return (current < end);
   }

   /**
    * Returns the next element in the iteration.
    * 
    * @see java.util.Iterator#next()
    */
   public E next() {
      if (hasNext()) {
         started = true;
         Object next = array[current++];
        // wrap around back to the first element
         if (current == array.length)
            current = 0;        
         return (E)next;
      }
      else
         return null;
   }

   /**
    * Removal is not supported; always throws
    * {@link UnsupportedOperationException}.
    * 
    * @see java.util.Iterator#remove()
    */
   public void remove() {
      throw new UnsupportedOperationException();
      
   }

   private boolean started = false;
}
