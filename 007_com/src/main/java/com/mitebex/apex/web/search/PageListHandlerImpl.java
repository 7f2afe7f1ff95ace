package com.mitebex.apex.web.search;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Pages through a list held in memory. After every page change or list edit, the inherited
 * iterator is moved back to the first element of the current page.
 */
public class PageListHandlerImpl extends ValueListHandler implements PageListIterator {
	private int listDisplaySize = 10; // Used to determine a maximum number of objects to show at any one time
	
	private int currentPage=1; 	// Keeps track which page this list is currently on
	/**
	 * Only stored through its accessors. getPageCount does not use it and works out the count from
	 * the list.
	 */
	private int totalPageCount=1;

	//========================================================================================
	// Constructor
	//========================================================================================
	
	/**
	 * Create a PageListHandlerImpl with no comparator.
	 */
	public PageListHandlerImpl() {
	}
	
	/**
	 * Create a PageListHandlerImpl with the given comparator.
	 * 
	 * @param comparator
	 */
	public PageListHandlerImpl(Comparator<Object> comparator) {
		super();
		setComparator(comparator);
	}
	
	//========================================================================================
	// Overrides resetList method in ValueListHandler as to default the pages 
	// 		limits appropriately
	//========================================================================================
	
	/**
	 * Create a new empty member variable for the list and reset it to page 1.
	 */
	public void resetList() {
		setList(new ArrayList<Object>());
		// An empty list has 0 pages, so the page number is clamped to 0 and then raised to 1.
		setCurrentPageNumber(1);
	}
	
	//========================================================================================
	// Accessor Methods
	//========================================================================================
	
	/**
	 * Get the maximum number of elements per page.
	 * 
	 * @see com.mitebex.apex.web.search.PageListIterator#getDisplayListSize()
	 */
	public int getDisplayListSize() {
		return listDisplaySize;
	}
	
	/**
	 * Set the display size to a new value. Also, sets the current page back to one and resets the current index into the list. If size is zero, the internal iterator is also reset.
	 * 
	 * @see com.mitebex.apex.web.search.PageListIterator#setDisplayListSize(int)
	 */
	public void setDisplayListSize(int size) {
		listDisplaySize = size;
		setCurrentPageNumber(1);
		if(size==0) {
			resetIndex();
		}
	}
	
	/**
	 * This method will reset the current index of the iterator to the beginning, but will then move it forward to the beginning of the current page. This method should be called whenever the
	 * list is changed or paged.
	 */
	private void resetToCurrentPage() {
		// Reset the index to the beginning.
		resetIndex();

		int listSize = getDisplayListSize();
		// A display size of 0 means the whole list is one page, so the iterator stays at the
		// start.
		if(listSize == 0) {
		} else {
			// Move forward to the current page.
			int desiredIndex = ((getCurrentPageNumber()-1) * getDisplayListSize());
			while(getListIterator().hasNext() && getListIterator().nextIndex() < desiredIndex) {
				getListIterator().next();
			}
		}
	}
	
	/**
	 * Retrieves the elements of the current page from the list.
	 */
	public List getElementsForCurrentPage() {
		// Repositioning first means repeated calls return the same page rather than moving on.
		resetToCurrentPage();
		return getNextElements(getDisplayListSize());
	}
	
	/**
	 * Retrieves the previous page of elements from the list.
	 */
	public List getPreviousElements() {
		// The page number changes first, and the iterator is placed at the start of the new page
		// before elements are read.
		decrementCurrentPage();
		return getNextElements(getDisplayListSize());
	}
	
	/**
	 * Retrieves the next page of elements from the list.
	 */
	public List getNextElements() {
		incrementCurrentPage();
		return getNextElements(getDisplayListSize());
	}
	
	/**
	 * Get the total number of pages needed to display all elements.
	 */
	public int getPageCount() {
		
		// A display size of 0 counts as one page. Otherwise 25 items at size 10 give 2 pages with
		// 5 left over, so 3 pages; 20 items give 2 pages; 0 items give 0 pages.
		if(getDisplayListSize() == 0) {
			return 1;
		} else {
			int leftOvers = getSize() % getDisplayListSize();
			int pageCount = getSize() / getDisplayListSize();
			if(leftOvers == 0) {
				return pageCount;
			}
			return pageCount + 1;
		}
	}

