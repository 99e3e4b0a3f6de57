/*
 * Runs the push server's startup sequence once Spring has injected every dependency. It
 * initializes the shared context and records this server's info and status in the database. It
 * then starts the heartbeat timer and initializes authentication, the push-key map and awake-up
 * notification, in that order. Next it seeds the identity generator from stored maxima. The
 * started flag is raised only after all of this. On container shutdown the cache is destroyed.
 */
package com.telvetia.pushserver.core.config;

import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.generator.UniqueIdentityGenerator;
import com.telvetia.pushserver.core.notification.AwakeUpNotification;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.service.activemq.ActivemqPushKeyMapService;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PushServerInitProcessConfiguration implements InitializingBean {
	 
	private static final Logger initlogger = LoggerFactory.getLogger("system");
	
	@Resource
	private ActivemqPushKeyMapService pushKey;
	@Resource
	private PushServerContext context;
	@Resource 
	private Authentication auth;
	@Resource
	private PushCache cache;	
	@Resource
	private AwakeUpNotification awakeUp;	
	@Resource
	private DatabaseMediator databaseMediator;
	@Resource
	private UniqueIdentityGenerator idGenerator;	
 
	@Override
	public void afterPropertiesSet() throws Exception {

		if(initlogger.isInfoEnabled()){
			initlogger.info("PushServerInitProcessConfiguration is initiated");
		}
		// Cleared first and set again only at the end. If any step throws, the flag stays false
		// and the exception leaves afterPropertiesSet, which fails creation of this bean.
		context.setServerStarted(false);

		/*Initialize Server Info by using parameters*/
		context.init();
		
		// Reads system id, ip and port back from the context after init() has run.
		context.saveServerInfoToDB(context.getSystemId(), context.getIp(), context.getPort());
		
		/*Initialize a Server's status, time information in Table*/
		context.updateServerInfo(context.getSystemId(), context.getServerInfo(), System.currentTimeMillis());
		context.getHeartbeat(context.getSystemId()).startTimer();
		auth.init();
		pushKey.init();	
		awakeUp.init();	
		// Runs last, so the identity counters are set before the server is marked started.
		syncUniqueIdentityWithDB(context.getSystemRegisterId());
		
		context.setServerStarted(true);
		
		if(initlogger.isInfoEnabled()){
			initlogger.info("PushServerInitProcessConfiguration has completed");			
		}
	}
		
	/**
	 * Sets each of the three identity counters to the database maximum for the given system
	 * registration id.
	 */
	private void syncUniqueIdentityWithDB(int systemRegId){
		
		idGenerator.setPushGroupIdentity(databaseMediator.getMaxIdentityOfPushGroupId(systemRegId));
		idGenerator.setPushDataIdentity(databaseMediator.getMaxIdentityOfPushDataId(systemRegId));
		idGenerator.setPushDeviceIdentity(databaseMediator.getMaxIdentityOfPushDeviceId(systemRegId));
	}

	/**
	 * Called by the container on shutdown, which releases the cache.
	 */
	@PreDestroy
	public void distroy() {
		cache.destory();
	}

}
