/*
 * Holds one page of Group coverages along with the page count, total and next page number.
 * addCoverages accepts any Collection, while setCoverages replaces the list.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.time.Group;
import java.util.Collection;
import java.util.List;

public interface CoveragePage {

    List<Group> getCoverages();

    void setCoverages(List<Group> coverages);

    void addCoverages(Collection<Group> coverages);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getTotal();

    void setTotal(int total);

    int getNextPageNumber();

    void setNextPageNumber(int recordNumber);
}
