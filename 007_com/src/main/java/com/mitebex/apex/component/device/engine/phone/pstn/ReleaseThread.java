/*
 * Runs the given line wrapper's release on a separate thread once started.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

class ReleaseThread extends Thread {
	private final LineWrapper lineWrapper;

	ReleaseThread(LineWrapper lineWrapper) {
		this.lineWrapper = lineWrapper;
	}
	
	public void run() {
		// Calling run directly instead of start performs the release on the caller's thread.
		lineWrapper.release();
	}
}
