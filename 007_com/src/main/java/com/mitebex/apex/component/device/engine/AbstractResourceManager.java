/*
 * Keeps a pool of Resource objects that callers check out and check back in, guarded by a
 * read-write lock that subclasses supply together with three lists: available resources, ids of
 * checked-out resources, and ids marked for deletion. Checking out moves a resource off the
 * available list and records its id as checked out. Checking in puts it back unless its id is in
 * the delete list, in which case the mark is consumed and the resource dropped. A flag cleared by
 * removeAllResourceTillNextAdd blocks check-in until the next add, and observers are notified
 * after each successful check-in.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * The management of device engine resources
 * 
 */
public abstract class AbstractResourceManager extends Observable {

    /**
     * Set by subclasses; in this class it is read only to label error log entries.
     */
    private MessageProtocol protocol;
    /**
     * Starts true; cleared by removeAllResourceTillNextAdd and set again by addResource or
     * addUniqueResource.
     */
    private boolean canCheckIn = true;

    /**
     * Counts the number of resources available
     * 
     * @return the number of resources available in this pool
     */
    public int countAvailableResources() {
	int rc = 0;
	getRwLock().readLock().lock();
	try {
	    // Counts only resources currently available; checked-out ones are not in this list.
	    rc = getResources().size();
	} finally {
	    getRwLock().readLock().unlock();
	}
	return rc;
    }

    /**
     * Counts the resources that contain the given key without returning them
     * 
     * @return the number of available resources containing the key
     */
    public int countAvailableResources(Object param) {
	int rc = 0;
	getRwLock().readLock().lock();
	try {
	    for (Resource resource : getResources()) {
		if (resource.containsKey(param)) {
		    rc++;
		}
	    }
	} finally {
	    getRwLock().readLock().unlock();
	}
	return rc;
    }

    public boolean hasAvailableResources() {
	boolean rc = false;
	getRwLock().readLock().lock();
	try {
	    rc = !getResources().isEmpty();
	} finally {
	    getRwLock().readLock().unlock();
	}
	return rc;
    }

    public boolean hasAvailableResources(final Object param) {
	// Delegates to the counting scan, so the whole list is walked even when the first resource
	// matches.
	return countAvailableResources(param) > 0;
    }

    public boolean addResource(Resource resource) {
	boolean rc = true;
	// Validated before locking, so a null resource throws without the lock ever being held.
	checkResource(resource);
	getRwLock().writeLock().lock();
	// Re-enables check-in under the write lock, ending the block set by
	// removeAllResourceTillNextAdd.
	setCanCheckIn(true);
	try {
	    List<Resource> list = getResources();
	    // Matching uses Resource equality, so re-adding moves the resource to the end: adding A to
	    // [A, B] gives [B, A].
	    if (list.contains(resource)) {
		list.remove(resource);
	    }
	    list.add(resource);
	    logDebug(LogMessages.RESOURCE_ADDED, getResources().size());
	} catch (Exception e) {
	    logError(LogMessages.UNHANDLED_EXCEPTION, getProtocol().toString(),
		    e);
	    rc = false;
	} finally {
	    getRwLock().writeLock().unlock();

	}

	return rc;
    }

    public boolean addUniqueResource(Resource resource, Object key, Object value) {
	boolean rc = true;
	checkResource(resource);
	getRwLock().writeLock().lock();
	setCanCheckIn(true);
	try {
	    List<Resource> list = getResources();
	    List<Resource> toDelete = new ArrayList<Resource>();
	    // remove duplicates
	    for (Resource res : list) {
		// Duplicates are judged by the setting stored under key, not by equality; resources whose
		// setting is null are kept. If two existing resources hold value under key, both go, and
		// the list shrinks by one overall.
		Object settingValue = res.getSetting(key);
		if (settingValue != null && settingValue.equals(value)) {
		    toDelete.add(res);
		}
	    }
	    // Matches are collected first so the list is not changed while it is being iterated.
	    list.removeAll(toDelete);
	    getResources().add(resource);
	    logDebug(LogMessages.RESOURCE_ADDED, getResources().size());
	} catch (Exception e) {
	    logError(LogMessages.UNHANDLED_EXCEPTION, getProtocol().toString(),
		    e);
	    rc = false;
	} finally {
	    getRwLock().writeLock().unlock();

	}

	return rc;
    }

