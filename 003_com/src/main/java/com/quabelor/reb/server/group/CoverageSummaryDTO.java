package com.quabelor.reb.server.group;

// SKELETON
public class CoverageSummaryDTO {
}
