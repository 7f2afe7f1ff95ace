/*
 * Wraps an array of SoapPerson passed to the constructor; the array is stored and returned as
 * given.
 */
package com.mitebex.apex.web.soap;

public class SoapPersons {
    private SoapPerson[] person;

    public SoapPersons(SoapPerson[] person) {
        this.person = person;
    }

	public void setPerson(SoapPerson[] person) {
		this.person = person;
	}

	public SoapPerson[] getPerson() {
		return person;
	}
}
