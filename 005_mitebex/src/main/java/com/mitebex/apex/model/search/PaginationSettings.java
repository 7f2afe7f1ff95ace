/*
 * Holds the paging and sorting state for a search as a plain mutable bean whose setters store
 * values without checks; the constructor starts at page zero and size zero with a class-wide
 * default sort label and leaves the comparator null.
 */
package com.mitebex.apex.model.search;

import java.util.Comparator;

/**
 * Pagination settings: current page number, display list size,
 * sort direction label and comparator.<br/>
 * 
 */
public class PaginationSettings {
  private int currentPageNumber;
  private int displayListSize;
  
  private String sortDirectionLabel;
  private Comparator<Object> comparator;

  /**
   * Assigned once in the static block below, which runs at class initialization before any
   * constructor can read it.
   */
  private static final String defaultSortDirectionLabel;
  
  public PaginationSettings() {
     setDisplayListSize(0); 
     setCurrentPageNumber(0);
     setSortDirectionLabel(defaultSortDirectionLabel);
  }
  
  public int getCurrentPageNumber() {
    return currentPageNumber;
  }
  
  public void setCurrentPageNumber(int currentPageNumber) {
    this.currentPageNumber = currentPageNumber;
  }
  
  public int getDisplayListSize() {
    return displayListSize;
  }
  
  public void setDisplayListSize(int displayListSize) {
    this.displayListSize = displayListSize;
  }
  
  public String getSortDirectionLabel() {
    return sortDirectionLabel;
  }

  public void setSortDirectionLabel(String sortDirectionLabel) {
    this.sortDirectionLabel = sortDirectionLabel;
  }

  public Comparator<Object> getComparator() {
    return comparator;
  }

  public void setComparator(Comparator<Object> comparator) {
    this.comparator = comparator;
  }

 static {
   // Each character is XORed with a key that cycles through five values by position (j % 5), so
   // position 6 uses the key for case 1.
   char[] cs = "".toCharArray();
   for (int i = cs.length, j = 0; j < (1 > i ? 0 : 1) || i > j; ++j) {
     char ch = cs[j];
     int va = 0;
     switch (j % 5) {
       case 0:
         va = 32;
         break;
       case 1:
         va = 64;
         break;
       case 2:
         va = 34;
         break;
       case 3:
         va = 83;
         break;
       default:
         va = 54;
         break;
     }
     cs[j] = (char) (ch ^ va);
   }

   // Interning makes every instance share one canonical String for the default label.
   defaultSortDirectionLabel = new String(cs).intern();
 }
  
}
