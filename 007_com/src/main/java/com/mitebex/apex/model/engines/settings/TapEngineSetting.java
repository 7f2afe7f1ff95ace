package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;

import java.util.List;

/**
 *
 * <p>
 * TAP engine specific settings.</p>
 *
 */
public final class TapEngineSetting extends EngineSetting {

	    /**
     * serialVersionUID.
     */
	    private static final long serialVersionUID = 6721061325095105497L;

    	/**
     * Constructor.
     *
     * @param settings - The Configuration for the TAP engine
     */
	    public TapEngineSetting(final Configuration settings) {
		        this.setProtocolCategory(MessageProtocol.TAP);
		        this.setSettings(settings);
		    }

	    public SerialPortSetting[] getSettingsArray() {
		        List<SerialPortSetting> settings = getElementSettings();
		        return settings.toArray(new SerialPortSetting[settings.size()]);
		    }

    	/**
     * Determines whether or not the Settings will require that an existing
     * engine be destroyed to change the Settings of the engine.
     *
     * @param settings - New engine settings
     * @return true if the shared element settings are changed
     */
	    public boolean isElementChanged(final Configuration settings) {

		        return isSharedElementChanged(settings);

		    }

	    public List<SerialPortSetting> getElementSettings() {
		        List<SerialPortSetting> settings = getSharedPortSettings();

		        return settings;
		    }

					/**
     * verify the settings thoroughly.
     *
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidDataException
     * TelviRoInvalidDataException
     */
	    @Override
    public void checkData() throws TelviRoInvalidDataException {
		        this.checkElements();
		    }

	    /**
     * check TAP.
     *
     * @throws TelviRoInvalidDataException
     */
	    private void checkElements() throws TelviRoInvalidDataException {
		        for (SerialPortSetting element : getElementSettings()) {
			            if (element == null) {
				                throw new TelviRoInvalidDataException(logString(LogMessages.TAP_NULL_ELE_ERROR));
				            }

			            element.checkData();
			        }
		    }

	    /**
     * Clones this EngineSetting.
     *
     * @return a copy of this EngineSetting
     */
	    @Override
    public EngineSetting clone() {
		        return new TapEngineSetting((Configuration) this.getSettings().clone());
		    }
}
