/*
 * Runs a worker loop that takes private push-key requests from the persistent request queue and
 * sends each key's stored undelivered push items to its connected device session, blocking on the
 * queue when it is empty. Database items are read page by page through one shared PushItemSearch;
 * each full page is turned into a TasResponse, marked NO_ACK and pushed at once. The last page is
 * then merged with in-memory cached items and sent as one response. Afterwards sent messages are
 * dropped from the cache and the session is marked available, but any failure closes the session
 * and removes it from session management.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.mwas.tas.push.PushService;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.platform.queue.listener.QueueItemListener;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.dto.SummaryCnt;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.core.queue.PersistentPushItemReqQueue;
import com.telvetia.pushserver.core.queue.item.PersistentPrivatePushKey;
import com.telvetia.pushserver.core.transform.Transformer;
import com.telvetia.pushserver.db.DatabaseMediator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StopWatch;

/***************************************************
 * 개인 단위의 PK에 대한 PushItem 검색 및 그 결과를 단말로 전송해 주는 Queue Listener 
 **************************************************/
public class PersistentPushItemReqQueueItemListener 
		implements QueueItemListener {
	/**
	 * Its request queue object is the lock that guards both the size check and the wait, so taking
	 * an item and going to sleep cannot interleave.
	 */
	private PersistentPushItemReqQueue queue;
	/**
	 * True only while the thread is blocked in waitService; getWait exposes it.
	 */
	private boolean isWaited = false;
	private boolean active = true;
	private final static Logger LOGGER = LoggerFactory.getLogger("push");
	/**
	 * Page size passed to the database size lookup, so each fetched page holds at most 100 items.
	 */
	private static int pagingSize = 100;
	@Resource private SessionManagement sessionRepo;
	/**
	 * Raw property text; run parses it into intSummaryCriteriaCnt before the loop, and a
	 * non-numeric value throws there, so the loop never starts.
	 */
	@Value("${tpse.summary.criteria.cnt}") private String summaryCriteriaCnt;
	@Autowired private PushService pushService;
	private Integer intSummaryCriteriaCnt;
	@Resource private SessionManagement sessionManagement;
	@Resource private ActiveMqMessageHandler activemqMessageHandler;
	private ProducerTemplate camelTemplate;
	private CamelContext camelContext;
	@Resource private PushCache cache;
	@Resource private PushServerContext context;
	@Resource private DatabaseMediator databaseMediator;
	/**
	 * Running total of items handed out across every request this listener has served; it is not
	 * reset per request.
	 */
	private int sentCnt = 0;
	
	public PersistentPushItemReqQueueItemListener(PushServerContext context) {
		this.queue = context.getPersistentPushItemReqQueue();
		this.camelTemplate = context.getApplicationContext().getBean("camelTemplate", ProducerTemplate.class);
		this.camelContext = context.getApplicationContext().getBean("pushContext", CamelContext.class);
	}

	@Override
	public void run() {
		intSummaryCriteriaCnt = Integer.parseInt(summaryCriteriaCnt);
		QueueItem item = null;

		while (active) {
			try {
				synchronized (queue.getQueueItemRequestQueue()) {
					if (queue.getRemainQueueSize() > 0) {
						item = queue.getQueueItemRequest();
					} else {
						item = null;
						isWaited = true;
						queue.waitService();
						isWaited = false;
					}
				}

				// A null item means the thread just woke from waiting, so the loop goes round and
				// checks the queue again.
				if (item != null) {
					getPushItemList(item);
				}

				item = null;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public void setActive(boolean t) {
		this.active = t;
	}

	/**
	 * The item must be a PersistentPrivatePushKey; any other type throws ClassCastException, which
	 * run catches and logs.
	 */
	private void getPushItemList(QueueItem item) {
		StopWatch w = new StopWatch();
		w.start();
		PersistentPrivatePushKey pushKeyItem = (PersistentPrivatePushKey) item;
		final String pushKey = pushKeyItem.getPrivatePushKey();
		Short version = pushKeyItem.getVersion();
		String uuid = pushKeyItem.getUuid();
		LOGGER.info("[REQ][{PRIVATE:" + "{PK:" + pushKey + "}}]");
		IoSession targetSession = pushKeyItem.getSession();

		// Delivery happens only for a live session; a null or disconnected session just has its
		// registry entry removed.
		if (targetSession != null && targetSession.isConnected()) {
			List<PushItem> incompletedDataListInMemory = null;
			List<PushItem> incompletedDataListInDB = null;
			PushItemSearch search = null;
			try {
				//1. DB로부터 PushItem 페이지 단위 조회 후, 
				//2. 처리상태를 미확인(NO_ACK)으로 변경, 
				//3. 단말 전송
				search = databaseMediator.getPushItemSizeByPushKey(pushKey, pagingSize);
				int pushDataValidPeriod = getPushSearchPeriod(pushKeyItem.getSvcName());
				search.setPushDataValidPeriod(pushDataValidPeriod);

				// moreSearch is raised only when the database holds items for this key; with zero
				// items the loop body runs once and the fetched list is kept for merging.
				if (search.getTotalSize() > 0) {
					search.setMoreSearch(true);
				}
				// A page fetched while moreSearch is still true is pushed right away; the page
				// fetched on the pass where the search reports no more is kept and merged with the
				// in-memory items below.
				do {
					incompletedDataListInDB = cache.getPushItemsFromDbByPushKey(pushKey, search);
					if (search.isMoreSearch()) {
						sentCnt += incompletedDataListInDB.size();
						// The boxed version is unboxed to short here, so a null version throws
						// NullPointerException and takes the error path.
						pushItemInDB(targetSession, incompletedDataListInDB, pushKey, version);
						incompletedDataListInDB = null;
					}
				} while (search.isMoreSearch());

				incompletedDataListInMemory = cache.getPushItemsFromPushItemBoxCacheByPushKey(pushKey);

				if (incompletedDataListInDB != null && !incompletedDataListInDB.isEmpty()) {
					sentCnt += incompletedDataListInDB.size();
				}
				
				if (incompletedDataListInMemory != null && !incompletedDataListInMemory.isEmpty()) {
					sentCnt += incompletedDataListInMemory.size();
				}

				pushItemInMemory(pushKeyItem, incompletedDataListInMemory, incompletedDataListInDB);

				cache.removeSentMessagesByPushKey(pushKey);
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error("PushSearchList", e);
				// Flags the failure so the check below closes the session; if the size lookup
				// itself failed, search stays null and the session is closed too.
				if (search != null) {
					search.setSearchError(true);
					search.setMoreSearch(false);
				}
			}
			//조회/전송이 정상 완료된 경우에만 단말 세션을 사용 가능 상태로 변경, 실패 시 세션 종료
			if (search != null && !search.isSearchError()) {
				changeSessionAvailability(pushKey);
			} else {
				targetSession.close(true);
				removeLocalSession(pushKey);
			}
			search = null;
			incompletedDataListInMemory = null;
			incompletedDataListInDB = null;
		} else {
			if (targetSession == null) {
				LOGGER.info(pushKey + " getPushItemList : session null");
			} else if (targetSession != null) {
				LOGGER.info(pushKey + " getPushItemList : session not connected");
			}
			removeLocalSession(pushKey);
		}
		pushKeyItem = null;
		w.stop();
	}
	
	/**
	 * Builds the key from the lower-cased service name, for example "Mail" gives
	 * "mail.pse.pushDataValidPeriod"; any failure, including a missing key or a null name, yields
	 * 7.
	 */
	private int getPushSearchPeriod(String serviceName) {
		int period = 0;
		try {
			period = context.getValue(serviceName.toLowerCase() + ".pse.pushDataValidPeriod", Integer.class);
		} catch (Exception e) {
			period = 7;
		}
		return period;
	}

	/**
	 * Puts the database items first and the memory items second in one list, then marks both
	 * groups NO_ACK in their own stores before pushing. An empty merged list is logged as IGNORED
	 * and nothing is sent, though a response is still built.
	 */
	private void pushItemInMemory(PersistentPrivatePushKey pushKeyItem, List<PushItem> incompletedDataListInMemory,
			List<PushItem> incompletedDataListInDB)
			throws Exception {
		String pushKey = pushKeyItem.getPrivatePushKey();
		Short version = pushKeyItem.getVersion();
		String uuid = pushKeyItem.getUuid();
		IoSession targetSession = pushKeyItem.getSession();
		List<PushItem> mergedList = new ArrayList<PushItem>();
		
		if (incompletedDataListInDB != null && !incompletedDataListInDB.isEmpty()) {
			mergedList.addAll(incompletedDataListInDB);
		}
		
		if (incompletedDataListInMemory != null && !incompletedDataListInMemory.isEmpty()) {
			mergedList.addAll(incompletedDataListInMemory);
		}
		// Summary counts are taken over the merged list, so they cover both sources together.
		List<SummaryCnt> summaryCntList = cache.getSummaryCntByPushKey(mergedList);
		//전송 데이터 ( TasResponse ) 만들기
		TasResponse response = Transformer.transform(mergedList, summaryCntList, intSummaryCriteriaCnt, version.shortValue());

		if (incompletedDataListInDB != null && !incompletedDataListInDB.isEmpty()) {
			cache.updateMessagePpcStatusInPersistent(incompletedDataListInDB, PushStatus.NO_ACK.getCode());
		}
		
		if (incompletedDataListInMemory != null && !incompletedDataListInMemory.isEmpty()) {
			cache.updateMessagesPpcStatus(CacheType.PUSH_ITEM_CACHE, pushKey, incompletedDataListInMemory,
					PushStatus.NO_ACK.getCode());
		}

		if (mergedList.size() > 0) {
			pushService.pushItem(pushKey, response, targetSession);
			LOGGER.info("[PUSH][{PRIVATE:" 
			+ "SENT" + "{PK:" + pushKey + "}" 
			+ "{UNDELIVERED_DATA:" + mergedList.size() 
			+ "}}]");
		} else {
			LOGGER.info("[PUSH][{PRIVATE:" 
			+ "IGNORED" + "{PK:" + pushKey + "}" 
			+ "{UNDELIVERED_DATA:" + mergedList.size() 
			+ "}}]");
		}
		
		mergedList = null;
		summaryCntList = null;
		response = null;
	}

	/**
	 * Sends a single database page; its status is set to NO_ACK before the push, so if the push
	 * fails the items stay NO_ACK.
	 */
	private void pushItemInDB(IoSession targetSession, List<PushItem> incompletedDataListInDB, String pushKey,
			short version)
			throws Exception {
			List<SummaryCnt> summaryCntList = cache.getSummaryCntByPushKey(incompletedDataListInDB);
			TasResponse response = Transformer.transform(incompletedDataListInDB, summaryCntList, intSummaryCriteriaCnt,
					version);
			cache.updateMessagePpcStatusInPersistent(incompletedDataListInDB, PushStatus.NO_ACK.getCode());
		pushService.pushItem(pushKey, response, targetSession);

		summaryCntList = null;
		response = null;
	}

	public boolean getActive() {
		return active;
	}

	public boolean getWait() {
		return isWaited;
	}

	/**
	 * Only an entry still registered is marked available; one removed meanwhile is left absent.
	 */
	private void changeSessionAvailability(String pushKey) {

		if (sessionRepo.exist(pushKey)) {
			sessionRepo.changeAvailable(pushKey, true);
		}
	}

	private void removeLocalSession(String pushKey) {
		sessionRepo.removeSession(pushKey);
	}
}