    public boolean removeResource(String resourceId) {
	boolean rc = false;
	getRwLock().writeLock().lock();
	List<Resource> list = getResources();
	try {
	    for (Resource res : list) {
		// The id comparison ignores case here, while isRightResource compares ids exactly.
		if (res.getResourceId().equalsIgnoreCase(resourceId)) {
		    list.remove(res);
		    // Marking the id makes a later check-in of a resource with this id be refused once.
		    if (!getDeleteList().contains(resourceId)) {
			getDeleteList().add(resourceId);
		    }
		    rc = true;
		    break;
		}
	    }
	    // It is possible the alarm point is checked out already
	    if ((!rc) && (getCheckedOutList().contains(resourceId))
		    && (!getDeleteList().contains(resourceId))) {
		getDeleteList().add(resourceId);
		getCheckedOutList().remove(resourceId);
	    }
	} finally {
	    getRwLock().writeLock().unlock();
	}
	return rc;
    }

    public void removeAllResource() {
	getRwLock().writeLock().lock();
	try {
	    // Every available and checked-out id is marked for deletion, so resources still out are
	    // refused when they come back.
	    doRemoveAllResources();
	} finally {
	    getRwLock().writeLock().unlock();
	}
    }

    /**
     * Remove all resources until they are added again. Check-in stays
     * disabled until {@link #addResource} or {@link #addUniqueResource} is
     * called.
     */
    public void removeAllResourceTillNextAdd() {
	getRwLock().writeLock().lock();
	// Check-in is blocked for the whole pool until the next add.
	setCanCheckIn(false);
	try {
	    doRemoveAllResources();
	    // doesn't check in resources that are checked out.
	    getDeleteList().clear();
	} finally {
	    getRwLock().writeLock().unlock();
	}
    }

    public Resource getAndRemoveResource() {
	Resource rc = null;
	getRwLock().writeLock().lock();
	try {
	    int size = getResources().size();
	    if (size > 0) {
		// Takes the head of the list but does not record it as checked out, unlike getResource.
		rc = this.getResources().get(0);
		this.getResources().remove(0);
	    }
	} finally {
	    getRwLock().writeLock().unlock();
	}
	return rc;
    }

    /**
     * Retrieves and removes the first resource that contains the given key
     */
    public Resource getAndRemoveResource(Object param) {
	Resource rc = null;
	getRwLock().writeLock().lock();
	try {
	    // Removes the first match in list order; removing inside the loop works only because the
	    // loop breaks at once.
	    for (Resource res : getResources()) {
		if (res.containsKey(param)) {
		    rc = res;
		    getResources().remove(res);
		    break;
		}
	    }
	} finally {
	    getRwLock().writeLock().unlock();
	}
	return rc;
    }

    public List<Resource> getSnapShootOfResources() {
	getRwLock().readLock().lock();
	// The copy holds the same Resource objects, so changes to them are visible in the pool.
	List<Resource> current = getResources();
	List<Resource> resource = new ArrayList<Resource>();
	try {
	    for (Resource res : current) {
		resource.add(res);
	    }
	} finally {
	    getRwLock().readLock().unlock();
	}
	return resource;

    }

    /**
     * Does no locking; both callers hold the write lock.
     */
    private void doRemoveAllResources() {
	List<Resource> list = getResources();
	for (Resource res : list) {
	    if (!getDeleteList().contains(res.getResourceId())) {
		getDeleteList().add(res.getResourceId());
	    }
	}
	// Mark resources that are checked out for deletion
	for (String resource : getCheckedOutList()) {
	    if (!getDeleteList().contains(resource)) {
		getDeleteList().add(resource);
	    }
	}
	// Cleared only after every checked-out id has been copied into the delete list.
	getCheckedOutList().clear();
	list.clear();
    }

    public Resource checkOutResourceById(String resourceId)
	    throws TelviRoNotFoundException {
	// With key and value null, isRightResource matches by exact id only.
	return getResource(resourceId, null, null);
    }

