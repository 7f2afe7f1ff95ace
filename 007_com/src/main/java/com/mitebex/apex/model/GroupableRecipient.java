package com.mitebex.apex.model;

public interface GroupableRecipient extends Recipient {
    boolean isActive();
    void addGroupMembership(Team team);
    void removeGroupMembership(Team team);
    boolean isComplete();
}
