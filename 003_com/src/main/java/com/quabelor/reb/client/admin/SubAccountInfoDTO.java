package com.quabelor.reb.client.admin;

// SKELETON
public class SubAccountInfoDTO {
}
