package com.quabelor.qless.worker;

// SKELETON
public class WorkerPool {
}
