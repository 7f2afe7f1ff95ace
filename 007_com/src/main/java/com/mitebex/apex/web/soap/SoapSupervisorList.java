/*
 * Wraps an array of supervisors that starts empty rather than null until a setter replaces it.
 */
package com.mitebex.apex.web.soap;

public class SoapSupervisorList {
	private SoapSupervisor[] supervisor = new SoapSupervisor[0];

	public SoapSupervisor[] getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(SoapSupervisor[] supervisor) {
		this.supervisor = supervisor;
	}

}
