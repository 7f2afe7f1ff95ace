package com.mitebex.foundation.component.communication;

/**
 * <aside> The MessageBusComponent is the defining interface for any component which will be wired with a message bus.
 * </aside>
 */
public interface MessageBusComponent {

	String getComponentId();

	/**
	 * Returns the size of the thread pool used for processing messages
	 * 
	 * @return the number of threads
	 */
	int getMessageProcessingThreadPoolSize();
}
