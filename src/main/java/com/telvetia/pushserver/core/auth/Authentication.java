/*
 * Keeps licence values in a two-level map, keyed first by system id and then by service name. This
 * server's own entries come from decrypted database rows at init and from update messages. Other
 * servers' entries arrive through licence broadcasts and are stored under the sender's system id.
 * Authentication, password checks and limit lookups read only this server's own map, which stays
 * empty until init or an update has stored something under its system id. Send-rate checks add
 * this server's per-minute count to a per-service sum over the other servers' maps, which the
 * status report computes and caches.
 */
package com.telvetia.pushserver.core.auth;

import com.telvetia.platform.encrypt.AESPassword;
import com.telvetia.pushserver.core.auth.encode.AuthGenerator;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.auth.encode.AuthValuesEncrypter;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.db.DatabaseMediator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.camel.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Authentication {

    private final static Logger LOGGER = LoggerFactory.getLogger("system");

    /**
     * Passed as the last argument to AuthGenerator.getAuthValuesInfo when each stored row is
     * decoded in init.
     */
    private static final String PASS_PHRASE = "d2D30ScHyrhphTYRe02OkA==";

    /**
     * Outer key is a system id and inner key a service name. Both levels are ConcurrentHashMap, so
     * entries can be added or removed while other threads iterate them without a
     * ConcurrentModificationException.
     */
    private Map<String, Map<String, AuthValues>> authValueMaps = new ConcurrentHashMap<String, Map<String, AuthValues>>();
    /**
     * Per-service sum of sent counts on other servers. Only
     * calculateSentMessageByServiceFromOtherSystem writes it, and valid reads it.
     */
    private Map<String, Long> sentMessagesFromOtherServer = new ConcurrentHashMap<String, Long>();

    @Resource
    private DatabaseMediator databaseMediator;

    @Resource
    private PushServerContext context;

    private AuthValuesEncrypter encrypter;

    /**
     * Replaces each database row with the values AuthGenerator decodes from its encrypted auth and
     * licence key, then stores them under this server's system id. An exception ends the loop and
     * is only logged, so later rows are not loaded and the update timestamp is not set.
     */
    public void init() {

        AuthValues authValues;
        // The fetch sits outside the try, so a database failure reaches the caller instead of
        // being logged.
        List<AuthValues> authValuesL = databaseMediator.getAuthValues();

        try {

            this.encrypter = new AuthValuesEncrypter(AESPassword.getPassword());

            for (int i = 0; i < authValuesL.size(); i++) {

                authValues = authValuesL.get(i);
                authValues = AuthGenerator.getAuthValuesInfo(this.encrypter, authValues.getEncryptedAuth(),
                        authValues.getLicenseKey(), Authentication.PASS_PHRASE);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("service name : " + authValues.getServiceName()
                            + " device cnt : " + authValues.getMaxDeviceCnt() + " sending cnt per min : " + authValues.getSendingCntPerMin());
                }

                // Keyed by the decoded service name, so a later row with the same name replaces an
                // earlier one.
                this.putAuthValues(context.getSystemId(), authValues.getServiceName(), authValues);
            }

            context.setLastAuthConfigurationUpdate(System.currentTimeMillis());

            // With zero rows the loop is skipped, but the timestamp above is still set before this
            // warning.
            if (LOGGER.isWarnEnabled() && authValuesL.size() == 0) {
                LOGGER.warn("newAuthValues information is nothing");
            }

        } catch (Exception e) {
            LOGGER.error("authvalues initiation", e);
        }

    }

    /**
     * The body must be an AuthValues, or the cast throws before the timestamp is set.
     */
    public void onMessageReceived(Message message) {

        // body incoming AuthValues.
        AuthValues authValues = (AuthValues) message.getBody();
        // 가장 최근 정보가 갱신된 시간을 기록.
        context.setLastAuthConfigurationUpdate(System.currentTimeMillis());

        // 업데이트.
        updateAuthValues(authValues.getServiceName(), authValues);

    }

    public void onLicenseReceived(Message message) {

        // body incoming AuthValues.
        String systemId = (String) message.getHeader("systemId");

        // Drops this server's own broadcast, so its own map is never replaced by a copy of itself.
        if (context.getSystemId().equals(systemId)) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<AuthValues> authList = (List<AuthValues>) message.getBody();

        // Each entry replaces the one with the same service name. Services missing from the list
        // stay in the map.
        for (AuthValues authValues : authList) {
            // 업데이트.
            putAuthValues(systemId, authValues.getServiceName(), authValues);
        }

    }

    /**
     * A deleted flag removes the service under every system id. Otherwise an existing own entry is
     * updated in place, or a new one is built and stored under this server's id.
     */
    public void updateAuthValues(String serviceName, AuthValues newAuthValues) {

        // 기존 있는 servie 이면 해당 service에 항목값들 update
        // 새로운 service이면 생성해서 넣음

        if (newAuthValues.isDeleted()) {
            this.deleteAuthValues(serviceName, newAuthValues);
            return;
        }

        AuthValues oldAuthValues = this.getAuthValues(serviceName);
        // 있으면
        if (oldAuthValues != null) {
            // Updating in place keeps the same object, so its sentCntPerMin counter and
            // connectedDeviceCnt carry over.
            oldAuthValues.setEncryptedAuth(newAuthValues.getEncryptedAuth());
            oldAuthValues.setEnPassword(newAuthValues.getEnPassword());
            oldAuthValues.setPassword(newAuthValues.getPassword());
            oldAuthValues.setExpiredDate(newAuthValues.getExpiredDate());
            oldAuthValues.setLicenseKey(newAuthValues.getLicenseKey());
            oldAuthValues.setMaxDeviceCnt(newAuthValues.getMaxDeviceCnt());
            oldAuthValues.setSendingCntPerMin(newAuthValues.getSendingCntPerMin());
        } else { // 없으면
            // The counts go through String because this constructor parses them with
            // Integer.parseInt. A limit above Integer.MAX_VALUE would throw NumberFormatException
            // here.
            oldAuthValues =  new AuthValues(newAuthValues.getLicenseKey()
                    , newAuthValues.getServiceName()
                    , newAuthValues.getPassword(), newAuthValues.getEnPassword()
                    , String.valueOf(newAuthValues.getMaxDeviceCnt())
                    , String.valueOf(newAuthValues.getSendingCntPerMin()), newAuthValues.getExpiredDate());
            this.putAuthValues(context.getSystemId(), oldAuthValues.getServiceName(), oldAuthValues);
        }
    }

    private void deleteAuthValues(String serviceName, AuthValues authValues) {

        // Removes the service from every system's map, not only this server's.
        Iterator<String> systemIds = this.authValueMaps.keySet().iterator();
        String systemId;
        while (systemIds.hasNext()) {
            systemId = systemIds.next();
            this.authValueMaps.get(systemId).remove(serviceName);
        }
    }

    /**
     * Creates the inner map for a system id on first use.
     */
    public void putAuthValues(String systemId, String serviceName, AuthValues authValues) {
        if (this.authValueMaps.get(systemId) == null) {
            this.authValueMaps.put(systemId, new ConcurrentHashMap<String, AuthValues>());
        }
        this.authValueMaps.get(systemId).put(serviceName, authValues);
    }

    public AuthValues getAuthValues(String systemId, String serviceName) {
        return this.authValueMaps.get(systemId).get(serviceName);
    }

    /**
     * Same lookup under this server's own system id. Null while this server has no entries.
     */
    public AuthValues getAuthValues(String serviceName) {
        Map<String, AuthValues> authMap = this.authValueMaps.get(context.getSystemId());
        return authMap == null ? null : authMap.get(serviceName);
    }

    /**
     * Exact string match against the stored encrypted auth. An unknown service gives false.
     */
    public boolean authenticate(String serviceName, String authKey) {

        AuthValues authValues = this.getAuthValues(serviceName);

        if (authValues == null) {
            return false;
        }

        // equals is called on the stored value, so a null key gives false rather than throwing.
        // The same holds in pass and enPass.
        if (authValues.getEncryptedAuth().equals(authKey)) {
            return true;
        }

        return false;

    }

    public boolean pass(String serviceName, String password) {

        AuthValues auth = this.getAuthValues(serviceName);

        if (auth == null) {
            return false;
        }

        if (auth.getPassword().equals(password)) {
            return true;
        }

        return false;
    }

    public boolean enPass(String serviceName, String enPassword) {

        AuthValues auth = this.getAuthValues(serviceName);

        if (auth == null) {
            return false;
        }

        if (auth.getEnPassword().equals(enPassword)) {
            return true;
        }

        return false;
    }

    /**
     * These four methods dereference the lookup without a null check, so the service must already
     * exist under this server's id.
     */
    public long getMaxDeviceCnt(String serviceName) {
        return getAuthValues(serviceName).getMaxDeviceCnt();
    }

    public long getSendingCntPerMin(String serviceName) {

        return getAuthValues(serviceName).getSendingCntPerMin();
    }

    public void increaseSentCntPerMin(String serviceName) {
        getAuthValues(serviceName).increaseSentCntPerMin();
    }

    public void addSentCntPerMin(String serviceName, int cnt) {
        getAuthValues(serviceName).addSentCntPerMin(cnt);
    }

    /**
     * Needs a cached sum for the service, which getAuthStatusByServiceName stores. The result
     * requires own plus others below sendingCntPerMin and connected below maxDeviceCnt. With a
     * limit of 10, 3 plus 5 gives true, and 5 plus 5 gives false.
     */
    public boolean valid(String serviceName) {
        AuthValues lAuth = this.getAuthValues(serviceName);
        long sentMesasgeCntFromOtherServer = this.sentMessagesFromOtherServer.get(serviceName);
        return lAuth.valid(sentMesasgeCntFromOtherServer);
    }

    /**
     * Adds up sentCntPerMin for the service over the other servers' maps and stores the sum; valid
     * adds this server's own count. For example, 3 here and 5 on one other server give 5.
     */
    private long calculateSentMessageByServiceFromOtherSystem(String serviceName) {

        Iterator<String> systems = this.authValueMaps.keySet().iterator();

        long sentMesasgeCntFromOtherServer = 0;
        String systemId;
        AuthValues rAuth;

        while(systems.hasNext()) {
            systemId = systems.next();
            Map<String, AuthValues> t = this.authValueMaps.get(systemId);
            // Skips this server's own id, whose count valid and the status report add separately.
            if (t != null && !systemId.equals(context.getSystemId())) {
                rAuth = t.get(serviceName);
                if (rAuth != null) {
                    sentMesasgeCntFromOtherServer = sentMesasgeCntFromOtherServer + rAuth.getSentCntPerMin();
                }
            }
        }

        // Overwrites the cached sum that valid reads.
        this.sentMessagesFromOtherServer.put(serviceName, sentMesasgeCntFromOtherServer);

        return sentMesasgeCntFromOtherServer;
    }

    public Map<String, Map<String, Long>> getAuthStatusByServiceName() {

        Map<String, AuthValues> authMap = this.authValueMaps.get(context.getSystemId());

        // Null rather than an empty map when this server has no entries.
        if (authMap == null) {
            return null;
        }

        Map<String, Map<String, Long>> data = new HashMap<String, Map<String, Long>>();
        Iterator<String> itr = authMap.keySet().iterator();
        String serviceName;
        Map<String, Long> status;

        while(itr.hasNext()) {
            serviceName = itr.next();
            status = new HashMap<String, Long>();
            status.put("MAX_SEND_MESSAGES_PER_MIN", authMap.get(serviceName).getSendingCntPerMin());
            // Computing this total also refreshes the cached other-server sum as a side effect.
            status.put("SENT_MESSAGES_PER_MIN", authMap.get(serviceName).getSentCntPerMin()
                    + this.calculateSentMessageByServiceFromOtherSystem(serviceName));
            status.put("MAX_DEVICE_CONNECTED", authMap.get(serviceName).getMaxDeviceCnt());
            status.put("CUR_DEVICE_CONNECTED", authMap.get(serviceName).getConnectedDeviceCnt());
            data.put(serviceName, status);
        }

        return data;
    }

    /**
     * Returns the live inner map itself, so later changes show through it. It is what the
     * broadcast sends.
     */
    public Map<String, AuthValues> getAuthValuesInServer() {
        return this.authValueMaps.get(context.getSystemId());
    }

}
