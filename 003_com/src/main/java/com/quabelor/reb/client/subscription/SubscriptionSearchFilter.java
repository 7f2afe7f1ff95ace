package com.quabelor.reb.client.subscription;

// SKELETON
public class SubscriptionSearchFilter {
}
