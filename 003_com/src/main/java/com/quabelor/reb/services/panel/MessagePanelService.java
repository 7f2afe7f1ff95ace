package com.quabelor.reb.services.panel;

// SKELETON
public interface MessagePanelService {
}
