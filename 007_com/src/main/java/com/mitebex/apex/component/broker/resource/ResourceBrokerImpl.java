package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.communication.messages.ResourceBroadcastMessage;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.communication.messages.ResourceDeregistrationMessage;
import com.mitebex.apex.component.communication.messages.ResourcePersistMessage;
import com.mitebex.apex.component.communication.messages.ResourceRegistrationMessage;
import com.mitebex.apex.component.communication.messages.ResourceRequestMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.services.node.ResourceService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Tracks which resource category types node components have registered and runs three periodic
 * checks: activity, expiry and orphaned voice recordings. It also applies change messages to the
 * resource service and broadcasts each change. Handlers and timer callbacks are synchronized on
 * this instance, so a tick never interleaves with a message handler.
 */
public class ResourceBrokerImpl extends NodeComponentImpl implements ResourceBroker, ResourceBrokerInternalEventListener {
	private ResourceRegistration resourceRegistration;
	private LocalDatastore localDatastore;
	private long activityPollingInterval;
	private long expiredPollingInterval;
	private long expiredVoiceMsgInterval;
	private long expirationTime;
	private ResourceService resourceService;
	private InternalEventTimer eventTimer;
	private String runtimeResourcesDirectory;
	private List<ResourceTypeIdentifier> pendingRegistrations;
	private TimerTask activityTimerTask;
	private TimerTask expiredTimerTask;
	private TimerTask voiceMsgTimerTask;
	private boolean populateDatabase;

	/**
	 * Constructor
	 */
	public ResourceBrokerImpl() {
		super();
		
		// performance related settings
		activityPollingInterval = ConfigurationParameterKey.RB_DATABASE_ACTIVITY_POLLING_INTERVAL.defaultLongValue();
		// Defaults come from the configuration keys and stay in force until updateConfiguration
		// supplies non-null values.
		expiredPollingInterval = ConfigurationParameterKey.RB_DATABASE_EXPIRED_POLLING_INTERVAL.defaultLongValue();
		expiredVoiceMsgInterval = ConfigurationParameterKey.RB_RESOURCE_EXPIRED_VOICE_MSG_INTERVAL.defaultLongValue();
		expirationTime = ConfigurationParameterKey.RB_RESOURCE_EXPIRATION_TIME_MIN.defaultLongValue();
		resourceRegistration = new ResourceRegistration();
		runtimeResourcesDirectory = null;
		pendingRegistrations = new ArrayList<ResourceTypeIdentifier>();
		activityTimerTask = null;
		expiredTimerTask = null;
		voiceMsgTimerTask = null;
		// Stays false until a resource directory is configured. The next activity tick then
		// performs the directory scan once.
		populateDatabase = false;		
	}

	
	/**
	 * Start the resource broker component
	 */
	@Override
	public synchronized void start() {
		logInfo(LogMessages.START);
		
		// Register message consumers
		getNodeComponentContext().consume(ResourceRegistrationMessage.class);
		getNodeComponentContext().consume(ResourceDeregistrationMessage.class);
		getNodeComponentContext().consume(ResourceChangedMessage.class);
		
		// Register message producers		
		getNodeComponentContext().publish(ResourceRequestMessage.class);
		getNodeComponentContext().consume(ResourcePersistMessage.class);
		getNodeComponentContext().publish(ResourceBroadcastMessage.class);
		// The broker both publishes and listens for broadcasts. onBroadcastRequest applies every
		// received broadcast to the local datastore, including ones this broker posted.
		getNodeComponentContext().listen(ResourceBroadcastMessage.class);
		
		// start internal check timer
		configureEventTimers();
		
		// done		
		started();
	}
	

