package com.mitebex.apex.model.reports;

public class NotificationDetailsReportRowImpl {
}
