package com.mitebex.apex.model.reports;

public class EventDataPage {
}
