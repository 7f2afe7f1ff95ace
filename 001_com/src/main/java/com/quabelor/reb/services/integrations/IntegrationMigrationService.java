/*
 * Describes turning a legacy message-panel callback into outbound integrations that have not been
 * saved yet, and loading a message panel by id. Each result implements UnsavedIntegration and
 * exposes its OutboundIntegration; the webhook variant also carries an IntegrationEndpoint, and
 * the run-script variant records the CallbackType that triggered it. The constructors are
 * package-private, so only code in this package can build these results.
 */
package com.quabelor.reb.services.integrations;

import com.mitebex.apex.services.reportstatus.CallbackType;
import com.quabelor.model.integrations.IntegrationEndpoint;
import com.quabelor.model.integrations.OutboundIntegration;
import com.quabelor.model.integrations.SendToIaIntegration;
import com.quabelor.model.integrations.SendWebhookIntegration;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.panel.MessagePanelCallback;
import com.quabelor.reb.exceptions.ValidationException;

import java.util.List;

public interface IntegrationMigrationService  {
    /**
     * Returns one unsaved integration per produced item and throws ValidationException when the
     * callback cannot be converted.
     */
    List<UnsavedIntegration> convertLegacyCallback(MessagePanel messagePanel, MessagePanelCallback callback)
            throws ValidationException;

    MessagePanel getMessagePanel(long messagePanelId);

    interface UnsavedIntegration {
        OutboundIntegration getIntegration();
    }

    /**
     * Classes nested in an interface are implicitly public and static, so they can be built
     * without any service instance.
     */
    class UnsavedSendWebhookIntegration implements UnsavedIntegration {
        private final SendWebhookIntegration integration;
        private final IntegrationEndpoint endpoint;

        UnsavedSendWebhookIntegration(SendWebhookIntegration integration, IntegrationEndpoint endpoint) {
            this.integration = integration;
            this.endpoint = endpoint;
        }

        @Override
        public OutboundIntegration getIntegration() {
            return integration;
        }

        public IntegrationEndpoint getEndpoint() {
            return endpoint;
        }
    }

    class UnsavedSendToIaIntegration implements UnsavedIntegration {
        private final SendToIaIntegration integration;

        UnsavedSendToIaIntegration(SendToIaIntegration integration) {
            this.integration = integration;
        }

        @Override
        public OutboundIntegration getIntegration() {
            return integration;
        }
    }

    class UnsavedRunScriptIntegration implements UnsavedIntegration {
        /**
         * Not final, unlike in the other variants, because setIntegration can replace the wrapped
         * integration after construction.
         */
        private OutboundIntegration integration;
        private final CallbackType triggeredBy;

        /**
         * The triggering callback type is fixed here, while the integration it goes with can still
         * be swapped later.
         */
        UnsavedRunScriptIntegration(OutboundIntegration integration, CallbackType triggeredBy) {
            this.integration = integration;
            this.triggeredBy = triggeredBy;
        }

        @Override
        public OutboundIntegration getIntegration() {
            return integration;
        }

        public void setIntegration(OutboundIntegration integration) {
            this.integration = integration;
        }

        public CallbackType getTriggeredBy() {
            return triggeredBy;
        }
    }
}
