package com.telvetia.pushserver.core.cluster;

import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * PUSH 서버 각 VM의 상태 정보(heartbeat)를 클러스터 내의 다른 VM들과 주고받습니다.<br/>
 * 1초 간격으로 자신의 상태를 ActiveMQ topic으로 전송하고,<br/>
 * 다른 VM으로부터 수신한 상태 정보를 서버 정보에 반영합니다.<br/>
 * 
 *
 */
@Component
public class PushServerHeartbeat {

	/**
	 * 로깅을 위한 로거
	 */
	private static Logger LOGGER = LoggerFactory.getLogger("mq");
	

	@Resource
	private PushServerContext context;

	
	ProducerTemplate camelTemplate;
	
	CamelContext camelContext;

	
	@Value("topicActivemq:topic:${domain}.${topic.heartbeat}")
	private String heartbeatTopic;
	
	@Resource
	private ActiveMqMessageHandler activemqHandler;
	

	

	/**
	 * 현재의 VM 상태 정보를 모든 VM에 전송합니다.<br/>
	 *<br/>
	 * 이 부분은 Activemq topic 구조로 데이터 전송하여야 합니다.<br>
	 */
	@Scheduled(fixedDelay=1000)
	public void broadcastHeartbeat(){

		// Both beans are looked up from the application context on every run instead of being
		// injected.
		camelTemplate = context.getApplicationContext().getBean("camelTemplate", ProducerTemplate.class);
		
		camelContext = context.getApplicationContext().getBean("pushContext", CamelContext.class);
		
		// This VM's own entry is refreshed first, so the heartbeat read next carries the current
		// time.
		context.updateServerInfo(context.getSystemId(), context.getServerInfo(), System.currentTimeMillis());
		ServerHeartbeat heartbeat = context.getHeartbeat(context.getSystemId());
		// Peers see a stopping server as inactive, because isActive returns false while isStopping
		// is set.
		heartbeat.setStopping(context.isServerStopping());

		activemqHandler.sendHeartbeatToTopic(camelContext, camelTemplate, heartbeatTopic, 
				context.getSystemId(), heartbeat, 0);

		
	    // update self server status
	    context.updateServerHeartbeat();
	}

	
	/**
	 * 다른 VM으로부터 heartbeat 시그널을 수신하였을 때 처리 방식<br/>
	 * 
	 * @param message     신호 메시지 객체
	 */	
	public void onHeartbeatReceived(Message message) {
		String systemId = (String) message.getHeader("systemId");
		// A topic message can come back to the VM that sent it. Dropping its own heartbeat keeps
		// this VM from counting itself as a peer.
		if (context.getSystemId().equals(systemId)) {
			// ignore
			return;
		}
		
		ServerHeartbeat heartbeat = (ServerHeartbeat) message.getBody();
		
		LOGGER.trace(">>>>>>>>>> Heartbeat of (" + heartbeat.getServerInfo() +") ["+message.getExchange().getFromEndpoint()+"]");

		context.updateServerInfo(systemId, heartbeat.getServerInfo(), System.currentTimeMillis());
		context.getHeartbeat(systemId).setStopping(heartbeat.isStopping());
		// Any heartbeat from another VM marks this server as part of a cluster.
		context.setClustered(true);
	}
}
