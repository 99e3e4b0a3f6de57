/*
 * Checks the fields of an incoming push message and stops at the first rule broken by throwing a
 * PlatformException with code 13004 in the PUSHITEM error group; only the message text differs
 * between rules. Every method returns true when all checks pass and never returns false, so
 * callers learn of a failure only through the exception. validate combines the key rules of
 * validatePushKey with the payload and PPC rules of validateMessageSetting, though their payload
 * size limits differ. The list and single-message overloads take their fields from SingleMessage
 * and reuse the field-based validatePushKey.
 */
package com.telvetia.pushserver.core.rest;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.JsonDataUtils;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.message.SingleMessage;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * 푸시시 전달되는 Message의 Integrity체크
 *
 */
public class PushItemValidator implements Validator {
    @Override
    public boolean validate(
    		final String pushReceiver
    		, final String pushGroupKey
    		, final String ppcPushKey
    		, final String gcmPushKey
    		, final String apnsPushKey
    		, final String toPpc
    		, final String toGcm
    		, final String toApns
    		, final String payload
    		, final String ppcBroadcastAction
    		, final String ppcApplicationName
    		, final String ppcApplicationPackageName
    		, final int ppcMode) throws PlatformException {
        /* Push Key가 Empty일 수 없다. */
    	if (StringUtils.defaultIfEmpty(ppcPushKey, "").equals("")
    			&& StringUtils.defaultIfEmpty(apnsPushKey, "").equals("")
    			&& StringUtils.defaultIfEmpty(gcmPushKey, "").equals("")) {
            // Fails only when all three keys are missing. A key for any one channel is enough
            // here, and the per-channel rules follow.
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "One of PushKeys(ApnsPushKey, GcmPushKey,PpcPushKey) must not be empty");
        }

