package com.mitebex.apex.model.engines.providers;

public class HttpClientXMConferenceServiceProvider {
}
