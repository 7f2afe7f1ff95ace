package com.mitebex.apex.model.agent.integration;

public class IntegrationAgentService {
}
