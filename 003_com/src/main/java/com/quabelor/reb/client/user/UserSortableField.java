package com.quabelor.reb.client.user;

// SKELETON
public class UserSortableField {
}
