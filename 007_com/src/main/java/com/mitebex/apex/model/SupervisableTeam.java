/*
 * Contract of a team with supervisors, who are persons, and observers, which are administrative
 * groups. Each set can be replaced whole, changed one entry at a time or tested for membership.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import java.util.Set;

public interface SupervisableTeam {
    Set<Person> getSupervisors();
    void setSupervisors(Set<Person> supervisors);
    void addSupervisor(Person supervisor);
    void removeSupervisor(Person supervisor);
    boolean hasSupervisor(Person supervisor);
    Set<AdministrativeGroup> getObservers();
    void setObservers(Set<AdministrativeGroup> observers);
    void addObserver(AdministrativeGroup observer);
    void removeObserver(AdministrativeGroup observer);
    boolean hasObserver(AdministrativeGroup observer);
}
