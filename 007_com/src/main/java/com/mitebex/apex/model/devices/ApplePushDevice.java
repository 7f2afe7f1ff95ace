package com.mitebex.apex.model.devices;

public class ApplePushDevice {
}
