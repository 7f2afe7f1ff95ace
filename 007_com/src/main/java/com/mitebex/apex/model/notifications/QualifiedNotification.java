package com.mitebex.apex.model.notifications;

public class QualifiedNotification {
}
