/*
 * Models an administrative group that holds roles and permission grants aimed at other groups, and
 * answers access questions about them. Role checks walk the roles by name, with super admin and
 * company admin read from fixed string table entries, and any group with neither counts as a user.
 * Group-to-group checks first try rank through isOfHigherPermissionThan, then fall back to the
 * grants, and the boolean collection overloads return on the first group that passes. The grant
 * collection is created on first read, so grant methods never see null, while roles stay null
 * until a role is added or set.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class StandardAdministrativeGroupImpl extends TelviRoAuditableModelObject implements AdministrativeGroup
{
	private long id;
	private String name;
	private String description;
	/**
	 * Stays null until setRoles or addRole; readers treat null as no roles, except
	 * getAllSystemPermissions, which returns null for it.
	 */
	private Collection<Role> roles;
	/**
	 * May be null after setPermissionGrants(null); getPermissionGrants replaces null with an empty
	 * HashSet on read.
	 */
	private Collection<AdministrativeGroupPermissionGrant> permissionGrants;
	/**
	 * Null and zero both mean no license tie-in, as isLicensed shows.
	 */
	private Integer licenseTieInId;
	// when set, the loops below take their first element without checking hasNext()
	public static boolean z;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName()
	{
		return name;
	}
	@Override
	public void setName(String name)
	{
		// STRINGS[1] is passed as the label for the name check, with 25 as the upper figure; the
		// field is assigned only if checkLength returns normally.
		checkLength(STRINGS[1], name, null, 25);
		this.name = name;
	}
	@Override
	public String getDescription()
	{
		return description;
	}
	@Override
	public void setDescription(String description)
	{
		// Same pattern as setName, with STRINGS[7] as label and 250 as the upper figure.
		checkLength(STRINGS[7], description, null, 250);
		this.description = description;
	}
	
	public Integer getLicenseTieInId()
	{
		return licenseTieInId;
	}

	public void setLicenseTieInId(Integer licenseTieInId)
	{
		this.licenseTieInId = licenseTieInId;
	}
	
	//this method only says that this object has some kind of license
	//tie-in. It doesn't speak to license availability.
	@Override
	public boolean isLicensed()
	{
		// For example, a tie-in of null or 0 gives false, and 12 gives true.
		if (getLicenseTieInId() == null || getLicenseTieInId() == 0)
		{
			return false;
		}
		return true;
	}
	
	//this method says that this object has a license tie in and the
	//qualified license exists in the provided collection.
	@Override
	public boolean isLicensedBy(Collection<Integer> qualifyingLicenses)
	{
		if (qualifyingLicenses == null)
		{
			return false;
		}

		//if the object's tie-in is of type role-support-user, this will always be
		//true
		if (LicensedComponent.valueOf(getLicenseTieInId().intValue()).equals(LicensedComponent.HAS_ROLE_SUPPORT_USER))
		{
			return true;
		}	
		// Boxed Integer membership uses equals, so a tie-in of 7 matches any Integer 7 in the
		// collection.
		return qualifyingLicenses.contains(getLicenseTieInId());
	}
	
	@Override
	public Organization getOrganization() {
		// A group has no organization here, so both the getter and the setter throw rather than
		// return or store one.
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public void setOrganization(Organization organization) {
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public Collection<Role> getRoles() {
		return this.roles;
	}

	@Override
	public void setRoles(Collection<Role> roles)
	{
		this.roles = roles;
	}
	
	@Override
	public boolean hasRole(Role role)
	{
		if (this.getRoles() == null)
		{
			return false;
		}
		// The result follows the roles collection's contains, so Role equality decides it.
		return this.getRoles().contains(role);
	}

	@Override
	public void addRole(Role role)
	{
		if (this.getRoles() == null)
		{
			// Lazily creates a HashSet so the first added role has somewhere to go; in a HashSet a
			// repeated role is kept once.
			this.setRoles(new HashSet<Role>());
		}
		this.getRoles().add(role);
	}
	
	@Override
	public Collection<Permission> getAllSystemPermissions() {
		boolean skipCheck = z;
		if (this.getRoles() == null) {
			// Null here, not an empty set, tells callers no roles were ever set;
			// hasSystemPermission maps that to false.
			return null;
		}

		// Union of every role's permissions; a permission held through two roles appears once, by
		// HashSet equality.
		HashSet<Permission> permissions = new HashSet<Permission>();
		Iterator<Role> iter = this.getRoles().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			permissions.addAll(iter.next().getPermissions());
		}
		return permissions;
	}
	
	@Override
	public boolean hasSystemPermission(String name) {
		boolean skipCheck = z;
		// Each call to getAllSystemPermissions builds a fresh set, so this check and the iteration
		// below build it twice.
		if (this.getAllSystemPermissions() == null) {
			return false;
		}

		Iterator<Permission> iter = this.getAllSystemPermissions().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			// Names compare with equals, so the match is case sensitive and a null name argument
			// never matches.
			if (iter.next().getName().equals(name)) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public boolean hasSystemRole(String roleName) {
		boolean skipCheck = z;
		if (this.getRoles() == null) {
			return false;
		}

		Iterator<Role> iter = this.getRoles().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			// Matches by role name rather than role equality; isSuperAdmin and isCompanyAdmin pass
			// fixed names from STRINGS here.
			if (iter.next().getName().equals(roleName)) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public boolean isSuperAdmin() {
		return this.hasSystemRole(STRINGS[5]);
	}
	
	@Override
	public boolean isCompanyAdmin() {
		return this.hasSystemRole(STRINGS[6]);
	}
	
	@Override   
	public boolean isUser() {
		// A group is a user when it has neither admin role name; a group holding both counts as
		// super admin and company admin at once, and not as a user.
		return (!this.isSuperAdmin() && !this.isCompanyAdmin());
	}
	
	@Override
	public Collection<AdministrativeGroupPermissionGrant> getPermissionGrants() {
		// Lazy creation means every grant method below can iterate or add without a null check.
		if (this.permissionGrants == null) {
			this.setPermissionGrants(new HashSet<AdministrativeGroupPermissionGrant>());
		}
	 return this.permissionGrants;
	}
	
	@Override
	public void setPermissionGrants(Collection<AdministrativeGroupPermissionGrant> permissionGrants) {
		this.permissionGrants = permissionGrants;
	
	}
	
	@Override
	public void addPermissionGrant(AdministrativeGroupPermissionGrant grant) {
		// The contains check keeps duplicates out even when a List was installed through
		// setPermissionGrants.
		if (!this.getPermissionGrants().contains(grant)) {
			this.getPermissionGrants().add(grant);
		}
	}
	
	@Override
	public void removePermissionGrant(AdministrativeGroupPermissionGrant grant) {
		// A null grant is ignored rather than passed to remove.
		if (null != grant) {
			this.getPermissionGrants().remove(grant);
		}
	}
	
	@Override
	public void purgePermissionGrants() {
		this.getPermissionGrants().clear();
	}
	
	@Override
	public void purgeOtherPermissionGrants() {
		boolean skipCheck = z;
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			// Keeps only grants that target this group itself; Iterator.remove lets the collection
			// shrink during the walk without a ConcurrentModificationException.
			if (!iter.next().getTargetAdminGroup().equals(this)) {
				iter.remove();
			}
		}
	}
	
	@Override
	public void purgePermissionGrantsForRole(AdministrativeGroup group) {
		boolean skipCheck = z;
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			// Removes every grant whose target equals the given group and leaves grants for other
			// targets.
			if (iter.next().getTargetAdminGroup().equals(group)) {
				iter.remove();
			}
		}
	}
	
	@Override
	public Collection<AdministrativeGroup> getAdministrativeGroups()
	{
		boolean skipCheck = z;
		HashSet<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			// Targets of all grants, once each; a group targeted by both a view grant and an edit
			// grant appears a single time.
			adminGroups.add(iter.next().getTargetAdminGroup());
		}
		return adminGroups;
	}
	
	public Collection<AdministrativeGroupPermission> getPermissionsForTarget(AdministrativeGroup target) {
		boolean skipCheck = z;
		if (target == null) {
			// A null target gives null, while a target with no grants gives an empty set.
			return null;
		}

		HashSet<AdministrativeGroupPermission> permissions = new HashSet<AdministrativeGroupPermission>();
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroupPermissionGrant grant = iter.next();

			if (grant.getTargetAdminGroup().equals(target)) {
				permissions.add(grant.getPermission());
			}
		}
		return permissions;
	}
	
	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroup target, String name) {
		// Rank wins before any grant is looked at: a super admin asking about a company admin
		// group is allowed whatever the name.
		if (this.isOfHigherPermissionThan(target)) {
			return true;
		}
		boolean skipCheck = z;
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroupPermissionGrant grant = iter.next();
			// Each grant decides for itself whether it covers this target and name; the first one
			// that does ends the search.
			if ((grant.hasAdminGroupPermission(target, name)) || (this.isOfHigherPermissionThan(target))) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups, String name) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();
			// One passing group in the collection is enough; an empty collection gives false.
			if (this.hasAdminGroupPermission(group, name)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> targetAdministrativeGroups, String permissionName)
	{
		boolean skipCheck = z;
		if (targetAdministrativeGroups == null) {
			// A null input yields an empty HashSet, while a real input yields an ArrayList in the
			// input's order, so callers should rely only on Collection.
			return new HashSet<AdministrativeGroup>();
		}

		Collection<AdministrativeGroup> adminGroupsWithSpecifiedPermission = new ArrayList<AdministrativeGroup>();
		Iterator<AdministrativeGroup> iter = targetAdministrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();
			// A group repeated in the input is added once per occurrence.
			if (this.hasAdminGroupPermission(group, permissionName)) {
				adminGroupsWithSpecifiedPermission.add(group);
			}
		}

		return adminGroupsWithSpecifiedPermission;
	}

	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant grantToCheck) {
		// Rank alone can answer; otherwise the exact grant must be present by the collection's
		// equality, without asking the grant's own checks.
		boolean isHigher = this.isOfHigherPermissionThan(grantToCheck.getTargetAdminGroup());
		return (isHigher?isHigher:this.getPermissionGrants().contains(grantToCheck));
	}
	
	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroup target, AdministrativeGroupPermission permission) {
		// Delegates by permission name, so two permission objects with the same name behave alike.
		return this.hasAdminGroupPermission(target, permission.getName());
	}

	@Override
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups, AdministrativeGroupPermission permission) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasAdminGroupPermission(group, permission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasUseAdminGroupPermission(AdministrativeGroup group) {
		if (this.isOfHigherPermissionThan(group)) {
			return true;
		}
		// The use, view, edit, delete and manage-subscriptions checks differ only in the STRINGS
		// entry used as the permission name: 8, 0, 3, 4 and 2.
		return this.hasAdminGroupPermission(group, STRINGS[8]);
	}

	@Override
	public boolean hasUseAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasUseAdminGroupPermission(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasViewAdminGroupPermission(AdministrativeGroup group) {
		if (this.isOfHigherPermissionThan(group)) {
			return true;
		}
		return this.hasAdminGroupPermission(group, STRINGS[0]);
	}

	@Override
	public boolean hasViewAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasViewAdminGroupPermission(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasEditAdminGroupPermission(AdministrativeGroup group) {
		if (this.isOfHigherPermissionThan(group)) {
			return true;
		}
		return this.hasAdminGroupPermission(group, STRINGS[3]);
	}

	@Override
	public boolean hasEditAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasEditAdminGroupPermission(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasDeleteAdminGroupPermission(AdministrativeGroup group) {
		if (this.isOfHigherPermissionThan(group)) {
			return true;
		}
		return this.hasAdminGroupPermission(group, STRINGS[4]);
	}

	@Override
	public boolean hasDeleteAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasDeleteAdminGroupPermission(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup group) {
		if (this.isOfHigherPermissionThan(group)) {
			return true;
		}
		return this.hasAdminGroupPermission(group, STRINGS[2]);
	}

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(Collection<AdministrativeGroup> administrativeGroups) {
		boolean skipCheck = z;
		if (administrativeGroups == null) {
			return false;
		}

		Iterator<AdministrativeGroup> iter = administrativeGroups.iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroup group = iter.next();

			if (this.hasManageSubscriptionsAdminGroupPermission(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isOfHigherPermissionThan(AdministrativeGroup target) {
		// Super admin outranks company admin and user groups; company admin outranks only users.
		// For example, company admin against company admin gives false, and so does super admin
		// against super admin, so peers fall back to grants. The target must not be null.
		if ((this.isSuperAdmin() && (target.isCompanyAdmin() || target.isUser())) || (this.isCompanyAdmin() && target.isUser())) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isNew() {
		// An id of 0 marks an object that has not been given an id yet; any other value, negative
		// included, counts as existing.
		if (this.getId() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName)
	{
		boolean skipCheck = z;
		HashSet<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while (skipCheck || iter.hasNext()) {
			skipCheck = false;
			AdministrativeGroupPermissionGrant grant = iter.next();
			// Unlike the collection overload, this reads this group's own grants and compares each
			// grant's permission name with equals.
			if (grant.getPermissionName().equals(permissionName)) {
				adminGroups.add(grant.getTargetAdminGroup());
			}
		}
		return adminGroups;
	}
	
	@Override
	public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups() {
		// Uses the same STRINGS[2] name as hasManageSubscriptionsAdminGroupPermission, but reads
		// only explicit grants, with no rank check.
		return this.getAdminGroupsWithPermission(STRINGS[2]);
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// Only the name is registered as an equate, so two groups with equal names supply the same
		// equate values.
		return createEquatesList(new Object[]{getName()});
	}

	@Override
	public int compareTo(Object o)
	{
		// Ordering is by name alone; the cast throws ClassCastException for other types, and both
		// names must be non-null.
		StandardAdministrativeGroupImpl otherObject = (StandardAdministrativeGroupImpl)o;
		return getName().compareTo(otherObject.getName());
	}
	

	// decodes the obfuscated string table by XOR-ing each character with a five-value key
	static
	{
		// The table must hold nine entries, one per STRINGS slot, since the loop runs over
		// strings.length.
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[9];
		for (int index = 0; index < strings.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			do
			{
				int key;
				// Keys repeat every five characters: position 7 gives 7 % 5 = 2 and so key 40, and
				// position 10 wraps back to key 33.
				switch (pos % 5)
				{
				case 0:
					key = 33;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 3;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}
			while (pos < chars.length);
			// Interning lets equal texts share one String instance.
			strings[index] = new String(chars).intern();
		}
		// STRINGS is declared below this block without an initializer, so this assignment is its
		// only value and is in place before any instance method reads it.
		STRINGS = strings;
	}
 
	private static final String[]	   STRINGS;
}
