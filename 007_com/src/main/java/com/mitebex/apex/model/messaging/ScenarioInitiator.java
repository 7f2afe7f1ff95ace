package com.mitebex.apex.model.messaging;

public class ScenarioInitiator {
}