        // A flag counts as on when it upper-cases to Y, so y works too, and a missing flag is read
        // as N. For example, toGcm y with an empty gcmPushKey fails even if ppcPushKey is set.
        if (StringUtils.defaultIfEmpty(toPpc, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(ppcPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toPPC is Y, then ppcPushKey must not be empty");
        }
        
        if (StringUtils.defaultIfEmpty(toGcm, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(gcmPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toGcm is Y, then gcmPushKey must not be empty");
        }
        
        if (StringUtils.defaultIfEmpty(toApns, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(apnsPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toApns is Y, then apnsPushKey must not be empty");
        }
        
        /* payload가 비어있을 수 없다. */
        if (StringUtils.defaultIfEmpty(payload, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must not be empty");
        }
        
        /* payload의 길이 30k byte까지만 가능하다. */
        try {
        	// The limit is counted in UTF-8 bytes and a payload of exactly 30000 bytes passes. For
        	// example, 10,000 Hangul syllables take 30,000 bytes and pass, while one more syllable
        	// fails.
        	if( StringUtils.defaultIfEmpty(payload, "").getBytes("UTF-8").length > 30000) {
                throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must be less than 30000 bytes");
        	}
        }catch (UnsupportedEncodingException e) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must be json format");
        }
        
        try {
        	// The parsed result is discarded; the call serves only as a format check. Any
        	// exception it raises becomes the json format error.
        	JsonDataUtils.stringToJSON(payload);
        }catch (Exception e) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must be json format");
        }

        /* PPC모드는 0 또는 1 */
        if(ppcMode < 0 || ppcMode > 1) {
            // Values such as 2 or -1 fail here. The handler branches on mode 1 and treats every
            // other value as mode 0.
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "ppcMode must be 0 or 1");
        }

        /* PPC관련 정보는 완전해야한다. */
        if (StringUtils.defaultIfEmpty(ppcBroadcastAction, "").equals("")
        		|| StringUtils.defaultIfEmpty(ppcApplicationName, "").equals("")
        		|| StringUtils.defaultIfEmpty(ppcApplicationPackageName, "").equals("")) {
            // All three PPC fields are required even when toPpc is not Y.
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "ppcBroadcastAction,ppcApplicationName or ppcApplicationPackageName must not be empty");
        }
        
        return true;
    }
    
    @Override
    public boolean validatePushKey(
    		final String pushReceiver
    		, final String toPpc
    		, final String toGcm
    		, final String toApns
    		, final String ppcPushKey
    		, final String gcmPushKey
    		, final String apnsPushKey) throws PlatformException {
        /* Push Key가 Empty일 수 없다. */
    	if (StringUtils.defaultIfEmpty(ppcPushKey, "").equals("")
    			&& StringUtils.defaultIfEmpty(apnsPushKey, "").equals("")
    			&& StringUtils.defaultIfEmpty(gcmPushKey, "").equals("")) {
            // Applies the same key rules as the start of validate, without checking the payload or
            // PPC settings.
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "One of PushKeys(ApnsPushKey, GcmPushKey,PpcPushKey) must not be empty");
        }
    	
        if (StringUtils.defaultIfEmpty(toPpc, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(ppcPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toPPC is Y, then ppcPushKey must not be empty");
        }
        
        if (StringUtils.defaultIfEmpty(toGcm, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(gcmPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toGcm is Y, then gcmPushKey must not be empty");
        }
        
        if (StringUtils.defaultIfEmpty(toApns, "N").toUpperCase().equals("Y") && StringUtils.defaultIfEmpty(apnsPushKey, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "When toApns is Y, then apnsPushKey must not be empty");
        }
        
        return true;
    }

    @Override
    public boolean validateMessageSetting(
    		final String pushReceiver
    		, final String pushGroupKey
    		, final String payload
    		, final String ppcBroadcastAction
    		, final String ppcApplicationName
    		, final String ppcApplicationPackageName
    		, final int ppcMode) throws PlatformException {

        /* payload가 비어있을 수 없다. */
        if (StringUtils.defaultIfEmpty(payload, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must not be empty");
        }
        
        /* payload의 길이 10000 byte까지만 가능하다. */
        if( StringUtils.defaultIfEmpty(payload, "").getBytes().length > 10000) {
            // Unlike validate, the limit here is 10000 bytes and getBytes uses the platform
            // default charset. Under UTF-8, 5,000 Hangul syllables take 15,000 bytes, so they fail
            // here but pass the 30000 check in validate.
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must be less than 10000 bytes");
        }
        
        try {
        	JsonDataUtils.stringToJSON(payload);
        }catch (Exception e) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "payload must be json format");
        }

        /* PPC모드는 0 또는 1 */
        if(ppcMode < 0 || ppcMode > 1) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "ppcMode must be 0 or 1");
        }

        /* PPC관련 정보는 완전해야한다. */
        if (StringUtils.defaultIfEmpty(ppcBroadcastAction, "").equals("")
        		|| StringUtils.defaultIfEmpty(ppcApplicationName, "").equals("")
        		|| StringUtils.defaultIfEmpty(ppcApplicationPackageName, "").equals("")) {
            throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHITEM, (short)13004, "ppcBroadcastAction,ppcApplicationName or ppcApplicationPackageName must not be empty");
        }
        
        return true;
    }
    
    @Override
    public boolean validatePushKey(String pushReceiver, List<SingleMessage> messages) throws PlatformException {
    	// Stops at the first failing message; the messages before it have already passed, and
    	// nothing is collected. An empty list returns true.
    	Iterator<SingleMessage> itr = messages.iterator();
    	
    	while (itr.hasNext()) {
    		SingleMessage message = itr.next();
    		this.validatePushKey(pushReceiver, message.getToPpc(), message.getToGcm(), message.getToApns(), message.getPpcPushKey(), message.getGcmPushKey(), message.getApnsPushKey());
    	}
    	
    	return true;
    }
    
    @Override
    public boolean validatePushKey(String pushReceiver, SingleMessage message) throws PlatformException {
        /* Push Key가 Empty일 수 없다. */
    	this.validatePushKey(pushReceiver, message.getToPpc(), message.getToGcm(), message.getToApns(), message.getPpcPushKey(), message.getGcmPushKey(), message.getApnsPushKey());
        // Reaching here means the field-based check did not throw, because that method returns
        // true or throws.
        return true;
    } 
  }
