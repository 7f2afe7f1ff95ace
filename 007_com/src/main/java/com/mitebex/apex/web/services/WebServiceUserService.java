/*
 * Declares the web service user operations a caller needs: a filtered page of users for an
 * organization, building a user for an organization, saving or attaching it, loading one by id,
 * and deleting either one user or a batch. The interface fixes only signatures, so ordering and
 * transaction rules belong to the implementation.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.WebServiceUsersPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;

import java.util.List;
import java.util.Set;

/**
 * Web service user administration: paging, creation, persistence and removal of the users that
 * may call the SOAP interface.
 */
public interface WebServiceUserService {

	/**
	 * The target user, organization, criteria, permission and pagination settings all reach the
	 * implementation unchanged.
	 */
	WebServiceUsersPage getPageOfWebServiceUsers(Person targetUser, Organization org, SearchCriteria criteria,
			String permission, PaginationSettings paginationSettings);

	WebServiceUser createWebServiceUser(Organization org);

	void persistWebServiceUser(WebServiceUser webServiceUser);

	WebServiceUser attachWebServiceUser(WebServiceUser webServiceUser);

	WebServiceUser getWebServiceUser(long webServiceUserId);

	void deleteWebServiceUser(WebServiceUser webServiceUser);

	/**
	 * Ids come in as strings here, while getWebServiceUser takes a long.
	 */
	void deleteWebServiceUsers(List<String> webServiceUserIds);

	String getWebServiceRequestWithName(String wsRequestName, Set<String> wsRequestSetName);
}
