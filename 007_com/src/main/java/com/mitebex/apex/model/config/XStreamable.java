package com.mitebex.apex.model.config;

public class XStreamable {
}
