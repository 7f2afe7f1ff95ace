package com.mitebex.apex.model;

public interface PredicateContainer {
}
