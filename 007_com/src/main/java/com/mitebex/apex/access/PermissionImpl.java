/*
 * Models one permission: an id, a name, a description, a visibility flag and an optional license
 * tie-in id. The license checks compare the tie-in id with a caller's collection of licensed
 * component ids. Two components, custom attributes and my-roles, also pass when either the
 * enterprise or the service-provider edition id is present. Permissions order naturally by name,
 * and the nested comparator orders them by description, with a null description first.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PermissionImpl
extends TelviRoAuditableModelObject
implements Permission
{
	private long id;
	private String name;
	private String description;
	private Integer licenseTieInId;
	private Boolean visible;
	
	private static final String VIEW_PREFIX = "".intern();
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName( String pName )
	{
		name = pName;
	}
	
    public void setDescription(String pDescription ) {
        description = pDescription;
    }
    
    public String getDescription( ) {
        return description;
    }
    
    public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	public Boolean isVisible() {
		return visible;
	}
	
	public Integer getLicenseTieInId() {
		return licenseTieInId;
	}
	
	public void setLicenseTieInId(Integer licenseTieInId) {
		this.licenseTieInId = licenseTieInId;
	}
	
	/**
	 * A tie-in of 0 counts as unlicensed here, the same as null.
	 */
	public boolean isLicensed() {
		return getLicenseTieInId() != null && getLicenseTieInId().intValue() != 0;
	}
	
	public boolean isLicensedBy( Collection<Integer> pLicensedComponent) {
		
		// A null tie-in means no license is needed. It is checked before the collection, so it
		// passes even when the collection is null.
		if (getLicenseTieInId() == null) {
			return true;
		}
		
		if( pLicensedComponent == null ) {
			return false;
		}
		
		// Turns the tie-in id into its enum constant so the two edition-covered components can be
		// told apart.
		LicensedComponent lc = LicensedComponent.valueOf(getLicenseTieInId());
		if (lc.equals(LicensedComponent.HAS_CUSTOM_ATTRIBUTES)) {
			// For example, with the custom-attributes tie-in and a collection holding only the
			// enterprise edition id, the first contains is true, so the check passes.
			if( !pLicensedComponent.contains( LicensedComponent.VERSION_ENTERPRISE.getId() ) &&
			    !pLicensedComponent.contains( LicensedComponent.VERSION_SERVICE_PROVIDER.getId() ) &&
				!pLicensedComponent.contains( getLicenseTieInId() )
			) {
				return false;
			}
		} else if (lc.equals(LicensedComponent.HAS_MY_ROLES) ) {
			if( !pLicensedComponent.contains( LicensedComponent.VERSION_ENTERPRISE.getId() ) &&
				!pLicensedComponent.contains( LicensedComponent.VERSION_SERVICE_PROVIDER.getId() ) && 
				!pLicensedComponent.contains( getLicenseTieInId() ) 
			) {
				return false;
			}
		} else if( !pLicensedComponent.contains( getLicenseTieInId() ) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A view permission's name begins with the view prefix and ends with the structure name.
	 * @param pStructureName the structure name the permission name must end with
	 * @return true if this is a view permission with the matching prefix and suffix.
	 */
	public boolean hasViewPermission(String pStructureName) {
		if (getName().startsWith(VIEW_PREFIX) && getName().endsWith(pStructureName) )
			return true;
		return false;
	}

	public List<Object> registerMyEquates() {
		// The name is the only value given to the inherited equates helper.
		return createEquatesList(new Object[] { getName() });
	}
	
	public int compareTo( Object pO )
	{
		// Throws ClassCastException when the argument is not a PermissionImpl. The comparison is
		// case-sensitive, unlike the one in RoleImpl.
		return this.getName().compareTo( ((PermissionImpl)pO).getName() );
	}
	
	public static Comparator<Permission> getPermissionDescriptionComparator() {
		return new PermissionDescriptionComparator();
	}
	
    /**
     * Compares the description attribute of two {@link Permission} objects.
     */
    public static class PermissionDescriptionComparator implements Comparator<Permission> {
        
        private static final String errorMessage = "".intern();
        
        public int compare( Permission pO1, Permission pO2 ) {
            // A null permission on either side throws ClassCastException rather than being
            // ordered.
            if( pO1 != null && pO2 != null ) {
                // permissions without a description sort first
                if( pO1.getDescription() == null ) return pO2.getDescription() == null ? 0 : -1;
                if( pO2.getDescription() == null ) return 1;
                
                // Both descriptions are non-null here, so they are compared case-sensitively.
                return pO1.getDescription().compareTo( pO2.getDescription() );
            } else {
                throw new ClassCastException(errorMessage);
            }
        }
        
    };
}
