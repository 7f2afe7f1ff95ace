package com.mitebex.apex.model.notifications.device;

// Marker type for the package-private state constructors
class DeviceNotificationState$1 {}
