package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;

public interface WebServiceUserDAO {
    public WebServiceUser getWebServiceUser(long id);

    /**
     * Parameter names separate detached users passed to save or attach from attached users passed
     * to persist.
     */
    public void saveOrUpdateWebServiceUser(WebServiceUser detachedUser);
    
    public WebServiceUser attachWebServiceUser(WebServiceUser detachedUser);

    public void persistWebServiceUser(WebServiceUser attachedUser);

    public void deleteWebServiceUser(WebServiceUser user);

	/**
	 * Takes both the acting Person and the Organization, plus separate sort and paging settings.
	 */
	public WebServiceUsersPage getPageOfWebServiceUsers(Person user, Organization organization, SearchCriteria sortCriteria, String sortOrder, PaginationSettings pageSettings);

	/**
	 * The two-argument form has no organization. The overload below adds a primitive orgId.
	 */
	public WebServiceUser authenticateWebServiceUser(String authString, String password);

    /**
     * orgId is a plain long, so a null organization cannot be passed to this form.
     */
    public WebServiceUser authenticateWebServiceUser(String authString, String password, long orgId);

    /**
     * The web service user of the default organization (id 1) with the given name, compared
     * without regard to case; null when there is none.
     */
    public WebServiceUser retrieveWebServiceUser(String user);
}
