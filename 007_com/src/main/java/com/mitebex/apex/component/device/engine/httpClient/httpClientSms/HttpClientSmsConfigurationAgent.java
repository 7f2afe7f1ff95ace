/*
 * Builds engine settings for HTTP client SMS. It keeps all behaviour of the inherited HTTP client
 * configuration agent except the settings factory, which returns the SMS-specific setting type.
 */
package com.mitebex.apex.component.device.engine.httpClient.httpClientSms;

import com.mitebex.apex.component.device.engine.httpClient.HttpClientConfigurationAgent;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.HttpClientSMSEngineSetting;

public class HttpClientSmsConfigurationAgent extends HttpClientConfigurationAgent
{
    @Override
    public EngineSetting createEngineSettings(Configuration configuration)
    {
        // The whole configuration goes straight to the setting's constructor, with no parsing or
        // checks here.
        return new HttpClientSMSEngineSetting(configuration);
    }
}
