/*
 * Lists a group's supervisors by target name for a SOAP reply.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.Group;

public class SoapQueryGroupsSupervisorList {

	SoapQueryGroupsSupervisor[] supervisor;
	
	public SoapQueryGroupsSupervisorList() { }
	
	public SoapQueryGroupsSupervisorList(Group group) {
		// The array is sized from one getSupervisors call and filled in the iteration order of a
		// second call. Both calls must agree on the count so that every slot is filled.
		supervisor = new SoapQueryGroupsSupervisor[group.getSupervisors().size()];
		int i = 0;
		for(Person person : group.getSupervisors()) {
			supervisor[i] = new SoapQueryGroupsSupervisor(person.getTargetName());
			i++;
		}
	}
	
	public SoapQueryGroupsSupervisorList(SoapQueryGroupsSupervisor[] supervisor) {
		this.supervisor = supervisor;
	}

	public SoapQueryGroupsSupervisor[] getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(SoapQueryGroupsSupervisor[] supervisor) {
		this.supervisor = supervisor;
	}

}
