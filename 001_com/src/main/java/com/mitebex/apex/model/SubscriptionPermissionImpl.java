package com.mitebex.apex.model;

import com.quabelor.reb.client.subscription.SubscriptionPermissionUtil;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.helper.AbstractModelWithId;

import java.util.Objects;

/**
 * Implementation of a SubscriptionPermission.
 *
 */
public class SubscriptionPermissionImpl extends AbstractModelWithId implements SubscriptionPermission, AuditableModelObject
{
    /** Serialization ID. */
    private static final long serialVersionUID = -1067212650006795016L;

	/** The subscription ID this permission is for. */
	private long subscriptionId;

	/** The person ID this permission applies to if it applies to an individual. */
	private Long personId;

	/** The role ID this permission applies to if it applies to a role. */
	private Long roleId;

	/** Whether the individual or role can subscribe themselves. */
	private boolean selfSubscribe;

	/** Whether the individual or role can subscribe others. */
	private boolean subscribeOthers;

	/** Whether the individual or role can view the subscription rules. */
	private boolean viewRules;

	/** Whether the individual or role can edit the subscription. */
	private boolean editSub;

	/** Status of the person for the subscription permission. */
	private Status personStatus = Status.ACTIVE;

	/** The last updated value */
	private Long webUpdated;

	/** PERSON FIELDS */

    /** The first name of a person if this permission is assigned to a person. */
    private transient String personFirstName;

    /** The last name of a person if this permission is assigned to a person. */
    private transient String personLastName;

    /** ROLE FIELDS */

    /** The name of role if this permission is assigned to a role. */
    private transient String roleName;

    /** PERSON / ROLE BUILD PROPERTIES */

    /**
     * The target name of either the person or role, whatever this subscription permission
     * was built against
     */
    private transient String targetName;

    /**
     * The display name for this permission if being built for a person or role.
     */
    private transient String displayName;

	/**
	 * Constructor
	 */
	public SubscriptionPermissionImpl()
	{
		super();
	}

	/**
	 * Constructor
	 *
	 * @param subscriptionId the subscription id
	 * @param personId the person id this subscription permission belongs to (if not the role)
	 * @param roleId the role id this subscription permission belongs to (if not the person)
	 * @param selfSubscribe whether the role or person can self subscribe
	 * @param subscribeOthers whether the role or person can subscribe others
	 * @param viewRules whether the role or person can view subscription rules
	 * @param editSub whether the role or person can edit the subscription
	 */
	public SubscriptionPermissionImpl(long subscriptionId, Long personId, Long roleId,
			boolean selfSubscribe, boolean subscribeOthers, boolean viewRules, boolean editSub)
	{
		super();

		this.subscriptionId = subscriptionId;
		// Both ids are stored as given. isPerson and isRole only test which one is non-null, and
		// nothing here stops both or neither from being set.
		this.personId = personId;
		this.roleId = roleId;
		this.selfSubscribe = selfSubscribe;
		this.subscribeOthers = subscribeOthers;
		this.viewRules = viewRules;
		this.editSub = editSub;
	}

	/**
	 * Object toString
	 *
	 * @return the string representation of the object
	 */
	public String toString()
	{
	    // Prints the transient name fields, but leaves out personStatus and displayName.
	    StringBuilder result = new StringBuilder("\nSubscriptionPermissionImpl: \n");

	    result.append("id: ").append(this.getId()).append("\n");
	    result.append("subscriptionId: ").append(this.subscriptionId).append("\n");
	    result.append("personId: ").append(this.personId).append("\n");
	    result.append("roleId: ").append(this.roleId).append("\n");
	    result.append("selfSubscribe: ").append(this.selfSubscribe).append("\n");
	    result.append("subscribeOthers: ").append(this.subscribeOthers).append("\n");
	    result.append("viewRules: ").append(this.viewRules).append("\n");
	    result.append("editSub: ").append(this.editSub).append("\n");
	    result.append("webUpdated: ").append(this.webUpdated).append("\n");
	    result.append("personFirstName: ").append(this.personFirstName).append("\n");
	    result.append("personLastName: ").append(this.personLastName).append("\n");
	    result.append("roleName: ").append(this.roleName).append("\n");
	    result.append("targetName: ").append(this.targetName).append("\n");

		return result.toString();
	}

	/**
	 * Object hashCode
	 *
	 * @return the integer of the hash code value for this object
	 */
	public int hashCode()
	{
		final int prime = 31;
		// Hashes the same seven fields that equals compares. id, webUpdated, personStatus and the
		// transient names are excluded, so two permissions with different ids but the same grants
		// are equal and hash alike.
		int result = Long.valueOf(this.subscriptionId).hashCode();
		result = prime * result + ((this.personId == null) ? 0 : this.personId.hashCode());
		result = prime * result + ((this.roleId == null) ? 0 : this.roleId.hashCode());
		result = prime * result + Boolean.valueOf(this.selfSubscribe).hashCode();
		result = prime * result + Boolean.valueOf(this.subscribeOthers).hashCode();
		result = prime * result + Boolean.valueOf(this.viewRules).hashCode();
		result = prime * result + Boolean.valueOf(this.editSub).hashCode();
		return result;
	}

