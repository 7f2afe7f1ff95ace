/*
 * Holds one organization's quota limits as separate Integer fields next to the set of OrgQuota
 * records they map to. The constructor that takes an Organization reads the records into the
 * fields by quota type. updateOrgQuotas goes the other way and rebuilds the record set from the
 * fields. Changes made through setters therefore reach orgQuotas and getQuota only after
 * updateOrgQuotas is called. The Web getters and setters turn -1 into the text "Unlimited" and
 * back.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.QuotaType;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a wrapper class around several organization quotas.
 */
public class OrgQuotas extends TelviRoObject implements Comparable<OrgQuotas> {
	private Organization organization;
	private Set<OrgQuota> orgQuotas;
	/**
	 * Limits start at 0 with the no-argument constructor, or when the organization has no record
	 * of that type; -1 stands for unlimited in the Web methods.
	 */
	private Integer maxUsers = 0;
	private Integer maxGroups = 0;
	private Integer minVoiceLinesInbound = 0;
	private Integer minVoiceLinesOutbound = 0;
	private Integer maxMobileUsers = 0;
	/**
	 * The in-use counts are only ever set through their setters; nothing in this class computes
	 * them.
	 */
	private Integer usersInUse = 0;
	private Integer groupsInUse = 0;
	private Integer mobileUsersInUse = 0;
	private final String UNLIMITED_VALUE = "Unlimited";

	public OrgQuotas() {
	}

	public OrgQuotas(Organization organization, Set<OrgQuota> orgQuotas, Integer maxUsers, Integer maxGroups, Integer minVoiceLinesInbound,
			Integer minVoiceLinesOutbound, Integer maxMobileUsers) {
		this.organization = organization;
		this.orgQuotas = orgQuotas;
		this.maxUsers = maxUsers;
		this.maxGroups = maxGroups;
		this.minVoiceLinesInbound = minVoiceLinesInbound;
		this.minVoiceLinesOutbound = minVoiceLinesOutbound;
		this.maxMobileUsers = maxMobileUsers;
	}

	/**
	 * Each record is matched with a case-sensitive equals against QuotaType.X.toString(). If two
	 * records share a type, the one met last in the set's iteration order wins.
	 * organization.getOrgQuotas() must not be null, or the loop throws.
	 */
	public OrgQuotas(Organization organization) {
		this.organization = organization;
		this.orgQuotas = organization.getOrgQuotas();
		for (OrgQuota orgQuota : orgQuotas) {
			if (orgQuota.getQuotaType().equals(QuotaType.MAX_USERS.toString())) {
				maxUsers = orgQuota.getQuotaValue();
			}
			if (orgQuota.getQuotaType().equals(QuotaType.MAX_GROUPS.toString())) {
				maxGroups = orgQuota.getQuotaValue();
			}
			if (orgQuota.getQuotaType().equals(QuotaType.MIN_VOICE_LINES_INBOUND.toString())) {
				minVoiceLinesInbound = orgQuota.getQuotaValue();
			}
			if (orgQuota.getQuotaType().equals(QuotaType.MIN_VOICE_LINES_OUTBOUND.toString())) {
				minVoiceLinesOutbound = orgQuota.getQuotaValue();
			}
			if (orgQuota.getQuotaType().equals(QuotaType.MAX_MOBILE_GATEWAY_USERS.toString())) {
				maxMobileUsers = orgQuota.getQuotaValue();
			}
		}
	}

	public Integer getMaxGroups() {
		return maxGroups;
	}

	public void setMaxGroups(Integer maxGroups) {
		this.maxGroups = maxGroups;
	}

	public Integer getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(Integer maxUsers) {
		this.maxUsers = maxUsers;
	}

	public Integer getMaxMobileUsers() {
		return maxMobileUsers;
	}

	public void setMaxMobileUsers(Integer maxMobileUsers) {
		this.maxMobileUsers = maxMobileUsers;
	}

	public Integer getMinVoiceLinesInbound() {
		return minVoiceLinesInbound;
	}

	public void setMinVoiceLinesInbound(Integer minVoiceLinesInbound) {
		this.minVoiceLinesInbound = minVoiceLinesInbound;
	}

	public Integer getMinVoiceLinesOutbound() {
		return minVoiceLinesOutbound;
	}

