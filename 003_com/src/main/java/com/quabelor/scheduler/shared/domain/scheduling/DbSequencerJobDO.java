package com.quabelor.scheduler.shared.domain.scheduling;

// SKELETON
public class DbSequencerJobDO {
}
