package com.mitebex.apex.component.device.engine.phone.pstn;
