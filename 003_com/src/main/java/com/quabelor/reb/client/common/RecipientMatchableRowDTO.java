/*
 * Exposes the id used to match a row to a recipient.
 */
package com.quabelor.reb.client.common;

/**
 * A report row that can be matched to a recipient by an id.
 */
public interface RecipientMatchableRowDTO
{
    long getMatchableId();
}
