package com.mitebex.apex.model.devices;

import com.mitebex.apex.model.Device;

public interface CountrySpecificDevice extends Device {
}