	/**
	 * Stop the resource broker component
	 */
	@Override
	public synchronized void stop() {
		// shutdown the timers
		stopEventTimers();

		// unsubscribe all of our message consumers
		getNodeComponentContext().unsubscribe(ResourceRegistrationMessage.class);
		getNodeComponentContext().unsubscribe(ResourceDeregistrationMessage.class);
		getNodeComponentContext().unsubscribe(ResourceChangedMessage.class);
		getNodeComponentContext().unsubscribe(ResourcePersistMessage.class);

		// unsubscribe all of our message producers
		getNodeComponentContext().unsubscribe(ResourceRequestMessage.class);
		getNodeComponentContext().unsubscribe(ResourceBroadcastMessage.class);

		// done
		logInfo(LogMessages.STOP);
		// stopped() is reached only after all three timer tasks are cancelled and every
		// subscription has been dropped.
		stopped();
	}
	
	
	/**
	 * Update the polling intervals, expiration time and resource directory from a configuration object
	 */
	synchronized public void updateConfiguration(Configuration configuration) {
		// Runs first so that getConfiguration(), which isCachConfigured reads on every check,
		// already holds the new values.
		super.updateConfiguration(configuration);

		// Only the three interval keys set this flag. Expiration time and the resource directory
		// are read again on each tick, so changing them needs no rescheduling.
		boolean update = false;

		// check activity interval
		if (configuration.containsKey(ConfigurationParameterKey.RB_DATABASE_ACTIVITY_POLLING_INTERVAL)) {
			ConfigurationParameter param = configuration.get(ConfigurationParameterKey.RB_DATABASE_ACTIVITY_POLLING_INTERVAL);			
			// A key that is present with a null value leaves the current setting unchanged.
			if (param.getValue() != null) {
				setActivityPollingInterval(param.getLongValue());
				update = true;
			}	
		}
		
		// check expired voice msg interval
		if (configuration.containsKey(ConfigurationParameterKey.RB_RESOURCE_EXPIRED_VOICE_MSG_INTERVAL)) {
			ConfigurationParameter param = configuration.get(ConfigurationParameterKey.RB_RESOURCE_EXPIRED_VOICE_MSG_INTERVAL);			
			if (param.getValue() != null) {
				setExpiredVoiceMsgInterval(param.getLongValue());
				update = true;
			}	
		}				

		// check expired interval
		if (configuration.containsKey(ConfigurationParameterKey.RB_DATABASE_EXPIRED_POLLING_INTERVAL)) {
			ConfigurationParameter param = configuration.get(ConfigurationParameterKey.RB_DATABASE_EXPIRED_POLLING_INTERVAL);			
			if (param.getValue() != null) {
				setExpiredPollingInterval(param.getLongValue());
				update = true;
			}	
		}
		
		// check expiration time
		if (configuration.containsKey(ConfigurationParameterKey.RB_RESOURCE_EXPIRATION_TIME_MIN)) {
			ConfigurationParameter param = configuration.get(ConfigurationParameterKey.RB_RESOURCE_EXPIRATION_TIME_MIN);			
			if (param.getValue() != null) {
				setExpirationTime(param.getLongValue());
			}	
		}
		
		// check runtime resource directory
		if (configuration.containsKey(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY)) {
			ConfigurationParameter param = configuration.get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY);			
			if (param.getValue() != null) {
				setRuntimeResourcesDirectory(param.getString());	
				// Every configuration that carries a non-null directory arms another database
				// population, even if the directory is unchanged.
				setPopulateDatabase(true);
			}
		}
		
