package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.device.engine.AbstractSerialPortConfigurationAgent;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;
import com.mitebex.apex.model.engines.settings.UcpSerialPortEngineSetting;
import com.mitebex.apex.services.view.LocaleService;

/**
 * Ucp configuration agent that runs on serial ports
 */
public final class UcpSerialPortConfigurationAgent extends AbstractSerialPortConfigurationAgent {

    private LocaleService localeService;

    /**
     * Applies changed settings to the running engine.
     */
    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {

        // Check the passed in parameters.
        ensureValidParameter(configuration);

        // Retrieve the current settings.
        UcpSerialPortEngineSetting currentSettings = (UcpSerialPortEngineSetting) getCurrentSettings();

        if (!isStopped()) {

            // Check to see if the number of outbound job has been changed.
            if (currentSettings.isMaxNumOutboundJobChanged(configuration)) {
                resetEngineWorkPool(currentSettings.getMaxNumOutboundJob());
            }

            // Check if the protocol specific element has changed, if so then
            // reset all the resources associated to this engine.
            if (currentSettings.isElementChanged(configuration)) {
                resetResource();
            }
        }
    }


    /**
     * Starts the agent and sets up its resources.
     */
    @Override
    public synchronized void start() {

        super.start();

        UcpSerialPortEngineSetting currentSettings = (UcpSerialPortEngineSetting) getCurrentSettings();

        if (null != currentSettings) {

            resetResource();

            // Initialize the number of outbound job.
            resetEngineWorkPool(currentSettings.getMaxNumOutboundJob());

        }
    }

    /**
     * Stops the agent.
     */
    @Override
    public synchronized void stop() {
        super.stop();
    }


    /**
     * Reset all the resources associated to this engine.
     */
    private void resetResource() {
		int flag=UcpSerialPortTransport.z;

        // Clean up the existing resources.
        removeAllResources();

        // Retrieve the engine settings specific to this agent.
        UcpSerialPortEngineSetting currentSettings = (UcpSerialPortEngineSetting) getCurrentSettings();
        SerialPortSetting[] settingsArray = currentSettings.getSettingsArray();

        // parse through the setting and create a new phone class handler
        // for each.
        for (int i = 0; i < settingsArray.length; i++) {

            PhoneClassHandler handler = new PhoneClassHandler();
            handler.setLocaleService(getLocaleService());
            handler.setPhoneClasses(currentSettings.getPhoneClasses());

            // and of course create a new serial port resource.
            addSerialPort(settingsArray[i], handler, null);
     if(flag!=0)
    	 break;
        }
    }



    /**
     * Creates the engine settings from the given configuration.
     */
    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new UcpSerialPortEngineSetting(configuration);
    }

	private LocaleService getLocaleService() {
		return localeService;
	}

	public void setLocaleService(LocaleService localeService) {
		this.localeService = localeService;
	}

}