	/**
	 * Increment currentPage by one.
	 */
	public void incrementCurrentPage() {
		setCurrentPageNumber(getCurrentPageNumber() +1);
	    resetToCurrentPage();
	}
	
	/**
	 * Decrement currentPage by one.
	 */
	public void decrementCurrentPage() {
		setCurrentPageNumber(getCurrentPageNumber() -1);
	    resetToCurrentPage();
	}

	/**
	 * Get the current page number that is being displayed.
	 */
	public int getCurrentPageNumber() {
		return currentPage;	
	}

	/**
	 * Set the current page number that is being displayed.
	 */
	public void setCurrentPageNumber(int newCurrentPage) {
		currentPage=newCurrentPage;
		// Double check that currentPage doesn't exceed valid boundaries
		if (currentPage > getPageCount()) currentPage = getPageCount();
		if (currentPage < 1) currentPage = 1;

		resetToCurrentPage();
	}

	/**
	 * Does this have another page?
	 */
	public boolean hasNextPage() {
		if (getCurrentPageNumber() < getPageCount()) 
			return true;
		else 
			return false;
	}

	/**
	 * Does this have a previous page?
	 */
	public boolean hasPreviousPage() {
		if (getCurrentPageNumber() > 1) 
			return true;
		else 
			return false;
	}
	
	//========================================================================================
	// Miscellaneous Methods
	//========================================================================================
	
	/**
	 * Removes the given object from the list. If the object cannot be found in the list, then nothing happens. If the object can be found in the list, it is removed.
	 * 
	 * @param The object to remove.
	 */
	public void removeElement(Object o) {
		getList().remove(o);
		resetToCurrentPage();
	}
	
	/**
	 * This adds an object to the end of the list. As the resetToCurrentPage() method has to be called after each call to the addElement() method, this method can add/remove multiple elements in a
	 * loop and then call the setCurrentPageNumber(getCurrentPageNumber()) method to ensure that the iterator is place on the current page.
	 * 
	 * @param The object to add.
	 */
	public void addElement(Object o) {
		getList().add(o);
		resetToCurrentPage();
	}
	
	// The display index is the index of the item on the current page.
	// For example, looking to find the real index of the first item after an update to a dynagrid would
	// always be '0' because this method assumes the value has been reported as being on the current page.
	public int getRealIndex(int displayIndex) {
		// Page 3 with size 10 and display index 4 gives real index 24.
		int listIndexOffset = (getCurrentPageNumber()-1)*getDisplayListSize();
		return displayIndex+listIndexOffset;
	}
	
	// Convenience method for DynaGrid update method.
	public Collection<String> getRealIndexList(Collection<String> displayIndexList) {
		Collection<String> rv = new ArrayList<String>();
		int listIndexOffset = (getCurrentPageNumber()-1)*getDisplayListSize();
		Iterator it = displayIndexList.iterator();
		while(it.hasNext()) {
			String curIndex = (String) it.next();
			// Each entry must be an integer string, or NumberFormatException is thrown.
			Integer realIndex = new Integer(curIndex);
			realIndex = realIndex+listIndexOffset;
			rv.add(realIndex.toString());
		}
		return rv;
	}
	
	public void setElementsForCurrentPage(List<Object> replacementList) {
		List<Object> list = getList();
		// The replacement must be exactly as long as the current page, which can be shorter than
		// the display size on the last page. The offset is the index of the page's first element.
		if(replacementList.size() != getElementsForCurrentPage().size()) {
			throw new TelviRoInvalidArgumentException("The size of the list passed in must equal the size of the current page.");
		}
		int offset = getDisplayListSize() * (getCurrentPageNumber()-1);
		for(int i = 0; i < getElementsForCurrentPage().size(); i++) {
			list.set(i+offset, replacementList.get(i));
		}
	}
	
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
	    // If the removal emptied a page after the first, step back one page so a page with content
	    // is shown.
	    if(getElementsForCurrentPage().isEmpty() && getCurrentPageNumber() != 1) {
		setCurrentPageNumber(getCurrentPageNumber() - 1);
	    }
	}

	public int getTotalPageCount() {
	    return totalPageCount;
	}

	public void setTotalPageCount(int totalPageCount) {
	    this.totalPageCount = totalPageCount;
	}	
}
