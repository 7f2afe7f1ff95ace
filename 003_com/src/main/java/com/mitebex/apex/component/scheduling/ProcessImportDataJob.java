/*
 * Drains a queue of import jobs. When a global SAN location exists, execute keeps asking
 * ImportJobService for the next ImportJobProcessor until it returns null, and process feeds each
 * processor row by row, all ordinary rows first and supervisor rows after. Any exception stops the
 * whole run and is logged and posted on the message bus.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.ImportJobProcessor;
import com.mitebex.apex.services.ImportJobService;
import com.mitebex.apex.services.messaging.ImportDataErrorMessage;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.component.communication.MessageBus;

import java.io.IOException;
import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

public class ProcessImportDataJob extends TelviRoObject implements StatefulJob {

    private OrganizationService organizationService;
    private ImportJobService importJobService;
    private MessageBus messageBus;

    /**
     * @param importJobService the importJobService to set
     */
    public void setImportJobService(ImportJobService importJobService) {
        this.importJobService = importJobService;
    }
    /**
     * @param organizationService the organizationService to set
     */
    public void setOrganizationService(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    /**
     * @param messageBus the messageBus to set
     */
    public void setMessageBus(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    @Override
    public void execute(JobExecutionContext context) {

        // Without a global SAN location the run is skipped entirely, with no start or end log.
        if (!organizationService.isGlobalSANLocationExist()) {
            logInfo(LogMessages.PROCESS_IMPORT_DATA_SKIPPED, new Object[0]);
            return;
        }

        ImportJobProcessor processor = null;
        logInfo(LogMessages.PROCESS_IMPORT_DATA_START, new Object[] { new Date() });

        try {
            // The loop ends only when retrieveNextJobProcessor returns null or something throws.
            do {
                processor = importJobService.retrieveNextJobProcessor();
                if (processor != null) {

                    this.process(processor);

                }
            } while (processor != null);

        } catch (Exception e) {
            // The catch is outside the loop, so one failing job ends the run. The message carries
            // the current job of the processor last assigned, or null if none was ever retrieved.
            logThrowable(e, LogMessages.PROCESS_IMPORT_DATA_ERROR, new Object[0]);
            messageBus.post(new ImportDataErrorMessage(e, processor == null ? null: processor.getCurrentJob()));
        }

        logInfo(LogMessages.PROCESS_IMPORT_DATA_END, new Object[] { new Date() });

    }

    /**
     * startProcessing comes before any rows, and supervisor rows start only after isDone reports
     * true. end() runs in the finally block even when a row throws, and that exception then
     * reaches execute's catch.
     */
    private void process(ImportJobProcessor processor) throws IOException {

        importJobService.startProcessing(processor);

        try {
            while (!processor.isDone()) {

                importJobService.processRow(processor, messageBus);

            }

            while (!processor.isDoneSupervisors()) {

                importJobService.processSupervisorRow(processor, messageBus);

            }

        } finally {

            processor.end();
        }
    }
}
