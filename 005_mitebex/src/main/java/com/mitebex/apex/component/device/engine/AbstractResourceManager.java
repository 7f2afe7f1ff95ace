package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractResourceManager extends Observable {

	private MessageProtocol protocol;
	private boolean canCheckIn = true;

    /**
     * Gets resources count.
     * @return the resources count.
     */
    public int countAvailableResources() {
		getRwLock().readLock().lock();
		try {
			return getResources().size();
		} finally {
			getRwLock().readLock().unlock();
		}
	}

	/**
	 * Counts the resources matching the resource key.
	 * @param resourceKey the key to count matching resources against.
	 * @see Resource
	 * @return the matching resources count.
	 */
	public int countAvailableResources(Object resourceKey) {
		int count = 0;
		getRwLock().readLock().lock();
		try {
			for(Resource r: getResources()){
				if(r.containsKey(resourceKey))
					count++;
			}
		} finally {
			getRwLock().readLock().unlock();
		}
		return count;
	}

	/**
	 * Checks if there is any resources available.
	 * @return true if there is any resources available.
	 */
	public boolean hasAvailableResources() {
		getRwLock().readLock().lock();
		try {
			return !getResources().isEmpty();
		} finally {
			getRwLock().readLock().unlock();
		}
	}

	/**
	 * Checks if there is any resources match the key available.
	 * @param resourceKey the key to check matching resources against.
	 * @see Resource
	 * @return true if there is any resources match the key available.
	 */
	public boolean hasAvailableResources(Object resourceKey) {
		return countAvailableResources(resourceKey) > 0;
	}

	/**
	 * Adds a resource, replacing an equal one already in the list.
	 * @param resource the resource to add.
	 * @return true if the resource was added successfully.
	 */
	public boolean addResource(Resource resource) {
	    boolean result = false;
	    checkResource(resource);
        getRwLock().writeLock().lock();
        setCanCheckIn(true);
        try{
            List<Resource> resources = getResources();
            if(resources.contains(resource)){
                resources.remove(resource);
            }
            resources.add(resource);
            logDebug(LogMessages.RESOURCE_ADDED, getResources().size());
            result = true;
        } catch (Exception ex){
            logError(LogMessages.UNHANDLED_EXCEPTION, getProtocol().toString(), ex);
        }
        finally {
            getRwLock().writeLock().unlock();
        }
	    return result;
	}

	/**
	 * Add a resource that is unique according to a specific key and value.
	 * Upon adding, will remove any previous resources from the list that match the specified unique key and value.
	 *
	 * @see Resource
     * @param resource the resource to add.
     * @param uniqueKey the key to search matching resources.
     * @param uniqueValue the value with which the key has to match.
     * @return true if the resource was added successfully.
     */
	public boolean addUniqueResource(Resource resource, Object uniqueKey, Object uniqueValue) {
        boolean result = false;
        checkResource(resource);
        getRwLock().writeLock().lock();
        setCanCheckIn(true);
        try{
            List<Resource> resources = getResources();
            List<Resource> resourcesToRemove = new ArrayList<Resource>();
            for(Resource r: resources){
                Object existingValue = r.getSetting(uniqueKey);
                if(existingValue != null && existingValue.equals(uniqueValue)){
                    resourcesToRemove.add(r);
                }
			}
            resources.removeAll(resourcesToRemove);
            getResources().add(resource);
            logDebug(LogMessages.RESOURCE_ADDED, getResources().size());
            result = true;
        } catch (Exception ex){
            logError(LogMessages.UNHANDLED_EXCEPTION, getProtocol().toString(), ex);
        }
        finally {
            getRwLock().writeLock().unlock();
        }

        return result;
	}

	/**
	 * Removes a resource by it's unique ID string.
	 * A checked out resource with that ID is marked for deletion instead.
	 * @see Resource#getResourceId()
	 * @param resourceId the resource Id string of the resource to delete.
	 * @return true if the resource was removed successfully.
	 */
	public boolean removeResource(String resourceId) {
		boolean successful = false;
		getRwLock().writeLock().lock();
		List<Resource> resources = getResources();
		try{
            for (Resource resource:resources) {
                if(resource.getResourceId().equalsIgnoreCase(resourceId)){
                    resources.remove(resource);
                    if (!getDeleteList().contains(resourceId))
                        getDeleteList().add(resourceId);
                    successful = true;
					break;
                }
            }
			if (!successful) {
				if (getCheckedOutList().contains(resourceId) && !getDeleteList().contains(resourceId)) {
					getDeleteList().add(resourceId);
					getCheckedOutList().remove(resourceId);
				}
			}
		}
		finally{
			getRwLock().writeLock().unlock();
		}
		return successful;
	}

    /**
     * Deletes all the resources.
     * By default, this function will leave the collection synchronized so that all resources can be added properly.
     * There are situations however when you DON'T want the collection to leave the synch state, so instead call
     * removeAllResourceTillNextAdd().
     *
     * @see #removeAllResourceTillNextAdd()
     */
	 public void removeAllResource() {
		getRwLock().writeLock().lock();
		try{
			doRemoveAllResources();
		}
		finally {
		    getRwLock().writeLock().unlock();
		}
    }

    /**
     * Deletes all the resources.
     * This function forces the collection to remain unsynchronized so no resources can be added until the NEXT
     * call to addResource(...).  This is useful when you want to make sure all existing devices are removed without
     * synching any added devices into the collection.
     *
     * @see #removeAllResource() ()
     */
    public void removeAllResourceTillNextAdd() {
        getRwLock().writeLock().lock();
        setCanCheckIn(false);
        try{
            doRemoveAllResources();
            getDeleteList().clear();  // added, no longer deleting
        }
        finally {
            getRwLock().writeLock().unlock();
        }
    }

	 /**
	  * Gets and removes a resource from the beginning of the list.
	  * @return the resource removed, null if none exist.
	  */
	 public Resource getAndRemoveResource() {
		Resource resource = null;

		getRwLock().writeLock().lock();
		try {
			if (getResources().size() > 0) {
				resource = getResources().get(0);
				getResources().remove(0);
			}
		} finally {
			getRwLock().writeLock().unlock();
		}

		return resource;
	}

	/**
	 * Gets and removes a resource that matches key.
	 * @param resourceKey the resource key string.
	 * @return the resource removed, null if none exist.
	 */
	 public Resource getAndRemoveResource(Object resourceKey) {
		Resource resource = null;
		getRwLock().writeLock().lock();
		try {
			for(Resource r: getResources()){
				if(r.containsKey(resourceKey))
				{
					resource = r;
					getResources().remove(r);
					break;
				}
			}
		} finally {
			getRwLock().writeLock().unlock();
		}
		return resource;
	}

	/**
	 * Returns a copy of the list of resources.
     * <p>NOTE: the snapshot of the resources returned are NOT checked out and should be
     * used <b>with caution</b>.
	 * @return the copy of the resources
	 */
	public List<Resource> getSnapShootOfResources(){
		getRwLock().readLock().lock();
		List<Resource> result = new ArrayList<Resource>();
		List<Resource> resources = getResources();

		try{
			for(Resource r: resources){
				result.add(r);
			}
		}
		finally{
			getRwLock().readLock().unlock();
		}
		return result;
	}

     /**
     * Helper function to remove all resources and put their IDs, and those of checked out ones,
     * on the deletion list.
     * DO NOT invoke this unless you have a RW lock to the collection!!
     */
    private void doRemoveAllResources() {
        List<Resource>resources = getResources();
        for(Resource r: resources){
            if(!getDeleteList().contains(r.getResourceId()))
                getDeleteList().add(r.getResourceId());
        }

        for(String checkedOutId:  getCheckedOutList()){
            if(!getDeleteList().contains(checkedOutId))
                getDeleteList().add(checkedOutId);
        }

		getCheckedOutList().clear();
        resources.clear();
    }

    /**
	 * Checks out a resource by it's resource ID string.
	 * @param resourceId the resource ID string.
	 * @return the checked out resource, null if it doesn't exist.
	 * @throws TelviRoNotFoundException if resource is not found.
     * @see Resource#getResourceId()
     */
	 public Resource checkOutResourceById(String resourceId) throws TelviRoNotFoundException {
		return getResource(resourceId, null, null);
	}

	/**
	 * Checks out a resource by it's resource key.
	 * @param resourceKey the resource key.
	 * @return the resource, null if not found.
	 * @throws TelviRoNotFoundException if resource not found.
     * @see Resource
     */
	protected Resource checkOutResourceByParamKey(Object resourceKey)  throws TelviRoNotFoundException{
		return getResource(null, resourceKey, null);
	}

	/**
	 * Checks out a resource by one of it's resource values.
	 * @param value the resource value
	 * @return the resource, null if not found.
	 * @throws TelviRoNotFoundException if resource not found.
     * @see Resource
     */
	 public Resource checkOutResourceByParamValue(Object value)  throws TelviRoNotFoundException{
		return getResource(null, null, value);
	}

	/**
	 * Checks out a resource by a key/value pair.
	 * @param resourceKey the resource key.
	 * @param resourceValue the resource value.
	 * @return the resource, null if not found.
	 * @throws TelviRoNotFoundException if resource not found.
     * @see Resource
     */
	 public Resource checkOutResourceByParamValue(Object resourceKey, Object resourceValue)  throws TelviRoNotFoundException{
		return getResource(null, resourceKey, resourceValue);
	}

	 /**
     * Will notify observers.
		 * @see java.util.Observable
     * @param resource resources that were checked out.
     * @return true if the resource was checked in successfully.
     */
	 public boolean checkInResource(Resource resource) {
		return checkInAndSortResource(resource, getComparator());
	}

     /**
     * NOTE: comparator can be null.
     * @param resource resources that were checked out.
     * @return true if the resource was checked in successfully.
		 * @param comparator order applied to the list after the resource is added.
     */
	protected boolean checkInAndSortResource(Resource resource, Comparator<Resource> comparator) {
		  boolean successful = false;
        if(resource != null && isCanCheckIn()) {
            getRwLock().writeLock().lock();
            List<Resource> resources = getResources();
            boolean toDelete = getDeleteList().contains(resource.getResourceId());
            try {
                if (toDelete) {
                    getDeleteList().remove(resource.getResourceId());
                } else {
                    if (!resources.contains(resource)) {
                        resources.add(resource);
                        try {
                            // we sort it every time a resource is added to keep it sorted.
                            if (comparator != null)
                                Collections.sort(resources, comparator);
                        }catch (Exception ex){
                            // a failed sort leaves the resource in the list unsorted
                        }
                        getCheckedOutList().remove(resource.getResourceId());
                        logDebug(LogMessages.RESOURCE_CHECKED_IN, getResources().size());
                    }
                }
            } finally {
                if (!toDelete) successful = true;
                getRwLock().writeLock().unlock();
            }
        }
        if (successful) {
            setChanged();
            notifyObservers();
        }

        return successful;
	}

	/**
	 *
	 * @return comparator used to order the list of resources. @see checkInAndSortResource()
	 */
	protected Comparator<Resource> getComparator() {
		return null;
	}

	/**
	 * Gets the first resource by key and value.
     * @param resourceId the Id string of the resource to search for.
     * @param resourceKey the key of the resource to search for.
     * @param value the value of the resource to search for.
     * @see Resource
     * @return the resource, null if none found.
     * @throws TelviRoNotFoundException if resource not found.
     */
	protected Resource getResource(String resourceId, Object resourceKey, Object value) throws TelviRoNotFoundException{
		getRwLock().writeLock().lock();
		List<Resource> resources = getResources();
		Resource result = null;
		try{
			for(Resource resource: resources){
				if(isRightResource(resource, resourceId, resourceKey, value))
				{
					resources.remove(resource);
					logDebug(LogMessages.RESOURCE_CHECKED_OUT, getResources().size());
					result = resource;
					break;
				}
			}
			if (result != null) {
				if (!getCheckedOutList().contains(result.getResourceId())) {
					getCheckedOutList().add(result.getResourceId());
				}
			}
		}
		finally{
			getRwLock().writeLock().unlock();
		}

		return result;
	}


	 /**
	  * Returns a resource and removes it, or null if none.
	  * @param engine the protocol management engine.
	  * @return the resource checked out, null if none.
	  * @throws TelviRoNotFoundException if resources is not found.
     */
	 public Resource checkOutProtocolDependedResource(ProtocolServiceProvider engine) throws TelviRoNotFoundException {
		Resource result = null;
		getRwLock().writeLock().lock();
		try{
			if (getResources().size() > 0) {
				result = getAndRemoveResource(engine);
			}
		}
		finally {
			getRwLock().writeLock().unlock();
		}
		return result;
	}

	/**
	 * Synchronizes devices.
     * @param resource The resource to use as a baseline for matching devices.
     * @param engine The protocol management engine.
     */
	public void synchronizeSetting(Resource resource, DeviceEngine engine) {
	    // empty method overridden by subclasses
	}

	 /**
	  * Returns total number of resources.
	  * @return the number of resources.
     */
	 public int getTotalResources(){
		getRwLock().readLock().lock();
		try {
			return getResources().size();
		} finally {
			getRwLock().readLock().unlock();
		}
	}

	private boolean isRightResource(Resource resource, String resourceId, Object key, Object value)
	{
		boolean result = false;
		// a given ID alone decides the match
		if (resourceId != null) {
			return resource.getResourceId().equals(resourceId);
		}
		if (key != null && value == null) {
			if (resource.containsKey(key)) {
				result = true;
			}
		}
		if (key == null && value != null) {
			if (resource.containsValue(value)) {
				result = true;
			}
		}
		if (key != null && value != null) {
			if (resource.contains(key, value)) {
				result = true;
			}
		}
		return result;
	}

	private void checkResource(Resource resource) {
		if(resource == null){
			throw new TelviRoInvalidDataException(LogDispatcher.getInstance().logString(LogMessages.RESOURCE_NULL));
		}
	}

	 /**
     * Gets and removes a resource from the beginning of the list.
     * @param engine the protocol management engine.
     * @return the resource removed, null if none exist.
     */
	protected Resource getAndRemoveResource(ProtocolServiceProvider engine) {
		Resource result = null;
		if (getResources().size() > 0) {
			result = getResources().remove(0);
			if (!getCheckedOutList().contains(result.getResourceId())) {
				getCheckedOutList().add(result.getResourceId());
			}
			logDebug(LogMessages.RESOURCE_CHECKED_OUT, getResources().size());
		}
		return result;
	}

    /**
     * Delete all resources.
     */
    public void deleteAllResources() {
        getRwLock().writeLock().lock();
        try{
            getDeleteList().clear();
            getResources().clear();
        }
        finally {
            getRwLock().writeLock().unlock();
        }
    }

    protected abstract ReentrantReadWriteLock getRwLock();

    protected abstract List<Resource> getResources();

    protected abstract List<String> getDeleteList();

    protected abstract List<String> getCheckedOutList();

    protected void logError(LogMessages message, Object... data){
		LogDispatcher.getInstance().logError(message, data);
	}

	protected void logDebug(LogMessages message, Object... data){
		LogDispatcher.getInstance().logDebug(message, data);
	}

	protected void logInfo(LogMessages message, Object... data){
		LogDispatcher.getInstance().logInfo(message, data);
	}

	protected void logWarn(LogMessages message, Object... data)
	{
		LogDispatcher.getInstance().logWarn(message, data);
	}

	public MessageProtocol getProtocol() {
		return protocol;
	}

	protected void setProtocol(MessageProtocol protocol){
		this.protocol = protocol;
	}

    private boolean isCanCheckIn() {
        return canCheckIn;
    }

    private void setCanCheckIn(boolean canCheckIn) {
        this.canCheckIn = canCheckIn;
    }
}
