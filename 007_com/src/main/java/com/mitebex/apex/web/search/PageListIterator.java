/*
 * Adds page-based moves to ValueListIterator: a page size, a current page number, a page count,
 * and the elements of the current, previous and next pages. The raw List types leave element types
 * unchecked.
 */
package com.mitebex.apex.web.search;

import java.util.List;

/**
 * A value list shown page by page: page size, current page and moves between pages.
 */
public interface PageListIterator extends ValueListIterator {

	int getDisplayListSize();

	void setDisplayListSize(int size);

	List getElementsForCurrentPage();

	int getCurrentPageNumber();

	void setCurrentPageNumber(int newNum);

	boolean hasNextPage();

	int getPageCount();

	boolean hasPreviousPage();

	void incrementCurrentPage();

	void decrementCurrentPage();

	void setElementsForCurrentPage(List<Object> elementsOnCurrentPage);

	List getPreviousElements();

	List getNextElements();
}
