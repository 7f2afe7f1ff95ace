package com.quabelor.reb.services.activityupdates;

// SKELETON
public interface ActivityUpdatesService {
}
