package com.mitebex.apex.component.device.engine.vdevice;
