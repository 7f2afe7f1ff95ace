package com.quabelor.epic;

// SKELETON
public class EpicJobMonitor {
}