    protected Resource checkOutResourceByParamKey(Object param)
	    throws TelviRoNotFoundException {
	// With only a key, a resource matches when it contains that key.
	return getResource(null, param, null);
    }

    public Resource checkOutResourceByParamValue(Object param)
	    throws TelviRoNotFoundException {
	// With only a value, a resource matches when it contains that value anywhere.
	return getResource(null, null, param);
    }

    public Resource checkOutResourceByParamValue(Object param, Object value)
	    throws TelviRoNotFoundException {
	return getResource(null, param, value);
    }

    public boolean checkInResource(Resource res) {
	// Subclasses set the order by overriding getComparator; the default null keeps insertion
	// order.
	return checkInAndSortResource(res, getComparator());
    }

    /**
     * This method check the resource back in
     * 
     * @param resource
     *            the resource to be checked in
     * @return true if the resource is checked in (or already present), false
     *         if the resource is null, check-in is disabled or the resource
     *         was marked for deletion.
     */
    protected boolean checkInAndSortResource(Resource resource,
	    Comparator<Resource> comparator) {
	boolean checkedIn = false;
	// Null resources and disabled check-in return false without locking or notifying.
	if (resource != null && isCanCheckIn()) {
	    getRwLock().writeLock().lock();
	    List<Resource> list = getResources();
	    // A deletion mark is consumed by one return: the id leaves the delete list and the
	    // resource is dropped, so a second return of the same id is accepted.
	    boolean toBeDeleted = getDeleteList().contains(resource
		    .getResourceId());
	    try {
		if (toBeDeleted) {
		    getDeleteList().remove(resource.getResourceId());
		} else if (!list.contains(resource)) {
		    list.add(resource);
		    try {
			if (comparator != null) {
			    Collections.sort(list, comparator);
			}
		    } catch (Exception e) {
			// a failed sort leaves the resource in the list unsorted
		    }
		    // The checked-out entry is cleared only when the resource is actually added; a dropped
		    // resource keeps any checked-out entry it has.
		    getCheckedOutList().remove(resource.getResourceId());
		    logDebug(LogMessages.RESOURCE_CHECKED_IN, getResources()
			    .size());
		}
		checkedIn = !toBeDeleted;
	    } finally {
		getRwLock().writeLock().unlock();
	    }
	}
	// Observers are notified after the lock is released, so a callback into the pool does not run
	// under this write lock.
	if (checkedIn) {
	    setChanged();
	    notifyObservers();
	}
	return checkedIn;
    }

    protected Comparator<Resource> getComparator() {
	// Null means check-in appends without sorting.
	return null;
    }

    protected Resource getResource(String resourceId, Object key, Object value)
	    throws TelviRoNotFoundException {
	Resource ret = null;
	// A write lock is needed because the match is removed from the list.
	getRwLock().writeLock().lock();
	List<Resource> list = getResources();
	try {
	    for (Iterator<Resource> it = list.iterator(); it.hasNext();) {
		Resource curRes = it.next();
		if (isRightResource(curRes, resourceId, key, value)) {
		    list.remove(curRes);
		    ret = curRes;
		    logDebug(LogMessages.RESOURCE_CHECKED_OUT, getResources()
			    .size());
		    // Guards against duplicate id entries when the same id is checked out twice.
		    if (!getCheckedOutList().contains(ret.getResourceId())) {
			getCheckedOutList().add(ret.getResourceId());
		    }
		    break;
		}
	    }
	} finally {
	    getRwLock().writeLock().unlock();
	}
	return ret;
    }

    public Resource checkOutProtocolDependedResource(
	    ProtocolServiceProvider protocolProxy)
	    throws TelviRoNotFoundException {
	Resource ret = null;
	getRwLock().writeLock().lock();
	try {
	    if (getResources().size() > 0) {
		// The static type selects the ProtocolServiceProvider overload, which takes the head of
		// the list regardless of the proxy.
		ret = getAndRemoveResource(protocolProxy);
	    }
	} finally {
	    getRwLock().writeLock().unlock();
	}
	return ret;
    }

