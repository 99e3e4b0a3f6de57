/*
 * Holds process-wide push server state as one Spring component: fixed-capacity work queues taken
 * from their singletons, message counters, resend maps keyed by message UUID, scheduler timestamps
 * and flags, and cluster heartbeats. init must be called before any method that compares against
 * systemId or returns serverInfo, since both stay null until then. Heartbeats reported through
 * updateServerInfo feed updateServerHeartbeat, which sets the clustered flag, and
 * acceptClientRequestBasedOnLoadBalance, which picks a less loaded peer. getAuthToken and
 * retAuthToken cap concurrent authentications at tas.cnt_max_auth, and isLog throttles repeated
 * log topics.
 */
package com.telvetia.pushserver.core.context;

import com.telvetia.mwas.tas.queue.KeepAliveQueue;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cluster.ServerHeartbeat;
import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.queue.ActivemqReceiverQueue;
import com.telvetia.pushserver.core.queue.ApnsPushItemQueue;
import com.telvetia.pushserver.core.queue.GcmPushItemQueue;
import com.telvetia.pushserver.core.queue.PersistentPushItemReqQueue;
import com.telvetia.pushserver.core.queue.PushKeyBroadcastQueue;
import com.telvetia.pushserver.core.queue.RestfulPushItemListBackgroundQueue;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.queue.DBAgentMessageQueue;
import com.telvetia.pushserver.db.queue.DBAgentPushKeyQueue;
import com.telvetia.pushserver.listener.ServerDisableListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PushServerContext {
	/**
	 * Capacity handed to every queue singleton below. It is declared first, so it is already set
	 * when those initializers run.
	 */
	private int queueSize = 10000;
	/**
	 * Starting values only; getGcmRetryCnt and getApnsRetryCnt overwrite them from per-service
	 * configuration on each call.
	 */
	private int apnsMaxRetryCount = 3;
	private int gcmMaxRetryCount = 3;
	
	private AtomicLong receivedMessageCnt = new AtomicLong(0);
	private AtomicLong sentMessageCnt = new AtomicLong(0);
	private AtomicLong delegatedMessageCnt = new AtomicLong(0);
	private AtomicLong gcmMessageCnt = new AtomicLong(0);
	private AtomicLong apnsMessageCnt = new AtomicLong(0);
	
	private long lastMessageSchedulerExecutedTime = 0;
	private long lastPushKeySchedulerExecutedTime = 0;
	
	private boolean isMessageSchedulerExecuting = false;
	private boolean isPushKeySchedulerExecuting = false;
	
	/**
	 * Items awaiting a GCM or APNS resend, keyed by message UUID. These are concurrent maps, so
	 * puts and removes may come from different threads.
	 */
	private final Map<String, PushItem> reSendGCMMap = new ConcurrentHashMap<String, PushItem>();
	private final Map<String, PushItem> reSendAPNSMap = new ConcurrentHashMap<String, PushItem>();
	
	private final DBAgentMessageQueue dbAgentMessageQueue = DBAgentMessageQueue.getInstance(queueSize);
	private final DBAgentPushKeyQueue dbAgentPushKeyQueue = DBAgentPushKeyQueue.getInstance(queueSize);
	private final PersistentPushItemReqQueue persistentPushItemReqQueue = PersistentPushItemReqQueue.getInstance(queueSize);
	private final RestfulPushItemListBackgroundQueue restPushItemBackQueue = RestfulPushItemListBackgroundQueue.getInstance(queueSize);
	private final ActivemqReceiverQueue activemqReceiverQueue = ActivemqReceiverQueue.getInstance(queueSize);
	private final GcmPushItemQueue gcmPushItemQueue = GcmPushItemQueue.getInstance(queueSize);
	private final ApnsPushItemQueue apnsPushItemQueue = ApnsPushItemQueue.getInstance(queueSize);
	private final PushKeyBroadcastQueue pushKeyBroadcastQueue = PushKeyBroadcastQueue.getInstance(queueSize);
	private final KeepAliveQueue keepAliveQueue = KeepAliveQueue.getInstance(queueSize);
	
	private String systemId;
	/**
	 * Stays -1 until saveServerInfoToDB stores the id the database assigned to systemId.
	 */
	private int systemRegisterId = -1;
	private boolean dbFlag;
	private long lastConfigurationUpdate = 0;
	private long lastAuthConfigurationUpdate = 0;
	
	//Cluster properties
	private Map<String, ServerHeartbeat> clusterServerInfo = new ConcurrentHashMap<String, ServerHeartbeat>();
	private boolean clustered;
	private boolean serverStarted = true;
	private boolean serverStopping = false;
	private int maxRetryCntInActivemq = 5;
	/**
	 * Per-topic call counter used by isLog.
	 */
	private Map<String, Integer> logPatternMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Per-type limits for isLog; nType indexes this array, so it must be 0 to 3.
	 */
	int[] maxLogCnt = {300, 300, 300, 300};
	/**
	 * Authentications currently in progress, changed only inside synchronized(this) in
	 * getAuthToken and retAuthToken.
	 */
	private int cntCurAuth = 0;
	public int cntCurAuthTemp = 0;

	@Value("${tas.name}")
	private String tasName;

	/**
	 * Kept as text and parsed on every getAuthToken call; a non-numeric value throws
	 * NumberFormatException there.
	 */
	@Value("${tas.cnt_max_auth}")
	private String cntMaxAuth;

	@Value("${tas.ip}")
	private String ip;
	
	@Value("${tas.port}")
	private String port;
	
	private String serverInfo;
	private String publicServerInfo;

	@Autowired
	private RuntimeConfiguration rc;
	@Autowired
	private ApplicationContext ac;

	@Resource
	private Authentication auth;
	
	@Resource
	private DatabaseMediator databaseMediator;

	@Resource
	private SessionManagement sessionMgnt;

	/**
	 * This is not a lifecycle callback, so it must be invoked explicitly. Trimming means ip "host
	 * " with port " 8080" gives serverInfo "host:8080".
	 */
	public void init() {
		//create systemid using the configured server name
		this.systemId = tasName;
		
		this.serverInfo = ip.trim() + ":" + port.trim();
	}	

	public boolean isDbFlag() {
		return dbFlag;
	}



	public void setDbFlag(boolean flag) {
		this.dbFlag = flag;
	}



	public ApplicationContext getApplicationContext() {
		return ac;
	}
	
	/**
	 * Stores the same heartbeat under both the system id and the host:port key, so the two getters
	 * return one object. values() sees each server twice when the two keys differ.
	 */
	private void updateServerInfo(String systemId, String serverInfo, ServerHeartbeat heartbeat){
		clusterServerInfo.put(systemId, heartbeat);
		clusterServerInfo.put(serverInfo, heartbeat);
	}

	/**
	 * Looks up by system id only. A known server has its heartbeat refreshed in place and the
	 * serverInfo argument is ignored. An unknown one gets a new heartbeat with a listener from the
	 * application context and a started timer, stored under both keys. Only this server's own
	 * entry takes its session count from local sessions.
	 */
	public void updateServerInfo(String systemId, String serverInfo, Long heartbeatMill){
		ServerHeartbeat heartbeat = this.getHeartbeat(systemId);
		
		if(heartbeat != null){
			heartbeat.updateHeartbeat(heartbeatMill);
			
			if(this.systemId.equals(systemId)){
				heartbeat.setSessionCnt(this.sessionMgnt.totalSessions());
			}
		}else{
			ServerHeartbeat newHeartbeat = new ServerHeartbeat(systemId, serverInfo, heartbeatMill);
			newHeartbeat.setListener(ac.getBean(ServerDisableListener.class));
			newHeartbeat.startTimer();
			
			if(this.systemId.equals(systemId)){
				newHeartbeat.setSessionCnt(this.sessionMgnt.totalSessions());
			}
			
			updateServerInfo(systemId, serverInfo, newHeartbeat);
		}
	}
	
	/**
	 * Returns the public address of the first active peer holding more than 10 fewer sessions than
	 * this server, or an empty string if none qualifies. With own 50 and peer 39, 50-39=11 > 10
	 * and the peer is chosen; with peer 40 the gap is 10 and it is skipped. Candidates come in map
	 * iteration order.
	 */
	public String acceptClientRequestBasedOnLoadBalance(){
		long ownSessionCnt = this.sessionMgnt.totalSessions();
		Iterator<ServerHeartbeat> itr = clusterServerInfo.values().iterator();
		
		while(itr.hasNext()){
			ServerHeartbeat beat = itr.next();
			
			if(beat.isActive()
				&& !this.systemId.equals(beat.getSystemId())
				&& ((ownSessionCnt - beat.getSessionCnt()) > 10)){
				return beat.getPublicServerInfo();
			}
		}
		
		return "";
	}
	
	/**
	 * Requires a heartbeat registered under serverInfo; an unknown key leaves beat null and the
	 * call throws NullPointerException.
	 */
	public String getPublicServerInfo(String serverInfo){
		ServerHeartbeat beat = clusterServerInfo.get(serverInfo);
		return beat.getPublicServerInfo();
	}

	/**
	 * Each server sits under two keys, so an active one is usually counted twice: two active
	 * servers reach 4 and mark this node clustered, while one alone reaches 2 and clears it.
	 */
	public void updateServerHeartbeat(){
		Iterator<ServerHeartbeat> itr = clusterServerInfo.values().iterator();
		int aliveServerCnt = 0;
		
		while(itr.hasNext()){
			ServerHeartbeat beat = itr.next();
			
			if(beat.isActive()){
				aliveServerCnt++;
			}
		}
		
		if(aliveServerCnt >= 4){
			this.clustered = true;
		}else{
			this.clustered = false;
		}
	}
	
	public ServerHeartbeat getHeartbeat(String systemId){
		return clusterServerInfo.get(systemId);
	}

	public ServerHeartbeat getHeartbeatByServerInfo(String serverInfo){
		return clusterServerInfo.get(serverInfo);
	}

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}
	
	/**
	 * Registers this server, then reads back its id; dbFlag turns true only if both database calls
	 * return without throwing.
	 */
	public void saveServerInfoToDB(String systemId, String ip, String port){
		this.databaseMediator.saveServerInfo(systemId, ip, port);
		this.systemRegisterId = Long.valueOf(databaseMediator.getServerRegId(systemId)).intValue();
		this.setDbFlag(true);
	}

	/**
	 * Runs when the container destroys this bean, marking systemId inactive in the database.
	 */
	@PreDestroy
	public void inActiveServerInfo(){
		this.databaseMediator.inActiveServerInfo(this.systemId);
	}
	
	public DBAgentMessageQueue getDbAgentMessageQueue() {
		return dbAgentMessageQueue;
	}
	public DBAgentPushKeyQueue getDbAgentPushKeyQueue() {
		return dbAgentPushKeyQueue;
	}
	public ActivemqReceiverQueue getActivemqReceiverQueue() {
		return activemqReceiverQueue;
	}
	public GcmPushItemQueue getGcmPushItemQueue() {
		return gcmPushItemQueue;
	}
	public ApnsPushItemQueue getApnsPushItemQueue() {
		return apnsPushItemQueue;
	}

	public PushKeyBroadcastQueue getPushKeyBroadcastQueue() {
		return pushKeyBroadcastQueue;
	}

	public Map<String,Map<String, Long>> getAuthStatusByService(){
		return auth.getAuthStatusByServiceName();
	}

	public KeepAliveQueue getKeepAliveQueue() {
		return keepAliveQueue;
	}
	
	/**
	 * Reads the setting afresh on every call; service "Demo" reads "demo.pse.gcm.max.retry.count".
	 */
	public int getGcmRetryCnt(String serviceName){
		gcmMaxRetryCount = rc.getValue(serviceName.toLowerCase() + ".pse.gcm.max.retry.count", Integer.class);
		return gcmMaxRetryCount;
	}
	
	/**
	 * Same pattern as the GCM count, using the ".pse.apns.max.retry.count" suffix.
	 */
	public int getApnsRetryCnt(String serviceName){
		apnsMaxRetryCount = rc.getValue(serviceName.toLowerCase() + ".pse.apns.max.retry.count", Integer.class);
		return apnsMaxRetryCount;
	}
	
	public RestfulPushItemListBackgroundQueue getRestPushItemBackgroundQueue() {
		return restPushItemBackQueue;
	}
	
	public Map<String, PushItem> getReSendGCMMap() {
		return reSendGCMMap;
	}
	
	public Map<String, PushItem> getReSendAPNSMap() {
		return reSendAPNSMap;
	}
	
	public void putPushItemToReSendGCM(String messageUuid, PushItem item){
		reSendGCMMap.put(messageUuid, item);
	}
	
	/**
	 * Removes as it returns, so a second call for the same UUID gets null;
	 * removePushItemFromReSendGCM drops an entry without returning it.
	 */
	public PushItem getPushItemFromReSendGCM(String messageUuid){
		return reSendGCMMap.remove(messageUuid);
	}
	
	public void removePushItemFromReSendGCM(String messageUuid){
		if(reSendGCMMap.containsKey(messageUuid)){
			reSendGCMMap.remove(messageUuid);
		}
	}
	
	public void putPushItemToReSendAPNS(String messageUuid, PushItem item){
		reSendAPNSMap.put(messageUuid, item);
	}
	
	/**
	 * Like the GCM variant, this hands each stored item out at most once.
	 */
	public PushItem getPushItemFromReSendAPNS(String messageUuid){
		return reSendAPNSMap.remove(messageUuid);
	}
	
	public void removePushItemFromReSendAPNS(String messageUuid){
		if(reSendAPNSMap.containsKey(messageUuid)){
			reSendAPNSMap.remove(messageUuid);
		}
	}	

	public PersistentPushItemReqQueue getPersistentPushItemReqQueue() {
		return persistentPushItemReqQueue;
	}	

	public String getSystemId() {
		return systemId;
	}

	public int getMaxRetryCntInActivemq() {
		return maxRetryCntInActivemq;
	}

	public String getServerInfo() {
		return serverInfo;
	}
	
	/**
	 * AtomicLong keeps concurrent increments from being lost. Each add variant adds a batch size
	 * and returns the new total.
	 */
	public long increaseDelegatedMessageCnt(){
		return delegatedMessageCnt.incrementAndGet();
	}

	public long addDelegatedMessageCnt(int cnt){
		return delegatedMessageCnt.addAndGet(cnt);
	}
	
	public long getDelegatedMessageCnt(){
		return delegatedMessageCnt.get();
	}
	
	public long increaseReceivedMessageCnt(){
		return receivedMessageCnt.incrementAndGet();
	}

	public long addReceivedMessageCnt(int cnt) {
		return receivedMessageCnt.addAndGet(cnt);
	}

	public long increaseMessageSent(){
		return sentMessageCnt.incrementAndGet();
	}

	public long addSentMessageCnt(int cnt){
		return sentMessageCnt.addAndGet(cnt);
	}
	
	public long getSentMessageCnt(){
		return sentMessageCnt.get();
	}
	
	public long getReceivedMessageCnt(){
		return receivedMessageCnt.get();
	}
	
	public long increaseGcmMessageCnt(){
		return gcmMessageCnt.incrementAndGet();
	}

	public long addGcmMessageCnt(int cnt) {
		return gcmMessageCnt.addAndGet(cnt);
	}

	public long getGcmMessageCnt(){
		return gcmMessageCnt.get();
	}

	public long increaseApnsMessageCnt(){
		return apnsMessageCnt.incrementAndGet();
	}

	public long addApnsMessageCnt(int cnt) {
		return apnsMessageCnt.addAndGet(cnt);
	}

	public long getApnsMessageCnt(){
		return apnsMessageCnt.get();
	}
	
	public <T> T getValue(String name, Class<T> required){
		return rc.getValue(name, required);
	}

	public SessionManagement getSessionMgnt() {
		return sessionMgnt;
	}

	public long getCountofSessionAvailable(){
		return sessionMgnt.totalSessions();
	}	
	
	public boolean isClustered() {
		return clustered;
	}

	/**
	 * Constant true; no state is consulted.
	 */
	public boolean isStable() {
		return true;
	}
	
	public long getLastConfigurationUpdate() {
		return lastConfigurationUpdate;
	}

	public void setLastConfigurationUpdate(long lastConfigurationUpdate) {
		this.lastConfigurationUpdate = lastConfigurationUpdate;
	}

	public long getLastAuthConfigurationUpdate() {
		return lastAuthConfigurationUpdate;
	}

	public void setLastAuthConfigurationUpdate(long lastAuthConfigurationUpdate) {
		this.lastAuthConfigurationUpdate = lastAuthConfigurationUpdate;
	}

	public long getLastMessageSchedulerExecutedTime() {
		return lastMessageSchedulerExecutedTime;
	}

	public void setLastMessageSchedulerExecutedTime(long lastMessageSchedulerExecutedTime) {
		this.lastMessageSchedulerExecutedTime = lastMessageSchedulerExecutedTime;
	}

	public long getLastPushKeySchedulerExecutedTime() {
		return lastPushKeySchedulerExecutedTime;
	}

	public void setLastPushKeySchedulerExecutedTime(long lastPushKeySchedulerExecutedTime) {
		this.lastPushKeySchedulerExecutedTime = lastPushKeySchedulerExecutedTime;
	}

	public boolean isMessageSchedulerExecuting() {
		return isMessageSchedulerExecuting;
	}

	public void setMessageSchedulerExecuting(boolean isMessageSchedulerExecuting) {
		this.isMessageSchedulerExecuting = isMessageSchedulerExecuting;
	}

	public boolean isPushKeySchedulerExecuting() {
		return isPushKeySchedulerExecuting;
	}

	public void setPushKeySchedulerExecuting(boolean isPushKeySchedulerExecuting) {
		this.isPushKeySchedulerExecuting = isPushKeySchedulerExecuting;
	}
	
	public int getSystemRegisterId() {
		return systemRegisterId;
	}

	public void setSystemRegisterId(int systemRegisterId) {
		this.systemRegisterId = systemRegisterId;
	}

	
	public boolean isServerStarted() {
		return serverStarted;
	}

	public void setServerStarted(boolean serverStarted) {
		this.serverStarted = serverStarted;
	}
	
	/**
	 * serviceName.toLowerCase() is inside the try, so both a null name and a failed read fall back
	 * to 7. Service "Demo" reads "demo.pse.pushDataValidPeriod".
	 */
	public int getPushSearchPeriod(String serviceName) {
		int period = 0;
		try {
			period = getValue(serviceName.toLowerCase() + ".pse.pushDataValidPeriod", Integer.class);
		} catch (Exception e) {
			period = 7;
		}
		return period;
	}	
	
	public boolean isServerStopping() {
		return serverStopping;
	}

	public void setServerStopping(boolean serverStopping) {
		this.serverStopping = serverStopping;
	}		
	
	/**
	 * Grants a slot and returns true at once while fewer than tas.cnt_max_auth are in use.
	 * Otherwise it sleeps one second outside the lock, so holders can still return tokens, and
	 * then returns false. With a limit of 2 and both slots held, a third caller waits 1 s and gets
	 * false.
	 */
	public boolean getAuthToken() {
		synchronized(this)
		{
			if(cntCurAuth < Integer.parseInt(cntMaxAuth)) {
				cntCurAuth++;
				return true;
			}
		}
		
		try { Thread.sleep(1000); } catch(Exception ex) {}
		return false;
	}	
	
	/**
	 * Every true from getAuthToken needs exactly one matching call here, or the slot count drifts.
	 */
	public void retAuthToken() {
		synchronized(this)
		{
			cntCurAuth--;
		}
		
	}	
	
	/**
	 * Returns true on the first call for a topic and then once every maxLogCnt[nType] calls. With
	 * limit 300, call 1 stores 1 and returns true. Calls 2 to 300 find 1 to 299, store 2 to 300
	 * and return false. Call 301 finds 300, resets to 1 and returns true.
	 */
	public boolean isLog(String topic, int nType) {
		int nCnt = 0;
		
		if(logPatternMap.containsKey(topic))
			nCnt = logPatternMap.get(topic);
		
		// The post-increment compares the stored value, and only the incremented value is saved
		// when the result is false.
		if(nCnt == 0 || nCnt++ >= maxLogCnt[nType]) {
			nCnt = 1;
			logPatternMap.put(topic, nCnt);
			return true;
		}
		
		logPatternMap.put(topic, nCnt);
		
		return false;
	}	
	
}
