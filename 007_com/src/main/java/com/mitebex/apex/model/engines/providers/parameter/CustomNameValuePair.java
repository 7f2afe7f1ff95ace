package com.mitebex.apex.model.engines.providers.parameter;

public class CustomNameValuePair {
}
