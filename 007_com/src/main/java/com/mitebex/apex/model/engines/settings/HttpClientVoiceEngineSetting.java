/*
 * Holds an HTTP engine setting for voice conference messages: the constructor tags it with the
 * HTTPCONFERENCE protocol, then loads settings and proxy from one Configuration. clone rebuilds an
 * instance from the clone of the stored settings. It reports itself one-way and voice, with empty
 * message keys and no data checks.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;

public class HttpClientVoiceEngineSetting extends HttpClientEngineSettingBase {


	public HttpClientVoiceEngineSetting(Configuration configuration) {
		setProtocolCategory(MessageProtocol.HTTPCONFERENCE);
		setSettings(configuration);
		setProxy(configuration);
	}


	@Override
	public EngineSetting clone() {
		return new HttpClientVoiceEngineSetting((Configuration) getSettings().clone());
	}

	@Override
	public boolean isDataChanged(Configuration configuration) {
		// Returns false for any configuration passed in, so callers never see this setting as
		// changed.
		return false;
	}

	@Override
	public String getResponseMessage() {
		return "";
	}

	@Override
	public String getResponseKey() {
		return "";
	}

	@Override
	public void checkData() throws TelviRoInvalidDataException {

	}


	@Override
	public boolean isOneWay() {
		return true;
	}

	@Override
	public boolean isVoice() {
		return true;
	}

	@Override
	public String getNotificationKey() {
		return "";
	}

	@Override
	public String getChoiceMessge() {
		return "";
	}
}
