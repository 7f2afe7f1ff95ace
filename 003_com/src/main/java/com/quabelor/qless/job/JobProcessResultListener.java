package com.quabelor.qless.job;

// SKELETON
public interface JobProcessResultListener {
}
