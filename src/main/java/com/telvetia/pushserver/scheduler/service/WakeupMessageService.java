/*
 * Creates the wakeup push for one device, picked by its ppc push key, and records a matching
 * wakeup notification row. makeWakeupMessage looks up the device and fills the caller's PushItem
 * for APNS when the type is iOS, or for GCM when it is Android. It then calls makeNotiMessage to
 * upsert the notification record and, for a supported type, inserts the push data row. Unsupported
 * types and missing devices still get a notification row, with ERROR statuses, but no push data
 * row. All database work goes through the PsDao that the caller passes in.
 */
package com.telvetia.pushserver.scheduler.service;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.LocaleUtils;
import com.telvetia.platform.utils.MessageUtils;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.constant.DeviceOsType;
import com.telvetia.pushserver.core.constant.MsgType;
import com.telvetia.pushserver.core.constant.NotiMsgStatus;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.dao.PsDao;
import com.telvetia.pushserver.core.dto.DeviceInfo;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.service.activemq.ActivemqPushKeyMapService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WakeupMessageService {
	private final static Logger logger = LoggerFactory.getLogger("ppc");

	@Autowired
	private ActivemqPushKeyMapService pushKeyMaps;

	@Resource
	private MessageUtils messageUtils;
	
	/**
	 * Kept as the raw property string and written unchanged into every notification row as
	 * NOTI_RE_SEND_MAX_COUNT.
	 */
	@Value("${wakeup.message.resend.max.count}")
	private String reSendMaxCount;

	/**
	 * Fills the given PushItem in place, so the caller sees the targets, keys, statuses, group key
	 * and payload set here. A null or empty ppc push key returns before any lookup or write.
	 */
	@Transactional
	public void makeWakeupMessage(PsDao psDao, PushItem message) throws PlatformException {
		String ppcPushKey = message.getPpcPushKey();
		String ppcGroupKey = "";
		String apnsPushKey = "";
		String gcmPushKey = "";
		String toGcm = "N";
		String toApns = "N";
		Map<String, String> payload = new HashMap<String, String>();
		
		logger.debug("Try to get device info matched with ppcPushKey : " + ppcPushKey);
		
		if (StringUtils.defaultIfEmpty(ppcPushKey, "").equals("")) return;
		
		payload.put("messagetype", "alive");
		// The text is resolved in the locale that the ActiveMQ key map holds for this push key.
		payload.put("message", messageUtils.getMessage(LocaleUtils.getPmsLocale(pushKeyMaps.getPushLocale(ppcPushKey)), "tpse.message.wakeup"));
		
		DeviceInfo device = psDao.getDeviceInfo(ppcPushKey);
		
		if (device != null) {
			logger.debug("Device type : " + device.getDeviceType());
			logger.debug("Ppc Push Key : " + device.getPpcPushKey());
			logger.debug("Push key : " + device.getPushKey());
		}
		
		// Every wakeup for a device shares one group key, e.g. key "k1" gives "TPSE-k1-WAKEUP".
		ppcGroupKey = "TPSE-" + ppcPushKey + "-WAKEUP";
		
		if (device != null) {
			// A null device type is treated as "", so it falls through to the unsupported branch.
			if (StringUtils.defaultIfEmpty(device.getDeviceType(), "").equals(DeviceOsType.IOS.getCode())) {
				toApns = "Y";
				apnsPushKey = device.getPushKey();

				message.setToApns(toApns);
				message.setToGcm(toGcm);
				message.setToPpc("N");
				message.setPpcMode(1);
				message.setGcmPushKey("");
				message.setApnsPushKey(apnsPushKey);
				message.setApnsPushStatus(PushStatus.READY.getCode());
				message.setPushGroupKey(ppcGroupKey);
				message.setPayload(makePayload(payload));

				logger.debug("try to insert noti message in the device type : " + DeviceOsType.IOS);
				
				// Both statuses are set to READY here, never ERROR, so the notification row is
				// recorded as SENT.
				makeNotiMessage(psDao, message, DeviceOsType.IOS.getCode(), apnsPushKey);
			} else if (StringUtils.defaultIfEmpty(device.getDeviceType(), "").equals(DeviceOsType.Android.getCode())){
				toGcm = "Y";
				gcmPushKey = device.getPushKey();

				message.setToApns(toApns);
				message.setToGcm(toGcm);
				message.setToPpc("N");
				message.setPpcMode(1);
				message.setApnsPushKey("");
				message.setGcmPushKey(gcmPushKey);
				message.setGcmPushStatus(PushStatus.READY.getCode());
				message.setPushGroupKey(ppcGroupKey);
				message.setPayload(makePayload(payload));

				logger.debug("try to insert noti message in the device type : " + DeviceOsType.Android);
				
				makeNotiMessage(psDao, message, DeviceOsType.Android.getCode(), gcmPushKey);
			} else {
				logger.debug("device type is not supported : " + device.getDeviceType());
				
				toGcm = "N";
				gcmPushKey = device.getPushKey();
				
				message.setToApns(toApns);
				message.setToGcm(toGcm);
				message.setToPpc("N");
				message.setPpcMode(1);
				message.setApnsPushKey("");
				message.setGcmPushKey(gcmPushKey);
				message.setApnsPushStatus(PushStatus.ERROR.getCode());
				message.setGcmPushStatus(PushStatus.ERROR.getCode());
				message.setPushGroupKey(ppcGroupKey);
				message.setPayload(makePayload(payload));
				
				makeNotiMessage(psDao, message, device.getDeviceType(), gcmPushKey);
				return;
			}

			logger.debug("try to make a wakeup message");
			
			// Each branch that reaches this point sets exactly one target flag to "Y", so at most
			// one push data row is inserted. A device with an empty push key gets a notification
			// row but no push data.
			if (message.getToGcm().equals("Y") && !message.getGcmPushKey().equals("")) {
				psDao.insertMPPS_PUSH_DATA(message);
				logger.debug("a wakeup message for gcm is created");
			}
			if (message.getToApns().equals("Y") && !message.getApnsPushKey().equals("")) {
				psDao.insertMPPS_PUSH_DATA(message);
				logger.debug("a wakeup message for apns is created");
			}
		} else {
			logger.debug("device type is not supported : " + device);
			
			toGcm = "N";
			gcmPushKey = "";

			message.setToApns(toApns);
			message.setToGcm(toGcm);
			message.setApnsPushKey("");
			message.setGcmPushKey("");
			message.setGcmPushStatus(PushStatus.ERROR.getCode());
			message.setApnsPushStatus(PushStatus.ERROR.getCode());
			message.setPushGroupKey(ppcGroupKey);
			message.setPayload("");
			
			makeNotiMessage(psDao, message, DeviceOsType.Android.getCode(), gcmPushKey);
		}
	}

	/**
	 * Builds one parameter map and upserts the wakeup notification row keyed by these values. It
	 * then updates the push data notification flag with the same map.
	 */
	private void makeNotiMessage(PsDao psDao, PushItem message, String deviceType, String pushKey) {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("NOTI_MSG_TYPE", MsgType.WAKEUP.getCode());
		param.put("PPC_PUSH_KEY", message.getPpcPushKey());
		param.put("DEVICE_TYPE", deviceType);
		param.put("PUSH_KEY", pushKey);
		// Each row written here starts at a send count of 1.
		param.put("NOTI_SEND_CNT", String.valueOf(1));
		param.put("NOTI_RE_SEND_MAX_COUNT", reSendMaxCount);

		// Only a total failure, with both GCM and APNS marked ERROR, is stored as ERROR. A READY
		// status on either side counts as SENT.
		if (message.getGcmPushStatus() == PushStatus.ERROR.getCode() && 
				message.getApnsPushStatus() == PushStatus.ERROR.getCode()) {
			param.put("NOTI_STATUS", NotiMsgStatus.ERROR.getCode());
		} else {
			param.put("NOTI_STATUS", NotiMsgStatus.SENT.getCode());
		}

		param.put("PUSH_RECEIVER", message.getPushReceiver());
		param.put("PPC_BROADCAST_ACT_NM", message.getPpcBroadcastAction());
		param.put("PPC_PACKAGE_NM", message.getPpcApplicationPackageName());
		param.put("PPC_APP_NM", message.getPpcApplicationName());

		// An existing row is updated instead of duplicated, so repeated wakeups for the same key
		// reuse one record.
		if (psDao.checkMPPS_NOTI_MSG(param)) {
			psDao.updateMPPS_NOTI_MSG(param);
		} else {
			psDao.insertMPPS_NOTI_MSG(param);
		}
		
		psDao.updateMPPS_Push_Data_Noti_YN(param);
	}
	
	
	/**
	 * Serialises the map to a JSON object string, e.g. {"messagetype":"alive","message":...}.
	 */
	private String makePayload(Map<String,String> payload) {		
		return new JSONObject(payload).toString();
	}
	

}
