/*
 * Sorts a batch of push items into three delivery paths and hands each one on. handler walks the
 * list once, setting each item's PPC, GCM and APNS status, trimming keys and refreshing the item
 * in the push item cache. When no channel took an item, it also passes that item to the database
 * agent through the cache. After the loop, the GCM and APNS batches go to the queues that init
 * read from the server context, and the PPC batch goes to PrivatePushService through either push
 * or noPush. One PushItem object can sit in several batches at once, so a status set here is seen
 * by every path.
 */
package com.telvetia.pushserver.core.queue.listener.handler;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.queue.ApnsPushItemQueue;
import com.telvetia.pushserver.core.queue.GcmPushItemQueue;
import com.telvetia.pushserver.core.queue.item.PushItemList;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.service.PrivatePushService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PushItemServiceHandler {

    /**
     * Named by the string push rather than by class, so output from here goes to the logger
     * category called push.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("push");     
    
    @Resource
    private PushCache pushCacheManager;    
    
    @Resource
    private DatabaseMediator databaseMediator;
    
    @Resource
    private PrivatePushService privatePushService;
    
    @Resource
    private PushServerContext context;
    
    /**
     * Both queues come from PushServerContext in init rather than by injection, so handler and the
     * put methods need init to have run first.
     */
    private ApnsPushItemQueue apnsQueue;
    
    private GcmPushItemQueue gcmQueue;   

    
    @PostConstruct
    public void init() {
        this.apnsQueue = context.getApnsPushItemQueue();
        this.gcmQueue = context.getGcmPushItemQueue();
    }
    
    public void handler(String pushKey, List<PushItem> pushItemList, boolean selfContained) throws PlatformException {
        
        // These lists hold references, so the same PushItem can be in the PPC, GCM and APNS lists
        // at once.
        List<PushItem> pushItemsForPrivate = new ArrayList<PushItem>();
        List<PushItem> pushItemsForGcm = new ArrayList<PushItem>();
        List<PushItem> pushItemsForApns = new ArrayList<PushItem>();

		/* payload에 TION_GCM_TEST가 포함된 경우 실제 푸시를 하지 않음 */
		boolean lastProcess = false;	// 모든 pushKey가 없을 경우에는 database agent에 넘겨야 하기 때문
		// Overwritten on every pass of the loop, so after the loop it reflects only the last
		// item's payload.
		boolean bGWtest = false;
        int i = 0;
        for(PushItem pushItem : pushItemList) {
			LOGGER.debug("PushItem["+i+"].toPpc : [" + pushItem.getToPpc() + "]");
			LOGGER.debug("PushItem["+i+"].toGcm : [" + pushItem.getToGcm() + "]");
			LOGGER.debug("PushItem["+i+"].toApns : [" + pushItem.getToApns() + "]");
			LOGGER.debug("PushItem["+i+"].ppcPushStatus : [" + pushItem.getPpcPushStatus() + "]");
			LOGGER.debug("PushItem["+i+"].gcmPushStatus : [" + pushItem.getGcmPushStatus() + "]");
			LOGGER.debug("PushItem["+i+"].apnsPushStatus : [" + pushItem.getApnsPushStatus() + "]");
			LOGGER.debug("PushItem["+i+"].payload : [" + pushItem.getPayload() + "]");

            // The flag is cleared before the item is passed to insertPushDeviceStatusWithPushItem,
            // so that call sees it as false.
            if(!selfContained && pushItem.isDelegated()) {
                pushItem.setDelegated(false);
                this.databaseMediator.insertPushDeviceStatusWithPushItem(pushItem);
            }

			// PPC Push
			if (pushItem.getToPpc().equalsIgnoreCase("Y") && pushItem.getPpcPushStatus() == PushStatus.READY.getCode()) {
				// isBlank treats null, empty and whitespace-only keys as missing, and those fall
				// to PUSH_KEY_EMPTY below. The checks above call equalsIgnoreCase on getToPpc,
				// getToGcm and getToApns, so those must be non-null.
				if (!StringUtils.isBlank(pushItem.getPpcPushKey())) {
					// The trimmed key is written back onto the item, so every batch that later
					// holds this item sees the trimmed value.
					pushItem.setPpcPushKey(pushItem.getPpcPushKey().trim());

					// When not self-contained, both modes record NO_FOUND_PUSH_KEY_MEMORY. Only a
					// self-contained call gets the mode-specific SENT status: mode 1 gets its own
					// code, and any other mode takes the mode 0 code.
					if (pushItem.getPpcMode() == 1) {
						if (selfContained == false) {
							// 푸시 키 없음
							pushItem.setPpcPushStatus(PushStatus.NO_FOUND_PUSH_KEY_MEMORY.getCode());
                        } else {
							// PPC Push 상태가 안드로이드 Push 전송 단계로 변경되었음
							pushItem.setPpcPushStatus(PushStatus.SENT_TO_PUSH_SERVICE_PPC_MODE_1.getCode());
                        }
					} else {
						if(!selfContained) {
							pushItem.setPpcPushStatus(PushStatus.NO_FOUND_PUSH_KEY_MEMORY.getCode());		// 푸시 키 없음
                        } else {
							// PPC Push 상태가 안드로이드 Push 전송 단계로 변경되었음
							pushItem.setPpcPushStatus(PushStatus.SENT_TO_PUSH_SERVICE_PPC_MODE_0.getCode());
                        }
                    }

					// Both branches add the item and clear lastProcess, so any item with a PPC key
					// joins the PPC batch whatever selfContained is. selfContained only decides
					// between push and noPush below.
					if(selfContained) {
						pushItemsForPrivate.add(pushItem);
						lastProcess = false;
					} else {
						pushItemsForPrivate.add(pushItem);
						lastProcess = false;
					}
				} else {
					pushItem.setPpcPushStatus(PushStatus.PUSH_KEY_EMPTY.getCode());		// 푸시 키 없음
					lastProcess = true;
				}
			} else {
				// Reached when toPpc is not Y or the PPC status is not READY. The item is marked
				// as not sent over PPC and starts out counted as taken by no channel.
				pushItem.setPpcSendYn(false); // PPC로 전송하지 않음
				lastProcess = true;
			}

			// GCM Push
			if(pushItem.getToGcm().equalsIgnoreCase("Y") &&
				// GCM보낼차례 혹은 재전송(3001~3999)
				(pushItem.getGcmPushStatus() == PushStatus.READY.getCode() || (pushItem.getGcmPushStatus() > 3000 && pushItem.getGcmPushStatus() < 4000))) {
				// Reached for READY or a retry status: for example, 3500 passes, while 3000 and
				// 4000 do not. A usable key then sets the status to the same SENT code that PPC
				// mode 0 uses.
				if (!StringUtils.isBlank(pushItem.getGcmPushKey())) {
					pushItem.setGcmPushKey(pushItem.getGcmPushKey().trim());

					// Push 상태가 GCM Push 전송 단계로 변경되었음
					pushItem.setGcmPushStatus(PushStatus.SENT_TO_PUSH_SERVICE_PPC_MODE_0.getCode());

					pushItemsForGcm.add(pushItem);
					lastProcess = false;
				} else {
					pushItem.setGcmPushStatus(PushStatus.PUSH_KEY_EMPTY.getCode());		// 토큰 키 없음
				}
			}

			// APNS Push
			if(pushItem.getToApns().equalsIgnoreCase("Y") &&
				// APNS보낼 차례 혹은 재전송(2001~2999)
				(pushItem.getApnsPushStatus() == PushStatus.READY.getCode() || (pushItem.getApnsPushStatus() > 2000 && pushItem.getApnsPushStatus() < 3000))) {
				// The retry range is exclusive at both ends: 2001 and 2999 pass, while 2000 and
				// 3000 do not.
				if (!StringUtils.isBlank(pushItem.getApnsPushKey())) {
					pushItem.setApnsPushKey(pushItem.getApnsPushKey().trim());

					// Push 상태가 애플 Push 전송 단계로 변경되었음
					pushItem.setApnsPushStatus(PushStatus.SENT_TO_PUSH_SERVICE_PPC_MODE_0.getCode());

					pushItemsForApns.add(pushItem);
					lastProcess = false;
				} else {
					pushItem.setApnsPushStatus(PushStatus.PUSH_KEY_EMPTY.getCode());		// 토큰 키 없음
				}
			}
			
			// 푸시메세지 정보를 캐시에 갱신
			this.pushCacheManager.updateMessageToOnlyCache(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);

			// 모든 pushKey가 없을 경우 진행
            if(lastProcess) {
                // lastProcess stays true only when no channel took this item. A blank GCM or APNS
                // key leaves it as it was, so a channel that took the item reports it itself.
                pushCacheManager.notifyToDBAgent(CacheType.PUSH_ITEM_CACHE, pushItem.getDeviceMessageUuid(), pushItem);
            }

			// A null payload counts as having no marker. Only the presence of the substring
			// matters, not where it appears.
			bGWtest = ((pushItem.getPayload() != null && pushItem.getPayload().indexOf("TION_GCM_TEST") >= 0) ? true : false);
			i++;
        }
		LOGGER.debug("----------------------------------------------------------------------------------------");

        
        // compose GcmItems
        if(pushItemsForGcm.size() > 0) {
			LOGGER.debug("pushItemsForGcm Count : [" + pushItemsForGcm.size() + "]");
            // GCM is queued before APNS. If putGcmPushItems throws, the APNS batch and the PPC
            // call below are skipped and the exception leaves handler.
            putGcmPushItems(pushItemsForGcm);
        }
        
        if(pushItemsForApns.size() > 0) {
			LOGGER.debug("pushItemsForApns Count : [" + pushItemsForApns.size() + "]");
            putApnsPushItems(pushItemsForApns);
        }

		LOGGER.debug("pushItemsForPrivate Count : [" + pushItemsForPrivate.size() + "]");
        
        // With selfContained true and items A (plain payload) then B (payload with the marker),
        // bGWtest ends true and the whole PPC batch goes to noPush. In the reverse order it goes
        // to push. An empty input list still makes one call, with an empty batch.
        if(selfContained) {
			/* payload에 TION_GCM_TEST가 포함된 경우 실제 푸시를 하지 않음 */
			if(bGWtest == false) {
				this.privatePushService.push(pushKey, pushItemsForPrivate);
			} else {
				this.privatePushService.noPush(pushKey, pushItemsForPrivate);
			}
		} else {
			this.privatePushService.noPush(pushKey, pushItemsForPrivate);
		}

    }
    
    public void putGcmPushItems(List<PushItem> gcmItemList) throws PlatformException {
        try {
        	// The list is wrapped in a PushItemList and added to the request queue before the
        	// service is woken, so the batch is already queued when notifyService runs.
        	this.gcmQueue.putQueueItemRequest(new PushItemList(gcmItemList));
			// notifyService runs while holding the request queue object's monitor. Java's notify
			// on an object requires that object's monitor to be held.
			synchronized (this.gcmQueue.getQueueItemRequestQueue()) {
				this.gcmQueue.notifyService();
			}
        } catch(PlatformException e) {
        	LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Same steps as putGcmPushItems, against the APNS queue.
     */
    public void putApnsPushItems(List<PushItem> apnsItemList) throws PlatformException {
        try {
        	this.apnsQueue.putQueueItemRequest(new PushItemList(apnsItemList));
			synchronized (this.apnsQueue.getQueueItemRequestQueue()) {
				this.apnsQueue.notifyService();
			}
        } catch(PlatformException e) {
        	LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }    
}
