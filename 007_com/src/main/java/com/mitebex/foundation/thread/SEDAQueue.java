package com.mitebex.foundation.thread;

import com.mitebex.foundation.utility.ObservableList;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class SEDAQueue extends ObservableList
{
        private List<SEDAProcessor> processors;
        /**
         * Indicates that this SEDAQueue is active.  Inactive SEDAQueues will
         * ignore work passed to them which will cause this item to queue up
         * rather than be processed.
         */
        private boolean active;

        /**
         * Sole Constructor.
         */
        public SEDAQueue()
        {
                super();
                this.processors = Collections.synchronizedList(new LinkedList<SEDAProcessor>());
                this.active = false;
        }

        /**
         * This method returns the processors.
         * @return the processors.
         */
        protected List<SEDAProcessor> getProcessors()
        {
                return this.processors;
        }

        /**
         * Creates a processor.
         * @return the processor created.
         */
        protected abstract SEDAProcessor createProcessor();

        /**
         * Adds a processor to process this queue of data.
         */
        private void addProcessor()
        {
                this.getProcessors().add(this.createProcessor());
        }

        /**
         * Removes a processor to process this queue of data.
         */
        private void removeProcessor()
        {
                if(this.getProcessors().isEmpty() == false)
                {
                        SEDAProcessor processor = this.getProcessors().remove(0);
                        processor.shutdown();
                }
        }

        /**
         * Sets the number of processor threads to use to process this
         * queue.
         *
         * @param size the number of processors to set
         */
        public synchronized void setProcessors(int size)
        {
                while(true)
                {
                        if(this.getProcessorCount() == size)
                        {
                                break;
                        }
                        else if(this.getProcessorCount() < size)
                        {
                                this.addProcessor();
                        }
                        else
                        {
                                this.removeProcessor();
                        }
                }
        }

        /**
         * Gets the number of processors set for this processor threads.
         */
        protected int getProcessorCount()
        {
                return this.getProcessors().size();
        }

        /**
         * Shuts down all processors of the SEDA queue.  Subclasses should
         * override this to actually persist any data needed for operation.
         */
        protected void shutdown()
        {
                /* Make the queue inactive. */
                this.setActive(false);
                /* Remove all processors from this queue. */
                while(true)
                {
                        if(this.getProcessors().isEmpty())
                        {
                                break;
                        }
                        this.removeProcessor();
                }
        }

        /**
         * Shortcut method to determine if we have an active
         * message we should be processing.
         */
        protected boolean hasActiveMessage()
        {
                return this.isActive() && (this.isEmpty() == false);
        }

        /**
         * This method is used to notify whether the SEDAQueue still
         * is active.
         */
        protected boolean isActive()
        {
                return this.active;
        }

        /**
         * @param active The active to set.
         */
        public void setActive(boolean active)
        {
                this.active = active;
                this.notifyMe();
        }

        /**
         * Runs through all the processors and tells them that they need to process more.
         */
        protected void notifyMe()
        {
                ProcessorThread.interruptProcessorThreads(this.getProcessors());
        }
}
