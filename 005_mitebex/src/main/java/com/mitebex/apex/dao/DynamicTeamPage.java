/*
 * Has the same paging shape as the other page holders, but for DynamicTeam lists: the list, next
 * page number, page count and total, with no add method.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.DynamicTeam;
import java.util.List;

public interface DynamicTeamPage {

    List<DynamicTeam> getDynamicTeams();

    void setDynamicTeams(List<DynamicTeam> dynamicTeams);

    int getNextPageNumber();

    void setNextPageNumber(int nextPageNumber);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getTotal();

    void setTotal(int total);
}
