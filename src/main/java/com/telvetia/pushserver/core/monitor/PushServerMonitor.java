/*
 * Collects a snapshot of the push server's health on each start() call and publishes it.
 * ServerStatusCheck samples CPU and memory through the SystemMonitor. setPushServerInfo then
 * copies queue depths, cache counts, message counters and host data into one reused
 * PushServerInfo. broadcastServerInfo sends that snapshot to an ActiveMQ topic through Camel, but
 * only while the context reports a stable server. When the "monitor" logger has info enabled, the
 * same figures are also written out as a text report. The queues and resend maps are taken from
 * the PushServerContext in the constructor, while the Spring-injected fields and the SystemMonitor
 * setter must be filled before start() runs.
 */
package com.telvetia.pushserver.core.monitor;

import com.telvetia.mwas.tas.queue.KeepAliveQueue;
import com.telvetia.platform.utils.DateUtil;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.core.queue.ActivemqReceiverQueue;
import com.telvetia.pushserver.core.queue.ApnsPushItemQueue;
import com.telvetia.pushserver.core.queue.GcmPushItemQueue;
import com.telvetia.pushserver.core.queue.PersistentPushItemReqQueue;
import com.telvetia.pushserver.core.queue.PushKeyBroadcastQueue;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.db.queue.DBAgentMessageQueue;
import com.telvetia.pushserver.db.queue.DBAgentPushKeyQueue;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class PushServerMonitor {
	/**
	 * The "monitor" logger receives the periodic report, while the "ERROR" logger only receives
	 * exceptions caught in start().
	 */
	private static Logger monLogger = LoggerFactory.getLogger("monitor");
	private static Logger logger = LoggerFactory.getLogger("ERROR");
	/**
	 * Set through setSystemMonitor, not the constructor. calculate() and setPushServerInfo both
	 * dereference it, so calling start() before the setter ends in a NullPointerException that the
	 * catch in start() logs.
	 */
	private SystemMonitor sysMonitor;
	/**
	 * Holds the latest CPU and memory figures, refreshed at the top of each start() so that the
	 * report and the broadcast read the same sample.
	 */
	private ServerStatusCheck servercheck = new ServerStatusCheck();

	private RestfulPushItemListBackgroundQueue restPushItemQueue;
	private PersistentPushItemReqQueue persistenReqQueue;
	private final Map<String, PushItem> reSendGCMMap;
	private final Map<String, PushItem> reSendAPNSMap;

	private final DBAgentMessageQueue dbAgentMessageQueue;
	private final DBAgentPushKeyQueue dbAgentPushKeyQueue;
	private final ActivemqReceiverQueue activemqReceiverQueue;
	private final GcmPushItemQueue gcmPushItemQueue;
	private final ApnsPushItemQueue apnsPushItemQueue;
	private final PushKeyBroadcastQueue pushKeyBroadcastQueue;
    private final KeepAliveQueue keepAliveQueue;

	/**
	 * One instance is reused on every run, and each setPushServerInfo call overwrites its fields
	 * before it is broadcast.
	 */
	private final PushServerInfo pushServerInfo = new PushServerInfo();

	/**
	 * Topic URI assembled from the domain and topic.serverInfo properties. Spring injects it after
	 * construction, so it is only usable from start() onward.
	 */
	@Value("topicActivemq:topic:${domain}.${topic.serverInfo}")
	private String serverInfoTopic;

	/**
	 * Buffer and backlog sizes are kept as the raw property strings and are only copied into the
	 * broadcast snapshot.
	 */
	@Value("${tas.receiver.buffer.size}")
	private String tasReceiverBufferSize;

	@Value("${tas.sender.buffer.size}")
	private String tasSenderBufferSize;

	@Value("${tas.backlog.size}")
	private String tasBackLogSize;

	@Resource
	private ActiveMqMessageHandler activemqHandler;

	private ProducerTemplate camelTemplate;
	private CamelContext camelContext;

	/**
	 * Sent-message count seen at the previous report. Only printQueuesInfo advances it, so the gap
	 * covers the time since the last run that had info logging enabled.
	 */
	private long preSendCnt = 0;
	// local Cache
	@Resource
	private PushCache cache;
	private PushServerContext context;
	
	public void setSystemMonitor(SystemMonitor sysMonitor) {
		this.sysMonitor = sysMonitor;
	}

	/**
	 * Reads every queue and resend map once from the context and keeps those references for the
	 * life of the monitor. The Camel template and context are looked up by the bean names
	 * "camelTemplate" and "pushContext", so construction fails if either bean is missing.
	 */
	public PushServerMonitor(PushServerContext context) {
		this.context = context;
		this.restPushItemQueue = context.getRestPushItemBackgroundQueue();
		this.persistenReqQueue = context.getPersistentPushItemReqQueue();
		this.reSendGCMMap = context.getReSendGCMMap();
		this.reSendAPNSMap = context.getReSendAPNSMap();
		this.dbAgentMessageQueue = context.getDbAgentMessageQueue();
		this.dbAgentPushKeyQueue = context.getDbAgentPushKeyQueue();
		this.activemqReceiverQueue = context.getActivemqReceiverQueue();
		this.gcmPushItemQueue = context.getGcmPushItemQueue();
		this.apnsPushItemQueue = context.getApnsPushItemQueue();
		this.pushKeyBroadcastQueue = context.getPushKeyBroadcastQueue();
		this.keepAliveQueue = context.getKeepAliveQueue();

		camelTemplate = context.getApplicationContext().getBean("camelTemplate", ProducerTemplate.class);
		camelContext = context.getApplicationContext().getBean("pushContext", CamelContext.class);
		if (monLogger.isInfoEnabled())
			monLogger.info("PushServerMonitor is initiated : " + DateUtil.getCurrentTimeMilli("yyyy-MM-dd HH:mm:ss SSS"));
	}

	/**
	 * calculate() must run before setPushServerInfo and printServerStatus, because both read the
	 * ServerInfo it fills. Any exception is logged and swallowed, so one failed run does not stop
	 * later calls.
	 */
	public void start() {
		try {
			servercheck.calculate();
			setPushServerInfo();
			broadcastServerInfo();
			// Printing is skipped entirely when the monitor logger is not at info level, which
			// also leaves preSendCnt unchanged.
			if (monLogger.isInfoEnabled()) {
				printServerStatus();
				printQueuesInfo();
			}
		} catch (Exception e) {
			logger.error("PushServerMonitor", e);
		}
	}

	private void printServerStatus() {
		ServerInfo serverInfo = servercheck.getServerInfo();
		monLogger.info("###########################################################################################*");
		monLogger.info("Server Logging Time : " + DateUtil.getCurrentTimeMilli("yyyy-MM-dd HH:mm:ss SSS"));
		monLogger.info("Server Cpu : " + serverInfo.getCpu() + "%");
		// Rounds the usage to two decimals: for example, 45.678 becomes round(4567.8) = 4568,
		// which prints as 45.68. Total and free memory are Runtime byte counts divided by 1024 and
		// shown in K.
		monLogger.info("Server Memory Usage Rate : " + ((double) Math.round(serverInfo.getMemoryUsage() * 100)) / 100 + "%" + ", Total : "
				+ serverInfo.getTotalMemory() / 1024 + "K" + ", Free : " + serverInfo.getFreeMemory() / 1024 + "K");
	}

	private void printQueuesInfo() {
		monLogger.info("########################################Queue Info#######################################");
		monLogger.info("Rest Push Item List Queue Size : " + restPushItemQueue.getRemainQueueSize());
		monLogger.info("Persistent Request Queue Size : " + persistenReqQueue.getRemainQueueSize());
		monLogger.info("Db Agent Message Queue Size : " + dbAgentMessageQueue.getRemainQueueSize());
		monLogger.info("Db Agent PushKey Queue Size : " + dbAgentPushKeyQueue.getRemainQueueSize());
		monLogger.info("Activemq receiver Queue Size : " + activemqReceiverQueue.getRemainQueueSize());
		monLogger.info("Gcm Queue Size : " + gcmPushItemQueue.getRemainQueueSize());
		monLogger.info("Apns Queue Size : " + apnsPushItemQueue.getRemainQueueSize());
		monLogger.info("PushKey BroadCast Queue : " + pushKeyBroadcastQueue.getRemainQueueSize());
		monLogger.info("KeepAlive Queue Size : " + keepAliveQueue.getRemainQueueSize());
		monLogger.info("ReSend GCM Push Item Size : " + reSendGCMMap.size());
		monLogger.info("ReSend APNS Push Item Size : " + reSendAPNSMap.size());
		monLogger.info("PushKey Cache Size : " + cache.getCountOfPushKeyRegistered());
		monLogger.info("Push Item Cache Size : " + cache.getCountOfPushItemRegistered());
		monLogger.info("Message Push Item Cache Size : " + cache.getCountOfMessagPushItemRegistered());
		monLogger.info("Push Message Box Cache Size : " + cache.getCountOfPushMessageBoxRegistered());
		monLogger.info("Received Message Count : " + context.getReceivedMessageCnt());
		monLogger.info("Sent Message Count : " + context.getSentMessageCnt());
		monLogger.info("Pre Sent Message Count : " + preSendCnt);
		// Messages sent since the previous report. For example, 1250 sent now against 1000 before
		// prints 250. On the first report preSendCnt is 0, so the gap equals the full count.
		monLogger.info("Gap Message Count : " + (context.getSentMessageCnt() - preSendCnt));

		// Must come after the gap line so that the next report measures from this one.
		preSendCnt = context.getSentMessageCnt();
		printAuthStatus(context.getAuthStatusByService());
		monLogger.info("Delegated Message Count To Other server  : " + context.getDelegatedMessageCnt());
		monLogger.info("Gcm Message Count : " + context.getGcmMessageCnt());
		monLogger.info("Apns Message Count : " + context.getApnsMessageCnt());
		
		monLogger.info("Message Db Agent Scheduler is executing  : " + context.isMessageSchedulerExecuting());
		monLogger.info("Mesage Db Agent Scheduler is executed at  : " + context.getLastMessageSchedulerExecutedTime());
		monLogger.info("Push Key Db Agent Scheduler is executing  : " + context.isPushKeySchedulerExecuting());
		monLogger.info("Push Key DB Agent Scheduler is executed at  : " + context.getLastPushKeySchedulerExecutedTime());

		printConnectionUsersInfo();
		monLogger.info("Push Server Stable Status : " + context.isStable());
		monLogger.info("Push Server Cluster Mode : " + context.isClustered());
	}

	private void printConnectionUsersInfo() {
		monLogger.info("Total Session Count : " + context.getCountofSessionAvailable());
	}

	/**
	 * CPU comes from the ServerInfo filled by calculate(), whereas the memory percentage is read
	 * from SystemMonitor again here. The broadcast value can therefore differ slightly from the
	 * printed one.
	 */
	private void setPushServerInfo() {
		ServerInfo serverInfo = servercheck.getServerInfo();
		pushServerInfo.setRestPushItemListQueueSize(restPushItemQueue.getRemainQueueSize());
		pushServerInfo.setPersistentRequestQueueSize(persistenReqQueue.getRemainQueueSize());
		pushServerInfo.setDbAgentMessageQueueSize(dbAgentMessageQueue.getRemainQueueSize());
		pushServerInfo.setDbAgentPushKeyQueueSize(dbAgentPushKeyQueue.getRemainQueueSize());
		pushServerInfo.setActivemqReceiverQueueSize(activemqReceiverQueue.getRemainQueueSize());
		pushServerInfo.setGcmQueueSize(gcmPushItemQueue.getRemainQueueSize());
		pushServerInfo.setApnsQueueSize(apnsPushItemQueue.getRemainQueueSize());
		pushServerInfo.setPushKeyBroadcastQueueSize(pushKeyBroadcastQueue.getRemainQueueSize());
		pushServerInfo.setKeepAliveQueueSize(keepAliveQueue.getRemainQueueSize());
		pushServerInfo.setReSendGcmPushItemSize(reSendGCMMap.size());
		pushServerInfo.setReSendApnsPushItemSize(reSendAPNSMap.size());
		pushServerInfo.setPushKeyCacheSize(cache.getCountOfPushKeyRegistered());
		pushServerInfo.setPushItemCacheSize(cache.getCountOfPushItemRegistered());
		pushServerInfo.setmPushItemCacheSize(cache.getCountOfMessagPushItemRegistered());
		pushServerInfo.setPushMessageBoxCacheSize(cache.getCountOfPushMessageBoxRegistered());
		pushServerInfo.setReceivedMessageCnt(context.getReceivedMessageCnt());
		pushServerInfo.setSentMessageCnt(context.getSentMessageCnt());
		pushServerInfo.setServiceLicenseInfo(context.getAuthStatusByService());
		pushServerInfo.setDelegatedMessageCnt(context.getDelegatedMessageCnt());
		pushServerInfo.setGcmMessageCnt(context.getGcmMessageCnt());
		pushServerInfo.setApnsMessageCnt(context.getApnsMessageCnt());
		pushServerInfo.setStable(context.isStable());
		pushServerInfo.setSystemId(context.getSystemId());
		pushServerInfo.setJavaVersion(SystemMonitor.getJavaVersion());
		pushServerInfo.setAvailableProcessors(SystemMonitor.getAvailableProcessors());

		pushServerInfo.setArch(SystemMonitor.getArch());
		pushServerInfo.setoSName(SystemMonitor.getOSName());

		pushServerInfo.setServerLoggingTime(System.currentTimeMillis());
		// Health band string built from SystemMonitor's rolling averages. Samples are added to
		// those averages only by its startMonitor thread.
		pushServerInfo.setServerStatus(sysMonitor.getServerHealth());
		pushServerInfo.setMemoryUsage(SystemMonitor.getJVMMemory());
		pushServerInfo.setMemoryPercentUsage(SystemMonitor.getMemoryUsagePercent());
		pushServerInfo.setCpuUtilization(serverInfo.getCpu());
		pushServerInfo.setUptime(SystemMonitor.getUptime());

		pushServerInfo.setIoSessionTotalCount(context.getCountofSessionAvailable());
		pushServerInfo.setLastConfigurationUpdate(context.getLastConfigurationUpdate());
		pushServerInfo.setLastAuthConfigurationUpdate(context.getLastAuthConfigurationUpdate());

		pushServerInfo.setTasReceiverBufferSize(tasReceiverBufferSize);
		pushServerInfo.setTasSenderBufferSize(tasSenderBufferSize);
		pushServerInfo.setTasBacklogSize(tasBackLogSize);
		pushServerInfo.setActivemqIp(context.getIp());
		pushServerInfo.setTasPort(context.getPort());
		
		pushServerInfo.setLastMessageSchedulerExecutedTime(context.getLastMessageSchedulerExecutedTime());
		pushServerInfo.setLastPushKeySchedulerExecutedTime(context.getLastPushKeySchedulerExecutedTime());
		
		pushServerInfo.setPushKeySchedulerExecuting(context.isPushKeySchedulerExecuting());
		pushServerInfo.setMessageSchedulerExecuting(context.isMessageSchedulerExecuting());
	}

	/**
	 * When the server is not stable, the snapshot is still built but not published.
	 */
	private void broadcastServerInfo() {
		if(context.isStable()){
			activemqHandler.sendServerInfoToTopic(camelContext, camelTemplate, serverInfoTopic, context.getSystemId(), pushServerInfo, 0);
		}
	}

	/**
	 * authStatus maps a service name to counters keyed by the four names read below. A null map
	 * logs one line and returns.
	 */
	private void printAuthStatus(Map<String, Map<String, Long>> authStatus) {
		if (authStatus == null) {
			monLogger.info("auth information registered in this server is nothing");
			return;
		}

		Iterator<String> itr = authStatus.keySet().iterator();
		while (itr.hasNext()) {
			String serviceName = itr.next();
			Map<String, Long> status = authStatus.get(serviceName);
			monLogger.info("Service: " + serviceName + " Max Available Message Count per Min : " + status.get("MAX_SEND_MESSAGES_PER_MIN"));
			monLogger.info("Service: " + serviceName + " Sent Message Count per Min : " + status.get("SENT_MESSAGES_PER_MIN"));
			monLogger.info("Service: " + serviceName + " Max Available Connected Device Count : " + status.get("MAX_DEVICE_CONNECTED"));
			monLogger.info("Service: " + serviceName + " Current Connected Device Count : " + status.get("CUR_DEVICE_CONNECTED"));
		}

	}

	/**
	 * A non-static inner class, so calculate() can reach the outer sysMonitor field.
	 */
	class ServerStatusCheck {
		private ServerInfo serverInfo = new ServerInfo();

		/**
		 * CPU comes from the SystemMonitor instance's CpuUsage, which returns -1 on its first call
		 * and returns the previous value if fewer than 3000 ms have passed. Memory figures come
		 * from static Runtime reads.
		 */
		public void calculate() {
			float cpu = sysMonitor.getCpuUsagePercent();
			float memoryUsage = SystemMonitor.getMemoryUsagePercent();
			serverInfo.setFreeMemory(SystemMonitor.getFreeMemory());
			serverInfo.setTotalMemory(SystemMonitor.getTotalMemory());
			serverInfo.setCpu(cpu);
			serverInfo.setMemoryUsage(memoryUsage);
		}

		public synchronized ServerInfo getServerInfo() {
			return serverInfo;
		}
	}
}
