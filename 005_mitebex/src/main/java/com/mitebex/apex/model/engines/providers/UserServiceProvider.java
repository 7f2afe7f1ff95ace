package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Providers are ordered by name in two ways: compareTo is case-sensitive, while the default
 * comparator ignores case.
 */
public class UserServiceProvider extends TelviRoAuditableModelObject
    implements ServiceProvider
{

    /*-------------------------------------------------------------------------
     * Comparitor class to implement the default sorting Comparator
     *-------------------------------------------------------------------------
     */
    public static class DefaultUserServiceProviderComparator implements Comparator<UserServiceProvider>
    {
        public int compare(UserServiceProvider serviceProvider1, UserServiceProvider serviceProvider2)
            throws ClassCastException
        {
            // Null arguments are rejected with ClassCastException, not NullPointerException, so a
            // sort over a list holding null fails with that type.
            if (serviceProvider1 == null || serviceProvider2 == null)
            {
                throw new ClassCastException("Cannot compare to NULL persons.");
            }

            // The comparison ignores case, so "Pager" and "pager" compare equal and a stable sort
            // keeps their existing order.
            return serviceProvider1.getName().compareToIgnoreCase(serviceProvider2.getName());
        }
    }  //  end class DefaultUserServiceProviderComparator


    /*-------------------------------------------------------------------------
     * Comparitor class to implement the sort by Description
     *-------------------------------------------------------------------------
     */
    public static class DescriptionUserServiceProviderComparator implements Comparator<UserServiceProvider>
    {
        public int compare(UserServiceProvider serviceProvider1, UserServiceProvider serviceProvider2)
            throws ClassCastException
        {
            if (serviceProvider1 == null || serviceProvider2 == null)
            {
                throw new ClassCastException("Cannot compare to NULL persons.");
            }

            // nobody likes NPEs
            if (StringUtility.isEmptyString(serviceProvider1.getDescription())
                && StringUtility.isEmptyString(serviceProvider2.getDescription()))
            {
                return 0;
            }

            // Empty descriptions sort before non-empty ones, and two empty ones compare equal, so
            // compareToIgnoreCase below only ever sees two non-empty strings.
            if (StringUtility.isEmptyString(serviceProvider1.getDescription()))
            {
                // "nothing" comes _before_ "something"
                return -1;
            }

            if (StringUtility.isEmptyString(serviceProvider2.getDescription()))
            {
                // "something" comes _after_ "nothing"
                return 1;
            }

            return serviceProvider1.getDescription().compareToIgnoreCase(serviceProvider2.getDescription());
        }
    }  //  end class DescriptionUserServiceProviderComparator


    /*-------------------------------------------------------------------------
     * ProtocolServiceProviderEntry class to encapsulate protocol service providers in the Service Provider
     *-------------------------------------------------------------------------
     */
    public static class ProtocolServiceProviderEntry
    {
        private ProtocolServiceProvider provider;
        private boolean enabled = true;

        public ProtocolServiceProviderEntry()
        {
            super();
        }

        public ProtocolServiceProviderEntry(ProtocolServiceProvider protocolServiceProvider)
        {
            setProvider(protocolServiceProvider);
        }

        public ProtocolServiceProviderEntry(ProtocolServiceProvider protocolServiceProvider, boolean enableStatus)
        {
            setProvider(protocolServiceProvider);
            setEnabled(enableStatus);
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enableStatus)
        {
            enabled = enableStatus;
        }

        public ProtocolServiceProvider getProvider()
        {
            return provider;
        }

        public void setProvider(ProtocolServiceProvider provider)
        {
            this.provider = provider;
        }

        /**
         * Entries are equal when their providers are equal; the enabled flag plays no part.
         */
        @Override
        public boolean equals(Object object)
        {
            return provider.equals((((ProtocolServiceProviderEntry) object)).getProvider());
        }
    }  //  end class ProtocolServiceProviderEntry


    // attributes
    private long id;
    private String name;
    private String description;
    private DeviceType deviceType;
    private Integer pinMask;
    // cross-reference
    private List<ProtocolServiceProviderEntry> internalProtocolProviders;

    // constructor
    public UserServiceProvider()
    {
        super();
    }

    /**
     * Protocol providers are re-added through addProtocolProvider, so every copied entry starts
     * enabled and disabled flags are not carried over. The id is not copied either, so the copy
     * reports isNew() until an id is set.
     */
    public UserServiceProvider(UserServiceProvider serviceProvider)
    {
        super();
        // copy attributes
        setName(serviceProvider.getName());
        setDescription(serviceProvider.getDescription());
        setDeviceType(serviceProvider.getDeviceType());
        setPinMask(serviceProvider.getPinMask());
        if (serviceProvider.hasProtocolProviders())
        {
            // copy the cross-reference lists; ensures order and enabled state are preserved
            for (ProtocolServiceProviderEntry nextEntry : serviceProvider.getInternalProtocolProviders())
            {
                addProtocolProvider(nextEntry.getProvider(), nextEntry.isEnabled());
            }
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        checkLength("Name", name, null, 100);
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        checkLength("Description", description, null, 250);
        this.description = description;
    }

    public Integer getPinMask()
    {
        return pinMask;
    }

    public void setPinMask(Integer pinMask)
    {
        this.pinMask = pinMask;
    }

    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    /*-------------------------------------------------------------------------
     * Protocol Service Providers
     *-------------------------------------------------------------------------
     */
    public List<ProtocolServiceProviderEntry> getInternalProtocolProviders()
    {
        // The list is created lazily and the live list is returned, so callers that add, remove or
        // swap through it change this provider directly.
        if (null == internalProtocolProviders)
        {
            internalProtocolProviders = new ArrayList<ProtocolServiceProviderEntry>();
        }
        return internalProtocolProviders;
    }

    public void setInternalProtocolProviders(List<ProtocolServiceProviderEntry> internalProtocolProviders)
    {
        // Stores the given list reference itself; later changes to the caller's list show up here.
        this.internalProtocolProviders = internalProtocolProviders;
    }

    public void addInternalProtocolProvider(ProtocolServiceProviderEntry protocolProvider)
    {
        getInternalProtocolProviders().add(protocolProvider);
    }

    /**
     * Replaces all entries and re-adds each as enabled, so earlier disabled flags are lost;
     * reorderProtocolProviders keeps them.
     */
    public void setProtocolProviders(List<ProtocolServiceProvider> psp)
    {
        getInternalProtocolProviders().clear();
        for(ProtocolServiceProvider provider : psp)
        {
            addProtocolProvider(provider);
        }
    }

    /**
     * Generates list of Protocol Service Providers, optionally only enabled ones.
     * @param filterDisabled true = exclude disabled; false = include ALL
     * @return the list
     */
    private List<ProtocolServiceProvider> getProtocolProviders(boolean filterDisabled)
    {
        // A new list is built on each call, so changing it does not change the internal entries.
        List<ProtocolServiceProvider> protocolProviders = new ArrayList<ProtocolServiceProvider>();
        for(ProtocolServiceProviderEntry entry : this.getInternalProtocolProviders())
        {
            if(filterDisabled && !entry.isEnabled())
            {
                continue;
            }
            protocolProviders.add(entry.getProvider());
        }
        return protocolProviders;
    }

    /**
     * Generate list of Enabled Protocol Providers
     * @return the list
     */
    public List<ProtocolServiceProvider> getEnabledProtocolProviders()
    {
        return this.getProtocolProviders(true);
    }

    /**
     * Generate a list of ALL Protocol Providers regardless of enabled status.
     * @return the list
     */
    public List<ProtocolServiceProvider> getProtocolProviders()
    {
        return this.getProtocolProviders(false);
    }

    /**
     * Retrieve ProtocolServiceProviderEntry for a given Protocol Service Provider.
     * @param provider
     * @return the Entry or NULL if not found.
     */
    public ProtocolServiceProviderEntry getProtocolProviderEntry(ProtocolServiceProvider provider)
    {
        int providerIndex = indexOf(provider);
        if (providerIndex > -1)
        {
            return getInternalProtocolProviders().get(providerIndex);
        }
        return null;
    }

    /**
     * Test if a given Protocol Service Provider is associated with this Service Provider.
     * @param protocolProvider
     * @return true = contains
     * @see java.util.List#contains(java.lang.Object)
     */
    private boolean contains(ProtocolServiceProvider protocolProvider)
    {
        return (-1 < indexOf(protocolProvider));
    }

    /**
     * Retrieve index of a given Protocol Service Provider in the internal list.
     * @param protocolProvider
     * @return position or -1 if not in the list.
     * @see UserServiceProvider#indexOf(long)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    private int indexOf(ProtocolServiceProvider protocolProvider)
    {
        // Providers are matched by ID, not by equals(); two provider objects with the same ID
        // count as the same entry. A null provider fails here on getId().
        return indexOf(protocolProvider.getId());
    }

    /**
     * Retrieve index of a Protocol Service Provider in the internal list based on provider's ID.
     * @param providerId
     * @return position or -1 if not in the list.
     * @see java.util.List#indexOf(java.lang.Object)
     */
    private int indexOf(long providerId)
    {
        // iterate through the internal list to find a match on ID, returning index of match.
        List<ProtocolServiceProviderEntry> providerList = this.getInternalProtocolProviders();
        for(int idx = 0; idx < providerList.size() ; idx++)
        {
            // Only the first entry with a matching ID is found; entries added later with the same
            // ID are never returned by ID lookups.
            if(providerList.get(idx).getProvider().getId() == providerId)
            {
                return idx;
            }
        }
        return -1;
    }

    public boolean isNew()
    {
        // An id of 0 marks a provider that has not yet been given an id.
        if (this.getId() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Move a given Protocol Provider Position Up
     * @param provider Protocol Provider to move Up
     */
    public void moveProtocolProviderUp(ProtocolServiceProvider provider)
    {
        if(null == provider)
        {
            throw new TelviRoInvalidDataException("Can't move a NULL Protocol Provider");
        }
        if(!contains(provider))
        {
            throw new TelviRoInvalidDataException("Given Protocol Provider does not exist in this Service Provider.");
        }

        // Move Provider up a position in the list
        moveProtocolProviderUp(indexOf(provider));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderUp(int)
     */
    public void moveProtocolProviderUp(int position)
    {
        List<ProtocolServiceProviderEntry> providers = getInternalProtocolProviders();
        // Positions outside 1..size-1 are ignored without error; position 0 is already first. With
        // 3 entries, position 2 swaps with 1.
        if(0 < position && position < providers.size())
        {
            Collections.swap(providers, position, position - 1);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderUp(long)
     */
    public void moveProtocolProviderUp(long protocolProviderId)
    {
        // getProtocolServiceProvider throws when the ID is not present, so an unknown ID fails
        // here rather than being ignored.
        moveProtocolProviderUp(getProtocolServiceProvider(protocolProviderId));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderDown(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    public void moveProtocolProviderDown(ProtocolServiceProvider provider)
    {
        if(null == provider)
        {
            throw new TelviRoInvalidDataException("Can't move a NULL Protocol Provider");
        }
        if(!contains(provider))
        {
            throw new TelviRoInvalidDataException("Given Protocol Provider does not exist in this Service Provider.");
        }

        // Move Provider down a position in the list
        moveProtocolProviderDown(indexOf(provider));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderDown(int)
     */
    public void moveProtocolProviderDown(int position)
    {
        List<ProtocolServiceProviderEntry> providers = getInternalProtocolProviders();
        // The last position and any out-of-range value are ignored. On an empty list size()-1 is
        // -1, so nothing matches.
        if(0 <= position && position < providers.size() - 1)
        {
            Collections.swap(providers, position, position + 1);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderDown(long)
     */
    public void moveProtocolProviderDown(long providerId)
    {
        moveProtocolProviderDown(getProtocolServiceProvider(providerId));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderDownFirst(long)
     */
    public void moveProtocolProviderDownFirst(long providerId)
    {
        ProtocolServiceProvider provider = getProtocolServiceProvider(providerId);
        if(null == provider)
        {
            throw new TelviRoInvalidDataException("Can't move a NULL Protocol Provider");
        }
        if(!contains(provider))
        {
            throw new TelviRoInvalidDataException("Given Protocol Provider does not exist in this Service Provider.");
        }

        // Adjacent swaps bubble the provider to index 0 and keep the others in order: moving C in
        // [A, B, C] gives [C, A, B].
        for(int pos = indexOf(provider) ; pos > 0 ; pos--)
        {
            Collections.swap(getInternalProtocolProviders(), pos, pos-1);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#moveProtocolProviderDownLast(long)
     */
    public void moveProtocolProviderDownLast(long providerId)
    {
        ProtocolServiceProvider provider = getProtocolServiceProvider(providerId);
        if(null == provider)
        {
            throw new TelviRoInvalidDataException("Can't move a NULL Protocol Provider");
        }
        if(!contains(provider))
        {
            throw new TelviRoInvalidDataException("Given Protocol Provider does not exist in this Service Provider.");
        }

        // Adjacent swaps bubble the provider to the end and keep the others in order: moving A in
        // [A, B, C] gives [B, C, A].
        for(int pos = indexOf(provider) ;pos < getInternalProtocolProviders().size() - 1 ; pos++)
        {
            Collections.swap(getInternalProtocolProviders(), pos, pos+1);
        }
    }

    /**
     * Reorders the internal Protocol Service Provider list to match the order
     * of the given list.
     * @param psp
     */
    public void reorderProtocolProviders(List<ProtocolServiceProvider> psp)
    {
        // this operation preserves enabled status
        List<ProtocolServiceProviderEntry> tempList = new ArrayList<ProtocolServiceProviderEntry>();
        // Existing entries are reused, so each provider's enabled flag survives the reorder. The
        // new list holds only the providers passed in that this service provider already has.
        for (ProtocolServiceProvider provider : psp)
        {
            ProtocolServiceProviderEntry entry = getProtocolProviderEntry(provider);
            if (entry != null)
            {
                tempList.add(entry);
            }
        }
        setInternalProtocolProviders(tempList);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#hasProtocolProviders()
     */
    public boolean hasProtocolProviders()
    {
        return !(this.getInternalProtocolProviders().isEmpty());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#isProtocolProviderEnabled(long)
     */
    public boolean isProtocolProviderEnabled(long providerId)
    {
        return isProtocolProviderEnabled(getProtocolServiceProvider(providerId));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#isProtocolProviderEnabled(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    public boolean isProtocolProviderEnabled(ProtocolServiceProvider provider)
    {
        int pos = indexOf(provider);
        if(pos > -1)
        {
            // A provider that is not in the list reports enabled.
            return getInternalProtocolProviders().get(pos).isEnabled();
        }
        return true;
    }

    /**
     * Adds a new Protocol Service Provider to the internal list
     * Adds the new Protocol Service Provider as an ENABLED entity (default)
     * @param protocolProvider
     */
    public void addProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        addProtocolProvider(protocolProvider, true);
    }

    /**
     * Adds a new Protocol Service Provider to the internal list
     * Allows for specification of the enablement on the new Protocol Service Provider
     * @param protocolProvider
     */
    public void addProtocolProvider(ProtocolServiceProvider protocolProvider,boolean enable)
    {
        // There is no duplicate check; adding a provider whose ID is already present leaves two
        // entries.
        addInternalProtocolProvider(new ProtocolServiceProviderEntry(protocolProvider, enable));
    }

    /**
     * Remove a Protocol Service Provider from the internal list
     * @param protocolProvider to remove
     */
    public void removeProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        // A provider not in the list is ignored here, while the ID overload throws via
        // getProtocolServiceProvider.
        int pos = this.indexOf(protocolProvider);
        if(pos > -1)
        {
            this.getInternalProtocolProviders().remove(pos);
        }
    }

    /**
     * Remove a Protocol Service Provider from the internal list
     * @param providerId, ID of Provider to remove
     */
    public void removeProtocolProvider(long providerId)
    {
        removeProtocolProvider(getProtocolServiceProvider(providerId));
    }

    /**
     * Retrieves the Protocol Service Provider for the given ID
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#getProtocolServiceProvider(long)
     */
    public ProtocolServiceProvider getProtocolServiceProvider(long providerId)
    {
        int pos= this.indexOf(providerId);
        if (pos > -1)
        {
            return this.getInternalProtocolProviders().get(pos).getProvider();
        }
        // Unlike hasProtocolServiceProvider, an unknown ID throws instead of returning a flag.
        throw new TelviRoInvalidArgumentException("No such ProtocolServiceProvider with ID " + providerId);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#enableProtocolProvider(long)
     */
    public void enableProtocolProvider(long providerId)
    {
        enableProtocolProvider(getProtocolServiceProvider(providerId));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#enableProtocolProvider(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    public void enableProtocolProvider(ProtocolServiceProvider provider)
    {
        int pos = indexOf(provider);
        // An absent provider is ignored by this overload; the ID overload throws first.
        if(pos > -1)
        {
            getInternalProtocolProviders().get(pos).setEnabled(true);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#disableProtocolProvider(long)
     */
    public void disableProtocolProvider(long providerId)
    {
        disableProtocolProvider(getProtocolServiceProvider(providerId));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.component.ServiceProvider#disableProtocolProvider(com.mitebex.apex.model.engines.providers.ProtocolServiceProvider)
     */
    public void disableProtocolProvider(ProtocolServiceProvider provider)
    {
        int pos = indexOf(provider);
        if(pos > -1)
        {
            getInternalProtocolProviders().get(pos).setEnabled(false);
        }
    }

    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[] { getName(), getDeviceType() });
    }

    // comparator for default sort
    public int compareTo(Object b)
    {
        // Cast to UserServiceProvider; the comparison is case-sensitive and fails on a null name.
        return this.getName().compareTo(((UserServiceProvider) b).getName());
    }

    // factory method for default comparator
    public static Comparator<UserServiceProvider> getDefaultComparator()
    {
        return new DefaultUserServiceProviderComparator();
    }

    // factory method for description comparator
    public static Comparator<UserServiceProvider> getDescriptionComparator()
    {
        return new DescriptionUserServiceProviderComparator();
    }

    public boolean hasProtocolServiceProvider(long providerId)
    {
        // Checks by ID without throwing, so callers can test before using the throwing lookups.
        return indexOf(providerId) > -1;
    }


/**
	Device Type comparator 
*/
public static class DeviceTypeUserServiceProviderComparator implements Comparator<UserServiceProvider> {
	private static final String MESSAGE;

	// Decodes the message text.
	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		int limit = length;
		char[] buffer = chars;
		int phase;
		if (length <= 1) {
			phase = 0;
		} else {
			phase = 1;
		}
		while (true) {
			if (phase == 0) {
				char[] work = buffer;
				int position = index;
				while (true) {
					char c = work[position];
					int key;
					switch (index % 5) {
						case 0:
							key = 94;
							break;
						case 1:
							key = 77;
							break;
						case 2:
							key = 23;
							break;
						case 3:
							key = 124;
							break;
						default:
							key = 61;
							break;
					}
					work[position] = (char) (c ^ key);
					index++;
					if ((limit = limit) != 0) {
						break;
					}
					work = buffer;
					position = limit;
				}
				phase = 1;
				continue;
			}
			if ((limit = limit) <= index) {
				String value = new String(buffer).intern();
				int unusedLimit = limit;
				MESSAGE = value;
				break;
			}
			phase = 0;
		}
	}

	/**
		Compare two User Service Provider objects.
	*/
	public int compare(UserServiceProvider service1, UserServiceProvider service2) {
		int result;
		if ((service1 == null) || (service2 == null)) {
			throw new ClassCastException(MESSAGE);
		}

		if ( (service1.getDeviceType() == null) && (service2.getDeviceType() == null) ) {
			return 0;
		} else if ( service1.getDeviceType() == null ) {
			return -1;
		} else if ( service2.getDeviceType() == null ) {
			return 1;
		}
		
		result = service1.getDeviceType().getName().compareToIgnoreCase(service2.getDeviceType().getName());
		return result;
	}
}
}
