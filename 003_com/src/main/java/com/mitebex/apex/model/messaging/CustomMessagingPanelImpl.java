/*
 * Holds a custom messaging panel: its name, description, target URI, organization, event domain,
 * active flag, ranking number and a set of roles. The role collection is created as an empty
 * HashSet the first time it is read, and every role operation goes through getRoles, so none of
 * them meets a null collection. Roles are picked or dropped by matching their numeric ids against
 * strings, such as "42". A URI can be set from a path string, in which backslashes become forward
 * slashes. The formatted path strips any leading slashes. Identity is registered as name plus URI,
 * and ordering is by name.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CustomMessagingPanelImpl extends TelviRoModelObject implements CustomMessagingPanel {
	
	
    private static final long serialVersionUID = 3411273940456950730L;
	
	private static final Logger logger = Logger.getLogger(CustomMessagingPanelImpl.class);
	
	private String name;
	private String description;
	/**
	 * Because this field is named URI, a bare URI used as an expression in this class means the
	 * field, while new URI(...) still means java.net.URI.
	 */
	private URI URI;
	private Organization organization;
	private EventDomain eventDomain;
	private boolean active;
	private Collection<AdministrativeGroup> roles;
	private int rankingNumber;
	
	/**
	 * A panel counts as new while its id is still 0.
	 */
	public boolean isNew()  {
		return getId() == 0L;
	}
	
	
	public String getName() {
		return this.name;
	}

	
	public void setName(String name) {
		checkLength("Name", name, null, 100);
		this.name = name;
	}

	
	public String getDescription() {
		return description;
	}

	
	public void setDescription(String description) {
		checkLength("Description", description, null, 255);
		this.description = description;
		
	}

	
	public EventDomain getEventDomain() {
		return eventDomain;
	}

	
	public void setEventDomain(EventDomain eventDomain) {
		this.eventDomain = eventDomain;
		
	}

	/**
	 * Returns the associated roles, creating an empty set on first use.
	 */
	public Collection<AdministrativeGroup> getRoles() {
		// With the default HashSet, adding a role that is already present (judged by
		// AdministrativeGroup equality) does nothing; setRoles can swap in another collection
		// type, which may behave differently.
		if(roles == null) {
			setRoles(new HashSet<AdministrativeGroup>());
		}
		
		
		return roles;
	}
	
	/**
	 * Removes the roles whose ids are in the given collection.
	 */
	public Collection<AdministrativeGroup> removeRoles(Collection<String> selectedIds) {
	    Iterator<AdministrativeGroup> iterator = getRoles().iterator();
	    while (iterator.hasNext()) {
	        AdministrativeGroup role = iterator.next();
	        // Each id is compared as Long.toString text, so role 42 matches "42" but not "042" or
	        // " 42". The method returns the same live collection, not a copy.
	        if (selectedIds.contains(Long.toString(role.getId()))) {
	            iterator.remove();
	        }
	    }
        return getRoles();
    }
    
    /**
     * Adds the organization roles whose ids are in the selected ids.
     */
    public void selectRoles(Collection<AdministrativeGroup> orgRoles, 
        Collection<String> selectedRoleIds) {

        for (AdministrativeGroup role : orgRoles) {
            if (selectedRoleIds.contains(Long.toString(role.getId()))) {
                getRoles().add(role);
            }
        }
    }
    

	public void setRoles(Collection<AdministrativeGroup> roles) {
		this.roles = roles;
	}


	public void addRole(AdministrativeGroup role) {
		if (role != null) {
			getRoles().add(role);
		}
	}

	
	public void removeRole(AdministrativeGroup role) {
		if (role != null) {
			getRoles().remove(role);
		}
	}
	
	/**
	 * Removing through the iterator avoids ConcurrentModificationException, and every role with a
	 * matching id is removed, not just the first one.
	 */
	public void removeRole(final long roleId) {
	    Iterator<AdministrativeGroup> iter = getRoles().iterator();
	    while (iter.hasNext()) {
	        if (iter.next().getId() == roleId) {
	            iter.remove();
	        }
	    }
	}

	
	public URI getURI() {
		return URI;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.CustomMessagingPanel#getURIPath()
	 */
	public String getURIPath() {
		// A missing URI gives an empty string rather than null, and getFormattedURIPath relies on
		// that.
		return getURI() == null ? "" :getURI().toString();
	}

	public String getFormattedURIPath() {
		String uriPath = getURIPath();
		// An empty path gives null. Otherwise the path is trimmed and every leading slash is
		// removed, so " //panels/x" becomes "panels/x".
		if (StringUtility.isEmptyString(uriPath)) return null;
		uriPath = uriPath.trim();
		while (uriPath.startsWith("/")) {
			uriPath = uriPath.substring(1);
		}
		return uriPath;
	}
	
	public void setURI(URI uri) {
		URI = uri;
	}
	
	
	public void setURIPath(String uriPath) {
		// The length check runs on the raw input before any conversion. The regex then replaces
		// each backslash, so "a\b\c" becomes "a/b/c" before it is parsed.
		checkLength("URI", uriPath, null, 100);
		String uri = uriPath;
		uri = uri.replaceAll("\\\\", "/");
		try {
			setURI(new URI(uri));
		} catch (URISyntaxException use) {
			// If parsing fails, the current URI is left as it was, and the caller gets
			// TelviRoInvalidDataException.
			logger.error("Cannot read URI > " + uri, use);
			throw new TelviRoInvalidDataException("Bad URI");
		}
	}

	
	public Organization getOrganization() {
		return organization;
	}

	
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	/**
	 * Name and URI are the two values registered as this panel's equates.
	 */
	public List<Object>  registerMyEquates() {
		List<Object> equateList = new ArrayList<Object>();
		equateList.add(getName());
		equateList.add(getURI());
		return equateList;
	}


	public int getRankingNumber() {
		return rankingNumber;
	}


	public void setRankingNumber(int rankingNumber) {
		this.rankingNumber = rankingNumber;
	}


	public boolean isActive() {
		return active;
	}


	public void setActive(boolean active) {
		this.active = active;
	}


	public int compareTo(Object o) {
		// The comparison is case-sensitive by name, and a non-CustomMessagingPanelImpl argument
		// throws ClassCastException.
		return getName().compareTo(((CustomMessagingPanelImpl) o).getName());
	}
	
}
