package com.quabelor.reb.client.deploy;

// SKELETON
public class DeviceNameGroup {
}
