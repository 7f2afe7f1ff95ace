package com.quabelor.qless.job;

// SKELETON
public class JobProcessResult {
}
