package com.mitebex.apex.model.devices.dto;

public class DeviceDTO {
}
