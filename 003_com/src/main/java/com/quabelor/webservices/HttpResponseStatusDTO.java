package com.quabelor.webservices;

// SKELETON
public class HttpResponseStatusDTO {
}
