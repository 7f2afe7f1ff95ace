/*
 * Supplies the concrete storage that AbstractResourceManager works on: the resource list, two
 * string lists and one read-write lock. Each manager instance owns its own copies, so separate
 * protocol managers never share state. The lists are plain ArrayLists, so any coordination between
 * threads depends on callers using the lock.
 */
package com.mitebex.apex.component.device.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ResourceManager extends AbstractResourceManager {

    private final List<Resource> resources = new ArrayList<Resource>();
    private final List<String> deleteList = new ArrayList<String>();
    private final List<String> checkedOutList = new ArrayList<String>();

    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    @Override
    protected ReentrantReadWriteLock getRwLock() {
        return rwLock;
    }

    @Override
    protected List<Resource> getResources() {
        return resources;
    }

    @Override
    protected List<String> getDeleteList() {
        return deleteList;
    }

    @Override
    protected List<String> getCheckedOutList() {
        return checkedOutList;
    }
}
