/*
 * Applies push results reported by the client. For each result bean of type PPC, it updates the
 * message's PPC status in the push item cache and removes the sender's client key from the wake-up
 * notification. Entries of any other type are counted and skipped, and that count becomes the
 * response status, so 0 means every entry was accepted.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.notification.AwakeUpNotification;

import java.util.Collection;

import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("PFAP.M00000002")
@Scope("prototype")
public class PushItemStatusUpdater implements Taslet {

	private static final Logger LOGGER = LoggerFactory.getLogger("tas");

	@Resource
	private PushCache cache;

	@Resource
	private AwakeUpNotification notification;

	@Resource
	private PushServerContext context;

	@Override
	public void execute(TasRequest tasRequest, TasResponse tasResponse)
			throws TasletException {
		try {
			if (!context.isServerStarted() || context.isServerStopping()) {
				tasResponse.setHeader("status", (short)1002);
				LOGGER.info("service is not available");
				return;
			}
			
			Collection<TasBean> pushResultList = tasRequest.getBody(
					"pushItemResultList", Collection.class);
			LOGGER.debug("PushItemStatusUpdater's pushResultList : "
					+ pushResultList.size());

			int illegalArgumentCount = 0;
			String deviceMessageUuid = "";
			for (TasBean result : pushResultList) {
				String type = result.getValue("type", String.class);
				// A bean with no type throws here, which aborts the whole batch through the outer
				// catch.
				if (!type.equalsIgnoreCase("PPC")) {
					++illegalArgumentCount;
					continue;
				}

				deviceMessageUuid = result.getValue("deviceMessageUuid", String.class);
				// Unboxing to int means a missing status also throws and ends the batch.
				int status = result.getValue("status", Integer.class);
				LOGGER.debug("Push key : "
						+ tasRequest.getIoSession().getAttribute("CLIENT_KEY")
						+ ", device message id : " + deviceMessageUuid
						+ ", ppc push status : " + status);
				// Each of the two steps has its own catch, so a failure on one entry is logged and
				// the loop moves on to the next entry.
				try {
					cache.updateMessagePpcStatus(CacheType.PUSH_ITEM_CACHE, deviceMessageUuid, status);
				} catch (Exception e) {
					LOGGER.error("deviceMessageUuid : " + deviceMessageUuid + ", Err1 "+ e);
				}

				try {
					IoSession session = tasRequest.getIoSession();
					String key;
					if (session != null) {
						key = (String) session.getAttribute("CLIENT_KEY");
						// The notification is removed once per PPC entry with the same key. A
						// session without a CLIENT_KEY attribute passes null.
						notification.remove( key);
					}
				} catch (Exception e) {
					LOGGER.error("deviceMessageUuid : " + deviceMessageUuid + ", Err2 " + e);
					if ( tasRequest == null) LOGGER.error("deviceMessageUuid : " + deviceMessageUuid + ", tasRequest null ");
					if (notification == null) LOGGER.error("deviceMessageUuid : " + deviceMessageUuid + ", notification null "); 
				}
			}

			if (illegalArgumentCount == 0) {

				tasResponse.setHeader("status", (short) 0);
			} else {

				// Example: 5 entries, 2 of them not PPC, give status 2.
				tasResponse.setHeader("status", (short) illegalArgumentCount);
			}
		} catch (Exception e) {
			throw new TasletException(e);
		}
	}
}
