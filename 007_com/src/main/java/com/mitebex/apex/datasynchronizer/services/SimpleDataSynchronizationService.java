/*
 * Base service contract: the organization id and audit service are set on it, and lookups by
 * reference key then work within that organization.
 */
package com.mitebex.apex.datasynchronizer.services;

/**
 * Synchronization service for simple model objects (countries, clusters, list entries) that are
 * only looked up by their reference key and keep no synchronization state.
 */
public interface SimpleDataSynchronizationService {

	/**
	 * Must be set before getModelObjectByReferenceKey, since lookups are scoped to this
	 * organization.
	 */
	public void setOrgId(long orgId);

	public long getOrgId();

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);

	/**
	 * @return the model object with the reference key in the current organization, or null
	 */
	public Object getModelObjectByReferenceKey(String referenceKey);

	/**
	 * @return the reference key of the model object
	 */
	public String getExternalKey(Object modelObject);

	/**
	 * @return the class of the model objects this service handles
	 */
	public Class getModelObjectClass();
}
