package com.quabelor.reb.services.report;

// SKELETON
public interface TrackingReportService {
}
