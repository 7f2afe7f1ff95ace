/*
 * Single-method callback; each implementation decides what to do with the directly notifiable
 * recipient handed to visit.
 */
package com.mitebex.apex.model;

/**
 * A visitor of recipients: a recipient that can be notified directly passes itself to
 * {@link #visit(GroupableRecipient)} from its accept method; recipients that are not notified
 * directly (persons, groups, web service users) ignore visitors.
 */
public interface RecipientVisitor {
    void visit(GroupableRecipient recipient);
}
