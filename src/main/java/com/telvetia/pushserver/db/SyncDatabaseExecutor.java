package com.telvetia.pushserver.db;

import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.constant.NotiMsgType;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dao.PushDao;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.dao.ManagementDao;
import com.telvetia.pushserver.db.queue.PushKeyItem;
import com.telvetia.pushserver.dto.ServiceConfDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 푸시 관련 DB 작업을 동기적으로 수행한다.
 */
@Component
public class SyncDatabaseExecutor {
    /**
     * Logs under the name "db" rather than this class name, so logging configuration must address
     * that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("db");
    /**
     * Injected by bean name. Every method fetches its mapper from this one session on each call.
     */
    @Resource(name = "sqlSession")
    private SqlSession sqlSession;
    /**
     * Read only by the two private data-insert methods, to choose between the map statement and
     * the item statement.
     */
    @Value("${database.name}")
    private String dbName;

    /**
     * 푸쉬 아이템들을 저장한다.
     * @param pushItems the push items
     */
    @Transactional
    public void insertPushItems(PushItem[] pushItems) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        List<PushItem> written = new ArrayList<PushItem>();

        // Exceptions are logged and rethrown, so the transaction rolls back every row of this call
        // and the caller sees the failure.
        try {
            // The first exception ends the whole loop. Items after the failing one are not
            // attempted in this call and stay not inserted.
            for (int i = 0; i < pushItems.length; i++) {
                PushItem pushItem = pushItems[i];
                if (pushItem.isInserted()) {
                    continue;
                }
                written.add(pushItem);

                // NPush items skip the group and data rows and get only device and status rows.
                // For other items the group row is written before the data row.
                if (!pushItem.isNPushItem()) {
                    LOGGER.info("[PushDao][insertPushGroup][PushItem]");
                    pushDao.insertPushGroup(pushItem);
                }

                if (!pushItem.isNPushItem()) {
                    insertPushData(pushDao, pushItem);
                }

                LOGGER.info("[PushDao][insertPushDevice][PushItem]");
                pushDao.insertPushDevice(pushItem);

                // Delegated items and channels already at SUCCESS get no progress row; a
                // successful channel is recorded through the Success methods instead. The progress
                // flag stops a second row when the item is retried. The flag is compared with
                // equalsIgnoreCase, so "y" counts too, and a null value throws and is caught
                // below.
                if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isPpcProgressInserted() && pushItem.getPpcPushStatus() != PushStatus.SUCCESS.getCode()) {
                    LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
                    pushDao.insertPrivatePushStatus(pushItem);
                    pushItem.setPpcProgressInserted(true);
                }

                if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isGcmProgressInserted() && pushItem.getGcmPushStatus() != PushStatus.SUCCESS.getCode()) {
                    LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
                    pushDao.insertGcmPushStatus(pushItem);
                    pushItem.setGcmProgressInserted(true);
                }

