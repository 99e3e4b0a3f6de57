/*
 * Declares integrity checks on push message fields; each returns a boolean and reports a failure
 * through PlatformException. In PushItemValidator, every method returns true or throws.
 */
package com.telvetia.pushserver.core.rest;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.message.SingleMessage;

import java.util.List;

/**
 * 푸시시 전달되는 Message의 Integrity체크
 *
 */
public interface Validator {

    /**
     * Full check covering push keys, payload and PPC settings together.
     */
    boolean validate(String pushReceiver
            , String pushGroupKey
            , String ppcPushKey
            , String gcmPushKey
            , String apnsPushKey
            , String toPpc
            , String toGcm
            , String toApns
            , String payload
            , String ppcBroadcastAction
            , String ppcApplicationName
            , String ppcApplicationPackageName
            , int ppcMode) throws PlatformException;

    boolean validatePushKey(String pushReceiver
            , String toPpc
            , String toGcm
            , String toApns
            , String ppcPushKey
            , String gcmPushKey
            , String apnsPushKey) throws PlatformException;

    /**
     * Applies the field-based key check to each SingleMessage in the list.
     */
    boolean validatePushKey(String pushReceiver, List<SingleMessage> messageSetting) throws PlatformException;

    boolean validatePushKey(String pushReceiver, SingleMessage messageSetting) throws PlatformException;
    
    /**
     * Checks the payload and PPC settings only, with no key rules.
     */
    boolean validateMessageSetting(String pushReceiver
            , String pushGroupKey
            , String payload
            , String ppcBroadcastAction
            , String ppcApplicationName
            , String ppcApplicationPackageName
            , int ppcMode) throws PlatformException;
    
}
