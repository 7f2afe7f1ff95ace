package com.mitebex.foundation.application;

/**
 * The configuration an {@link ApplicationFactory} may hand to the {@link Application} it creates.
 * The contents are defined by the application.
 */
public interface ApplicationConfiguration {
}
