/*
 * Tells whether a commodity holds event data or notification data.
 */
package com.mitebex.apex.component.communication;

/**
 * What a Commodity carries: the data of an event or of a notification.
 */
public enum CommodityType {
	EVENT,
	NOTIFICATION
}
