package com.quabelor.qless.queue;

// SKELETON
public class Writer {
}
