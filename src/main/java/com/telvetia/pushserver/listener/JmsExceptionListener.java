/*
 * Logs a JMS connection failure and then each of its causes. onException passes the exception to
 * handleCluster, which logs it and, unless it is a SocketTimeoutException or ConnectException,
 * repeats on getCause(). This continues until one of those types or the end of the chain is
 * reached.
 */
package com.telvetia.pushserver.listener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JmsExceptionListener implements ExceptionListener {
    private static Logger log = LoggerFactory.getLogger("system");

    @Autowired
    @Qualifier("topicJmsConnectionFactory")
    private ActiveMQConnectionFactory topicJmsConnectionFactory;

    @Autowired
    @Qualifier("jmsConnectionFactory")
    private ActiveMQConnectionFactory jmsConnectionFactory;

    @Override
    public void onException(JMSException exception) {
        handleCluster(exception);
    }

    private void handleCluster(Exception exception) {
        log.info("handleCluster :: " + exception);
        // A JMSException is never one of these two types, so the first call always moves on to the
        // cause. For example, JMSException → IOException → ConnectException logs three lines and
        // stops at the third.
        if (!(exception instanceof SocketTimeoutException || exception instanceof ConnectException)) {
            Throwable e = exception.getCause();
            if (e != null) {
                handleCluster(e);
            }
        }
    }

    /**
     * getCause() returns a Throwable, so every step after the first lands in this overload.
     */
    private void handleCluster(Throwable throwable) {
        log.info("handleCluster :: " + throwable);
        if (!(throwable instanceof SocketTimeoutException || throwable instanceof ConnectException)) {
            Throwable e = throwable.getCause();
            if (e != null) {
                handleCluster(e);
            }
        }
    }

}
