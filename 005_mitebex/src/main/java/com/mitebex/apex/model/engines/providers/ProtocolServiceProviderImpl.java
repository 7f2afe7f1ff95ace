package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.List;

/**
 * This class implements a basic ProtocolServiceProvider. Concrete protocols
 * subclass it and provide their own data checks. The class also has helper
 * methods for default comparison.
 * 
 */
public abstract class ProtocolServiceProviderImpl extends TelviRoAuditableModelObject implements Comparable, ProtocolServiceProvider
{
    /**
     * Orders by name ignoring case. A null provider throws ClassCastException instead of being
     * sorted.
     */
    public static class DefaultProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider>
    {
        public DefaultProtocolServiceProviderComparator()
        {

        }

        public int compare(ProtocolServiceProvider pspOne, ProtocolServiceProvider pspTwo)
        {
            if ((pspOne == null) || (pspTwo == null))
            {
                throw new ClassCastException("Cannot compare to NULL ProtocolServiceProvider.");
            }

            return pspOne.getName().compareToIgnoreCase(pspTwo.getName());
        }
    }

    /**
     * Providers whose description StringUtility.isEmptyString treats as empty sort before all
     * others and equal to each other. The rest compare ignoring case.
     */
    public static class DescriptionProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider>
    {
        public int compare(ProtocolServiceProvider pspOne, ProtocolServiceProvider pspTwo)
        {
            if ((pspOne == null) || (pspTwo == null))
            {
                throw new ClassCastException("Cannot compare to NULL ProtocolServiceProvider.");
            }

            if (StringUtility.isEmptyString(pspOne.getDescription()) && StringUtility.isEmptyString(pspTwo.getDescription()))
            {
                return 0;
            }
            if (StringUtility.isEmptyString(pspOne.getDescription()))
            {
                return -1;
            }
            if (StringUtility.isEmptyString(pspTwo.getDescription()))
            {
                return +1;
            }

            return pspOne.getDescription().compareToIgnoreCase(pspTwo.getDescription());
        }
    };

    protected static int DEFAULT_MIN_POLL_INTERVAL = 5;

    protected static int DEFAULT_MIN_POLL_PERIOD = 0;

    private static final int DEFAULT_RETRY_TIMES = 3;

    private static final int DEFAULT_RETRY_TIMEOUT = 10;

    /** description. */
    private String description = "";

    /** The name of the service provider. */
    private String name = "";

    private long id;

    /** The protocol category. */
    private MessageProtocol protocolCategory;

    /**
     * -1 means not deleted. setIsDeleted(true) stores the provider's own id here.
     */
    private Long deletedId = -1L;

    private int retryTimes = DEFAULT_RETRY_TIMES;

    private int retryInterval = DEFAULT_RETRY_TIMEOUT;
    
    protected static int SESSION_MAX_SIZE = 20;
    
    private int sessionMaxSize = SESSION_MAX_SIZE;

    /**
     * Get the description
     * 
     * @return description
     */
    public String getDescription()
    {
        // A null description is replaced by "", so compareTo and the comparators never see null
        // from this getter.
        if (description == null)
            description = "";
        return this.description;
    }

    /**
     * Set a description.
     * 
     * @param description
     *            description
     */
    public void setDescription(String description)
    {
        // Descriptions are limited to 250 characters by checkLength.
        checkLength("Description", description, null, 250);
        this.description = description;
    }

    /**
     * Get the name of the service provider.
     * 
     * @return name The name of the service provider.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Change the name of the service provider. The name is at most 30
     * characters long.
     * 
     * @param name
     *            The name of the object.
     */
    public void setName(String name)
    {
        checkLength("Name", name, null, 30);
        this.name = name;
    }

    /**
     * Get the id.
     * 
     * @return id
     */
    public long getId()
    {
        return id;
    }

    /**
     * Set a id.
     * 
     * @param id
     *            id
     */
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * @return The Protocol category.
     */
    public MessageProtocol getProtocolCategory()
    {
        return protocolCategory;
    }

    /**
     * @return The number of allowed retry times.
     */
    public int getRetryTimes()
    {
        return retryTimes;
    }

