package com.quabelor.reb.services.application;

// SKELETON
public interface ApplicationService {
}
