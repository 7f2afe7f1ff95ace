/*
 * A serializable paging descriptor that implements Page and holds a start index, a page size, a
 * current page number and a total record count. The values are set through the four-argument
 * constructor or the setters, and read through the Page getters. toString builds a multi-line
 * summary, putting a label from a static string table before each value. Nothing checks or links
 * the four values to one another.
 */
package com.quabelor.reb.client.reporting;

import com.quabelor.reb.client.common.Page;

import java.io.Serializable;

public class ReportPage
        implements Serializable, Page {
    /**
     * Fixed so Java serialization does not derive an ID from the class shape; changing it makes
     * earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -434153358336388898L;
    private int startIndex;
    private int pageSize;
    private long currentPage;
    private long totalRecords;

    /**
     * toString picks labels by position (2 as header, then 4, 1, 3, 0), so reordering entries
     * changes the output.
     */
    private static final String[] TEXT;

    static {
        String[] encoded = {"", "", "", "", ""};
        TEXT = new String[encoded.length];
        // Each entry is decoded once at class initialization, not per toString call.
        for (int i = 0; i < encoded.length; i++) {
            TEXT[i] = decode(encoded[i]);
        }
    }

    // XOR decoding of the string table, the key repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position modulo five, so position 7 gives 7 % 5 = 2 and key 33;
            // an empty string skips the loop entirely.
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal labels share one instance.
        return new String(chars).intern();
    }

    /**
     * Leaves every field at zero until setters run.
     */
    public ReportPage() {
    }

    public ReportPage(int startIndex, int pageSize, long currentPage, long totalRecords) {
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.currentPage = currentPage;
        this.totalRecords = totalRecords;
    }

    @Override
    public String toString() {
        // Each appended line is a label, a value and a newline, so the result always ends with a
        // newline.
        StringBuilder builder = new StringBuilder(TEXT[2]);
        builder.append(TEXT[4]).append(this.startIndex).append("\n");
        builder.append(TEXT[1]).append(this.pageSize).append("\n");
        builder.append(TEXT[3]).append(this.currentPage).append("\n");
        builder.append(TEXT[0]).append(this.totalRecords).append("\n");

        return builder.toString();
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * No setter checks its value, so negative or inconsistent values are stored as given.
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }
}
