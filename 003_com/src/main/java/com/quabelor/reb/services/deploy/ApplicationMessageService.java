package com.quabelor.reb.services.deploy;

// SKELETON
public interface ApplicationMessageService {
}
