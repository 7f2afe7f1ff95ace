package com.mitebex.apex.access;

import java.util.Collection;

/**
 * Interface to the class that represents the user's ability to act on objects
 * <br>
 */
public interface Permission extends Comparable {
    /**
	 * Name of the permission for acting as a support user
	 */
	public static final String SUPPORT_USER_PERM = "ability.act.SupportUser";

	/**
	* Name of the permission for acting as a developer
	*/
	public static final String DEVELOPER_PERM = "ability.act.Developer";

	/**
	 * Retrieves the permission id
	 * @return The permission id
	 */
	long getId();

	/**
	 * Sets the permission id
	 * @param id The permission id
	 */
	void setId(long id);

	/**
	 * Retrieves the name of the permission
	 * @return The unique name
	 */
	String getName();


	/**
	 * Sets the name of the permission
	 * @param name Unique Name of the permission
	 */
	void setName(String name);

	/**
	 * The description is also the sort key for the description comparator.
	 */
	void setDescription(String description);

	/**
	 * Retrieves the permission description
	 * @return A string describing the permission
	 */
    String getDescription();

    /**
     * Visibility is a Boolean, so it can be null when it was never set.
     */
    void setVisible(Boolean visible);

    /**
	 * Retrieves the permission visibility
	 * @return Whether the permission is visible to the user
	 */
	Boolean isVisible();

	/**
	 * In PermissionImpl this is true when the name starts with "view" and ends with the given
	 * name. For example, "viewPerson" matches "Person".
	 */
	boolean hasViewPermission(String permissionName);

	/**
	 * Asks whether this permission is managed by the License or not.
	 * @see LicensedComponent
	 * @return Whether or not this permission belongs to the License.
	 */
	public boolean isLicensed();

	/**
	 * Asks whether this permission is present in the passed in list of {@link LicensedComponent}s.
	 *
	 * @see LicensedComponent
	 * @param licensedComponents The components (ids) that are being asked of.
	 * @return whether this permission is or not.
	 */
	public boolean isLicensedBy(Collection<Integer> licensedComponents);
}