    /**
     * Hook for synchronizing settings between a resource and an engine; does
     * nothing by default.
     */
    public void synchronizeSetting(Resource concreteResource,
	    DeviceEngine telviRo) {
    }

    /**
     * Gets the number of resources in this pool
     * 
     * @return the number of resources in this pool
     */
    public int getTotalResources() {
	int count = 0;

	getRwLock().readLock().lock();

	try {
	    // Same count as countAvailableResources(); checked-out resources are excluded.
	    count = getResources().size();
	} finally {
	    getRwLock().readLock().unlock();
	}

	return count;
    }

    /**
     * Verifies if the resource matches the given id, key and/or value
     **/
    private boolean isRightResource(Resource resource, String resourceId,
	    Object reskey, Object reskeyValue) {
	boolean ret = false;
	// An id takes precedence: key and value are ignored and the id must match exactly, including
	// case.
	if (resourceId != null) {
	    if (resource.getResourceId().equals(resourceId)) {
		ret = true;
	    }
	    return ret;
	}

	// When id, key and value are all null no branch sets ret, so getResource(null, null, null)
	// returns null.
	if (reskey != null && reskeyValue == null) {
	    if (resource.containsKey(reskey)) {
		ret = true;
	    } else {
		return ret;
	    }
	}

	if (reskey == null && reskeyValue != null) {
	    if (resource.containsValue(reskeyValue)) {
		ret = true;
	    } else {
		return ret;
	    }
	}

	if (reskey != null && reskeyValue != null) {
	    if (resource.contains(reskey, reskeyValue)) {
		ret = true;
	    } else {
		return ret;
	    }
	}

	return ret;
    }

    private void checkResource(Resource resource) {
	if (resource == null) {
	    // Thrown without a throws clause, so this exception is unchecked.
	    throw new TelviRoInvalidDataException(LogDispatcher.getInstance()
		    .logString(LogMessages.RESOURCE_NULL));
	}
    }

    /**
     * Does no locking itself and never reads the proxy; its caller holds the write lock.
     */
    protected Resource getAndRemoveResource(
	    ProtocolServiceProvider protocolProxy) {
	Resource ret = null;
	if (getResources().size() > 0) {
	    ret = getResources().remove(0);
	    if (!getCheckedOutList().contains(ret.getResourceId())) {
		getCheckedOutList().add(ret.getResourceId());
	    }
	    logDebug(LogMessages.RESOURCE_CHECKED_OUT, getResources().size());
	}
	return ret;
    }

    public void deleteAllResources() {
	getRwLock().writeLock().lock();
	try {
	    // Unlike removeAllResource, nothing is marked for deletion and the checked-out list is
	    // kept, so resources still out are accepted on return while check-in is enabled.
	    getDeleteList().clear();
	    getResources().clear();
	} finally {
	    getRwLock().writeLock().unlock();
	}
    }

    protected abstract ReentrantReadWriteLock getRwLock();

    /**
     * Methods fetch this list once and then change it, so changes persist only if every call
     * returns the same instance.
     */
    protected abstract List<Resource> getResources();

    protected abstract List<String> getDeleteList();

    protected abstract List<String> getCheckedOutList();

    protected void logError(LogMessages msg, Object... messageVariables) {
	// All logging goes through the LogDispatcher singleton.
	LogDispatcher.getInstance().logError(msg, messageVariables);
    }

    protected void logDebug(LogMessages msg, Object... messageVariables) {
	LogDispatcher.getInstance().logDebug(msg, messageVariables);
    }

    protected void logInfo(LogMessages msg, Object... messageVariables) {
	LogDispatcher.getInstance().logInfo(msg, messageVariables);

    }

    protected void logWarn(LogMessages msg, Object... messageVariables) {
	LogDispatcher.getInstance().logWarn(msg, messageVariables);

    }

    public MessageProtocol getProtocol() {
	return protocol;
    }

    protected void setProtocol(MessageProtocol protocol) {
	this.protocol = protocol;
    }

    private boolean isCanCheckIn() {
	return canCheckIn;
    }

    private void setCanCheckIn(boolean canCheckIn) {
	this.canCheckIn = canCheckIn;
    }

}
