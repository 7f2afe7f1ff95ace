package com.mitebex.apex.model.search;

import java.util.Comparator;

/**
 * Class that holds pagination settings.
 */
public class PaginationSettings {

  /**
   * The number of items that need to be displayed in a list.
   */
  private int displayListSize;

  /**
   * The page number of the pagination that is being viewed.
   */
  private int currentPageNumber;

  /**
   * The ascending or descending specifier in the pagination.
   */
  private String sortDirectionLabel;

  /**
   * The default sort direction label.
   */
  private static final String defaultSortDirectionLabel = decode("");

  /**
   * The comparator used for sorting the displayed list.
   */
  private Comparator<Object> comparator;

  /**
   * Instantiates the default pagination settings.
   */
  public PaginationSettings() {
    setDisplayListSize(0);
    setCurrentPageNumber(0);
    setSortDirectionLabel(defaultSortDirectionLabel);
  }

  /**
   * Restores a string stored in encoded form.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 23;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 38;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 115;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Gets the current page number of the pagination settings.
   *
   * @return The current page number.
   */
  public int getCurrentPageNumber() {
    return currentPageNumber;
  }

  /**
   * Sets the current page number of the pagination settings.
   *
   * @param currentPageNumber
   *          The current page number.
   */
  public void setCurrentPageNumber(int currentPageNumber) {
    this.currentPageNumber = currentPageNumber;
  }

  /**
   * Gets the size of the displayed list.
   *
   * @return The displayed list size.
   */
  public int getDisplayListSize() {
    return displayListSize;
  }

  /**
   * Sets the size of the list which is being displayed.
   *
   * @param displayListSize
   * The displayed list size.
   */
  public void setDisplayListSize(int displayListSize) {
    this.displayListSize = displayListSize;
  }

  /**
   * Gets the sort direction label.
   *
   * @return The sort direction label.
   */
  public String getSortDirectionLabel() {
    return sortDirectionLabel;
  }

  /**
   * Sets the sort direction label.
   *
   * @param sortDirectionLabel
   * The sort direction label.
   */
  public void setSortDirectionLabel(String sortDirectionLabel) {
    this.sortDirectionLabel = sortDirectionLabel;
  }

  /**
   * Gets the list comparator.
   *
   * @return The list comparator.
   */
  public Comparator<Object> getComparator() {
    return comparator;
  }

  /**
   * Sets the list comparator.
   *
   * @param comparator
   * The list comparator.
   */
  public void setComparator(Comparator<Object> comparator) {
    this.comparator = comparator;
  }

}