		// if anything changed, then re-configure the timers
		if (update) configureEventTimers();
	}
	
	
	/**
	 * Event timer check for resource local datastores
	 */
	synchronized public void onCheckResourceActivityEvent() {
		// Population runs before pending registrations are applied. That way the record counts in
		// updateCachedResources already see the scanned directory.
		logDebug(LogMessages.CHECK_RESOURCE_ACTIVITY_EVENT);
		
		// see if we need to populate the database
		if (isPopulateDatabase()) {
			// The flag is cleared before the scan. A scan that throws is therefore not retried on
			// later ticks unless the directory is configured again.
			setPopulateDatabase(false);
			populateDatabase();
		}
		
		// has the cache been configured
		if (isCachConfigured()) {
			// see if any pending registrations need to be registered
			if (getPendingRegistrations().size() > 0) {
				// re-register any pending requests
				for (ResourceTypeIdentifier resourceIdentifier : getPendingRegistrations()) {
					// update cache for this resource
					registerNodeComponent(resourceIdentifier);
				}
				
				// done registering the pending entries
				getPendingRegistrations().clear();
			}

			// check resource cache
			List<ResourceTypeIdentifier> resources = getResourceRegistration().getResources();
			// Two separate passes: every registered type has its cache refreshed before any local
			// datastore is scanned.
			for (ResourceTypeIdentifier resourceType : resources) {
				// check resource			
				checkResourceChanged(resourceType);		
			}
			
			// check local datastore
			for (ResourceTypeIdentifier resourceType : resources) {
				// check resource
				checkLocalDatastoreChanged(resourceType);		
			}
		}
	}

	/**
	 * Event timer check for resource expiration
	 */
	synchronized public void onCheckResourceExpiredEvent() {
		// do we periodically expire resources
		if (getExpirationTime() > 0) {
			// An expiration time of zero or less disables expiry, but the timer still fires at its
			// interval.
			logDebug(LogMessages.CHECK_RESOURCE_EXPIRED_EVENT);
			
			// remove resources in database
			List<ResourceItemByType> list = getResourceService().removeExpiredResources(getExpirationTime());
			// Each expired item is removed from the local datastore and then broadcast, so
			// listeners drop it as well.
			if (list.size() > 0) {
				// remove resources from local datastore
				for (ResourceItemByType item : list) {
					// remove resource file and directory items
					getLocalDatastore().removeResource(item.getCategoryType(), item.getResourceItem());
				
					// broadcast the item change
					postBroadcastMessage(new ResourceIdentifier(item.getResourceItem()));
				}
			}
		}
	}
	
	/**
	 * Event timer check for expired voice msg's
	 */
	synchronized public void onCheckVoiceMsgExpiredEvent() {
		// fetch and remove any orphaned voice recordings
		List<ResourceIdentifier> list = getResourceService().getAndRemoveOrphanedVoiceRecordings();
		// Logs only when something was removed, which keeps idle ticks silent.
		if (list.size() > 0) {
			logDebug(LogMessages.CHECK_VOICE_MSG_EXPIRED_EVENT);
			for (ResourceIdentifier item : list) {
				// broadcast the item change
				postBroadcastMessage(item);
			}
		}
	}	

	/**
	 * Node components use this to register their resources with the broker
	 */
	synchronized public void onRegistrationRequest(ResourceRegistrationMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_REGISTRATION, new Object[]{message.getComponentType()});
		
		// Registration happens immediately only when both a runtime directory and the phone engine
		// directory are set. Otherwise one entry per category type is queued, duplicates included.
		// The next activity tick applies the queue once isCachConfigured holds, without rechecking
		// the runtime directory.
		if ((getRuntimeResourcesDirectory() != null) && isCachConfigured()) {
			// update the resource registration table
			for (ResourceCategoryType type : message.getCategoryTypes()) {
				// add resource to registration table
				ResourceTypeIdentifier resourcetype = new ResourceTypeIdentifier();
				resourcetype.setComponentType(message.getComponentType());
				resourcetype.setResourceType(type);

				registerNodeComponent(resourcetype);
			}
		} else {
			// keep the registrations pending until the cache is configured
			for (ResourceCategoryType type : message.getCategoryTypes()) {
				// add resource to pending registrations
				ResourceTypeIdentifier resourcetype = new ResourceTypeIdentifier();
				resourcetype.setComponentType(message.getComponentType());
				resourcetype.setResourceType(type);

				getPendingRegistrations().add(resourcetype);
			}
		}
	}


	/**
	 * Node components use this remove reference to their resources with the broker
	 */
	synchronized public void onDeRegistrationRequest(ResourceDeregistrationMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_DEREGISTRATION, new Object[]{message.getComponentType()});
		
		deregisterNodeComponent(message.getCategoryTypes());
	}


	/**
	 * Node components use this notify the resource broker of data changes
	 */
	synchronized public void onResourceChanged(ResourceChangedMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_CHANGED, new Object[]{message.getComponentType()});
		
		ResourceIdentifier resourcHdlr = message.getResourceIdentifier();
		
		// A null value means removal. Removing an identifier the service does not know changes
		// nothing and broadcasts nothing, while a create or update always broadcasts.
		if (message.getResourceValue() == null) {
			//  handle the remove case
			ResourceItem resourceItem = getResourceService().getResourceItemByIdentifier(resourcHdlr);
			if (resourceItem != null) {
				// delete the resource and broadcast the change
				getResourceService().deleteResourceItem(resourceItem);
				postBroadcastMessage(resourcHdlr);
			}		
		} else {
			// handle the create and update case
			getResourceService().saveOrUpdateResourceItem(resourcHdlr, message.getResourceValue());
			postBroadcastMessage(resourcHdlr);
		}
	}


	/**
	 * Node components may request manual scans
	 */
	synchronized public void onResourceRequest(ResourceRequestMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_REQUEST, new Object[]{message.getComponentType()});
		
	}
	
	/**
	 * Resources may be request to be persisted
	 */
	synchronized public void onResourcePersist(ResourcePersistMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_PERSIST, new Object[]{message.getComponentType()});
		
	}	

	/**
	 * Resources may be request to be broadcast to other subscribers
	 */
	synchronized public void onBroadcastRequest(ResourceBroadcastMessage message) {
		ensureValid();
		logInfo(LogMessages.RECEIVED_RESOURCE_BROADCAST, new Object[]{message.getItemIdentifer()});
		
		// pull the resource from the database
		String item = message.getItemIdentifer();
		String itemDomain = message.getDomain();
		ResourceSetType setType = message.getSetType();
		// The item is looked up by identifier, domain and set type taken from the broadcast. A
		// version equal to VERSION_ITEM_DELETED marks it as deleted, so the local copy is removed
		// rather than saved.
		ResourceItem resourceItem = getResourceService().getResourceItemByItemIdentifier(item, itemDomain, setType);
		ResourceIdentifier resourceType = new ResourceIdentifier(resourceItem);
		
		// delete or update the the resource item in the local datastore
		if (resourceItem.getVersion().equals(ResourceItem.VERSION_ITEM_DELETED)) {
			// remove the deleted resource item from the local datastore
			deleteLocalstoreResourceItem(resourceType, resourceItem);
		} else {
			// add the resource item to the local datastore
			updateLocalstoreResourceItem(resourceType);
		}
	}

	/**
	 * Configure the total timers used for checking resources
	 */
	private void configureEventTimers() {
		// shutdown previous timers first
		stopEventTimers();
		
		// start the timers
		setActivityTimerTask(getEventTimer().schedule(new CheckResourceActivityEvent(this), getActivityPollingInterval(), getActivityPollingInterval()));
		setExpiredTimerTask(getEventTimer().schedule(new CheckResourceExpiredEvent(this), getExpiredPollingInterval(), getExpiredPollingInterval()));
		setVoiceMsgTimerTask(getEventTimer().schedule(new CheckVoiceMsgExpiredEvent(this), getExpiredVoiceMsgInterval(), getExpiredVoiceMsgInterval()));		
	}
	
	
	/**
	 * Stop all event timers 
	 */
	private void stopEventTimers() {
		// Each reference is cleared after cancel, so a second call finds nothing left to cancel.
		if (getActivityTimerTask() != null) {
			getActivityTimerTask().cancel();
			setActivityTimerTask(null);
		}
		
		if (getExpiredTimerTask() != null) {
			getExpiredTimerTask().cancel();
			setExpiredTimerTask(null);
		}
		
		if (getVoiceMsgTimerTask() != null) {
			getVoiceMsgTimerTask().cancel();
			setVoiceMsgTimerTask(null);
		}
		
		getEventTimer().purge();
	}	

	/**
	 * Populate the database and cache from the resource directory
	 * We only called after configuration is done
	 */
	private void populateDatabase() {
		logInfo(LogMessages.RECEIVED_RESOURCE_PERSIST);
		
		// scan the resource directory for the first time and populate database
		getResourceService().populateDatabase(getRuntimeResourcesDirectory(), getNodeComponentContext());	
	}
	
	
	/**
	 * Register a resource
	 * @param resourceIdentifier
	 */
	private void registerNodeComponent(ResourceTypeIdentifier resourceIdentifier) {
		// search to see if the resource exists
		if (!getResourceRegistration().exists(resourceIdentifier.getResourceType())) {
			// update resourceService cache
			updateCachedResources(resourceIdentifier.getResourceType());
		}

		// add the resource to the registration list
		getResourceRegistration().addResource(resourceIdentifier);
	}


	/**
	 * Deregister a resource
	 * @param list
	 */
	private void deregisterNodeComponent(List<ResourceCategoryType> list) {
		// update registration table with changes
		for (ResourceCategoryType type : list) {
			// remove resource from resource table		
			ResourceTypeIdentifier resource = new ResourceTypeIdentifier();
			resource.setResourceType(type);
			
			getResourceRegistration().removeResource(resource);
		}	
	}


	/**
	 * Check a resource for any changes
	 * @param resourceIdentifier 
	 */
	private void checkResourceChanged(ResourceTypeIdentifier resourceIdentifier) {
		// update resourceService cache if any records were changed
		ResourceTypeIdentifier resource = getResourceRegistration().getResource(resourceIdentifier);
		// getResource returns null for types that are no longer registered, and those are skipped.
		if (resource != null) {
			updateCachedResources(resource.getResourceType());
		}
	}

	/** 
	 * Update the resourceService cache for a specific resource
	 * @param resourceType
	 */
	private long updateCachedResources(ResourceCategoryType resourceType) {
		// Returns 0 without touching the datastore cache when the database holds no categories of
		// this type.
		long version = 0;
		long count = getResourceService().countResourceCategoriesByType(resourceType);
		if (count > 0) {
			version = getLocalDatastore().updateCachedDatastore(resourceType);
		}
		
		return version;
	}

	/** 
	 * Check a local datastore for any changes
	 * @param resourceIdentifier 
	 */
	private void checkLocalDatastoreChanged(ResourceTypeIdentifier resourceIdentifier) {
		// scan the local datastore for this resource type if it is registered
		ResourceTypeIdentifier resource = getResourceRegistration().getResource(resourceIdentifier);
		if (resource != null) {
			getLocalDatastore().scanLocalDatastore(resource.getResourceType());
		}
	}
	
	
	/**
	 * Save or update a local engine resource item
	 * @param resourcHdlr
	 */
	private void updateLocalstoreResourceItem(ResourceIdentifier resourcHdlr) {
		getLocalDatastore().saveOrUpdateResource(resourcHdlr);
	}

	/**
	 * Delete a local engine resource item
	 * @param resourcHdlr
	 * @param resourceItem
	 */
	private void deleteLocalstoreResourceItem(ResourceIdentifier resourcHdlr, ResourceItem resourceItem) {
		getLocalDatastore().removeResource(resourcHdlr.getCategoryType(), resourceItem);
	}
	
	/**
	 * Post a resource broadcast message
	 * @param resourcHdlr
	 */
	private void postBroadcastMessage(ResourceIdentifier resourcHdlr) {
		// send the resource broadcasted message
		ResourceBroadcastMessage broadcastMessage = new ResourceBroadcastMessage();
		broadcastMessage.setItemIdentifer(resourcHdlr.getItemIdentifier());
		broadcastMessage.setDomain(resourcHdlr.getDomain());
		broadcastMessage.setSetType(resourcHdlr.getSetType());
		broadcastMessage.setTransient(true);	// we want to use pub sub for fast update
		getNodeComponentContext().post(broadcastMessage);
	}	
	
	/**
	 * Has the cached been configured for the broker
	 * @return
	 */
	private boolean isCachConfigured() {
		boolean isCached = false;
		// The cache counts as configured only when PHONE_ENGINE_DIRECTORY is present with a
		// non-empty value.
		if (getConfiguration().containsKey(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY)) {
			ConfigurationParameter param = getConfiguration().get(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);			
			if ((param != null) && (param.getValue() != null) && (param.getValue().length() > 0)) {
				isCached = true;
			}			
		}	
		return isCached;
	}
	

	public ResourceService getResourceService() {
		return resourceService;
	}


	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}


	public InternalEventTimer getEventTimer() {
		return eventTimer;
	}

	public void setEventTimer(InternalEventTimer eventTimer) {
		this.eventTimer = eventTimer;
	}


	private ResourceRegistration getResourceRegistration() {
		return resourceRegistration;
	}


	private long getActivityPollingInterval() {
		return activityPollingInterval;
	}


	private void setActivityPollingInterval(long diffPollingInterval) {
		this.activityPollingInterval = diffPollingInterval;
	}


	private long getExpiredPollingInterval() {
		return expiredPollingInterval;
	}


	private void setExpiredPollingInterval(long expiredPollingInterval) {
		this.expiredPollingInterval = expiredPollingInterval;
	}


	private long getExpiredVoiceMsgInterval() {
		return expiredVoiceMsgInterval;
	}


	private void setExpiredVoiceMsgInterval(long expiredVoiceMsgInterval) {
		this.expiredVoiceMsgInterval = expiredVoiceMsgInterval;
	}
	

	private long getExpirationTime() {
		return expirationTime;
	}


	private void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}


	private String getRuntimeResourcesDirectory() {
		return runtimeResourcesDirectory;
	}


	private void setRuntimeResourcesDirectory(String runtimeResourcesDirectory) {
		this.runtimeResourcesDirectory = runtimeResourcesDirectory;
	}


	public LocalDatastore getLocalDatastore() {
		return localDatastore;
	}


	public void setLocalDatastore(LocalDatastore localDatastore) {
		this.localDatastore = localDatastore;
	}


	private List<ResourceTypeIdentifier> getPendingRegistrations() {
		return pendingRegistrations;
	}
	
	/**
	 * Who do we register with to start the component
	 */
	@Override
	public List<Object> registerRequired() {		
		// The resource service and the event timer are both required; start() schedules on the
		// timer and every handler calls the service.
		return createRequiredList(new Object[] { getResourceService(), getEventTimer() });
	}


	private TimerTask getActivityTimerTask() {
		return activityTimerTask;
	}


	private void setActivityTimerTask(TimerTask activityTimerTask) {
		this.activityTimerTask = activityTimerTask;
	}


	private TimerTask getExpiredTimerTask() {
		return expiredTimerTask;
	}


	private void setExpiredTimerTask(TimerTask expiredTimerTask) {
		this.expiredTimerTask = expiredTimerTask;
	}


	private TimerTask getVoiceMsgTimerTask() {
		return voiceMsgTimerTask;
	}


	private void setVoiceMsgTimerTask(TimerTask voiceMsgTimerTask) {
		this.voiceMsgTimerTask = voiceMsgTimerTask;
	}


	/**
	 * @return the populateDatabase
	 */
	public boolean isPopulateDatabase() {
		// True from a directory configuration until the next activity tick consumes it.
		return populateDatabase;
	}


	/**
	 * @param populateDatabase the populateDatabase to set
	 */
	public void setPopulateDatabase(boolean populateDatabase) {
		this.populateDatabase = populateDatabase;
	}
}