	public void setMinVoiceLinesOutbound(Integer minVoiceLinesOutbound) {
		this.minVoiceLinesOutbound = minVoiceLinesOutbound;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * A null set gives a fresh empty set that is not stored, so adding to the returned set changes
	 * nothing here.
	 */
	public Set<OrgQuota> getOrgQuotas() {
		if (orgQuotas == null) {
			return new HashSet<OrgQuota>();
		} else {
			return orgQuotas;
		}
	}

	public void setOrgQuotas(Set<OrgQuota> orgQuotas) {
		this.orgQuotas = orgQuotas;
	}

	/**
	 * Always builds a new set of five records from the current fields and replaces the reference;
	 * the set held before is dropped, not edited.
	 */
	public void updateOrgQuotas() {
		Set<OrgQuota> orgQuotas = new HashSet<OrgQuota>();
		OrgQuota orgQuota1 = new OrgQuota(organization, QuotaType.MAX_USERS.toString(), maxUsers);
		orgQuotas.add(orgQuota1);
		OrgQuota orgQuota2 = new OrgQuota(organization, QuotaType.MAX_GROUPS.toString(), maxGroups);
		orgQuotas.add(orgQuota2);
		OrgQuota orgQuota3 = new OrgQuota(organization, QuotaType.MIN_VOICE_LINES_INBOUND.toString(), minVoiceLinesInbound);
		orgQuotas.add(orgQuota3);
		OrgQuota orgQuota4 = new OrgQuota(organization, QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), minVoiceLinesOutbound);
		orgQuotas.add(orgQuota4);
		OrgQuota orgQuota5 = new OrgQuota(organization, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), maxMobileUsers);
		orgQuotas.add(orgQuota5);
		this.orgQuotas = orgQuotas;
	}

	public Integer getGroupsInUse() {
		return groupsInUse;
	}

	public void setGroupsInUse(Integer groupsInUse) {
		this.groupsInUse = groupsInUse;
	}

	public Integer getUsersInUse() {
		return usersInUse;
	}

	public void setUsersInUse(Integer usersInUse) {
		this.usersInUse = usersInUse;
	}

	@Override
	public int compareTo(OrgQuotas other) {
		// Orders by organization name, ignoring case, so both sides need a non-null organization
		// and name.
		return getOrganization().getName().compareToIgnoreCase(other.getOrganization().getName());
	}

	/**
	 * The Integer is unboxed for the -1 test, so a null field throws here; for example, 25 gives
	 * "25" and -1 gives "Unlimited".
	 */
	public String getWebMaxGroups() {
		if (maxGroups == -1) {
			return UNLIMITED_VALUE;
		}
		return maxGroups.toString();
	}

	public String getWebMaxUsers() {
		if (maxUsers == -1) {
			return UNLIMITED_VALUE;
		}
		return maxUsers.toString();
	}

	public String getWebMinVoiceLinesInbound() {
		if (minVoiceLinesInbound == -1) {
			return UNLIMITED_VALUE;
		}
		return minVoiceLinesInbound.toString();
	}

	public String getWebMinVoiceLinesOutbound() {
		if (minVoiceLinesOutbound == -1) {
			return UNLIMITED_VALUE;
		}
		return minVoiceLinesOutbound.toString();
	}

	/**
	 * "unlimited" in any case stores -1; any other text goes through Integer.parseInt, so "ten" or
	 * "" throws NumberFormatException, and a null argument throws before that.
	 */
	public void setWebMaxGroups(String maxGroups) {
		if (maxGroups.equalsIgnoreCase(UNLIMITED_VALUE)) {
			this.maxGroups = -1;
		} else {
			this.maxGroups = Integer.parseInt(maxGroups);
		}
	}

	public void setWebMaxUsers(String maxUsers) {
		if (maxUsers.equalsIgnoreCase(UNLIMITED_VALUE)) {
			this.maxUsers = -1;
		} else {
			this.maxUsers = Integer.parseInt(maxUsers);
		}
	}

	public void setWebMinVoiceLinesInbound(String minVoiceLinesInbound) {
		if (minVoiceLinesInbound.equalsIgnoreCase(UNLIMITED_VALUE)) {
			this.minVoiceLinesInbound = -1;
		} else {
			this.minVoiceLinesInbound = Integer.parseInt(minVoiceLinesInbound);
		}
	}

	public void setWebMinVoiceLinesOutbound(String minVoiceLinesOutbound) {
		if (minVoiceLinesOutbound.equalsIgnoreCase(UNLIMITED_VALUE)) {
			this.minVoiceLinesOutbound = -1;
		} else {
			this.minVoiceLinesOutbound = Integer.parseInt(minVoiceLinesOutbound);
		}
	}

	public String getWebMaxMobileUsers() {
		if (maxMobileUsers == -1) {
			return UNLIMITED_VALUE;
		}
		return maxMobileUsers.toString();
	}

	public void setWebMaxMobileUsers(String maxMobileUsers) {
		if (maxMobileUsers.equalsIgnoreCase(UNLIMITED_VALUE)) {
			this.maxMobileUsers = -1;
		} else {
			this.maxMobileUsers = Integer.parseInt(maxMobileUsers);
		}
	}

	public Integer getMobileUsersInUse() {
		return mobileUsersInUse;
	}

	public void setMobileUsersInUse(Integer mobileUsersInUse) {
		this.mobileUsersInUse = mobileUsersInUse;
	}

	/**
	 * Searches the record set rather than the fields and compares against type.getName() ignoring
	 * case; returns the first match, or null if none matches.
	 */
	public OrgQuota getQuota(QuotaType type) {
		for (OrgQuota quota : getOrgQuotas()) {
			if (quota.getQuotaType().equalsIgnoreCase(type.getName())) {
				return quota;
			}
		}
		return null;
	}
}
