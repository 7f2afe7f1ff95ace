/*
 * Runnable that redraws the given email object, printing rather than rethrowing any exception it
 * throws.
 */
package com.mitebex.apex.toolkit.vdevice.email;

final class VDeviceEmailRedraw implements Runnable {

	final VDeviceEmail email;
	
    VDeviceEmailRedraw(VDeviceEmail email) {
		this.email = email;
	}

	public void run() {
		try {
            email.redraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
}
