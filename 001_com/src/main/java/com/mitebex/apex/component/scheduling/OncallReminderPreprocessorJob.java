/*
 * Scheduled Quartz job that deletes old on-call shift notification data in four passes, one per
 * notification status. executeInternal sets two count metrics to zero and builds a
 * ServiceRepository, whose services are wrapped in metric proxies bound to the run's metrics. It
 * then hands that repository to each purge pass. Each pass computes a UTC cutoff a fixed number of
 * hours before now, calls deleteByNotifyDateRange with that cutoff and status, and logs the
 * status, cutoff and elapsed time. The passes run one after another: COMPLETED data gets a 24-hour
 * cutoff, and FAILED, DISABLED and PENDING data a 720-hour one.
 */
package com.mitebex.apex.component.scheduling;

import com.google.common.base.Stopwatch;
import com.mitebex.apex.component.scheduling.metrics.Metrics;
import com.mitebex.apex.component.scheduling.metrics.ServiceCallMetricsInvocationHandler;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.model.oncall.OncallShiftNotificationStatus;
import com.quabelor.reb.services.oncall.OncallReminderService;
import com.quabelor.reb.services.oncall.OncallShiftNotificationService;
import com.quabelor.reb.services.oncall.OncallShiftResolutionService;

import jakarta.validation.constraints.NotNull;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * As a StatefulJob, Quartz stores the job data map back after each run and never starts this job
 * detail twice at once. So two runs cannot issue overlapping deletes.
 */
public class OncallReminderPreprocessorJob extends QuabeLorJob implements StatefulJob {

    private static final FormattedLogging LOGGER = FormattedLogging.getLogger(OncallReminderPreprocessorJob.class);
    /**
     * Both names are registered at zero in addZeroMetrics; nothing in this class changes them
     * afterwards.
     */
    private static final String METRIC_ORG_WITH_ONCALL_REMINDER_ENABLED_COUNT = "orgWithOncallReminderEnabledCount";
    private static final String METRIC_GENERATED_ONCALL_SHIFT_DATA_COUNT = "generatedOncallShiftDataCount";
    /**
     * Offsets are negative because they are added to the current time to move it back: -24 is one
     * day and -720 is 30 days.
     */
    private static final int TIME_TO_PURGE_COMPLETED_HOUR = -24;
    /**
     * DISABLED also uses this value, so changing it moves the cutoff for both FAILED and DISABLED.
     */
    private static final int TIME_TO_PURGE_FAILED_HOUR = -720;
    private static final int TIME_TO_PURGE_PENDING_HOUR = -720;
    /**
     * The pattern has no year, so a logged cutoff shows only month, day and 24-hour time.
     */
    private static final String DATE_TIME_FORMAT = "MMM dd, HH:mm:ss";
    /**
     * A zone is required to format an Instant with month and hour fields, because an Instant has
     * none; without it the formatter throws.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT).withZone(ZoneId.of("UTC"));

    /**
     * Set through the setters below; createServiceRepository reads all five fields, so each must
     * be set before a run.
     */
    private OncallShiftNotificationService oncallShiftNotificationService;
    private OncallShiftResolutionService oncallShiftResolutionService;
    private OncallReminderService oncallReminderService;
    private CompanyConstantService companyConstantService;
    private OrganizationService organizationService;

