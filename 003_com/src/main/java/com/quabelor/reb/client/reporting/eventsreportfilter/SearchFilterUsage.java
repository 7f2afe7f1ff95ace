package com.quabelor.reb.client.reporting.eventsreportfilter;

// SKELETON
public class SearchFilterUsage {
}
