package com.quabelor.reb.services.integrations;

// SKELETON
public class OAuthCredsValidationResultDeserializer {
}
