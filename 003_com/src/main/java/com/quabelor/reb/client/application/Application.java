package com.quabelor.reb.client.application;

// SKELETON
public class Application {
}
