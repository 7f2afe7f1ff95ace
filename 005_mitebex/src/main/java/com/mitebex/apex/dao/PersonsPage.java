/*
 * Holds one page of persons, with the page count and total, each readable and writable through
 * getters and setters.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;

import java.util.List;

public interface PersonsPage {
    
    public List<Person> getPersons();
    
    public void setPersons(List<Person> persons);
    
    public int getNumberOfPages();
    
    public void setNumberOfPages(int numberOfPages);
    
    public int getTotal();
    
    public void setTotal(int total);
}
