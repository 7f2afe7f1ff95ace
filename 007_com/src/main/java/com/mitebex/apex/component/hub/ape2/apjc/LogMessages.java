/*
 * Enumerates the log templates of the agent communication hub. Each constant carries a fixed text
 * that getLogMessage returns for the logging layer to fill with arguments. Because the templates
 * follow MessageFormat rules, numeric arguments get locale grouping (for example, 1500 prints as
 * 1,500 in English locales). Any literal single quote added to a text must be written twice.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    ERROR_RAISED("Error: {0}."),
    EXCEPTION_RAISED("Exception: {0}."),
    SERVER_CLOSE_EXCEPTION("Exception while closing the server socket: {0}"),
    /**
     * {0} is the number of connected agents.
     */
    COMMUNICATOR_CREATING_NEW_CONNECTION("Creating a new agent connection ({0} connected)."),
    COMMUNICATOR_SOCKET_OPTIONS_FAILED("Failed to set the socket options: {0}"),
    COMMUNICATOR_CLIENT_STARTING("Communicator client starting ..."),
    PROCESS_INBOUND_MESSAGE("Processing an inbound message."),
    COMMUNICATOR_CLIENT_PROCESS_REMAINING_MSG("Communicator client processing the remaining messages ..."),
    COMMUNICATOR_CLIENT_NOTIFYING_UPDATE_SHUTDOWN("Communicator client notifying its observers of the shutdown."),
    COMMUNICATOR_CLIENT_SHUTDOWN("Communicator client shut down."),
    COMMUNICATOR_CLIENT_EXIT("Communicator client exited."),
    COMMUNICATOR_SEND_MSG("Sending message: {0}"),
    COMMUNICATOR_CLIENT_SENDING_PROMPT("Communicator client sending the prompt."),
    COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP("Communicator client sending the keep-alive response."),
    COMMUNICATOR_CLIENT_SENDING_ALIVE_RESP_FAILED("Communicator client failed to send the keep-alive response: {0}"),
    COMMUNICATOR_CLIENT_REGISTER_AGENT("Communicator client registering agent {0}."),
    COMMUNICATOR_CLIENT_SHUTDOWN_CLOSE_SOCKETS("Communicator client closing its sockets."),
    COMMUNICATOR_CLIENT_UNREGISTERING_AGENT("Unregistering agent client {0}."),
    ECS_SHUT_DOWN("Enterprise communication processor shut down."),
    ECS_PROCESS_MSG("Enterprise communication processor processing message: {0}"),
    /**
     * {0} is the size of the thread pool whose threads are all busy.
     */
    APJC_COMMUNICATION_REJECTED("Agent communication rejected: all {0} threads of the pool are busy."),
    /**
     * Takes two arguments in order: the licensed agent count, then the refused agent.
     */
    LICENSE_ERROR("The license allows {0} agents: agent {1} is refused."),
    ADD_ROUTE("Adding the route of agent {0}."),
    REMOVE_ROUTE("Removing the route of agent {0}."),
    CLEAN_ALL_ROUTES("Removing all agent routes."),
    NO_AVAILIABLE_CLIENT("No communicator client available for agent {0}.");

    /**
     * Set once by the constructor and returned unchanged by getLogMessage.
     */
    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
