/*
 * Stores a permission's id, name, description, visibility and an optional license tie-in id, and
 * decides whether a set of licensed component ids covers it. Equality and natural order use the
 * name alone, while the nested comparator orders by description. The tie-in id drives both
 * isLicensed and isLicensedBy, which treat null differently from 0.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PermissionImpl extends TelviRoAuditableModelObject implements Permission {
	private long id;
	private String name;
	private String description;
	/**
	 * isLicensed reads null or 0 as no tie-in; isLicensedBy only treats null that way.
	 */
	private Integer licenseTieInId;
	private Boolean visible;

	/**
	 * Null permissions throw ClassCastException. A permission with a null description sorts
	 * before one with a description.
	 */
	public static class PermissionDescriptionComparator implements Comparator<Permission> {
		public int compare(Permission permission1, Permission permission2) {
			if (permission1 == null || permission2 == null) {
			    throw new ClassCastException("Cannot compare to NULL permissions.");
			}

			if (permission1.getDescription() == null) {
			    return permission2.getDescription() == null ? 0 : -1;
			}
			if (permission2.getDescription() == null) {
			    return 1;
			}

			// Both descriptions are set at this point, so plain String order applies, which is
			// case-sensitive.
			return permission1.getDescription().compareTo(permission2.getDescription());
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#setName(String)
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#setVisible(java.lang.Boolean)
	 */
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	/**
	 * @see com.mitebex.apex.access.Permission#isVisible()
	 */
	public Boolean isVisible() {
		return visible;
	}

	public Integer getLicenseTieInId() {
		return licenseTieInId;
	}

	public void setLicenseTieInId(Integer licenseTieInId) {
		this.licenseTieInId = licenseTieInId;
	}

	public boolean isLicensed() {
		if(this.getLicenseTieInId() == null || this.getLicenseTieInId() == 0) {
			return false;
		}

		return true;
	}

	public boolean isLicensedBy(Collection<Integer> licensedComponentIds) {
		// An untied permission is covered by any list, even a null one.
		if(this.getLicenseTieInId() == null) {
			return true;
		}
		if(licensedComponentIds == null) {
			return false;
		}

		LicensedComponent tieInLicense = LicensedComponent.valueOf(getLicenseTieInId());

		// Custom-attributes and my-roles tie-ins are also covered by the enterprise or
		// service-provider version id; for example, a HAS_MY_ROLES permission is covered by a list
		// holding only VERSION_ENTERPRISE's id.
		if(tieInLicense.equals(LicensedComponent.HAS_CUSTOM_ATTRIBUTES)) {
			if (!licensedComponentIds.contains(LicensedComponent.VERSION_ENTERPRISE.getId()) &&
				!licensedComponentIds.contains(LicensedComponent.VERSION_SERVICE_PROVIDER.getId()) &&
				!licensedComponentIds.contains(this.getLicenseTieInId())) {
				return false;
			}
		} else if(tieInLicense.equals(LicensedComponent.HAS_MY_ROLES)) {
			if (!licensedComponentIds.contains(LicensedComponent.VERSION_ENTERPRISE.getId()) &&
					!licensedComponentIds.contains(LicensedComponent.VERSION_SERVICE_PROVIDER.getId()) &&
					!licensedComponentIds.contains(this.getLicenseTieInId())) {
					return false;
				}
		} else {
			// Every other tie-in needs its own id in the list.
			if(!licensedComponentIds.contains(this.getLicenseTieInId())) {
				return false;
			}
		}

		return true;
	}

	public boolean hasViewPermission(String permissionName) {
		// For example, a name of viewReports matches Reports; an empty argument matches any name
		// that starts with view, and a null name throws.
		if(getName().startsWith("view") && getName().endsWith(permissionName)) {
			return true;
		}

		return false;
	}

	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(this.getName());
	}

	public int compareTo(Object o) {
		// Orders by name, case-sensitively; an argument that is not a PermissionImpl throws
		// ClassCastException.
		return this.getName().compareTo(((PermissionImpl)o).getName());
	}

	public static Comparator<Permission> getPermissionDescriptionComparator() {
		// Returns a new comparator on each call.
		return new PermissionDescriptionComparator();
	}
}
