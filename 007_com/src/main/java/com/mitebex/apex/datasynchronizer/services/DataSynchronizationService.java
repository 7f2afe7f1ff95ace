/*
 * Adds to the lookup-only service the full life cycle the synchronizer drives: create with
 * getNewModelObject, find by id or reference key, attach, save, remove, and write the sync state
 * back through the setters. All model objects pass as Object, so each implementation decides which
 * classes it accepts.
 */
package com.mitebex.apex.datasynchronizer.services;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Synchronization service for model objects that are created, updated and removed by the
 * synchronizer and keep a synchronization state (external key, externally owned flag, last
 * synchronization date).
 */
public interface DataSynchronizationService extends SimpleDataSynchronizationService {

	/**
	 * @return a new, unsaved model object of the current organization
	 */
	public Object getNewModelObject();

	/**
	 * Callers can ask getDeletableMessage first; an empty answer means removal is allowed.
	 */
	public void removeModelObject(Object modelObject);

	public void saveOrUpdate(Object modelObject);

	/**
	 * @return the ids of all model objects of the organization
	 */
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId);

	public Object getModelObjectByID(long id);

	/**
	 * Attaches a loaded model object to the current persistence session.
	 */
	public void attachObject(Object modelObject);

	/**
	 * @return a new external key for a model object that has none
	 */
	public String generateExternalKey(Object modelObject);

	public void setExternalKey(Object modelObject, String externalKey);

	public void setExternallyOwned(Object modelObject, boolean externallyOwned);

	/**
	 * Returns the Boolean wrapper, so an implementation can report null instead of true or false.
	 */
	public Boolean getExternallyOwned(Object modelObject);

	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate);

	/**
	 * @return an empty string when the model object may be removed, otherwise the reason it may not
	 */
	public String getDeletableMessage(Object modelObject);
}
