package com.mitebex.apex.component.scheduling.quartz;

/**
 * How the TriggerFilter treats a trigger whose job data names this strategy.
 */
public enum TriggerFilterStrategy {
	/** a trigger that misfired by more than TriggerFilter.TIME_THRESHOLD does not run its job */
	STALE_TRIGGER
}
