/*
 * Lists a group's observers by administrative group name for a SOAP reply.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.time.Group;

public class SoapQueryGroupsObserverList {
	
	SoapQueryGroupsObserver[] observer;
	
	public SoapQueryGroupsObserverList() { }
	
	public SoapQueryGroupsObserverList(Group group) {
		int i = 0;
		// The array is sized from one getObservers call and filled in the iteration order of a
		// second call. Both calls must yield the same number of entries.
		observer = new SoapQueryGroupsObserver[group.getObservers().size()];
		for(AdministrativeGroup adminGroup : group.getObservers()) {
			observer[i] = new SoapQueryGroupsObserver(adminGroup.getName());
			i++;
		}
	}

	public SoapQueryGroupsObserverList(SoapQueryGroupsObserver[] observer) {
		this.observer = observer;
	}

	public SoapQueryGroupsObserver[] getObserver() {
		return observer;
	}

	public void setObserver(SoapQueryGroupsObserver[] observer) {
		this.observer = observer;
	}
}
