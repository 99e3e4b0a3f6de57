/*
 * Handles a stop signal whose message body is a map with "serverInfo", "stop" and "option"
 * entries. Messages naming another server are ignored. A forcible stop exits the JVM at once. A
 * graceful stop destroys the cache and clears the started flag. It then polls each work queue and
 * the message scheduler until idle, closes all device sessions, sleeps two seconds and exits. Both
 * paths exit with status 0 after setting the stopping flag on the shared context.
 */
package com.telvetia.pushserver.core.config;

import com.telvetia.platform.queue.RequestQueue;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.management.session.SessionManagement;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PushServerStop { 
	
	private static Logger monLogger = LoggerFactory.getLogger("monitor");
	private static Logger errorLogger = LoggerFactory.getLogger("ERROR");
	
	@Resource
	private PushCache cache;
	@Resource
	private PushServerContext context;
	
	/**
	 * Compared by name with the "option" value. Only "forcibly" selects an immediate exit; any
	 * other value, including null, gives the graceful path.
	 */
	static enum stopOption{
		gracefully, forcibly
	}
	
	public void onStopSignalReceived(Message message){
		
		@SuppressWarnings("unchecked")
		Map<String,Object> map = (Map<String,Object>) message.getBody();
		
		String serverInfo = (String) map.get("serverInfo");
		String selfServerInfo = context.getServerInfo();
		
		// A null or different serverInfo returns here, because equals on this server's own value
		// is false for both.
		if(!selfServerInfo.equals(serverInfo)){
			return;
		}
		
		// The cast unboxes a Boolean, so a message without a "stop" entry throws
		// NullPointerException here.
		boolean stop = (boolean) map.get("stop");
		String option = (String) map.get("option");		
				
		if(stop){

			if(stopOption.forcibly.name().equals(option)){
				
				context.setServerStopping(true);
				monLogger.info("Push Server Admin requests stop of Push Server forcibly");
				// Exits without draining queues or closing sessions.
				System.exit(0);
			}else{			
				context.setServerStopping(true);				
				monLogger.info("Push Server Admin requests stop of Push Server gracefully");		
				// The cache is destroyed before the waits begin, not after.
				cache.destory();		
				startStopProcess();				
				monLogger.info("Push Server has completed all of db process and clean jobs for the memory");
				System.exit(0);
			}
		}

	}
	
	private void startStopProcess(){
		
		// Cleared before waiting, so the server reports not-started while it drains.
		context.setServerStarted(false);
		try{
			waitStopUntilDBProcess();
			waitStopUntilTPSClientClose();		
			Thread.sleep(2000);
		}catch(InterruptedException e){
			errorLogger.error("Stop Process", e);
		}
	}
	
	/**
	 * Polls each queue in a fixed order every 100 ms, logging on each poll, until its remaining
	 * size is zero. It then waits the same way for the message scheduler. There is no timeout.
	 * Each queue is checked only in its turn, so a queue that fills again after its loop has
	 * passed is not waited on.
	 */
	private void waitStopUntilDBProcess() throws InterruptedException{
		
		RequestQueue restPushItemQueue = context.getRestPushItemBackgroundQueue();		
		RequestQueue dbAgentMessageQueue = context.getDbAgentMessageQueue();		
		RequestQueue dbAgentPushKeyQueue = context.getDbAgentPushKeyQueue();		
		RequestQueue activemqReceiverQueue = context.getActivemqReceiverQueue();		
		RequestQueue gcmPushItemQueue = context.getGcmPushItemQueue();		
		RequestQueue apnsPushItemQueue = context.getApnsPushItemQueue();
		
		while(restPushItemQueue.getRemainQueueSize() != 0){
			monLogger.info("All of Push Items with restful has not completed ");
			Thread.sleep(100);
		}
		
		while(dbAgentMessageQueue.getRemainQueueSize() != 0){
			monLogger.info("All of messages logs to DB has not handled ");
			Thread.sleep(100);
		}
		
		while(dbAgentPushKeyQueue.getRemainQueueSize() != 0){
			monLogger.info("All of Push key items has not handled ");
			Thread.sleep(100);
		}
		
		while(activemqReceiverQueue.getRemainQueueSize() != 0){
			monLogger.info("All of Push Items with activemq has not completed ");
			Thread.sleep(100);
		}
		
		while(gcmPushItemQueue.getRemainQueueSize() != 0){
			monLogger.info("All of gcm push items has not completed ");
			Thread.sleep(100);
		}
		
		while(apnsPushItemQueue.getRemainQueueSize() != 0){
			monLogger.info("All of apns push items has not completed ");
			Thread.sleep(100);
		}
		
		while(context.isMessageSchedulerExecuting()){
			monLogger.info("Message Scheduler is now executing ");
			Thread.sleep(100);
		}
	}
	
	/**
	 * Runs after the database and push queues have drained and closes every device session in one
	 * call.
	 */
	private void waitStopUntilTPSClientClose(){
		
		SessionManagement sessionMgnt = context.getSessionMgnt();
		monLogger.info("Start to close all device session");
		
		sessionMgnt.closeAllUserIoSession();
		
		monLogger.info("All device session has closed");
	}
}
