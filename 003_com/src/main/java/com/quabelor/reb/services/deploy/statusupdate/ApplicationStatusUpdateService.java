package com.quabelor.reb.services.deploy.statusupdate;

// SKELETON
public interface ApplicationStatusUpdateService {
}
