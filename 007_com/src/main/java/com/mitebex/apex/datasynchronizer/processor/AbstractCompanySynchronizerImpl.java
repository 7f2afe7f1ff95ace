/*
 * Base class for per-company synchronizers. It holds the settings injected through its setters and
 * the shared steps that run around table synchronization. afterPropertiesSet resolves the
 * company's organization id and hands it to every table synchronizer. It then registers the
 * configured sync user as the logged-in user, and it fails with an audit event when that user
 * cannot be found. logDataSources records the staging and TelviRo connections as audit events.
 * stopProcessIfNeeded and releaseResources let subclasses end a run after closing the staging
 * source.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoErrorLimitExceededException;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.datasynchronizer.services.DataSyncPersonServiceImpl;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

public abstract class AbstractCompanySynchronizerImpl  extends TelviRoObject implements CompanySynchronizer, ApplicationContextAware {
    
    /**
     * Bean name used to fetch the user registry from the application context; it must match the
     * registry bean's configured name.
     */
    private static final String USER_REGISTRY = "loggedInUserRegistry";
    
    private List<TableSynchronizer> tableSynchronizers;
    private OrganizationService companyService;
    private DataSyncPersonServiceImpl personService;
    private String companyName;
    /**
     * Count of failures still tolerated. decrementFailureLimit lowers it by one with no lower
     * bound, so repeated calls can take it below zero.
     */
    private long failureLimit;
    private TelviRoDataSource stagingDataSource;
    private ReportKeeper reportKeeper;
    private AuditSyncService auditSyncService;
    /**
     * When true, logDataSources reports the TelviRo connection as the staging database.
     */
    private boolean oneDB;
    private TelviRoDataSource telviroDataSource;
    private ApplicationContext applicationContext;
    private String syncUser;
    
    /**
     * Closes only the staging data source; the TelviRo data source stays open. A null staging
     * source is a no-op, and any close failure is rethrown wrapped.
     */
    @SuppressExceptionLogging
    public void releaseResources() throws TelviRoRuntimeException {
        TelviRoDataSource bs = getStagingDataSource();
        try {
            if(bs != null)
                bs.close();

        } catch (Exception e) {
            throw new TelviRoRuntimeException("Failed to release resources.", e);
        }
        
    }
    
    /**
     * Both data sources are dereferenced unconditionally, so both must be set even in one-DB mode.
     * The staging event is built and saved before the TelviRo event, each through
     * saveOrUpdateAuditEvent.
     */
    @Override
    public void logDataSources() {
        SynchronizerAuditEvent stagingDBEvent = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.STAGING_DB_DEFINED);
        StringBuilder telviroPrettyURL = new StringBuilder();
        telviroPrettyURL.append(getTelviroDataSource().getUsername());
        telviroPrettyURL.append("@");
        telviroPrettyURL.append(getTelviroDataSource().getUrl());
        StringBuilder stagingPrettyURL = new StringBuilder();
        stagingPrettyURL.append(getStagingDataSource().getUsername());
        stagingPrettyURL.append("@");
        stagingPrettyURL.append(getStagingDataSource().getUrl());
        // In one-DB mode, the staging event reports the TelviRo connection as username@url
        // instead of the staging one.
        String stagingURL = isOneDB() == true ? telviroPrettyURL.toString() : stagingPrettyURL.toString();
        stagingDBEvent.setAuditMessage(stagingURL);
        getAuditSyncService().saveOrUpdateAuditEvent(stagingDBEvent);
        
        SynchronizerAuditEvent telviroDBEvent = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.TELVIRO_DB_DEFINED);
        telviroDBEvent.setAuditMessage(telviroPrettyURL.toString());
        getAuditSyncService().saveOrUpdateAuditEvent(telviroDBEvent);
    }
    
    /**
     * Only two cases are fatal: a cause of CannotGetJdbcConnectionException, or the exception
     * itself being an error-limit-exceeded exception. In those cases the staging source is closed
     * and the same exception is rethrown. Any other exception returns normally, leaving the caller
     * to decide how to continue.
     */
    protected void stopProcessIfNeeded(TelviRoRuntimeException ex) {
        Throwable th = ex.getCause();
        if ((th != null && th instanceof CannotGetJdbcConnectionException) || (ex instanceof TelviRoErrorLimitExceededException)) {
            releaseResources();
            throw ex;
        }
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.CompanySynchronizer#setTableSynchronizers(java.util.List)
     */
    @Override
    public void setTableSynchronizers(List<TableSynchronizer> tableSynchronizers) {
        this.tableSynchronizers = tableSynchronizers;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.CompanySynchronizer#getTableSynchronizers()
     */
    @Override
    public List<TableSynchronizer> getTableSynchronizers() {
        return tableSynchronizers;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.CompanySynchronizer#getCompanyName()
     */
    @Override
    public String getCompanyName() {
        return companyName;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.processor.CompanySynchronizer#setCompanyName(java.lang.String)
     */
    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Order matters here: the organization id is needed both by the table synchronizers and by the
     * sync user lookup, so it is resolved first. companyService, tableSynchronizers,
     * applicationContext, personService and auditSyncService must all be set before this runs.
     */
    public void afterPropertiesSet() {
        long orgId =getCompanyService().getOrgIdByName(getCompanyName());
        for (TableSynchronizer tableSynchronizer: getTableSynchronizers()) {
            tableSynchronizer.setOrgId(orgId);
        }
//      Logs in the sync user configured for this company synchronizer in the user registry
        LoggedInUserRegistry registry = (LoggedInUserRegistry) getApplicationContext().getBean(USER_REGISTRY);
        Person p = (Person) getPersonService().getSyncUser(getSyncUser(), orgId);
        if (p == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to retrieve user to use for synchronization.");
            sb.append(" (");
            sb.append(getSyncUser());
            sb.append(")");
            String message = sb.toString();
            SynchronizerAuditEventFactory.setOrganization(getCompanyName());
            // The missing user is logged as an organization-level FAILURE event and then raised.
            // For example, sync user "syncadmin" gives "Failed to retrieve user to use for
            // synchronization. (syncadmin)". The exception ends afterPropertiesSet before any user
            // id is registered.
            SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ORGANIZATION, TelviRoSyncAuditEventType.FAIL_TO_LOAD_SYNC_USER, TelviRoSyncStatusType.FAILURE);
            sae.setAuditMessage(message);
            getAuditSyncService().logErrorAuditEvent(sae);
            throw new TelviRoUserDoesNotExistException(message);
        }
        // Last step, reached only with a found user; the registry then holds that user's id as the
        // logged-in user.
        registry.setLoggedInUserId(p.getId());
    }
    
    /**
     * @return the companyService
     */
    private OrganizationService getCompanyService() {
        // Private, and used here only by afterPropertiesSet to turn the company name into an
        // organization id.
        return companyService;
    }

    /**
     * @param companyService the companyService to set
     */
    @Override
    public void setCompanyService(OrganizationService companyService) {
        this.companyService = companyService;
    }
    
    @Override
    public void setFailureLimit(long failureLimit) {
        this.failureLimit = failureLimit;
    }
    
    public long getFailureLimit() {
        return failureLimit;
    }
    
    public void decrementFailureLimit() { 
        failureLimit--;
    }

    /**
     * This is the only source that releaseResources closes; the TelviRo source is left open by
     * this class.
     */
    public TelviRoDataSource getStagingDataSource() {
        return stagingDataSource;
    }

    public void setStagingDataSource(TelviRoDataSource stagingDataSource) {
        this.stagingDataSource = stagingDataSource;
    }

    public ReportKeeper getReportKeeper() {
        return reportKeeper;
    }

    public void setReportKeeper(ReportKeeper reportKeeper) {
        this.reportKeeper = reportKeeper;
    }

    /**
     * @return the auditSyncService
     */
    @Override
    public AuditSyncService getAuditSyncService() {
        return auditSyncService;
    }

    /**
     * @param auditSyncService the auditSyncService to set
     */
    @Override
    public void setAuditSyncService(AuditSyncService auditSyncService) {
        this.auditSyncService = auditSyncService;
    }

    /**
     * @return the oneDB
     */
    @Override
    public boolean isOneDB() {
        return oneDB;
    }

    /**
     * @param oneDB the oneDB to set
     */
    @Override
    public void setOneDB(boolean oneDB) {
        this.oneDB = oneDB;
    }

    /**
     * @return the telviroDataSource
     */
    @Override
    public TelviRoDataSource getTelviroDataSource() {
        return telviroDataSource;
    }

    /**
     * @param telviroDataSource the telviroDataSource to set
     */
    @Override
    public void setTelviroDataSource(TelviRoDataSource telviroDataSource) {
        this.telviroDataSource = telviroDataSource;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * @return the syncUser
     */
    public String getSyncUser() {
        return syncUser;
    }

    /**
     * @param syncUser the syncUser to set
     */
    public void setSyncUser(String syncUser) {
        this.syncUser = syncUser;
    }

    /**
     * @return the personService
     */
    public DataSyncPersonServiceImpl getPersonService() {
        return personService;
    }

    /**
     * @param personService the personService to set
     */
    public void setPersonService(DataSyncPersonServiceImpl personService) {
        this.personService = personService;
    }
}
