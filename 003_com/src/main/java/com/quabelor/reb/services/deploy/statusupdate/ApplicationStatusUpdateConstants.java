package com.quabelor.reb.services.deploy.statusupdate;

// SKELETON
public class ApplicationStatusUpdateConstants {
}