                if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isApnsProgressInserted() && pushItem.getApnsPushStatus() != PushStatus.SUCCESS.getCode()) {
                    LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
                    pushDao.insertApnsPushStatus(pushItem);
                    pushItem.setApnsProgressInserted(true);
                }

                // Set only after every step for this item has succeeded. If a step throws, the
                // rows of this call are rolled back and the flags of its items cleared, so the next
                // call starts them again from the group insert.
                pushItem.setInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            for (PushItem pushItem : written) {
                clearInserted(pushItem);
            }
            throw ex;
        }
    }

    /**
     * 메신저메시지 푸시 아이템들을 저장한다. Insert to Messsage Push Item, Push Group, Push Data, Push Device, Push
     * Status
     *
     * @param messagePushItem the message push item
     */
    @Transactional
    public void insertMessagePushItem(MessagePushItem messagePushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Checked for the message as a whole. It is set only at the end, so a failure anywhere
            // leaves it unset.
            if (messagePushItem.isInserted()) return;

            LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
            pushDao.insertPushGroupWithMessagePushItem(messagePushItem);

            insertPushDataWithMessagePushItem(pushDao, messagePushItem);

            // Device and status rows are written once per contained item, while group and data
            // rows are written once for the whole message.
            for (PushItem pushItem : messagePushItem.getPushItems()) {
                LOGGER.info("[PushDao][insertPushDevice][PushItem]");
                pushDao.insertPushDevice(pushItem);
                // Set as soon as the device row is written, before its status rows. The device
                // insert is not guarded by this flag. A failure rolls back all rows of the message
                // and clears these flags, so a retry writes each row once.
                pushItem.setInserted(true);

                // Unlike insertPushItems, this path does not check the channel status. An item
                // already at SUCCESS still gets a progress row here.
                if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isPpcProgressInserted() && !pushItem.isDelegated()) {
                    LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
                    pushDao.insertPrivatePushStatus(pushItem);
                    pushItem.setPpcProgressInserted(true);
                }

                if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isGcmProgressInserted() && !pushItem.isDelegated()) {
                    LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
                    pushDao.insertGcmPushStatus(pushItem);
                    pushItem.setGcmProgressInserted(true);
                }

                if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isApnsProgressInserted() && !pushItem.isDelegated()) {
                    LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
                    pushDao.insertApnsPushStatus(pushItem);
                    pushItem.setApnsProgressInserted(true);
                }
            }

            messagePushItem.setInserted(true);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            for (PushItem pushItem : messagePushItem.getPushItems()) {
                clearInserted(pushItem);
            }
            throw ex;
        }
    }

    /**
     * 메신저메시지 푸시 아이템 그룹을 저장한다.
     * @param messagePushItem the message push item
     */
    @Transactional
    public void insertPushGroupWithMessagePushItem(MessagePushItem messagePushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
            pushDao.insertPushGroupWithMessagePushItem(messagePushItem);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 아이템 그룹을 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushGroupWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            LOGGER.info("[PushDao][insertPushGroup][PushItem]");
            // These single-table wrappers neither read nor set the inserted flag. If
            // insertPushItem later handles the same item, it writes this row again.
            pushDao.insertPushGroup(pushItem);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * Insert to Push Data
     *
     * @param messagePushItem the Message push item
     */
    @Transactional
    public void insertPushDataWithMessagePushItem(MessagePushItem messagePushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            insertPushDataWithMessagePushItem(pushDao, messagePushItem);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * Insert to Push Data
     *
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDataWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            insertPushData(pushDao, pushItem);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 디바이스아이템을 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            LOGGER.info("[PushDao][insertPushDevice][PushItem]");
            pushDao.insertPushDevice(pushItem);
            // Once this flag is set, insertPushItem and insertPushItems return at once for the
            // item. Its group, data and status rows are then not written through them.
            pushItem.setInserted(true);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 PPC로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDevicePpcStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Only for items not from ActiveMQ; the ForActivemq variant covers the rest, so for
            // one item at most one of the pair writes. The progress flag is set but not checked,
            // so each call that passes the condition adds another row.
            if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isFromActivemq() && pushItem.getPpcPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
                pushDao.insertPrivatePushStatus(pushItem);
                pushItem.setPpcProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * Activemq 모듈에서 사용하는 푸시 PPC로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDevicePpcStatusWithPushItemForActivemq(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Mirror of insertPushDevicePpcStatusWithPushItem for items from ActiveMQ, with the
            // same unchecked progress flag.
            if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.isFromActivemq() && pushItem.getPpcPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
                pushDao.insertPrivatePushStatus(pushItem);
                pushItem.setPpcProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 GCM로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceGcmStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Same ActiveMQ split and unchecked progress flag as the PPC variant.
            if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isFromActivemq() && pushItem.getGcmPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
                pushDao.insertGcmPushStatus(pushItem);
                pushItem.setGcmProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * Activemq 모듈에서 사용하는 푸시 GCM로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceGcmStatusWithPushItemForActivemq(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.isFromActivemq() && pushItem.getGcmPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
                pushDao.insertGcmPushStatus(pushItem);
                pushItem.setGcmProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 APNS로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceApnsStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Same ActiveMQ split and unchecked progress flag as the PPC variant.
            if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isFromActivemq() && pushItem.getApnsPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
                pushDao.insertApnsPushStatus(pushItem);
                pushItem.setApnsProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * Activemq 모듈에서 사용하는 푸시 APNS로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceApnsStatusWithPushItemForActivemq(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.isFromActivemq() && pushItem.getApnsPushStatus() != PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
                pushDao.insertApnsPushStatus(pushItem);
                pushItem.setApnsProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 SUCCESS PPC로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceSuccessPpcStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Only channels already at SUCCESS pass. The success flag is set but not read here, so
            // repeated calls write repeated rows.
            if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertPrivatePushSuccessStatus][PushItem]");
                pushDao.insertPrivatePushSuccessStatus(pushItem);
                pushItem.setPpcSuccessInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 SUCCESS GCM로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceSuccessGcmStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertGcmPushSuccessStatus][PushItem]");
                pushDao.insertGcmPushSuccessStatus(pushItem);
                pushItem.setGcmSuccessInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 SUCCESS APNS로그를 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushDeviceSuccessApnsStatusWithPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode()) {
                LOGGER.info("[PushDao][insertApnsPushSuccessStatus][PushItem]");
                pushDao.insertApnsPushSuccessStatus(pushItem);
                pushItem.setApnsSuccessInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 푸시 아이템을 저장한다.
     * @param pushItem the push item
     */
    @Transactional
    public void insertPushItem(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            if (pushItem.isInserted()) return;
            // The flag is set before any insert runs. If a step below fails, the rows are rolled
            // back and the flags cleared, so a later call writes the item again.
            pushItem.setInserted(true);

            if (!pushItem.isNPushItem()) {
                LOGGER.info("[PushDao][insertPushGroup][PushItem]");
                pushDao.insertPushGroup(pushItem);
            }

            if (!pushItem.isNPushItem()) {
                insertPushData(pushDao, pushItem);
            }

            LOGGER.info("[PushDao][insertPushDevice][INSERT][PushItem]");
            pushDao.insertPushDevice(pushItem);

            // As in insertMessagePushItem, the channel status is not checked, so a channel already
            // at SUCCESS still gets a progress row.
            if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isPpcProgressInserted() && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
                pushDao.insertPrivatePushStatus(pushItem);
                pushItem.setPpcProgressInserted(true);
            }

            if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isGcmProgressInserted() && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
                pushDao.insertGcmPushStatus(pushItem);
                pushItem.setGcmProgressInserted(true);
            }

            if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isApnsProgressInserted() && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
                pushDao.insertApnsPushStatus(pushItem);
                pushItem.setApnsProgressInserted(true);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            clearInserted(pushItem);
            throw ex;
        }
    }

    /**
     * 발송한 푸시메시지의 디바이스 처리결과를 별도의 테이블에 업데이트한다.
     * @param pushItem the push item
     */
    @Transactional
    public void updatePushItems(PushItem pushItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);

        try {
            // Updates every channel marked "Y" for a non-delegated item, without checking the
            // progress flags. A channel whose progress row was never inserted is still sent an
            // update.
            if (pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][updatePrivatePushStatus][PushItem]");
                pushDao.updatePrivatePushStatus(pushItem);
            }

            if (pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][updateGcmPushStatus][PushItem]");
                pushDao.updateGcmPushStatus(pushItem);
            }

            if (pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated()) {
                LOGGER.info("[PushDao][updateApnsPushStatus][PushItem]");
                pushDao.updateApnsPushStatus(pushItem);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 설정된 Auth정보를 조회한다.
     */
    public List<AuthValues> getAuthValues() {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getAuthValues][]");
        return pushDao.getAuthValues();
    }

    /**
     * 서비스명별 푸쉬 디바이스 등록 사용현황을 반환한다.
     *
     * @return Map 목록
     */
    public List<Map<String, Object>> getDeviceUsedByServiceName() {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getDeviceUsedCntByServiceName][]");
        return pushDao.getDeviceUsedCntByServiceName();
    }

    /**
     * 메시지 UUID에 의한 PushItem 조회
     * @param messageUuid
     * @return messageUuid에 해당하는 PushItem
     */
    public PushItem getPushStatus(String messageUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushStatus][String]");
        return pushDao.getPushStatus(messageUuid);
    }

    /**
     * PushGroupKey에 의한 PushItemList 조회
     *
     * @param pushGroupKey
     * @return pushGroupKey에 해당하는 PushItem
     */
    public List<PushItem> getPushStatusWithPushGroupKey(String pushGroupKey) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushStatusWithPushGroupKey][String]");
        return pushDao.getPushStatusWithPushGroupKey(pushGroupKey);
    }


    /**
     * MessageUuids IN 에 의한 PushItemList 조회
     *
     * @param messageUuids
     * @return messageUuids IN 에 해당하는 PushItem List 배열
     */
    public List<PushItem> getPushStatusByMessageUuids(List<String> messageUuids) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushStatusByMessageUuids][List<String>]");
        return pushDao.getPushStatusByMessageUuids(messageUuids);
    }

    /**
     * 메시지 UUID에 의한 PushItem(PPC) 조회
     * @param messageUuid
     * @return messageUuid에 해당하는 PushItem
     */
    public PushItem getPushPpcStatus(String messageUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushPpcStatus][String]");
        return pushDao.getPushPpcStatus(messageUuid);
    }

    /**
     * 메시지 UUID에 의한 PushItem(GCM) 조회
     * @param messageUuid
     * @return messageUuid에 해당하는 PushItem
     */
    public PushItem getPushGcmStatus(String messageUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushGcmStatus][String]");
        return pushDao.getPushGcmStatus(messageUuid);
    }

    /**
     * 메시지 UUID에 의한 PushItem(APNS) 조회
     * @param messageUuid
     * @return messageUuid에 해당하는 PushItem
     */
    public PushItem getPushApnsStatus(String messageUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushApnsStatus][String]");
        return pushDao.getPushApnsStatus(messageUuid);
    }

    /**
     * 메시지 UUID에 의한 PushItem 조회
     * @param messageUuid
     * @return messageUuid에 해당하는 PushItem
     */
    public PushItem getPushItem(String messageUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushItem][String]");
        return pushDao.getPushItem(messageUuid);
    }

    /**
     * 푸시 키를 등록한다.
     * @param pushKeyItem the push key
     */
    @Transactional
    public void insertPrivatePushKey(PushKeyItem pushKeyItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][insertPushKeyMap][PushKeyItem]");
        // Unlike the push item inserts, the key, server and relationship writes have no try/catch,
        // so their exceptions reach the caller.
        pushDao.insertPushKeyMap(pushKeyItem);
    }

    /**
     * 푸시 키를 갱신한다.
     *
     * @param pushKeyItem the push key
     */
    @Transactional
    public void updateGcmApnsKey(PushKeyItem pushKeyItem) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][updatePushKeyMap][PushKeyItem]");
        pushDao.updatePushKeyMap(pushKeyItem);
    }

    /**
     * 푸쉬키항목을 검색한다.
     *
     * @return the push key
     */
    public PushKeyItem getPushKey(String pushKey) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushKeyByPushKey][String]");
        // The mapper returns the core PushKeyItem, which is wrapped in the queue package's
        // PushKeyItem of the same simple name. A null result stays null.
        com.telvetia.pushserver.core.key.PushKeyItem key = pushDao.getPushKeyByPushKey(pushKey);

        if (null != key) {
            return new PushKeyItem(key);
        }

        return null;
    }

    /**
     * 푸쉬키항목을 검색한다.
     *
     * @param deviceUuid
     * @return the push key
     */
    public PushKeyItem getPushKeyByDeviceUuid(String deviceUuid) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushKeyByDeviceUuid][String]");
        com.telvetia.pushserver.core.key.PushKeyItem key = pushDao.getPushKeyByDeviceUuid(deviceUuid);

        if (null != key) {
            return new PushKeyItem(key);
        }

        return null;
    }

    /**
     * 푸쉬키항목들을 검색한다.
     *
     * @return the push key
     */
    public List<PushKeyItem> getPushKeyMaps() {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getPushKeyMaps][]");
        List<com.telvetia.pushserver.core.key.PushKeyItem> keyList = pushDao.getPushKeyMaps();

        List<PushKeyItem> itemsList = new ArrayList<PushKeyItem>();
        for (com.telvetia.pushserver.core.key.PushKeyItem item : keyList) {
            // Null elements from the mapper are dropped, and an empty list gives an empty result.
            // A null keyList makes the loop throw NullPointerException.
            if (null != item) {
                itemsList.add(new PushKeyItem(item));
            }
        }
        return itemsList;
    }

    /**
     * 전달된 PPC key에 해당하는 현재 Deliver 되지 않은 메시지 배열을 반환한다.
     *
     * @param pushKey
     * @return PushItem Array
     */
    public List<PushItem> getPpcItemListByPushKey(int systemRegId, String pushKey, String lastSearchId, int pageSize, int pushDataValidPeriod) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        // Map keys must match the parameter names in the mapper statement. lastSearchId is passed
        // under "lastDeviceId" and is used together with pageSize.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("systemId", systemRegId);
        param.put("ppcPushKey", pushKey);
        param.put("lastDeviceId", lastSearchId);
        param.put("pageSize", pageSize);
        param.put("pushDataValidPeriod", pushDataValidPeriod);
        LOGGER.info("[PushDao][getPpcItemListByPushKey][HashMap]");
        return pushDao.getPpcItemListByPushKey(param);
    }


    /**
     * 전달된 PPC key에 해당하는 현재 Deliver 되지 않은 메시지들중 다른 서버 Registration Id 가 설정되지 않은 메시지들의 목록을 리턴한다
     *
     * @param pushKey, systemRegId, pushDataValidPeriod
     * @return PushItem List
     */
    public List<PushItem> getPpcItemListNotYetMovedToOtherServerByPushKey(int systemRegId, String pushKey, int pushDataValidPeriod) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("ppcPushKey", pushKey);
        param.put("systemId", systemRegId);
        param.put("pushDataValidPeriod", pushDataValidPeriod);

        LOGGER.info("[PushDao][getPpcItemListNotYetMovedToOtherServerByPushKey][HashMap]");
        return pushDao.getPpcItemListNotYetMovedToOtherServerByPushKey(param);
    }


    /**
     * 전달된 PPC key에 해당하는 현재 메시지 중 특정 UUID 목록에 포함된는 메시지들만 Deliver 되지 않은 메시지를 반환한다.
     *
     * @param pushKey
     * @param deviceMessageUuids
     * @return PushItem Array
     */
    @Deprecated
    public List<PushItem> getPpcItemListByPushKey(int systemRegId, String pushKey, List<String> deviceMessageUuids, String lastSearchId, int pageSize, int pushDataValidPeriod) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("ppcPushKey", pushKey);
        // This key is in a different naming style from the others in the map and must match the
        // mapper statement exactly.
        param.put("DEVICE_MESSAGE_UUIDS", deviceMessageUuids);
        param.put("lastDeviceId", lastSearchId);
        param.put("pageSize", pageSize);
        param.put("pushDataValidPeriod", pushDataValidPeriod);
        LOGGER.info("[PushDao][getPpcItemListByPushKeyWithMap][HashMap]");
        return pushDao.getPpcItemListByPushKeyWithMap(param);
    }

    /**
     * 전달된 PPC key에 해당하는 메시지 Array size를 반환한다.
     *
     * @param pushKey
     * @return PushItem size
     */
    public PushItemSearch getPushItemSizeByPushKey(String pushKey, int pageSize) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("ppcPushKey", pushKey);
        param.put("pageSize", pageSize);
        LOGGER.info("[PushDao][getPushItemSizeByPushKey][HashMap]");
        return pushDao.getPushItemSizeByPushKey(param);
    }

    /**
     * 전달된 PPC key에 해당하는 디바이스 키가 존재하면 true, 없으면 false를 반환한다.
     *
     * @param pushKey
     * @return boolean
     */
    public boolean pushKeyExists(String pushKey) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][pushKeyExists][String]");
        return pushDao.pushKeyExists(pushKey);
    }

    /**
     * 서비스명에서 푸시키를 사용할 수 있는지 확인한다.
     *
     * @param serviceName, pushKey
     * @return boolean
     */
    public boolean checkPushKeyAvailableInServiceName(String serviceName, String pushKey) {

        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>(2);
        param.put("pushReceiver", serviceName);
        param.put("privatePushKey", pushKey);
        LOGGER.info("[PushDao][checkPushKeyAvailableInServiceName][HashMap]");
        return pushDao.checkPushKeyAvailableInServiceName(param);
    }


    /**
     * 서버정보를 저장한다.
     *
     * @param systemId, ip, port
     */
    @Transactional
    public void insertServerInfo(String systemId, String ip, String port) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("SYSTEM_ID", systemId);
        param.put("IP", ip);
        param.put("PORT", port);
        LOGGER.info("[PushDao][insertPushServerInfo][HashMap]");
        pushDao.insertPushServerInfo(param);
    }

    /**
     * 서버정보를 업데이트한다.
     *
     * @param systemId, ip, port
     */
    @Transactional
    public void updateServerInfo(String systemId, String ip, String port) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("SYSTEM_ID", systemId);
        param.put("IP", ip);
        param.put("PORT", port);
        // This method always writes STATUS 10. Any other status goes through
        // updateServerStatusInfo.
        param.put("STATUS", 10);
        LOGGER.info("[PushDao][updatePushServerInfo][HashMap]");
        pushDao.updatePushServerInfo(param);
    }

    /**
     * 서버정보 상태를 업데이트한다.
     *
     * @param systemId, status
     */
    @Transactional
    public void updateServerStatusInfo(String systemId, int status) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("SYSTEM_ID", systemId);
        param.put("STATUS", status);
        LOGGER.info("[PushDao][updatePushServerStatus][HashMap]");
        pushDao.updatePushServerStatus(param);
    }

    /**
     * 서버정보가 존재하는지 체크한다.
     *
     * @param systemId
     * @return boolean
     */
    public boolean checkPushServerExist(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][checkPushServerExist][String]");
        // If the mapper returns null, unboxing on return throws NullPointerException.
        return pushDao.checkPushServerExist(systemId);
    }

    /**
     * PUSH_GROUP_ID 에 대응하는 PUSH_GROUP_KEY를 가져와서 PUSH_DATA에 넣어준다
     *
     * @param systemId
     */
    @Transactional
    public void makeRelationshipInData(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][updatePushGroupIdInPushData][String]");
        pushDao.updatePushGroupIdInPushData(systemId);
    }

    /**
     * PUSH_KEY 에 대응하는 PUSH_GROUP_KEY, DEVICE_KEY를 가져와서 PUSH_DEVICE에 넣어준다
     *
     * @param systemId
     */
    @Transactional
    public void makeRelationshipInDevice(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][updatePushIdInPushDevice][String]");
        pushDao.updatePushIdInPushDevice(systemId);
    }

    /**
     * PUSH_KEY 에 대응하는 DEVICE_KEY를 가져와서 PPC_PROGRESS_STATUS에 넣어준다
     *
     * @param systemId
     */
    @Transactional
    public void makeRelationshipInProgressStatus(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][updatePushDeviceIdInPushProgressStatus][String]");
        pushDao.updatePushDeviceIdInPushProgressStatus(systemId);
    }

    /**
     * PUSH_KEY 에 대응하는 DEVICE_KEY를 가져와서 PPC_SUCCESS_STATUS에 넣어준다
     *
     * @param systemId
     */
    @Transactional
    public void makeRelationshipInSuccessStatus(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][updatePushDeviceIdInPushSuccessStatus][String]");
        pushDao.updatePushDeviceIdInPushSuccessStatus(systemId);
    }

    /**
     * WAKEUP 알림 메시지가 이미 있으면 갱신하고, 없으면 등록한다.
     */
    @Transactional
    public void makeNotiMessage(PushItem message, String deviceType, String pushKey) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("NOTI_MSG_TYPE", NotiMsgType.WAKEUP.getCode());
        param.put("PPC_PUSH_KEY", message.getPpcPushKey());
        param.put("DEVICE_TYPE", deviceType);
        // The status written is the GCM push status as text, whatever deviceType is. WAKEUP is the
        // only type this method writes.
        param.put("NOTI_STATUS", String.valueOf(message.getGcmPushStatus()));
        if (pushDao.checkNotificationMessage(param)) {
            LOGGER.info("[PushDao][updateNotificationMessage][HashMap]");
            pushDao.updateNotificationMessage(param);
        } else {
            LOGGER.info("[PushDao][insertNotificationMessage][HashMap]");
            pushDao.insertNotificationMessage(param);
        }

    }

    /**
     * 테이블에서 가장 높은 시퀀스 번호를 얻어온다.(PUSH_GROUP_ID)
     */
    public long getMaxIdentityOfPushGroupId(int systemRegId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getMaxIdentityOfPushGroupId][Int]");
        return pushDao.getMaxIdentityOfPushGroupId(systemRegId);
    }

    /**
     * 테이블에서 가장 높은 시퀀스 번호를 얻어온다.(PUSH_Data_ID)
     */
    public long getMaxIdentityOfPushDataId(int systemRegId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getMaxIdentityOfPushDataId][Int]");
        return pushDao.getMaxIdentityOfPushDataId(systemRegId);
    }

    /**
     * 테이블에서 가장 높은 시퀀스 번호를 얻어온다.(PUSH_Device_ID)
     */
    public long getMaxIdentityOfPushDeviceId(int systemRegId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getMaxIdentityOfPushDeviceId][Int]");
        return pushDao.getMaxIdentityOfPushDeviceId(systemRegId);
    }

    /**
     * 서버 등록 번호를 얻어온다.(REG_ID)
     */
    public long getServerRegId(String systemId) {
        PushDao pushDao = sqlSession.getMapper(PushDao.class);
        LOGGER.info("[PushDao][getServerRegId][String]");
        return pushDao.getServerRegId(systemId);
    }

    /*
     * Insert to Push Data
     */
    private void insertPushData(PushDao pushDao, PushItem pushItem) {
        Map<String, Object> map = null;

        // True only when dbName is a prefix of "oracle". So "oracle" or "ora" take the map branch,
        // while "oracle12" or "mysql" take the item branch. A null dbName makes indexOf throw
        // NullPointerException, which the calling insert method catches and logs.
        if ("oracle".indexOf(dbName) == 0) {
            map = new HashMap<String, Object>();
            map.put("pushGroupKey", pushItem.getPushGroupKey());
            map.put("pushGroupId", pushItem.getPushGroupId());
            map.put("pushDataId", pushItem.getPushDataId());
            map.put("systemId", pushItem.getSystemId());
            map.put("messageUuid", pushItem.getMessageUuid());
            map.put("pushReceiver", pushItem.getPushReceiver());
            map.put("messageType", pushItem.getMessageType());
            map.put("payload", pushItem.getPayload());
            map.put("ppcBroadcastAction", pushItem.getPpcBroadcastAction());
            map.put("ppcApplicationName", pushItem.getPpcApplicationName());
            map.put("ppcApplicationPackageName", pushItem.getPpcApplicationPackageName());
            map.put("ppcMode", pushItem.getPpcMode());

            LOGGER.info("[PushDao][insertPushDataMap][HashMap]");
            pushDao.insertPushDataMap(map);
        } else {
            LOGGER.info("[PushDao][insertPushData][PushItem]");
            pushDao.insertPushData(pushItem);
        }
    }

    /*
     * Insert to Message Data
     */
    private void insertPushDataWithMessagePushItem(PushDao pushDao, MessagePushItem messagePushItem) {
        Map<String, Object> map = null;

        // Same prefix test as insertPushData, and the two must stay in step. The map keys below
        // must match the parameter names that the map-based mapper statement reads.
        if ("oracle".indexOf(dbName) == 0) {
            map = new HashMap<String, Object>();
            map.put("pushGroupKey", messagePushItem.getPushGroupKey());
            map.put("pushGroupId", messagePushItem.getPushGroupId());
            map.put("pushDataId", messagePushItem.getPushDataId());
            map.put("systemId", messagePushItem.getSystemId());
            map.put("messageUuid", messagePushItem.getMessageUuid());
            map.put("pushReceiver", messagePushItem.getPushReceiver());
            map.put("messageType", messagePushItem.getMessageType());
            map.put("payload", messagePushItem.getPayload());
            map.put("ppcBroadcastAction", messagePushItem.getPpcBroadcastAction());
            map.put("ppcApplicationName", messagePushItem.getPpcApplicationName());
            map.put("ppcApplicationPackageName", messagePushItem.getPpcApplicationPackageName());
            map.put("ppcMode", messagePushItem.getPpcMode());

            LOGGER.info("[PushDao][insertPushDataWithMessagePushItemMap][HashMap]");
            pushDao.insertPushDataWithMessagePushItemMap(map);
        } else {
            LOGGER.info("[PushDao][insertPushDataWithMessagePushItem][MessagePushItem]");
            pushDao.insertPushDataWithMessagePushItem(messagePushItem);
        }
    }

    /** 특정 서비스에 부여된 서비스 아이디 조회 */
    public long getServiceConfigInfoId(String service) {
        ManagementDao dao = sqlSession.getMapper(ManagementDao.class);
        LOGGER.info("[ManagementDao][getServiceConfigInfoId][String]");
        return dao.getServiceConfigInfoId(service);
    }

    /** 특정 서비스에 대한 환경변수 업데이트 */
    public void serviceConfUpdate(ServiceConfDto serviceConfDto) {
        // This is the only write method in the class without @Transactional.
        ManagementDao dao = sqlSession.getMapper(ManagementDao.class);
        LOGGER.info("[ManagementDao][serviceConfUpdate][ServiceConfDto]");
        dao.serviceConfUpdate(serviceConfDto);
    }

    /**
     * Clears the inserted and progress flags of an item whose rows a failed insert rolled back, so
     * that a later call writes them again.
     */
    private void clearInserted(PushItem pushItem) {
        pushItem.setInserted(false);
        pushItem.setPpcProgressInserted(false);
        pushItem.setGcmProgressInserted(false);
        pushItem.setApnsProgressInserted(false);
    }
}
