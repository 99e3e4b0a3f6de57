/*
 * Walks the cause chain of an ActiveMQ transport IOException on the topic connection and logs each
 * level at debug. handleCluster logs the exception and, unless it is a SocketTimeoutException or
 * ConnectException, repeats on its cause until one of those types or the end of the chain is
 * reached. Interruptions, resumptions and commands are ignored.
 */
package com.telvetia.pushserver.listener;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TopicFailOverListener implements TransportListener {
    private static final Logger sysLogger = LoggerFactory.getLogger("system");

    @Autowired
    @Qualifier("topicJmsConnectionFactory")
    private ActiveMQConnectionFactory topicJmsConnectionFactory;

    @Autowired
    @Qualifier("jmsConnectionFactory")
    private ActiveMQConnectionFactory jmsConnectionFactory;

    @Override
    public void onCommand(Object command) {
    }

    @Override
    public void onException(IOException exception) {
        handleCluster(exception);
    }

    private void handleCluster(IOException exception) {
        sysLogger.debug("handleCluster :: " + exception);
        // Both types extend IOException, so the first exception can end the walk at once. A bare
        // SocketTimeoutException logs one line; an IOException wrapping a ConnectException logs
        // two.
        if (!(exception instanceof SocketTimeoutException || exception instanceof ConnectException)) {
            Throwable e = exception.getCause();
            if (e != null) {
                handleCluster(e);
            }
        }
    }

    /**
     * Causes are typed Throwable, so every level after the first is handled in this overload.
     */
    private void handleCluster(Throwable throwable) {
        sysLogger.debug("handleCluster :: " + throwable);
        if (!(throwable instanceof SocketTimeoutException || throwable instanceof ConnectException)) {
            Throwable e = throwable.getCause();
            if (e != null) {
                handleCluster(e);
            }
        }
    }

    /**
     * Interruption and resumption of the topic transport cause no log output or action here.
     */
    @Override
    public void transportInterupted() {
    }

    @Override
    public void transportResumed() {
    }

}
