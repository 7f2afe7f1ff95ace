package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.QuotaType;

import java.util.HashSet;
import java.util.Set;

/**
 * Models the quotas of an organization.
 */
public class OrgQuotas extends TelviRoObject implements Comparable<OrgQuotas> {
	
	/**
	 * The parent organization.
	 */
	private Organization organization;
	
	private Integer maxUsers = 0;
	private Integer maxGroups = 0;
	private Integer minVoiceLinesInbound = 0;
	private Integer minVoiceLinesOutbound = 0;
	private Integer maxMobileUsers = 0;
	private Set<OrgQuota> orgQuotas;
	//Store the number of users and groups currently attached
	private Integer usersInUse = 0;
	private Integer groupsInUse = 0;
	private Integer mobileUsersInUse = 0;
	private final String UNLIMITED_VALUE = decode("");
	
	/**
	 * Decodes a stored text.
	 * 
	 * @param encoded The encoded text.
	 * @return The decoded text.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Default constructor.
	 */
	public OrgQuotas() {
		super();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param organization the parent organization
	 * @param orgQuotas the set of quotas
	 * @param maxUsers the maximum number of users
	 * @param maxGroups the maximum number of groups
	 * @param minVoiceLinesInbound the minimum number of inbound voice lines
	 * @param minVoiceLinesOutbound the minimum number of outbound voice lines
	 * @param maxMobileUsers the maximum number of mobile users
	 */
	public OrgQuotas(Organization organization, Set<OrgQuota> orgQuotas,
			Integer maxUsers, Integer maxGroups,
			Integer minVoiceLinesInbound, Integer minVoiceLinesOutbound, Integer maxMobileUsers) {
		super();
		this.organization = organization;
		this.orgQuotas = orgQuotas;
		this.maxUsers = maxUsers;
		this.maxGroups = maxGroups;
		this.minVoiceLinesInbound = minVoiceLinesInbound;
		this.minVoiceLinesOutbound = minVoiceLinesOutbound;
		this.maxMobileUsers = maxMobileUsers;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param organization The parent organization.
	 */
	public OrgQuotas(Organization organization) {
		super();
		this.organization = organization;
		orgQuotas = organization.getOrgQuotas();
		for (OrgQuota q : orgQuotas) {
			if (q.getQuotaType().equals(QuotaType.MAX_USERS.toString())) {
				maxUsers = q.getQuotaValue();
			}
			if (q.getQuotaType().equals(QuotaType.MAX_GROUPS.toString())) {
				maxGroups = q.getQuotaValue();
			}
			if (q.getQuotaType().equals(QuotaType.MIN_VOICE_LINES_INBOUND.toString())) {
				minVoiceLinesInbound = q.getQuotaValue();
			}
			if (q.getQuotaType().equals(QuotaType.MIN_VOICE_LINES_OUTBOUND.toString())) {
				minVoiceLinesOutbound = q.getQuotaValue();
			}
			if (q.getQuotaType().equals(QuotaType.MAX_MOBILE_GATEWAY_USERS.toString())) {
				maxMobileUsers = q.getQuotaValue();
			}
		}
	}
	
	/**
	 * Get the maximum number of groups.
	 * 
	 * @return The maximum number of groups.
	 */
	public Integer getMaxGroups() {
		return maxGroups;
	}
	/**
	 * Set the maximum number of groups.
	 * 
	 * @param maxGroups The maximum number of groups.
	 */
	public void setMaxGroups(Integer maxGroups) {
		this.maxGroups = maxGroups;
	}
	/**
	 * Get the maximum number of users.
	 * 
	 * @return The maximum number of users.
	 */
	public Integer getMaxUsers() {
		return maxUsers;
	}
	/**
	 * Set the maximum number of users.
	 * 
	 * @param maxUsers The maximum number of users.
	 */
	public void setMaxUsers(Integer maxUsers) {
		this.maxUsers = maxUsers;
	}
	/**
	 * Get the maximum number of mobile users.
	 * 
	 * @return The maximum number of mobile users.
	 */
	public Integer getMaxMobileUsers() {
		return maxMobileUsers;
	}
	/**
	 * Set the maximum number of mobile users.
	 * 
	 * @param maxMobileUsers The maximum number of mobile users.
	 */
	public void setMaxMobileUsers(Integer maxMobileUsers) {
		this.maxMobileUsers = maxMobileUsers;
	}
	/**
	 * Get the minimum number of inbound voice lines.
	 * 
	 * @return The minimum number of inbound voice lines.
	 */
	public Integer getMinVoiceLinesInbound() {
		return minVoiceLinesInbound;
	}
	/**
	 * Set the minimum number of inbound voice lines.
	 * 
	 * @param minVoiceLinesInbound The minimum number of inbound voice lines.
	 */
	public void setMinVoiceLinesInbound(Integer minVoiceLinesInbound) {
		this.minVoiceLinesInbound = minVoiceLinesInbound;
	}
	/**
	 * Get the minimum number of outbound voice lines.
	 * 
	 * @return The minimum number of outbound voice lines.
	 */
	public Integer getMinVoiceLinesOutbound() {
		return minVoiceLinesOutbound;
	}
	/**
	 * Set the minimum number of outbound voice lines.
	 * 
	 * @param minVoiceLinesOutbound The minimum number of outbound voice lines.
	 */
	public void setMinVoiceLinesOutbound(Integer minVoiceLinesOutbound) {
		this.minVoiceLinesOutbound = minVoiceLinesOutbound;
	}
	/**
	 * Get the parent organization.
	 * 
	 * @return The parent organization.
	 */
	public Organization getOrganization() {
		return organization;
	}
	/**
	 * Set the parent organization.
	 * 
	 * @param organization The parent organization.
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	/**
	 * Get the set of organization quotas.
	 * 
	 * @return The set of organization quotas.
	 */
	public Set<OrgQuota> getOrgQuotas() {
		if (orgQuotas == null) {
			return new HashSet<OrgQuota>();
		} else {
			return orgQuotas;
		}
	}
	/**
	 * @param orgQuotas the orgQuotas to set
	 */
	public void setOrgQuotas(Set<OrgQuota> orgQuotas) {
		this.orgQuotas = orgQuotas;
	}
	
	/**
	 * Update the set of organization quotas.
	 */
	public void updateOrgQuotas() {
		Set<OrgQuota> newOrgQuotas = new HashSet<OrgQuota>();
		newOrgQuotas.add(new OrgQuota(organization, QuotaType.MAX_USERS.toString(), maxUsers));
		newOrgQuotas.add(new OrgQuota(organization, QuotaType.MAX_GROUPS.toString(), maxGroups));
		newOrgQuotas.add(new OrgQuota(organization, QuotaType.MIN_VOICE_LINES_INBOUND.toString(), minVoiceLinesInbound));
		newOrgQuotas.add(new OrgQuota(organization, QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), minVoiceLinesOutbound));
		newOrgQuotas.add(new OrgQuota(organization, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), maxMobileUsers));
		orgQuotas = newOrgQuotas;
	}
	/**
	 * Get the number of groups in use.
	 * 
	 * @return The number of groups in use.
	 */
	public Integer getGroupsInUse() {
		return groupsInUse;
	}
	/**
	 * Set the number of groups in use.
	 * 
	 * @param groupsInUse The number of groups in use.
	 */
	public void setGroupsInUse(Integer groupsInUse) {
		this.groupsInUse = groupsInUse;
	}
	/**
	 * Get the number of users in use.
	 * 
	 * @return The number of users in use.
	 */
	public Integer getUsersInUse() {
		return usersInUse;
	}
	/**
	 * Set the number of users in use.
	 * 
	 * @param usersInUse The number of users in use.
	 */
	public void setUsersInUse(Integer usersInUse) {
		this.usersInUse = usersInUse;
	}
	/**
	 * Compare quotas with another lot by organization name.
	 * 
	 * @param comparatorQuota The other object.
	 * 
	 * @return A negative number if this should come first, or a positive number if the other should
	 */
	@Override
	public int compareTo(OrgQuotas comparatorQuota) {
		return getOrganization().getName().compareToIgnoreCase(comparatorQuota.getOrganization().getName());
	}
	/**
	 * Get the maximum number of groups as a web-user-readable string.
	 * 
	 * @return The maximum number of groups.
	 */
	public String getWebMaxGroups() {
		if (maxGroups.intValue() == -1) {
			return UNLIMITED_VALUE;
		}
		return maxGroups.toString();
	}
	/**
	 * Get the maximum number of users as a web-user-readable string.
	 * 
	 * @return The maximum number of users.
	 */
	public String getWebMaxUsers() {
		if (maxUsers.intValue() == -1) {
			return UNLIMITED_VALUE;
		}
		return maxUsers.toString();
	}
	/**
	 * Get the minimum number of inbound voice lines as a web-user-readable string.
	 * 
	 * @return The minimum number of inbound voice lines.
	 */
	public String getWebMinVoiceLinesInbound() {
		if (minVoiceLinesInbound.intValue() == -1) {
			return UNLIMITED_VALUE;
		}
		return minVoiceLinesInbound.toString();
	}
	/**
	 * Get the minimum number of outbound voice lines as a web-user-readable string.
	 * 
	 * @return The minimum number of outbound voice lines.
	 */
	public String getWebMinVoiceLinesOutbound() {
		if (minVoiceLinesOutbound.intValue() == -1) {
			return UNLIMITED_VALUE;
		}
		return minVoiceLinesOutbound.toString();
	}
	/**
	 * Set the maximum number of groups from a web-user-readable string.
	 * 
	 * @param s The maximum number of groups.
	 */
	public void setWebMaxGroups(String s) {
		if (s.equalsIgnoreCase(UNLIMITED_VALUE)) {
			maxGroups = -1;
		} else {
			maxGroups = Integer.parseInt(s);
		}
	}
	/**
	 * Set the maximum number of users from a web-user-readable string.
	 * 
	 * @param s The maximum number of users.
	 */
	public void setWebMaxUsers(String s) {
		if (s.equalsIgnoreCase(UNLIMITED_VALUE)) {
			maxUsers = -1;
		} else {
			maxUsers = Integer.parseInt(s);
		}
	}
	/**
	 * Set the minimum number of inbound voice lines from a web-user-readable string.
	 * 
	 * @param s The minimum number of inbound voice lines.
	 */
	public void setWebMinVoiceLinesInbound(String s) {
		if (s.equalsIgnoreCase(UNLIMITED_VALUE)) {
			minVoiceLinesInbound = -1;
		} else {
			minVoiceLinesInbound = Integer.parseInt(s);
		}
	}
	/**
	 * Set the minimum number of outbound voice lines from a web-user-readable string.
	 * 
	 * @param s The minimum number of outbound voice lines.
	 */
	public void setWebMinVoiceLinesOutbound(String s) {
		if (s.equalsIgnoreCase(UNLIMITED_VALUE)) {
			minVoiceLinesOutbound = -1;
		} else {
			minVoiceLinesOutbound = Integer.parseInt(s);
		}
	}
	/**
	 * Get the maximum number of mobile users as a web-user-readable string.
	 * 
	 * @return The maximum number of mobile users.
	 */
	public String getWebMaxMobileUsers() {
		if (maxMobileUsers.intValue() == -1) {
			return UNLIMITED_VALUE;
		}
		return maxMobileUsers.toString();
	}
	/**
	 * Set the maximum number of mobile users from a web-user-readable string.
	 * 
	 * @param s The maximum number of mobile users.
	 */
	public void setWebMaxMobileUsers(String s) {
		if (s.equalsIgnoreCase(UNLIMITED_VALUE)) {
			maxMobileUsers = -1;
		} else {
			maxMobileUsers = Integer.parseInt(s);
		}
	}
	/**
	 * Get the number of mobile users in use.
	 * 
	 * @return The number of mobile users in use.
	 */
	public Integer getMobileUsersInUse() {
		return mobileUsersInUse;
	}
	/**
	 * Set the number of mobile users in use.
	 * 
	 * @param mobileUsersInUse The number of mobile users in use.
	 */
	public void setMobileUsersInUse(Integer mobileUsersInUse) {
		this.mobileUsersInUse = mobileUsersInUse;
	}
	/**
	 * Get the quota entry for a given quota type.
	 * 
	 * @param quotaType The quota type to return.
	 * @return The quota entry, or null if there is none.
	 */
	public OrgQuota getQuota(QuotaType quotaType) {
		for (OrgQuota q : getOrgQuotas()) {
			if (q.getQuotaType().equalsIgnoreCase(quotaType.getName())) {
				return q;
			}
		}
		return null;
	}
}
