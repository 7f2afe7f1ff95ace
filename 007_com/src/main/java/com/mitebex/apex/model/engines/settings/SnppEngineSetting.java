package com.mitebex.apex.model.engines.settings;

public class SnppEngineSetting {
}
