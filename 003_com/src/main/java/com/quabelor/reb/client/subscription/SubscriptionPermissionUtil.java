package com.quabelor.reb.client.subscription;

// SKELETON
public class SubscriptionPermissionUtil {
}