	/**
	 * Object equals check
	 *
	 * @return true if equal, false if not
	 */
	public boolean equals(Object object)
	{
		boolean result = false;

		// instanceof lets a subclass instance compare equal to this class.
		if (object instanceof SubscriptionPermissionImpl)
		{
			SubscriptionPermissionImpl other = (SubscriptionPermissionImpl) object;

			if (this.subscriptionId == other.getSubscriptionId() &&
					Objects.equals(this.personId, other.getPersonId()) &&
					Objects.equals(this.roleId, other.getRoleId()) &&
					this.selfSubscribe == other.isSelfSubscribe() &&
					this.subscribeOthers == other.isSubscribeOthers() &&
					this.viewRules == other.isViewRules() &&
					this.editSub == other.isEditSub())
			{
				result = true;
			}
		}

		return result;
	}

	/**
     * Set the display name for the subscription permission.
     * @param displayName
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Get the display name for the subscription permission.
     * @return displayName
     */
	public String getDisplayName()
	{
	    String name = this.displayName;
	    // When the stored name is empty, a name is built instead. The built value is not saved, so
	    // it is rebuilt on each call.
	    if (ValidationHelper.isEmpty(name))
	    {
	        name = SubscriptionPermissionUtil.buildDisplayName(this);
	    }
	    return name;
	}

	/**
	 * Compare two subscription permissions together
	 *
	 * @param o - subscription permission to compare
	 * @return - integer used for a comparator to compare two objects together
	 */
    public int compareTo(SubscriptionPermission o)
    {
        int result = 0;

        // Orders by each compared field in turn and returns 0 only for a match. A null argument
        // throws NullPointerException.
        result = Long.compare(this.subscriptionId, o.getSubscriptionId());
        if (result == 0)
        {
            result = compareIds(this.personId, o.getPersonId());
        }
        if (result == 0)
        {
            result = compareIds(this.roleId, o.getRoleId());
        }
        if (result == 0)
        {
            result = Boolean.compare(this.selfSubscribe, o.isSelfSubscribe());
        }
        if (result == 0)
        {
            result = Boolean.compare(this.subscribeOthers, o.isSubscribeOthers());
        }
        if (result == 0)
        {
            result = Boolean.compare(this.viewRules, o.isViewRules());
        }
        if (result == 0)
        {
            result = Boolean.compare(this.editSub, o.isEditSub());
        }

        return result;
    }

    private static int compareIds(Long a, Long b)
    {
        if (a == null)
        {
            return (b == null) ? 0 : -1;
        }
        if (b == null)
        {
            return 1;
        }
        return a.compareTo(b);
    }

	public boolean isRole()
	{
		return this.roleId != null;
	}

	public boolean isPerson()
	{
		return this.personId != null;
	}

    public long getSubscriptionId()
    {
    	return this.subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId)
    {
    	this.subscriptionId = subscriptionId;
    }

    public Long getPersonId()
    {
    	return this.personId;
    }

    public void setPersonId(Long personId)
    {
    	this.personId = personId;
    }

    public Long getRoleId()
    {
    	return this.roleId;
    }

    public void setRoleId(Long roleId)
    {
    	this.roleId = roleId;
    }

    public boolean isSelfSubscribe()
    {
    	return this.selfSubscribe;
    }

    public void setSelfSubscribe(boolean selfSubscribe)
    {
    	this.selfSubscribe = selfSubscribe;
    }

    public boolean isSubscribeOthers()
    {
    	return this.subscribeOthers;
    }

    public void setSubscribeOthers(boolean subscribeOthers)
    {
    	this.subscribeOthers = subscribeOthers;
    }

    public boolean isViewRules()
    {
    	return this.viewRules;
    }

    public void setViewRules(boolean viewRules)
    {
    	this.viewRules = viewRules;
    }

    public boolean isEditSub()
    {
    	return this.editSub;
    }

    public void setEditSub(boolean editSub)
    {
    	this.editSub = editSub;
    }

    public Long getWebUpdated()
    {
        return this.webUpdated;
    }

    public void setWebUpdated(Long webUpdated)
    {
        this.webUpdated = webUpdated;
    }

    public String getPersonFirstName()
    {
        return this.personFirstName;
    }

    public void setPersonFirstName(String personFirstName)
    {
        this.personFirstName = personFirstName;
    }

    public String getPersonLastName()
    {
        return this.personLastName;
    }

    public void setPersonLastName(String personLastName)
    {
        this.personLastName = personLastName;
    }

    public String getRoleName()
    {
        return this.roleName;
    }

    public void setRoleName(String roleName)
    {
        this.roleName = roleName;
    }

    public Status getPersonStatus()
    {
        // Starts as ACTIVE until set.
        return this.personStatus;
    }

    public void setPersonStatus(Status personStatus)
    {
        this.personStatus = personStatus;
    }

    public String getTargetName()
    {
        return this.targetName;
    }

    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }
}
