package com.mitebex.apex.model.alert;

public class Alert {
}
