/*
 * Holds a page of web service users with the page count, the total and the next page number;
 * addWebServiceUsers takes a collection in addition to the list setter.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.WebServiceUser;
import java.util.Collection;
import java.util.List;

public interface WebServiceUsersPage {

    List<WebServiceUser> getWebServiceUsers();

    void setWebServiceUsers(List<WebServiceUser> webServiceUsers);

    void addWebServiceUsers(Collection<WebServiceUser> webServiceUsers);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getTotal();

    void setTotal(int total);

    int getNextPageNumber();

    void setNextPageNumber(int nextRecordNumber);
}
