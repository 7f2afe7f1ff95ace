package com.mitebex.apex.model.notifications;

public interface RecipientAlert extends Alert {
}
