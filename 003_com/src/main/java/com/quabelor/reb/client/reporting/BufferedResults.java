/*
 * Carries one slice of a paged result to the client, together with the numbers needed to place it:
 * where the slice starts, how large a slice was asked for, and how many rows exist in total.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One buffer of a longer result list: the rows, the index of the first row in the whole list, the
 * buffer size asked for and the size of the whole list.
 */
public class BufferedResults<T> implements Serializable {

    private static final long serialVersionUID = -7340195633270906405L;

    /**
     * Starts empty. setResults stores the caller's list itself, so passing null makes getResults
     * return null.
     */
    private List<T> results = new ArrayList<T>();
    private int startIndex;
    private int bufferSize;
    /**
     * Held as a long while the index and size are ints. For 45 rows read 20 at a time, the third
     * buffer has startIndex 40, bufferSize 20 and totalSize 45.
     */
    private long totalSize;

    public BufferedResults() {
        super();
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public String toString() {
        // Prints the rows through the list's own toString, so the output grows with the buffer.
        return "BufferedResults[startIndex=" + startIndex + ", bufferSize=" + bufferSize + ", totalSize=" + totalSize
            + ", results=" + results + "]";
    }
}
