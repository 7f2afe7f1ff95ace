package com.quabelor.reb.services.oncall;

// SKELETON
public interface OncallShiftResolutionService {
}
