/*
 * Builds and submits a forever-repeating scheduled job for the default organization, and reports
 * whether that job is switched on. sendScheduledJob gets the default organization's customer id
 * and looks up its instance through the customer config client. It then builds a job keyed by
 * createJobKey, logs it and submits it to the scheduling SDK under that id. createJobKey looks up
 * the same instance a second time to read its replication group attribute. When the client fails,
 * the error is rethrown as CustomerConfigUnavailableException; when no instance is found, an
 * IllegalArgumentException is thrown.
 */
package com.mitebex.apex.services;

import com.cronutils.utils.VisibleForTesting;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.customerconfig.CustomerConfigUnavailableException;
import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.customerconfig.client.command.XmCustomerInstance;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;
import com.quabelor.scheduler.sdk.SchedulingServiceSdk;
import com.quabelor.scheduler.shared.domain.scheduling.DbSequencerJobDO;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduleTriggerDO;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.logging.Action;
import com.quabelor.scheduler.shared.logging.MessageFormatTemplate;

import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;

public class DbJobSequencerServiceImpl implements DbJobSequencerService {

  private static final FormattedLogging LOGGER = FormattedLogging.getLogger(DbJobSequencerServiceImpl.class);

  private final CompanyConstantService companyConstantService;
  private final OrganizationService organizationService;
  private final SchedulingServiceSdk schedulingServiceSdk;
  private final CustomerConfigClient customerConfigClient;

  /**
   * Job kinds; the constant's name becomes both the job name and the first segment of the job key.
   */
  public enum JobType {
    EPIC,
    DBM,
    UPLOADS
  }

  public DbJobSequencerServiceImpl(CompanyConstantService companyConstantService, OrganizationService organizationService,
                                   SchedulingServiceSdk schedulingServiceSdk, CustomerConfigClient customerConfigClient) {
    this.companyConstantService = companyConstantService;
    this.organizationService = organizationService;
    this.schedulingServiceSdk = schedulingServiceSdk;
    this.customerConfigClient = customerConfigClient;
  }

  private static final FormattedLogging LOG = FormattedLogging.getLogger(DbJobSequencerServiceImpl.class);

  @Override
  public void sendScheduledJob(DbJobSequencerServiceImpl.JobType jobType, String cron, Instant startTime) {
    // This one customer id drives the config lookup and the job key, and it is the tenant id the
    // job is submitted under.
    UUID defaultOrgId = organizationService.getDefaultOrganization().getCustomerId();
    try {
      // An empty result leads to the IllegalArgumentException below; a client-side
      // OtherCustomerConfigException is wrapped as CustomerConfigUnavailableException.
      Optional<XmCustomerInstance> customerInstance = customerConfigClient.getCustomerInstance(null, defaultOrgId.toString());
      if (customerInstance.isPresent()) {
        String instanceName = customerInstance.get().getInstance();
        LOGGER.log(Level.INFO, "Seeding type=DbJobSequencer for instance=" + instanceName);

        // The job id is random on every call, while the key is built from type, replication group
        // and instance, e.g. DBM|<group>|east1; the trigger repeats without end on the cron
        // expression from startTime.
        ScheduledJob job = DbSequencerJobDO.newBuilder()
                .useRandomId()
                .jobKey(createJobKey(jobType, instanceName, defaultOrgId))
                .jobName(jobType.toString())
                .trigger(ScheduleTriggerDO.newRepeatingForeverTrigger(startTime, cron))
                .build();
        LOG.info(MessageFormatTemplate.toSchedulingMessage(job, defaultOrgId, Action.SEEDING));
        schedulingServiceSdk.submit(job, defaultOrgId);
      } else {
        throw new IllegalArgumentException("Customer Configuration cannot find the customer with identifier: " + defaultOrgId.toString());
      }
    } catch (OtherCustomerConfigException occe) {
      throw new CustomerConfigUnavailableException(occe);
    }
  }

  /**
   * Stops at the first active organization whose boolean constant is true; with no active
   * organizations the stream is empty and the result is false.
   */
  @Override
  public boolean isDbSequencerToggled() {
    // The schedule is turned on if the flag is set for any active customer
    return organizationService.getAllOrganizationIdsWithStatus(Arrays.asList(OrganizationStatus.ACTIVE)).stream()
            .anyMatch(orgId -> companyConstantService.getConstantBooleanValue(orgId, ConstantKey.ENABLE_DBJOBSEQUENCER_JOB));
  }

  /**
   * Builds "type|group|instance": with jobType EPIC, instance east1 and no dbRepGroup attribute,
   * the result is EPIC|postgres-leader-east1.query.consul|east1. The fallback argument to
   * getOrDefault is computed even when the attribute exists, since Java evaluates arguments
   * eagerly.
   */
  @VisibleForTesting
  String createJobKey(DbJobSequencerServiceImpl.JobType jobType, String instance, UUID customerId) {
    String separator = "|";
    try {
      Optional<XmCustomerInstance> customerInstance = customerConfigClient.getCustomerInstance(null, customerId.toString());
      if (customerInstance.isPresent()) {
        return String.format("%s%s%s%s%s", jobType, separator,
                customerInstance.get().getAttributes().getOrDefault("dbRepGroup",
                                createDbCluster(instance)),
                separator, instance);
      } else {
        throw new IllegalArgumentException("Customer Configuration cannot find the customer with identifier: " + customerId.toString());
      }
    } catch (OtherCustomerConfigException occe) {
      throw new CustomerConfigUnavailableException(occe);
    }
  }

  /**
   * Fallback replication group when the customer instance has no dbRepGroup attribute: the
   * instance name between a fixed prefix and suffix.
   */
  private String createDbCluster(String instance) {
    return "postgres-leader-" + instance + ".query.consul";
  }
}
