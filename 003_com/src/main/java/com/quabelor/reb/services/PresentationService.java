package com.quabelor.reb.services;

// SKELETON
public interface PresentationService {
}
