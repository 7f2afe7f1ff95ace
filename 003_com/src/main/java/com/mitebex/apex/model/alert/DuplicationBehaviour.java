/*
 * The enum holds only constants; whatever acts on the chosen behaviour lives outside it.
 */
package com.mitebex.apex.model.alert;

/**
 * What an alert generator rule does when an alert of its kind already exists for the person:
 * generate another one anyway, generate none if one ever existed, or generate one only if none is
 * still active.
 */
public enum DuplicationBehaviour {
    GENERATE,
    IGNORE,
    KEEP_ONE_ACTIVE;
}
