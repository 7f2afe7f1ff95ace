package com.quabelor.reb.client.conference;

// SKELETON
public class ExternalConference {
}
