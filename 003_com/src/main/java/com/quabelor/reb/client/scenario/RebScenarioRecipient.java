package com.quabelor.reb.client.scenario;

// SKELETON
public class RebScenarioRecipient {
}
