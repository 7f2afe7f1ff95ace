/*
 * Provides operations on web service users, mostly by passing calls straight to a
 * WebServiceUserDAO. Paging, persisting, attaching, lookup by id and deletion go to the DAO
 * unchanged. createWebServiceUser builds a new user for an organization in that organization's web
 * service admin group, without saving it. Bulk deletion parses string ids and deletes users one at
 * a time through the single-user methods. A separate helper finds a request name in a set,
 * ignoring case.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.dao.WebServiceUserDAO;
import com.mitebex.apex.dao.WebServiceUsersPage;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.WebServiceUserImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class WebServiceUserServiceImpl extends TelviRoObject implements WebServiceUserService {

    /**
     * Both fields are package-private and set through the setters below.
     */
    AccessService accessService;
    WebServiceUserDAO webServiceUserDAO;

    @Override
    public WebServiceUsersPage getPageOfWebServiceUsers(Person targetUser, Organization org, SearchCriteria criteria, String permission, PaginationSettings paginationSettings) {
        return getWebServiceUserDAO().getPageOfWebServiceUsers(targetUser, org, criteria, permission, paginationSettings);
    }

    @Override
    public WebServiceUser createWebServiceUser(Organization org) {
        Set<AdministrativeGroup> adminGroups = new TreeSet<AdministrativeGroup>();
        // The cast throws ClassCastException if the access service returns any other
        // AdministrativeGroup type.
        adminGroups.add((DefaultAdministrativeGroupImpl) accessService.getWebServiceUserAdminGroup(org));

        // Create a new web service user
        WebServiceUser wsUser = new WebServiceUserImpl();
        wsUser.setOrganization(org);
        wsUser.setAdministrativeGroups(adminGroups);
        return wsUser;
    }

    @Override
    public void persistWebServiceUser(WebServiceUser webServiceUser) {
        getWebServiceUserDAO().persistWebServiceUser(webServiceUser);

    }

    @Override
    public WebServiceUser attachWebServiceUser(WebServiceUser webServiceUser) {
        return getWebServiceUserDAO().attachWebServiceUser(webServiceUser);
    }

    @Override
    public WebServiceUser getWebServiceUser(long webServiceUserId) {
        return getWebServiceUserDAO().getWebServiceUser(webServiceUserId);
    }

    @Override
    public void deleteWebServiceUser(WebServiceUser webServiceUser) {
        getWebServiceUserDAO().deleteWebServiceUser(webServiceUser);
    }

    @Override
    public void deleteWebServiceUsers(List<String> webServiceUserIds) {
        for (String id : webServiceUserIds) {
            // A non-numeric id makes Long.parseLong throw NumberFormatException, which stops the
            // loop after the earlier ids were already handled.
            WebServiceUser wsUser = getWebServiceUser(Long.parseLong(id));
            deleteWebServiceUser(wsUser);

        }
    }

    // <editor-fold defaultstate="collapsed" desc="Setters/Getters">
    public void setWebServiceUserDAO(WebServiceUserDAO webServiceUserDAO) {
        this.webServiceUserDAO = webServiceUserDAO;
    }

    public WebServiceUserDAO getWebServiceUserDAO() {
        return webServiceUserDAO;
    }

    public void setAccessService(AccessService dao) {
        this.accessService = dao;
    }

    protected AccessService getAccessService() {
        return accessService;
    }

    @Override
    public String getWebServiceRequestWithName(String wsRequestName, Set<String> wsRequestSetName) {
        // An empty name or a null set throws instead of returning null.
        if (StringUtility.isEmptyString(wsRequestName) || wsRequestSetName == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_WS_REQUEST));
        }

        for (String eachWsRequestName : wsRequestSetName) {
            if (eachWsRequestName.equalsIgnoreCase(wsRequestName)) {
                return eachWsRequestName;
            }

        }
        return null;
    }
    // </editor-fold>
}