    /**
     * Change the number of allowed retry times
     * 
     * @param retryTimes
     *            How many times to retry before giving up.
     */
    public void setRetryTimes(int retryTimes)
    {
        // Between 0 and 10 retries, where 0 means no retry.
        checkRange("Retry Times", retryTimes, 0, 10);
        this.retryTimes = retryTimes;
    }

    /**
     * @return The interval between each retries.
     */
    public int getRetryInterval()
    {
        return this.retryInterval;
    }

    /**
     * Change the interval between each retries. It shall not be less than 5.
     * 
     * @param retryInterval
     *            The interval between each retries.
     */
    public void setRetryInterval(int retryInterval)
    {
        // At least 5, with no upper bound. The default of 10 satisfies this.
        checkRange("Retry Interval", retryInterval, 5, null);
        this.retryInterval = retryInterval;
    }

    /**
     * Change the Protocol category.
     * 
     * @param protocolCategory
     *            The Protocol category.
     */
    public void setProtocolCategory(MessageProtocol protocolCategory)
    {
        this.protocolCategory = protocolCategory;
    }

    /**
     * get the MaximumSessionSize.
     */
    public int getSessionMaxSize() 
    {
	    return sessionMaxSize; 
    }
    
    /**
     * Set the maximum number of sessions for this service provider, between 1 and SESSION_MAX_SIZE (the default, 20).
     */
    public void setSessionMaxSize(int sessionMaxSize)
    {  
    	checkRange("Session Max Size", sessionMaxSize, 1, SESSION_MAX_SIZE);
		this.sessionMaxSize = sessionMaxSize;
	}
    
    /**
     * Compares this ProtocolServiceProvider with another ProtocolServiceProviderImpl. Returns 0 if the provider is the
     * same; returns a negative number if the provided ProtocolServiceProvider is less; returns a positive number if it
     * is more.
     */
    public int compareTo(Object pProtocolServiceProvider)
    {
        // Compares the other provider against this one, so the natural order is descending by
        // protocol category name, then by description, both case-sensitive. A non-provider
        // argument throws ClassCastException.
        ProtocolServiceProvider psp = (ProtocolServiceProvider) pProtocolServiceProvider;
        int result = psp.getProtocolCategory().getName().compareTo(
                this.getProtocolCategory().getName());
        if (result == 0)
        {
            result = psp.getDescription().compareTo(this.getDescription());
        }
        return result;
    }

    /**
     * Register any objects that equate this one.
     */
    public List<Object> registerMyEquates()
    {
        // Name and protocol category are the values registered as equating this provider.
        return createEquatesList(new Object[]
        {
                getName(), getProtocolCategory()
        });
    }

    /**
     * Check the data of this service provider by calling checkProtocolData().
     * 
     * @throws TelviRoInvalidDataException if the data is not valid
     */
    public void checkData() throws TelviRoInvalidDataException
    {
        // performs validation
        checkProtocolData();
    }

    /**
     * Validates the protocol data. This is called during a checkData() in
     * instances so the concrete implementations can pass in more
     * protocol-specific information into an exception if the data is not valid.
     * This is automatically called by checkData()
     * 
     * @see #checkData()
     */
    protected abstract void checkProtocolData();

    /**
     * Get a default comparator for sorting ProtocolServiceProviderImpl objects.
     */
    public static Comparator<ProtocolServiceProvider> getDefaultComparator()
    {
        return new DefaultProtocolServiceProviderComparator();
    }

    public static Comparator<ProtocolServiceProvider> getDescriptionComparator()
    {
        return new DescriptionProtocolServiceProviderComparator();
    }

    /**
     * A provider counts as deleted whenever deletedId is anything but -1.
     */
    public boolean getIsDeleted()
    {
        if (getDeletedId() != -1)
        {
            return true;
        }

        return false;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        if (!isDeleted)
        {
            setDeletedId(-1L);
        }
        else
        {
            // If no id has been set, 0 is stored, which still reads as deleted.
            setDeletedId(id);
        }

    }

    public Long getDeletedId()
    {
        return deletedId;
    }

    public void setDeletedId(Long deletedId)
    {
        this.deletedId = deletedId;
    }
}
