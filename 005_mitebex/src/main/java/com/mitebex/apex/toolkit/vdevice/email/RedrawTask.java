/*
 * Queued by VDeviceEmail.newMessageArrived through invokeLater, so the inbox redraw runs on the
 * Swing event thread.
 */
package com.mitebex.apex.toolkit.vdevice.email;

final class RedrawTask implements Runnable {

    final VDeviceEmail email;

    RedrawTask(VDeviceEmail email) {
        this.email = email;
    }

    public void run() {
        try {
            email.redraw();
        } catch (Exception e) {
            // Any redraw failure is printed here rather than rethrown.
            e.printStackTrace();
        }
    }

}
