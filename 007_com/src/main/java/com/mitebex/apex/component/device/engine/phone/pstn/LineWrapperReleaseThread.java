/*
 * Thread whose run calls release on the LineWrapper given at construction, so once started the
 * release runs off the caller's thread.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

final class LineWrapperReleaseThread extends Thread {
    final LineWrapper wrapper;

    LineWrapperReleaseThread(final LineWrapper lw) {
        super();
        this.wrapper = lw;
    }

    @Override
    public void run() {
        this.wrapper.release();
    }
}
