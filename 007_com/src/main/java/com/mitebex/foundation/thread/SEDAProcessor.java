package com.mitebex.foundation.thread;

import java.util.Observable;
import java.util.Observer;

public abstract class SEDAProcessor extends ProcessorThread implements Observer
{
        /** The queue for this SEDA system. */
        private SEDAQueue queue;

        /** The exit flag for the thread. */
        private boolean exit;

        /**
         * Sole Constructor.
         */
        public SEDAProcessor()
        {
                this.exit = false;
        }

        /**
         * This method returns the queue.
         * @return the queue.
         */
        protected SEDAQueue getQueue()
        {
                return this.queue;
        }

        /**
         * This method is a callback from the observable object in the event
         * that the queue is updated.
         * <BR><BR>
         * Subclasses should not override this unless they know what they are doing.
         * @param o the observable object.
         * @param arg the argument passed in the notifyObservers method.
         *
         * @see SEDAQueue
         */
        public void update(Observable o, Object arg)
        {
                this.notifyMe();
        }

        /**
         * Sets the queue to monitor on this object.  Note that this auto adds
         * this object as an observer of the Queue.
         *
         * @param queue the queue to monitor.
         * @see java.util.Observer
         */
        protected void setQueue(SEDAQueue queue)
        {
                if(queue != null)
                {
                        this.queue = queue;
                        this.queue.addObserver(this);
                }
        }

        /**
         * Shortcut method to determine if the Queue we are monitoring is still active.
         * @return boolean indicating if the queue is still considered active.
         */
        protected boolean isActive()
        {
                boolean result = false;
                if(this.getQueue() != null)
                {
                        result = this.getQueue().isActive();
                }
                return result;
        }

        /**
         * This method will shutdown the thread.
         * <BR><BR>
         * NOTE: Subclasses should not override this unless they know what they
         * are doing.
         */
        public void shutdown()
        {
                /* Indicate that the thread should exit. */
                this.setExit(true);
                /* Remove this object as an observer, so we aren't called from the queue. */
                this.getQueue().deleteObserver(this);
                /* Notify ourselves that we can now exit safely. */
                this.notifyMe();
        }

        /**
         * @return Returns the exit.
         */
        protected boolean isExit()
        {
                return this.exit;
        }

        /**
         * Sets the exit attribute of the thread.
         * @param exit The exit to set.
         */
        protected void setExit(boolean exit)
        {
                this.exit = exit;
        }

        /**
         * Gets a message object out of the Queue.
         * @return a message to process.
         */
        protected Object getQueueMessage()
        {
                Object result = null;
                synchronized(this.getQueue())
                {
                        if(this.getQueue().hasActiveMessage())
                        {
                                result = this.getQueue().remove(0);
                        }
                }
                return result;
        }

        /**
         * This method is invoked immediately during the start of the thread.
         * <BR><BR>
         * NOTE: Subclasses should be aware that this class assumes that
         * 1) the process() method will sleep if there is nothing to do
         * 2) the process() method will return true if it processed something,
         * 		 and false otherwise.
         */
        public void run()
        {
                while(true)
                {
                        //If we are to exit, then exit the thread.
                        if(this.isExit())
                        {
                                return;
                        }
                        boolean wasActive = false;
                        //If the queue is not active, then we don't process.
                        if(this.isActive())
                        {
                                //If we process an event, then we know that something
                                //is active.
                                wasActive = this.process();
                        }
                        //If we are not active, put this thread to sleep.
                        if(!wasActive)
                        {
                                this.waitMe(0);
                        }
                }
        }

        /**
         * This method is called to actually process an element out of the Queue.
         * <BR><BR>
         * NOTE: All unhandled exceptions must be dealt with.  Subclasses should not
         * throw them; an exception thrown here ends the Processor thread.
         * @return boolean indicating if it did anything with a message.
         */
        public abstract boolean process();
}
