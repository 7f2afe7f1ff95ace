package com.quabelor.qless.job;

// SKELETON
public class Priority {
}
