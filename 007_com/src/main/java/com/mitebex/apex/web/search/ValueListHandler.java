package com.mitebex.apex.web.search;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only paging over a list. The iterator is created over the list after sorting it in place
 * with the current comparator.
 */
public class ValueListHandler implements ValueListIterator {

	/**
	 * @exclude
	 */
	protected List<Object> list;

	/**
	 * @exclude
	 */
	protected ListIterator<Object> listIterator;

	/**
	 * @exclude
	 */
	protected Comparator<Object> comparator;

	/**
	 * @exclude
	 */
	protected String sortDirectionLabel;

	/**
	 * @exclude
	 */
	public ValueListHandler() {
		super();
	}

	/**
	 * @exclude
	 */
	public ValueListHandler(List<Object> list) {
		this.setList(list);
	}

	/**
	 * @exclude
	 */
	public void setList(List<Object> list) {
		// A null list is rejected
		if (list == null) {
			throw new TelviRoInvalidDataException("Cannot set a null List");
		}

		// resetIndex sorts the caller's list in place when a comparator is set, then restarts
		// iteration at the start.
		this.list = list;
		this.resetIndex();
	}

	/**
	 * @exclude
	 */
	public List<Object> getList() {
		return this.list;
	}

	/**
	 * @exclude
	 */
	public List<Object> getSortedList() {
		sortIfNecessary();

		return list;
	}

	/**
	 * @exclude
	 */
	public void sortIfNecessary() {
		if (this.comparator != null && this.list != null) {
			// Sort the list
			Collections.sort(this.list, this.comparator);
		}
	}

	/**
	 * @exclude
	 */
	public ListIterator<Object> getListIterator() {
		return this.listIterator;
	}

	/**
	 * @exclude
	 */
	public Comparator<Object> getComparator() {
		return this.comparator;
	}

	/**
	 * @exclude
	 */
	public void setComparator(Comparator<Object> newComparator) {
		// Passing the same comparator class twice toggles to reverse order; a third call matches
		// the reverse wrapper's class no longer, so order goes back to normal. Nothing is
		// re-sorted until getSortedList or resetIndex.
		if (this.comparator == null) {
			/*
			 * The current comparator is null, so this is the first time that
			 * the list has been sorted.
			 */
			this.comparator = newComparator;
			this.sortDirectionLabel = "NORMAL";
		} else if (this.comparator.getClass() == newComparator.getClass()) {
			// Reuse the instance and reverse the order.
			this.comparator = Collections.reverseOrder(newComparator);
			this.sortDirectionLabel = "REVERSE";
		} else {
			this.comparator = newComparator;
			this.sortDirectionLabel = "NORMAL";
		}
	}    

	/**
	 * @exclude
	 */
	public int getSize() {
		if (this.getList() == null)
			throw new TelviRoInvalidDataException("No List has been set (1)"); // LOCALIZE: Remove
		else
			return this.getList().size();
	}

	/**
	 * @exclude
	 */
	public Object getCurrentElement() {
		// Error if list never set
		// NOTE: the function of the List Handler is that of a read-only list.
		// If you need to manipulate the list contents, do so in the backing List itself and re-sort
		if (this.getList() == null)
			throw new TelviRoInvalidDataException("No List has been set (2)"); // LOCALIZE: Remove
		else {
			// Return the value at the next index
			int currIndex = this.getListIterator().nextIndex();
			return this.getList().get(currIndex);
		}
	}

	/**
	 * @exclude
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getPreviousElements(int pageSize) {  
		int i=0;
		int target = pageSize;
		// A page size of 0 means every remaining element.
		if (pageSize == 0) target = this.getSize();    
		LinkedList list = new LinkedList();

		if (this.getListIterator() != null) {
			while (this.getListIterator().hasPrevious() && (i < target)) {
				list.add(this.getListIterator().previous());
				i++;
			}
		} else {
			throw new TelviRoInvalidDataException("No List has been set (3)"); // LOCALIZE: Remove
		}

		// Elements were collected backwards. At position 5 with page size 3 they come as 4, 3, 2
		// and are returned as 2, 3, 4.
		return reverseLinkedList(list);
	}

	/**
	 * This method is to reverse the order of the given list so that the order is correct.
	 * 
	 * @param list This list is a List object that is in the correct order but needs to be reversed.
	 * @return The new ordered list. 
	 */
	private List<Object> reverseLinkedList(List<Object> list) {
		List<Object> correctedList = new ArrayList<Object>();
		if (list != null) {
			for (int i = list.size() -1; i>= 0; i--) {
				correctedList.add(list.get(i));
			}
		}else {
			return correctedList;
		}
		return correctedList;
	}

	/**
	 * @exclude
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getNextElements(int pageSize) { 
		int i=0;
		int target = pageSize;
		// A page size of 0 means every remaining element.
		if (pageSize == 0) target = this.getSize();

		List<Object> list = new LinkedList<Object>();

		if (this.getListIterator() != null) {
			while (this.getListIterator().hasNext() && (i < target)) {
				list.add(this.getListIterator().next());
				i++;
			}
		} else {
			throw new TelviRoInvalidDataException("No List has been set (4)"); // LOCALIZE: Remove
		}

		return list;
	}

	/**
	 * @exclude
	 */
	public void resetIndex() {

		if (this.list == null)
			throw new TelviRoInvalidDataException("No List has been set (5)"); // LOCALIZE: Remove
		else {
			listIterator = getSortedList().listIterator();
		}
	}

	/**
	 * @exclude
	 */
	public String getSortDirectionLabel(){
		return this.sortDirectionLabel;
	}

	/**
	 * @exclude
	 */
	public void removeAtIndexes(Collection<Integer> indexes){
		// Walks from the end so removing an element never shifts the index of one not yet visited.
		ListIterator iterator = this.list.listIterator(this.list.size());
		while (iterator.hasPrevious()){
			if (indexes.contains(Integer.valueOf(iterator.previousIndex()))){
				iterator.previous();
				iterator.remove();				
			}else {
				iterator.previous();
			}
		}
	}


}
