/*
 * Stores which permissions each administrative group holds, and converts between that grouped form
 * and a flat collection of one-grant-per-pair DTOs. The setter rebuilds the map from DTOs, the
 * getter flattens it back, and the two query methods read the current mapping.
 */
package com.mitebex.apex.access;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdministrativeGroupPermissionGrantMap extends HashMap<AdministrativeGroup,Collection<AdministrativeGroupPermission>> {
	private static final long serialVersionUID = 226005560796777151L;

	public AdministrativeGroupPermissionGrantMap() {
		super();
	}
	
	/**
	 * Emits one DTO per group–permission pair, so a group holding two permissions yields two DTOs.
	 * A group mapped to an empty set yields none.
	 */
	public Collection<AdministrativeGroupPermissionGrantDTO> getPermissionGrantDTOs() {
		Collection<AdministrativeGroupPermissionGrantDTO> permissionGrantDTOs = new HashSet<AdministrativeGroupPermissionGrantDTO>();
		
		for(Map.Entry<AdministrativeGroup,Collection<AdministrativeGroupPermission>> entry : this.entrySet()) {
			for(AdministrativeGroupPermission agp : entry.getValue()) {
				AdministrativeGroupPermissionGrantDTO permissionDTO = new AdministrativeGroupPermissionGrantDTO();
				permissionDTO.setAdminGroup(entry.getKey());
				permissionDTO.setAdminGroupPermission(agp);
				permissionGrantDTOs.add(permissionDTO);
			}
		}
		return permissionGrantDTOs;
	}
	
	public void setPermissionGrantDTOs(Collection<AdministrativeGroupPermissionGrantDTO> permissionGrantDTOs) {
		buildMapping(permissionGrantDTOs);
	}
	
	public void buildMapping(Collection<AdministrativeGroupPermissionGrantDTO> permissionGrantDTOs) {
		// Clearing first makes setting the DTOs replace the contents rather than merge with them.
		// A null argument throws only after the map is already emptied.
		this.clear();
		for(AdministrativeGroupPermissionGrantDTO permissionGrantDTO : permissionGrantDTOs) {
			AdministrativeGroup adminGroup = permissionGrantDTO.getAdminGroup();
			Collection<AdministrativeGroupPermission> permissions = this.get(adminGroup);
			// Get-or-create grouping: DTOs (A,read), (A,write), (B,read) become A→{read,write} and
			// B→{read}.
			if(permissions == null) {
				permissions = new HashSet<AdministrativeGroupPermission>();
			}
			permissions.add(permissionGrantDTO.getAdminGroupPermission());
			this.put(adminGroup, permissions);
		}
	}
	
	public boolean hasPermission(AdministrativeGroup adminGroup, String permissionName) {
		Collection<AdministrativeGroupPermission> permissions = this.get(adminGroup);
		if(permissions != null) {
			// The probe permission matches only if AdministrativeGroupPermission equality treats
			// it as equal to the stored entry. An unmapped group returns false.
			return permissions.contains(new AdministrativeGroupPermission(permissionName));
		}
		return false;
	}
	
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(AdministrativeGroupPermission permission) {
		Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
		// Scans every group, so the cost grows with the map. It returns an empty set when no group
		// holds the permission.
		for(Map.Entry<AdministrativeGroup, Collection<AdministrativeGroupPermission>> entry : this.entrySet()) {
			if(entry.getValue().contains(permission)) {
				adminGroups.add(entry.getKey());
			}
		}
		return adminGroups;
	}
}
