package com.mitebex.apex.model.event;

public class EventTemplate {
}
