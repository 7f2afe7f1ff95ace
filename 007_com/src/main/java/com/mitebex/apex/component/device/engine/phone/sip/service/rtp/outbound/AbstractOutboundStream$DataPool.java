package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;
