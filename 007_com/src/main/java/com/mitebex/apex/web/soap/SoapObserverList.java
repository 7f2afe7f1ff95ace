/*
 * Holds observers in an array that starts empty, so getObserver returns non-null until
 * setObserver(null) is called.
 */
package com.mitebex.apex.web.soap;

public class SoapObserverList {

	SoapObserver[] observer = new SoapObserver[0];
	
	public SoapObserver[] getObserver() {
		return observer;
	}
	public void setObserver(SoapObserver[] observer) {
		this.observer = observer;
	}
}
