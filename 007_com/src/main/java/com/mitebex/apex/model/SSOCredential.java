/*
 * Marker type: a web credential that adds no methods, so single sign-on logins are told apart by
 * type alone.
 */
package com.mitebex.apex.model;

public interface SSOCredential extends WebCredential {
}
