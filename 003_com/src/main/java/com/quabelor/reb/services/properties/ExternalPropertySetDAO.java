package com.quabelor.reb.services.properties;

// SKELETON
public interface ExternalPropertySetDAO {
}
