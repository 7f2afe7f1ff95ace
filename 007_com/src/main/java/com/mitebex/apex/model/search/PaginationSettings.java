/*
 * Holds the paging and sort state for a search: the current page number, the page size, a sort
 * direction label and a comparator. The constructor sets both numbers to zero and the label to a
 * class constant that is decoded once when the class loads.
 */
package com.mitebex.apex.model.search;

import java.util.Comparator;

public class PaginationSettings {

	private int currentPageNumber;
	private int displayListSize;
	private String sortDirectionLabel;
	/**
	 * The constructor does not set this, so it stays null until setComparator is called.
	 */
	private Comparator<Object> comparator;

	// Stored XOR-encoded
	private static final String defaultSortDirectionLabel = decode("");

	/**
	 * Decodes a string stored with the class's XOR key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, so index 7 gets the case 2 key, 6.
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 43;
					break;
			}
			// XOR undoes itself, so running the same key cycle over the output gives back the
			// input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	// Constructor initializes the Pagination Settings.
	public PaginationSettings(){
		// fill in the objects with the default elements.
		setDisplayListSize(0);
		setCurrentPageNumber(0);
		setSortDirectionLabel(PaginationSettings.defaultSortDirectionLabel);
	}
	
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}
	/**
	 * There is no range check, so negative or too-large values are stored as given.
	 */
	public void setCurrentPageNumber(int currentPage) {
		this.currentPageNumber = currentPage;
	}
	public int getDisplayListSize() {
		return displayListSize;
	}
	public void setDisplayListSize(int listSize) {
		this.displayListSize = listSize;
	}
	public String getSortDirectionLabel() {
		return sortDirectionLabel;
	}
	public void setSortDirectionLabel(String sortDirection) {
		this.sortDirectionLabel = sortDirection;
	}

	public Comparator<Object> getComparator() {
		return comparator;
	}

	public void setComparator(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

}
