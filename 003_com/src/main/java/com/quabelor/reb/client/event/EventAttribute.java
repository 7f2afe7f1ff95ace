package com.quabelor.reb.client.event;

// SKELETON
public class EventAttribute {
}
