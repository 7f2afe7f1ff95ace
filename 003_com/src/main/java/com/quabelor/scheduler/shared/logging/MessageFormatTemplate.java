package com.quabelor.scheduler.shared.logging;

// SKELETON
public class MessageFormatTemplate {
}
