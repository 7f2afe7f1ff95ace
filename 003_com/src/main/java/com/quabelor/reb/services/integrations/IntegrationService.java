package com.quabelor.reb.services.integrations;

// SKELETON
public interface IntegrationService {
}
