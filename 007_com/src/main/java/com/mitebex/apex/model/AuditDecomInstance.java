package com.mitebex.apex.model;

public class AuditDecomInstance {
}
