/*
 * Logs ActiveMQ transport events for the queue connection at info level: exceptions, interruptions
 * and resumptions. No reconnection or other action is taken.
 */
package com.telvetia.pushserver.listener;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QueueFailOverListener implements TransportListener {
    private static final Logger sysLogger = LoggerFactory.getLogger("system");

    /**
     * Left empty, so ordinary transport commands produce no log output.
     */
    @Override
    public void onCommand(Object command) {
    }

    @Override
    public void onException(IOException exception) {
        sysLogger.info("push server Exception in queue" + exception);
    }

    @Override
    public void transportInterupted() {
        sysLogger.info("push server transportInterupted in queue");
    }

    @Override
    public void transportResumed() {
        sysLogger.info("push server transportResumed in queue");
    }

}
