/*
 * Declares a cursor over a replaceable list of objects that can be sorted by a settable
 * comparator, stepped forward or back by a given count, reset, and pruned by index.
 */
package com.mitebex.apex.web.search;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Walks a (sortable) list of values a few elements at a time.
 */
public interface ValueListIterator {

	void setList(List<Object> list);

	List<Object> getList();

	Comparator<Object> getComparator();

	void setComparator(Comparator<Object> newComparator);

	int getSize();

	Object getCurrentElement();

	List<Object> getPreviousElements(int pageSize);

	List<Object> getNextElements(int pageSize);

	void resetIndex();

	void removeAtIndexes(Collection<Integer> indexes);
}
