/*
 * One factory method that supplies a fresh Application for each run.
 */
package com.mitebex.foundation.application;

/**
 * Creates the application the {@link ApplicationController} runs; called again on every restart.
 */
public interface ApplicationFactory {

    Application getApplication();
}
