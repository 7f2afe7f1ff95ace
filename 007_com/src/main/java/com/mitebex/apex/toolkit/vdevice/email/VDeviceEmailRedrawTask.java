/*
 * Runs one VDeviceEmail's redraw as a Runnable task.
 */
package com.mitebex.apex.toolkit.vdevice.email;

	final class VDeviceEmailRedrawTask implements Runnable {
        
        VDeviceEmailRedrawTask(VDeviceEmail email) {
            owner = email;
        }
        
        @Override
		public void run() {

            // An Exception thrown by redraw is printed rather than rethrown, so it never escapes
            // run to the calling thread.
            try{
                owner.redraw();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        
        final VDeviceEmail owner;
    }
