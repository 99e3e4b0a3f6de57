// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): the device server's message handler.
package com.telvetia.mwas.tas.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.queue.KeepAliveQueue;
import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.platform.listener.TasSessionClosedListener;
import com.telvetia.platform.listener.TasSessionIdleListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Handles device lines, one JSON object each: {"header":{"APPLICATION_ID":..,"MESSAGE_ID":..,..},
 * "body":{..}}. The taslet bean named APPLICATION_ID.MESSAGE_ID runs, and the reply carries the
 * same ids with the header and body the taslet set. Objects in the body become TasBeans and arrays
 * become collections. MESSAGE_ID KEEPALIVE queues the body's pushKey and uuid as a KeepAliveItem.
 */
public class TasHandler extends IoHandlerAdapter implements ApplicationContextAware {
	private static final Logger LOGGER = LoggerFactory.getLogger("tas");
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** reply status when the taslet failed without setting one */
	private static final short FAILURE_STATUS = 9999;
	private static final String KEEP_ALIVE = "KEEPALIVE";
	private static final int KEEP_ALIVE_QUEUE_SIZE = 10000;

	private ApplicationContext applicationContext;

	@Resource
	private TasSessionClosedListener sessionClosedListener;

	@Resource
	private TasSessionIdleListener sessionIdleListener;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		LOGGER.debug("received : " + message);
		TasBean request = (TasBean) toTas(MAPPER.readValue((String) message, Map.class));
		TasBean header = request.getValue("header", TasBean.class);
		TasBean body = request.get("body") == null ? new TasBean() : request.getValue("body", TasBean.class);
		String applicationId = header.getValue("APPLICATION_ID", String.class);
		String messageId = header.getValue("MESSAGE_ID", String.class);

		TasBean platformHeader = new TasBean();
		platformHeader.setValue("APPLICATION_ID", applicationId);
		platformHeader.setValue("MESSAGE_ID", messageId);
		TasResponse response = new TasResponse(platformHeader, new TasBean(), new TasBean());
		try {
			if (KEEP_ALIVE.equals(messageId)) {
				KeepAliveQueue queue = KeepAliveQueue.getInstance(KEEP_ALIVE_QUEUE_SIZE);
				queue.putQueueItemRequest(new KeepAliveItem(body.getValue("pushKey", String.class),
						body.getValue("uuid", String.class)));
				synchronized (queue.getQueueItemRequestQueue()) {
					queue.notifyService();
				}
				response.setHeader("status", (short) 0);
			} else {
				applicationContext.getBean(applicationId + "." + messageId, Taslet.class)
						.execute(new TasRequest(header, body, session), response);
			}
		} catch (Exception e) {
			LOGGER.error(applicationId + "." + messageId + " failed", e);
			if (response.getHeader().get("status") == null) {
				response.setHeader("status", FAILURE_STATUS);
			}
		}
		session.write(encode(response));
	}

	@Override
	public void sessionClosed(IoSession session) {
		sessionClosedListener.execute(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		sessionIdleListener.execute(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		LOGGER.warn(session + " : " + cause, cause);
	}

	/**
	 * @return the line {"header":{platform header and header fields},"body":{..}}
	 */
	public static String encode(TasResponse response) throws JsonProcessingException {
		TasBean header = new TasBean();
		header.putAll(response.getPlatformHeader());
		header.putAll(response.getHeader());
		TasBean line = new TasBean();
		line.setValue("header", header);
		line.setValue("body", response.getBody());
		return MAPPER.writeValueAsString(line);
	}

	private static Object toTas(Object value) {
		if (value instanceof Map) {
			TasBean bean = new TasBean();
			((Map<?, ?>) value).forEach((k, v) -> bean.setValue((String) k, toTas(v)));
			return bean;
		}
		if (value instanceof List) {
			Collection<Object> list = new ArrayList<Object>();
			for (Object v : (List<?>) value) {
				list.add(toTas(v));
			}
			return list;
		}
		return value;
	}
}
