package com.mitebex.apex.web.search;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.search.PaginationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds only the elements of the current page, supplied by the caller. The page count and total
 * records are set from outside and never computed from the list.
 */
public class PaginationListHandlerImpl extends ValueListHandler implements PageListIterator {
	private int displayListSize = 10; // Used to determine a maximum number of objects to show at any one time

	private int currentPage;	// Keeps track which page this list is currently on
	private int numberOfPages;
	private int totalRecords;

	//========================================================================================
	// Constructor
	//========================================================================================
	public PaginationListHandlerImpl() {
		super();
		// Starts at page 1 with 0 pages and 0 records until the caller fills them in.
		resetList();
	}
	
	public PaginationListHandlerImpl(Comparator<Object> comparator) {
		this();
		setComparator(comparator);
	}

	//========================================================================================
	// Overrides resetList method in ValueListHandler as to default the pages
	//		limits appropriately
	//========================================================================================
	public void resetList() {
		setList(new ArrayList<Object>());
		currentPage = 1;
		numberOfPages = 0;
		totalRecords = 0;
	}

	//========================================================================================
	// PageListIterator Methods
	//========================================================================================
	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getDisplayListSize() {
		return displayListSize;
	}


	public void setDisplayListSize(int pageSize) {
		displayListSize = pageSize;
		// A new page size makes the stored page count and totals stale, so they are zeroed until
		// the caller sets them again.
		currentPage = 1;
		numberOfPages = 0;
		totalRecords = 0;
	}

	/**
	 * The held list is the current page itself.
	 */
	public List getElementsForCurrentPage() {
		return getList();
	}

	public int getCurrentPageNumber() {
		return currentPage;	
	}

	public void setCurrentPageNumber(int newCurrentPage) {
		currentPage=newCurrentPage;
	}

	public boolean hasNextPage() {
		if (numberOfPages > currentPage)
			return true;
		else
			return false;
	}

	public int getPageCount() {
		return numberOfPages;
	}

	public boolean hasPreviousPage() {
		if (currentPage > 1)
			return true;
		else
			return false;
	}

	public void incrementCurrentPage() {
		currentPage += 1;
		if (currentPage > numberOfPages)
			currentPage = numberOfPages;
	}

	public void decrementCurrentPage() {
		currentPage -= 1;
		if (currentPage < 1)
			currentPage = 1;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public List getPreviousElements() {
		// Both directions return a copy of the same sorted page. Moving between pages is done
		// through the page number, not here.
		return new ArrayList<Object>(getSortedList());
	}

	public List getNextElements() {
		return new ArrayList<Object>(getSortedList());
	}

	public void setElementsForCurrentPage(List<Object> replacementList) {
		List<Object> list = getList();
		if(replacementList.size() != getElementsForCurrentPage().size()) {
			throw new TelviRoInvalidArgumentException("The size of the list passed in must equal the size of the current page.");
		}
		int offset = 0;
		for(int i = 0; i < getElementsForCurrentPage().size(); i++) {
			list.set(i+offset, replacementList.get(i));
		}
	}

	//========================================================================================
	// ValueListHandler Methods
	//========================================================================================
	/**
	 * Sets the list sort order. If no comparator is set, or the given comparator is of a different class than the current one,
	 * the given comparator is used with normal direction. Otherwise the sort direction is toggled.
	 * 
	 * @param comparator
	 *            This sets the sort order of the list.
	 */
	public void setComparator(Comparator<Object> comparator) {
		// Comparators are matched by class. Passing the same class again flips NORMAL and REVERSE
		// while keeping the stored instance. A different class replaces it and resets to NORMAL.
		// Once a comparator is set, the argument must be non-null.
		if (this.comparator == null) {
			this.comparator = comparator;
			sortDirectionLabel = "NORMAL";
		} else if (getSortDirectionLabel().equals("REVERSE") && this.comparator.getClass() == comparator.getClass()) {
			sortDirectionLabel = "NORMAL";
		} else if (this.comparator.getClass() == comparator.getClass()) {
			sortDirectionLabel = "REVERSE";
		} else {
			this.comparator = comparator;
			sortDirectionLabel = "NORMAL";
		}
	}

	public boolean isComparator(String comparatorName) {
		if (comparator == null)
			return false;
		
		// The match is on the simple class name only, without the package.
		return comparator.getClass().getSimpleName().equals(comparatorName);
	}

	/**
	 * Reset the iterator back to the first value of the list held for the current page.
	 */
	public void resetIndex() {
		// Throws if no list has been set rather than creating an empty one.
		if (list == null) {
			throw new TelviRoInvalidDataException("No List has been set (5)");
		}
		
		listIterator = getList().listIterator();
	}

	/**
	 * Carries the page number, page size, sort direction and comparator. It does not carry the
	 * page count or total records.
	 */
	public PaginationSettings getPaginationSettings() {
		PaginationSettings paginationSettings = new PaginationSettings();
		paginationSettings.setCurrentPageNumber(getCurrentPageNumber());
		paginationSettings.setDisplayListSize(getDisplayListSize());
		paginationSettings.setSortDirectionLabel(getSortDirectionLabel());
		paginationSettings.setComparator(getComparator());
		return paginationSettings;
	}

	/**
	 * Remove all elements with row indexes matching those in indexesToRemove.
	 */
	@SuppressWarnings("unchecked")
	public void removeAtIndexes(Collection<Integer> indexesToRemove) {
		// The list is walked from the end so that a removal never shifts the indexes still to be
		// checked.
		ListIterator iter = list.listIterator(list.size());
		while (iter.hasPrevious()) {
			// Use the preceding index, as it will always move our iterator backwards
			Integer index = Integer.valueOf(iter.previousIndex());

			if (indexesToRemove.contains(index)) {
				iter.previous();
				iter.remove();				
			} else {
				iter.previous();				
			}
		}
	    if(getElementsForCurrentPage().isEmpty() && getCurrentPageNumber() != 1) {
			setCurrentPageNumber(getCurrentPageNumber() - 1);
	    }
	}

	public void selectedItemsRemoved(Collection<Integer> selectedElements) {
		// When the number removed equals the current page size the page is now empty, so step back
		// one page unless already on page 1.
		if (getElementsForCurrentPage().size() == selectedElements.size() && getCurrentPageNumber() > 1) {
			setCurrentPageNumber(getCurrentPageNumber() -1);
		}
	}
}
