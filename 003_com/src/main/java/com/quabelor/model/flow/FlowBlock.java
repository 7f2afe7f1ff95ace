package com.quabelor.model.flow;

// SKELETON
public class FlowBlock {
}
