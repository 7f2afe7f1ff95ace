package com.quabelor.reb.client.common;

// SKELETON
public class DictionaryEntry {
}
