package com.quabelor.reb.server.dashboard;

// SKELETON
public class Dashboard {
}
