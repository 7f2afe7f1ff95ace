package com.mitebex.apex.component.device.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractSharableResourceManager extends AbstractResourceManager {
	//The following lists contain Resources share by all instances of a particular SharableResourceManager
    private static final List<Resource> resources = new ArrayList<Resource>();

    //If a Resource is marked for deletion then have the ResourceId available here
    private static final List<String> deleteList = new ArrayList<String>();
    private static final List<String> checkedOutList = new ArrayList<String>();

    /**
     * This lock synchronizes reading/writing access to the resources list.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    protected ReentrantReadWriteLock getRwLock() {return rwLock;}

    protected List<Resource> getResources() {return resources;}

    protected List<String> getDeleteList() {return deleteList;}

    protected List<String> getCheckedOutList() {return checkedOutList;}
}
