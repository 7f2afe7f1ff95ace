/*
 * Tracks a page position over a list that holds only the current page's elements. The page count
 * is set from outside and is not derived from the list, and the current page is 1-based. Paired
 * accessors (getCurrentPage and getCurrentPageNumber, getNumberOfPages and getPageCount) read the
 * same fields.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SimplePaginationImpl implements PageListIterator {
	private int displayListSize = 10;
	private int currentPage = 1;
	private int numberOfPages = 0;
	private List<Object> list;
	
	/**
	 * @exclude
	 */
	public int getNumberOfPages() {
		return numberOfPages;
	}
	
	/**
	 * @exclude
	 */
	public void setNumberOfPages(int numPages) {
		this.numberOfPages = numPages;
	}
	
	/**
	 * @exclude
	 */
	public int getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * @exclude
	 */
	public void setCurrentPage(int currPage) {
		// No range check here, unlike incrementCurrentPage and decrementCurrentPage.
		this.currentPage = currPage;
	}
	
	/**
	 * @exclude
	 */
	@Override
	public int getDisplayListSize() {
		return displayListSize;
	}
	
	/**
	 * @exclude
	 */
	@Override
	public void setDisplayListSize(int size) {
		this.displayListSize = size;
	}
	
	/**
	 * @exclude
	 */
	@Override
	public List getElementsForCurrentPage() {
		return list;
	}
	
	
	@Override
	public int getCurrentPageNumber(){
		return currentPage;
	}

	@Override
	public void setCurrentPageNumber(int newNum){
		currentPage = newNum;
	}
	
	/**
	 * With 3 pages, page 2 has a next page and page 3 does not.
	 */
	@Override
	public boolean hasNextPage() {
		//the number of pages is greater then the current page
		if (numberOfPages > currentPage) {
			return true;
		}
		//the number of pages is equal to the current page
		else {
			return false;
		}
	}
	
	@Override
	public int getPageCount() {
		return numberOfPages;
	}
	
	@Override
	public boolean hasPreviousPage() {
		if (currentPage > 1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Clamps to the page count: from page 3 of 3 it stays at 3. While the page count is still 0,
	 * page 1 becomes 0.
	 */
	@Override
	public void incrementCurrentPage() {
		currentPage++;
		if (currentPage > numberOfPages) currentPage = numberOfPages;
	}
	
	/**
	 * Clamps at the first page, so decrementing on page 1 leaves it at 1.
	 */
	@Override
	public void decrementCurrentPage() {
		currentPage--;
		if (currentPage < 1) currentPage = 1;
	}
	
	@Override
	public void setList(List<Object> list) {
		this.list = list;
	}
	
	@Override
	public List<Object> getList() {
		return list;
	}
	
	@Override
	public List<Object> getPreviousElements(int count) {
		return null;
	}
	
	@Override
	public List<Object> getNextElements(int count) {
		return null;
	}
	
	@Override
	public void resetIndex() {
		currentPage = 1;
	}
	
	/**
	 * Requires exactly as many elements as the current page holds, and throws otherwise. Elements
	 * are written into the existing list with set, so the list object stays the same and anyone
	 * holding it sees the new values. A null current list fails with NullPointerException on the
	 * size check.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setElementsForCurrentPage(List<Object> elementsOnCurrentPage) {
		List<Object> list = this.getList();
		if (elementsOnCurrentPage.size() != this.getElementsForCurrentPage().size()) {
			throw new TelviRoInvalidArgumentException("The size of the list passed in must equal the size of the current page.");
		} else {
			// The list is the current page, so each element replaces the one at its index.
			for(int i=0; i<list.size(); i++) {
				list.set(i, elementsOnCurrentPage.get(i));
			}
		}
	}
	
	@Override
	public int getSize() {
		return 0;
	}
	
	@Override
	public Object getCurrentElement() {
		return null;
	}
	
	@Override
	public List getPreviousElements() {
		return null;
	}
	
	@Override
	public List getNextElements() {
		return null;
	}
	
	@Override
	public Comparator<Object> getComparator() {
		return null;
	}
	
	@Override
	public void setComparator(Comparator<Object> comp) {
	}
	
	@Override
	public void removeAtIndexes(Collection<Integer> indexes) {
	}
}
