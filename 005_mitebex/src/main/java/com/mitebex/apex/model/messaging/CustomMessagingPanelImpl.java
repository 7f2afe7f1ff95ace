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

/**
 * Holds one panel's fields and its role set. Every role method goes through getRoles, which
 * creates an empty HashSet on first use, so none of them sees null. Id lists from callers are
 * compared as decimal strings of role ids. setURIPath turns typed text into a URI, and
 * getFormattedURIPath turns it back into a string with its slashes trimmed.
 */
public class CustomMessagingPanelImpl 
	extends TelviRoModelObject
	implements CustomMessagingPanel			
{
	private static final Logger logger = Logger.getLogger (CustomMessagingPanelImpl.class);
	
	private long id;
	private String name;
	private String description;
	private URI URI;
	private Organization organization;
	private EventDomain eventDomain;	
	private Collection<AdministrativeGroup> roles;
	private int rankingNumber;
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
    /**
     * @return true if this is a new instance of this object.
     */
	public boolean isNew() 
	{
        // An id of 0 counts as new; any other value, including a negative one, does not.
        if (getId() == 0)
        {
            return true;
        }
        return false;
    }
    
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		checkLength ("Name", name, null, 100);
		this.name = name;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription (String description) 
	{
		checkLength ("Description", description, null, 255);
		this.description = description;
	}

	/**
	 * @return Returns the eventDomain.
	 */
	public EventDomain getEventDomain()
	{
		return eventDomain;
	}
	
	/**
	 * @param eventDomain Sets the eventDomain.
	 */
	public void setEventDomain(EventDomain eventDomain)
	{
		this.eventDomain = eventDomain;
	}
	
	public Collection<AdministrativeGroup> getRoles()
	{
		// Also replaces a null passed to setRoles, so this getter never returns null.
		if (roles == null)
		{
			setRoles(new HashSet<AdministrativeGroup>());
		}
		return roles;
	}

	public Collection<AdministrativeGroup> removeRoles(Collection<String> selectedIds)
	{
		// Removal goes through the iterator so the collection can shrink during the loop without a
		// ConcurrentModificationException. Example: selectedIds {"7"} removes the role with id 7,
		// but "07" would match nothing.
		for (Iterator<AdministrativeGroup> iter = getRoles().iterator(); iter.hasNext();)
		{
			AdministrativeGroup role = iter.next();
			if (selectedIds.contains(Long.toString(role.getId())))
			{
				iter.remove();
			}
		}
		// Returns the same live collection that was just changed, not a copy.
		return getRoles();
	}

	public void selectRoles(Collection<AdministrativeGroup> administrativeGroups, Collection<String> selectedRoles)
	{
		for (AdministrativeGroup group : administrativeGroups)
		{
			// Only adds: roles already present but not selected stay. With the default HashSet,
			// adding an equal group again changes nothing.
			if (selectedRoles.contains(Long.toString(group.getId())))
			{
				getRoles().add(group);
			}
		}
	}

	public void setRoles(Collection<AdministrativeGroup> roles)
	{
		this.roles = roles;
	}
	
	public void addRole(AdministrativeGroup role) 
	{
		if (role != null)
		{
			getRoles().add(role);
		}
	}
	
	public void removeRole(AdministrativeGroup role) 
	{
		if (role != null)
		{
			getRoles().remove(role);
		}
	}
	
	public void removeRole(long roleId) 
	{
		for (Iterator<AdministrativeGroup> iter = getRoles().iterator(); iter.hasNext(); )
		{
			AdministrativeGroup group = iter.next();
			// The loop keeps going after a match, so every group with this id is removed.
			if (group.getId() == roleId)
			{
				iter.remove();
			}
		}
	}
	
	public URI getURI() 
	{
		return URI;
	}
	
	/**
	 * getURIPath - returns the URI as a string
	 * @return String path, or an empty string when no URI is set
	 */
	public String getURIPath()
	{
		return (getURI() == null ? "" : getURI().toString());
	}
	
	/**
	 * getFormattedURIPath - returns the trimmed URI path
	 * @return String path minus leading and trailing '/' characters (example: documents/mymessage.html),
	 * or null when the path is empty
	 */
	public String getFormattedURIPath() 
	{
		// strips leading and trailing slashes
		String filePath = getURIPath();
		if (StringUtility.isEmptyString(filePath))
		{
			return null;
		}
		filePath = filePath.trim();
		// Strips one character per pass, so "//docs/msg.html/" becomes "docs/msg.html"; a path
		// made only of slashes ends as an empty string, not null.
		while (filePath.startsWith("/"))
		{
			filePath  = filePath.substring(1);
		}
		while (filePath.endsWith("/"))
		{
			filePath  = filePath.substring(0, filePath.length() - 1);
		}
		return filePath;
	}
	
	public void setURI(URI URI) 
	{
		this.URI = URI;
	}
	
	/**
	 * Not declared on CustomMessagingPanel, so callers need this class to set the URI from text.
	 */
	public void setURIPath(String uri) 
	{
		// The length limit applies to the raw text, before backslashes are converted.
		checkLength("URI", uri, null, 100);
		
		String string = new String(uri);
		// Turns backslash separators into URI ones, so "docs\msg.html" becomes "docs/msg.html".
		string = string.replaceAll("\\\\", "/");
		
		try 
		{
			setURI(new URI(string));
		} 
		catch (URISyntaxException use) 
		{
			// A bad path is logged and rethrown as TelviRoInvalidDataException, leaving the
			// previously stored URI unchanged.
			logger.error("Cannot read URI > "+ string, use);
			throw new TelviRoInvalidDataException("Bad URI");
		}
	}

	public Organization getOrganization()
	{
		return organization;
	}
	
	public void setOrganization(Organization organization)
	{
		this.organization = organization;
	}
	
	public List<Object> registerMyEquates()
	{
		List<Object> equateList = new ArrayList<Object>();
		equateList.add(getName());
		equateList.add(getURI());
		return equateList;
	}

	public int getRankingNumber()
	{
		return rankingNumber;
	}
	
	public void setRankingNumber(int rankingNumber)
	{
		this.rankingNumber = rankingNumber;
	}
	
	public int compareTo(Object other) 
	{
		// Orders by name with case-sensitive String comparison; other must be a
		// CustomMessagingPanelImpl or the cast fails.
		return getName().compareTo(((CustomMessagingPanelImpl)other).getName());
	}
}
