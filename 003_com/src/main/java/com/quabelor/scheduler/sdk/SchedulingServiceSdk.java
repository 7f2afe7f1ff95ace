package com.quabelor.scheduler.sdk;

// SKELETON
public class SchedulingServiceSdk {
}
