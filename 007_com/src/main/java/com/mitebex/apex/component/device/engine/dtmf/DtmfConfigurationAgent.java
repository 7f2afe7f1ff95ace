/*
 * Keeps the DTMF serial-port resources and the outbound work pool in step with the configuration.
 * start builds one serial-port resource per configured port, each with its own phone-class
 * handler, and then sizes the work pool. updateEngineSettings redoes each of these steps only for
 * the part reported changed, and does nothing while stopped. The public state-changing methods are
 * synchronized on the agent.
 */
package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.device.engine.AbstractSerialPortConfigurationAgent;
import com.mitebex.apex.component.device.engine.phoneclass.PhoneClassHandler;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.DtmfEngineSetting;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SerialPortSetting;
import com.mitebex.apex.services.view.LocaleService;

public class DtmfConfigurationAgent extends AbstractSerialPortConfigurationAgent {

	private LocaleService localeService;

	public synchronized void updateEngineSettings(Configuration config) {
		ensureValidParameter(config);
		// The cast relies on the current settings having been made by createEngineSettings.
		DtmfEngineSetting currentSetting = (DtmfEngineSetting)getCurrentSettings();
		// While stopped, changes are not applied here; start rebuilds from the current settings
		// later.
		if (isStopped()) {
			// DO nothing
		}
		else {
			// The pool is rebuilt only when the outbound job limit changed, so unrelated edits
			// keep running jobs.
			if (currentSetting.isMaxNumOutboundJobChanged(config) ) {
				resetEngineWorkPool(currentSetting.getMaxNumOutboundJob());
			}
			if (currentSetting.isElementChanged(config) ) {
				resetResource();
			}
		}
	}

	public synchronized void start() {
		super.start();
		DtmfEngineSetting currentSetting = (DtmfEngineSetting)getCurrentSettings();
		// Settings can be null before any configuration is applied; then nothing is built.
		if (currentSetting != null) {
			resetResource();
			resetEngineWorkPool(currentSetting.getMaxNumOutboundJob());
		}
	}

	public synchronized void stop() {
		super.stop();
	}

	private void resetResource() {
		// Clearing first keeps repeated calls from stacking duplicate ports.
		removeAllResources();
		DtmfEngineSetting currentSetting = (DtmfEngineSetting)getCurrentSettings();
		SerialPortSetting[] settings = currentSetting.getSettingsArray();
		for (int i = 0; i < settings.length; i++) {
			// Each port gets its own handler, while all of them share the same phone classes from
			// the setting.
			PhoneClassHandler pc = new PhoneClassHandler();
			pc.setLocaleService(getLocaleService());
			pc.setPhoneClasses(currentSetting.getPhoneClasses());
			
			addSerialPort(settings[i], pc, null);
		}
	}
	
	public EngineSetting createEngineSettings(Configuration config) {
		return new DtmfEngineSetting(config);
	}

	private LocaleService getLocaleService() {
		return localeService;
	}
	public void setLocaleService(LocaleService localeService) {
		this.localeService = localeService;
	}
}
