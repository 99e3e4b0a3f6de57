/*
 * Mutable holder for one service's push keys: a private key plus APNs and GCM keys, with locale,
 * server info, a uuid, a retry count and an update value. The constructors fill different subsets.
 * Fields they skip keep Java defaults: null for strings, 0 for locale, retryCnt and updateNano.
 */
package com.telvetia.pushserver.core.key;

public class PushKeyItem {
	private String uuid;
    private String svcName;
    private String privatePushKey;
    private String apnsPushKey;
    private String gcmPushKey;
    private int locale;
    private String serverInfo;
    /**
     * Starts at 0 and nothing here increments it; any counting is done by callers through
     * setRetryCnt.
     */
    private int retryCnt = 0;
    private long updateNano;

    /**
     * Leaves uuid and serverInfo null and updateNano at 0.
     */
    public PushKeyItem(String svcName, String privatePushKey, String apnsPushKey, String gcmPushKey, int locale) {
        this.svcName = svcName;
        this.privatePushKey = privatePushKey;
        this.apnsPushKey = apnsPushKey;
        this.gcmPushKey = gcmPushKey;
        this.locale = locale;
    }

    /**
     * Same as the five-argument form but also records serverInfo; uuid stays null.
     */
    public PushKeyItem(String svcName, String privatePushKey, String apnsPushKey, String gcmPushKey, int locale, String serverInfo) {
        this.svcName = svcName;
        this.privatePushKey = privatePushKey;
        this.apnsPushKey = apnsPushKey;
        this.gcmPushKey = gcmPushKey;
        this.locale = locale;
        this.serverInfo = serverInfo;
    }

    /**
     * Only constructor that sets uuid; it comes second, after svcName, so the argument order
     * differs from the other constructors and a swapped call still compiles, since both are
     * Strings.
     */
    public PushKeyItem(String svcName, String uuid, String privatePushKey, String apnsPushKey, String gcmPushKey, int locale, String serverInfo) {
        this.svcName = svcName;
        this.uuid = uuid;
        this.privatePushKey = privatePushKey;
        this.apnsPushKey = apnsPushKey;
        this.gcmPushKey = gcmPushKey;
        this.locale = locale;
        this.serverInfo = serverInfo;
    }

    /**
     * Sets only the service name and the three keys; locale stays 0, which callers cannot tell
     * apart from an explicit 0.
     */
    public PushKeyItem(String svcName, String privatePushKey, String apnsPushKey, String gcmPushKey) {
        this.svcName = svcName;
        this.privatePushKey = privatePushKey;
        this.apnsPushKey = apnsPushKey;
        this.gcmPushKey = gcmPushKey;
    }

    /**
     * Every field keeps its default until a setter fills it.
     */
    public PushKeyItem() {
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getPrivatePushKey() {
		return privatePushKey;
	}

	public void setPrivatePushKey(String privatePushKey) {
		this.privatePushKey = privatePushKey;
	}

	public String getApnsPushKey() {
		return apnsPushKey;
	}

	public void setApnsPushKey(String apnsPushKey) {
		this.apnsPushKey = apnsPushKey;
	}

	public String getGcmPushKey() {
		return gcmPushKey;
	}

	public void setGcmPushKey(String gcmPushKey) {
		this.gcmPushKey = gcmPushKey;
	}

	public int getLocale() {
		return locale;
	}

	public void setLocale(int locale) {
		this.locale = locale;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public int getRetryCnt() {
		return retryCnt;
	}

	public void setRetryCnt(int retryCnt) {
		this.retryCnt = retryCnt;
	}

	public long getUpdateNano() {
		return updateNano;
	}

	public void setUpdateNano(long updateNano) {
		this.updateNano = updateNano;
	}
}
