package com.quabelor.reb.client.user;

// SKELETON
public enum UserSearchTerm {
}
