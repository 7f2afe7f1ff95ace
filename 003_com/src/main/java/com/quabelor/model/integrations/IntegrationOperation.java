package com.quabelor.model.integrations;

// SKELETON
public class IntegrationOperation {
}
