package com.quabelor.reb.client.common;

// SKELETON
public interface Page {
}
