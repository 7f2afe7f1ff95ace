package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.location.Organization;

import java.net.URI;
import java.util.Collection;

/**
 * Contract for an organization's custom messaging panel: a named, described page reached by a URI,
 * tied to an event domain, ordered by a ranking number and visible to a set of administrative
 * groups that callers add or remove one at a time, by id, or from lists of selected ids.
 */
public interface CustomMessagingPanel 
	extends Comparable
{

	public long getId();
	public void setId(long id);
	boolean isNew();
	public String getName();
	public void setName(String name);
	public String getDescription();
	public void setDescription(String description);
	public EventDomain getEventDomain();
	public void setEventDomain(EventDomain eventDomain);
	public Collection<AdministrativeGroup> getRoles();
	public void setRoles(Collection<AdministrativeGroup> roles);
	public void addRole(AdministrativeGroup role);
	public void removeRole(AdministrativeGroup role);
	/**
	 * CustomMessagingPanelImpl matches selectedIds against each role id written as a decimal
	 * string.
	 */
	public Collection<AdministrativeGroup> removeRoles(Collection<String> selectedIds);
	public void selectRoles(Collection<AdministrativeGroup> administrativeGroups, Collection<String> selectedRoles);
	public void removeRole(long roleId);
	URI getURI();
	String getURIPath();
	String getFormattedURIPath();
	void setURI(URI URI);
	public Organization getOrganization();
	public void setOrganization(Organization organization);
	public int getRankingNumber();
	public void setRankingNumber(int rankingNumber);
}
