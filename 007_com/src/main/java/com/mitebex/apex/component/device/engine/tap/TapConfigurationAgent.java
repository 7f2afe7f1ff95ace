/*
 * Keeps a TAP engine's serial-port resources and outbound work pool in step with its
 * TapEngineSetting. start has the superclass build the current settings, then clears and recreates
 * one serial port per configured SerialPortSetting and sizes the work pool from the outbound job
 * limit. While the agent is running, updateEngineSettings resizes the pool or rebuilds the ports
 * only for the parts that differ in the next configuration. Each port gets its own
 * PhoneClassHandler carrying the LocaleService held at the moment the port is created, so a
 * service set later reaches only ports built by later rebuilds.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.device.engine.AbstractSerialPortConfigurationAgent;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;
import com.mitebex.apex.model.engines.settings.TapEngineSetting;
import com.mitebex.apex.services.view.LocaleService;

/**
 * Represents the configuration agent of Tap device engine.
 *
 */
final class TapConfigurationAgent extends AbstractSerialPortConfigurationAgent {

    /*
     *
     *
     * Fields:
     *
     */
    private LocaleService localeService;

    /*
     *
     *
     * Public interfaces:
     *
     */

    /**
     *
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#updateEngineSettings(com.mitebex.apex.model.config.Configuration)
     */
    @Override
    public synchronized void updateEngineSettings(final Configuration nextConfiguration) {
        ensureValidParameter(nextConfiguration);
        final TapEngineSetting currentSetting = (TapEngineSetting) this.getCurrentSettings();

        // Changes are compared only while the agent runs; on a stopped agent this call has no
        // effect.
        if (!isStopped()) {
            // The two checks are independent: a configuration that changes both the outbound job
            // limit and the port elements triggers a pool reset first and then a port rebuild.
            if (currentSetting.isMaxNumOutboundJobChanged(nextConfiguration)) {
                this.resetEngineWorkPool(currentSetting.getMaxNumOutboundJob());
            }
            if (currentSetting.isElementChanged(nextConfiguration)) {
                // resetResource reads getCurrentSettings again, so the ports are rebuilt from
                // whatever settings the agent holds when it runs.
                this.resetResource();
            }
        }
    }

    /**
     *
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#start()
     */
    @Override
    public synchronized void start() {
        /* create and store current configuration */
        super.start();

        /* Get resource settings from current configuration. */
        final TapEngineSetting currentSetting = (TapEngineSetting) this.getCurrentSettings();

        // With null settings this start creates no ports and no work pool.
        if (currentSetting != null) {
            /* Ensure all resources are removed. */
            this.resetResource();

            final int maxNumOutboundJob = currentSetting.getMaxNumOutboundJob();
            this.resetEngineWorkPool(maxNumOutboundJob);
        }
    }

    /**
     *
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#stop()
     */
    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * Removing every resource first means a rebuild never leaves ports from earlier settings next
     * to the new ones; then one port is added per entry, e.g. three SerialPortSetting entries give
     * three addSerialPort calls and three handlers.
     */
    private void resetResource() {
        /* Ensure all resources are removed. */
        this.removeAllResources();

        /* Get resource settings from current configuration. */
        final TapEngineSetting currentSetting = (TapEngineSetting) this.getCurrentSettings();
        /* Add all resources. */
        final SerialPortSetting[] serialPortSettingArray = currentSetting.getSettingsArray();

        for (int i = 0; i < serialPortSettingArray.length; i++) {
            // Each port gets a separate handler instance, and every one of them is given the same
            // locale service and the same phone classes from the settings.
            final PhoneClassHandler phoneClass = new PhoneClassHandler();
            phoneClass.setLocaleService(getLocaleService());
            phoneClass.setPhoneClasses(currentSetting.getPhoneClasses());
            this.addSerialPort(serialPortSettingArray[i], phoneClass, null);
        }
    }

    /**
     *
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#createEngineSettings(com.mitebex.apex.model.config.Configuration)
     */
    @Override
    public EngineSetting createEngineSettings(final Configuration configuration) {
        // The casts to TapEngineSetting elsewhere in this class depend on this method returning
        // that type.
        return new TapEngineSetting(configuration);
    }

    /*
     *
     *
     * Protected/Private methods and fields
     *
     */
    /**
     * @return the localeService
     */
    private LocaleService getLocaleService() {
        return this.localeService;
    }

    /**
     * @param localeService the localeService to set
     */
    public void setLocaleService(final LocaleService localeService) {
        // The value is read only when resetResource builds handlers, so ports that already exist
        // keep the service they were given.
        this.localeService = localeService;
    }
}
