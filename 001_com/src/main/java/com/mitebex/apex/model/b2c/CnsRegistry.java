package com.mitebex.apex.model.b2c;

public class CnsRegistry {
}