    public void setOrganizationService(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    public void setOncallShiftNotificationService(OncallShiftNotificationService oncallShiftNotificationService) {
        this.oncallShiftNotificationService = oncallShiftNotificationService;
    }

    public void setOncallShiftResolutionService(OncallShiftResolutionService oncallShiftResolutionService) {
        this.oncallShiftResolutionService = oncallShiftResolutionService;
    }

    public void setOncallReminderService(OncallReminderService oncallReminderService) {
        this.oncallReminderService = oncallReminderService;
    }

    public void setCompanyConstantService(CompanyConstantService companyConstantService) {
        this.companyConstantService = companyConstantService;
    }

    @Override
    protected void executeInternal(QuabeLorJobExecutionEnv env) throws JobExecutionException {
        // Only a START line is logged here; the end of a run shows up through the last purge line.
        LOGGER.info(this.getClass().getSimpleName() + " START");

        Metrics rootMetrics = env.getMetrics();
        // The counts are zeroed before any service call is made.
        addZeroMetrics(rootMetrics);

        // Built once per run and shared by all four passes, so every delete goes through the same
        // metric proxies.
        final ServiceRepository serviceRepo = createServiceRepository(rootMetrics);
        // Worked example: a run at 12:00 UTC deletes COMPLETED data whose notify date is before
        // 12:00 UTC the previous day.
        purgeOnCallShiftDataWithStatus(TIME_TO_PURGE_COMPLETED_HOUR,
                OncallShiftNotificationStatus.COMPLETED,
                serviceRepo);
        purgeOnCallShiftDataWithStatus(TIME_TO_PURGE_FAILED_HOUR,
                OncallShiftNotificationStatus.FAILED,
                serviceRepo);

        purgeOnCallShiftDataWithStatus(TIME_TO_PURGE_FAILED_HOUR,
                OncallShiftNotificationStatus.DISABLED,
                serviceRepo);

        // No exception is caught here, so a failing delete stops the passes that follow it.
        purgeOnCallShiftDataWithStatus(TIME_TO_PURGE_PENDING_HOUR,
                OncallShiftNotificationStatus.PENDING,
                serviceRepo);
    }

    @Override
    protected FormattedLogging getLogger() {
        // Supplies this class's logger to the QuabeLorJob base.
        return LOGGER;
    }

    private void addZeroMetrics(Metrics metrics) {
        metrics.addCountMetric(METRIC_GENERATED_ONCALL_SHIFT_DATA_COUNT, 0L);
        metrics.addCountMetric(METRIC_ORG_WITH_ONCALL_REMINDER_ENABLED_COUNT, 0L);
    }

    private ServiceRepository createServiceRepository(Metrics parentMetric) {
        return new ServiceRepository(parentMetric,
                oncallShiftNotificationService,
                oncallShiftResolutionService,
                oncallReminderService,
                companyConstantService);
    }

    private void purgeOnCallShiftDataWithStatus(int timeToPurge,
                                                OncallShiftNotificationStatus status,
                                                ServiceRepository serviceRepo) {
        // The calendar starts at the current time in UTC, which has no daylight-saving shifts, so
        // -720 hours lands exactly 30 days back.
        final Calendar cal = Calendar.getInstance(DateUtil.UTC_TIME_ZONE);
        cal.add(Calendar.HOUR, timeToPurge);
        final Date beforeNotifyDate = cal.getTime();

        // The stopwatch is still running when passed to the log, so the time shown covers the
        // delete plus formatting, rendered by Guava with a unit.
        final var stopwatch = Stopwatch.createStarted();
        serviceRepo.getOncallShiftNotificationService().deleteByNotifyDateRange(beforeNotifyDate, status);

        // The placeholders take the status name, the cutoff formatted in UTC, and the stopwatch
        // text.
        LOGGER.info("Deleted {0} oncall shift data processed before {1} in: {2}",
                status.name(),
                DATE_FORMATTER.format(beforeNotifyDate.toInstant()),
                stopwatch);
    }

    /**
     * Holds one run's services in their metric-wrapped form; only the notification service has a
     * getter.
     */
    private static class ServiceRepository {

        private final Metrics parentMetrics;
        private final OncallShiftNotificationService oncallShiftNotificationService;
        private final OncallShiftResolutionService oncallShiftResolutionService;
        private final OncallReminderService oncallReminderService;
        private final CompanyConstantService companyConstantService;

        private ServiceRepository(@NotNull Metrics parentMetrics,
                                  @NotNull OncallShiftNotificationService oncallShiftNotificationService,
                                  @NotNull OncallShiftResolutionService oncallShiftResolutionService,
                                  @NotNull OncallReminderService oncallReminderService,
                                  @NotNull CompanyConstantService companyConstantService) {
            // Must be assigned before the wrap calls below, since wrap reads this field; moved
            // later, the proxies would get a null parent.
            this.parentMetrics = parentMetrics;
            // The field keeps the proxy returned by wrap, not the injected service itself.
            this.oncallShiftNotificationService =
                    wrap(OncallShiftNotificationService.class, oncallShiftNotificationService);
            this.oncallShiftResolutionService =
                    wrap(OncallShiftResolutionService.class, oncallShiftResolutionService);
            this.oncallReminderService = wrap(OncallReminderService.class, oncallReminderService);
            this.companyConstantService = wrap(CompanyConstantService.class, companyConstantService);
        }

        @NotNull
        private OncallShiftNotificationService getOncallShiftNotificationService() {
            return oncallShiftNotificationService;
        }

        /**
         * The Class argument chooses the interface the proxy is created for; the target must
         * implement it.
         */
        private <T> T wrap(Class<T> targetInterface, T target) {
            return ServiceCallMetricsInvocationHandler.wrap(target, parentMetrics).createProxy(targetInterface);
        }
    }
}
