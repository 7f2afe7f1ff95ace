package com.quabelor.qless;

// SKELETON
public class Context {
}
