package com.quabelor.reb.services.properties;

// SKELETON
public class NumberPropertyServerSideValidator {
}
