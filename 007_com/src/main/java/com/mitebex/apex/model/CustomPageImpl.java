/*
 * Holds a custom page that belongs to an organization, with a name, description, page type, URL
 * and a set of AdministrativeGroup roles. Text setters run the inherited checkLength with labels
 * from STRINGS before storing a value, and both constructors start a page as GENERIC. Roles live
 * in a lazily created set that assignRoles, removeRoles and selectRoles change in place. Those
 * methods match groups by their numeric id written as a decimal string.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CustomPageImpl extends TelviRoModelObject implements CustomPage
{
    /**
     * Built once by decode. Index 0 goes with description, 1 with name and 2 with the page URL.
     */
    private static final String[] STRINGS = {
        decode( "" ),
        decode( "" ),
        decode( "" )
    };

    private long id;
    private Organization organization;
    private String name;
    private String description;
    private CustomPageType type;
    private String pageUrl;
    private Set<AdministrativeGroup> roles;

    public CustomPageImpl()
    {
        super();
        // A new page starts as GENERIC, so getPageType has a type to name.
        this.setType( CustomPageType.GENERIC );
    }

    public CustomPageImpl( final Organization organization )
    {
        super();
        this.setOrganization( organization );
        this.setType( CustomPageType.GENERIC );
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId( long id )
    {
        this.id = id;
    }

    @Override
    public Organization getOrganization()
    {
        return organization;
    }

    @Override
    public void setOrganization( Organization organization )
    {
        this.organization = organization;
    }

    @Override
    public void setName( final String name )
    {
        // Names get a length limit of 100 before they are stored.
        checkLength( STRINGS[1], name, null, 100 );
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }
    
    @Override
    public void setDescription( final String description )
    {
        // Descriptions get a length limit of 200.
        checkLength( STRINGS[0], description, null, 200 );
        this.description = description;
    }

    @Override
    public String getPageType()
    {
        // Returns null only when the type was later set to null, since both constructors set
        // GENERIC.
        if ( this.getType() == null )
            return null;
        else
            return this.getType().getName();
    }

    @Override
    public void setPageType( final String pageType )
    {
        // Converts the text with CustomPageType.valueOf and stores the result through setType.
        this.setType( CustomPageType.valueOf( pageType ) );
    }
    
    @Override
    public CustomPageType getType()
    {
        return type;
    }
    
    @Override
    public void setType( final CustomPageType type )
    {
        this.type = type;
    }

    @Override
    public String getPageUrl()
    {
        return pageUrl;
    }
    
    @Override
    public void setPageUrl( final String pageUrl )
    {
        // Page URLs get a length limit of 250.
        checkLength( STRINGS[2], pageUrl, null, 250 );
        this.pageUrl = pageUrl;
    }

    @Override
    public Set<AdministrativeGroup> getRoles()
    {
        // The set is created on first use, so callers of the roles methods never get null.
        if ( roles == null )
        {
            roles = new HashSet<AdministrativeGroup>();
        }
        return roles;
    }
    
    @Override
    public void setRoles( Set<AdministrativeGroup> roles )
    {
        // Stores the caller's set itself, so the roles methods below then change that set.
        this.roles = roles;
    }

    @Override
    public void assignRoles( Set<AdministrativeGroup> roles ) 
    {
        // Empties and refills the current set in place instead of replacing it, so a set returned
        // earlier by getRoles shows the new contents.
        this.getRoles().clear();
        this.getRoles().addAll( roles );
    }
    
    @Override
    public boolean isNew()
    {
        if ( getId() == 0 )
        {
            return true;
        }
        return false;
    }

    @Override
    public List<Object> registerMyEquates()
    {
        return createEquatesList( getName(), getPageUrl(), getOrganization() );
    }

    public List<Object> registerRequired()
    {
        return createRequiredList( getName(), getPageUrl(), getOrganization() );
    }

    public Collection<AdministrativeGroup> removeRoles( final Collection<String> roleIds )
    {
        // Ids arrive as strings and are compared with each role's long id as decimal text, so "5"
        // removes the group with id 5 but "05" matches nothing.
        final Set<AdministrativeGroup> roles = this.getRoles();

        // Removing through the iterator lets the set change while it is being walked.
        for ( final Iterator<AdministrativeGroup> iterator = roles.iterator(); iterator.hasNext(); )
        {
            final AdministrativeGroup role = iterator.next();

            if ( roleIds.contains( Long.toString( role.getId() ) ) )
            {
                iterator.remove();
            }
        }

        // Returns the same set that was just changed, not a copy.
        return getRoles();
    }

    public void selectRoles( Collection<AdministrativeGroup> availableRoles, Collection<String> selectedRoles )
    {
        // Adds each available group whose id text is in selectedRoles and keeps the roles already
        // held; nothing is removed.
        for ( final Iterator<AdministrativeGroup> iterator = availableRoles.iterator(); iterator.hasNext(); )
        {
            final AdministrativeGroup role = iterator.next();

            if ( selectedRoles.contains( Long.toString( role.getId() ) ) )
            {
                getRoles().add( role );
            }
        }
    }

    // Turns a scrambled string literal back into its plain form
    private static String decode( final String encoded )
    {
        final char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five fixed masks chosen by its position modulo 5,
        // and the resulting string is interned.
        for ( int i = 0; i < chars.length; i++ )
        {
            final int mask;
            switch ( i % 5 )
            {
            case 0:
                mask = 30;
                break;
            case 1:
                mask = 114;
                break;
            case 2:
                mask = 109;
                break;
            case 3:
                mask = 18;
                break;
            default:
                mask = 55;
                break;
            }
            chars[i] = (char) ( chars[i] ^ mask );
        }
        return new String( chars ).intern();
    }
}
