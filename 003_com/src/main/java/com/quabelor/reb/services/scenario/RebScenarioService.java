package com.quabelor.reb.services.scenario;

// SKELETON
public interface RebScenarioService {
}
