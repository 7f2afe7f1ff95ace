package com.quabelor.reb.services.registration;

// SKELETON
public class RegistrationTrial {
}
